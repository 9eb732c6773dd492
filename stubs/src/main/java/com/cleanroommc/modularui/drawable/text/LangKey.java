// Stand-in for ModularUI2 (host GUI library, not served): a translation key and its format arguments, translated each time it is read.
package com.cleanroommc.modularui.drawable.text;

import net.minecraft.util.StatCollector;

public class LangKey extends BaseKey {
    private final String key;
    private final Object[] args;

    public LangKey(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getLangKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override
    public String get() {
        return args.length == 0 ? StatCollector.func_74838_a(key) : StatCollector.func_74837_a(key, args);
    }
}
