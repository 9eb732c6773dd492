// Stand-in for ModularUI2 (host GUI library, not served): a fixed text.
package com.cleanroommc.modularui.drawable.text;

public class StringKey extends BaseKey {
    private final String text;

    public StringKey(String text) {
        this.text = text;
    }

    @Override
    public String get() { return text; }
}
