// Stand-in for ModularUI2 (host GUI library, not served): a text value held by the widget, or read and written through functions (Dynamic).
package com.cleanroommc.modularui.value;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class StringValue implements IStringValue<String> {
    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() { return value; }

    @Override
    public void setValue(String value) { this.value = value; }

    @Override
    public String getStringValue() { return getValue(); }

    @Override
    public void setStringValue(String value) { setValue(value); }

    public static class Dynamic implements IStringValue<String> {
        private final Supplier<String> getter;
        private final Consumer<String> setter;

        public Dynamic(Supplier<String> getter, Consumer<String> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public String getValue() { return getter.get(); }

        @Override
        public void setValue(String value) {
            if (setter != null) setter.accept(value);
        }

        @Override
        public String getStringValue() { return getValue(); }

        @Override
        public void setStringValue(String value) { setValue(value); }
    }
}
