// Stand-in for ModularUI2 (host GUI library, not served): a text read from its supplier each time it is read.
package com.cleanroommc.modularui.drawable.text;

import java.util.function.Supplier;

public class DynamicKey extends BaseKey {
    private final Supplier<String> supplier;

    public DynamicKey(Supplier<String> supplier) {
        this.supplier = supplier;
    }

    @Override
    public String get() {
        String text = supplier.get();
        return text == null ? "" : text;
    }
}
