// Stand-in for ModularUI2 (host GUI library, not served): a value of any type held by the widget, or read and written through functions (Dynamic).
package com.cleanroommc.modularui.value;

import com.cleanroommc.modularui.api.value.IValue;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ObjectValue<T> implements IValue<T> {
    private T value;

    public ObjectValue(T value) {
        this.value = value;
    }

    @Override
    public T getValue() { return value; }

    @Override
    public void setValue(T value) { this.value = value; }

    public static class Dynamic<T> implements IValue<T> {
        private final Class<T> type;
        private final Supplier<T> getter;
        private final Consumer<T> setter;

        public Dynamic(Class<T> type, Supplier<T> getter, Consumer<T> setter) {
            this.type = type;
            this.getter = getter;
            this.setter = setter;
        }

        public Class<T> getValueType() { return type; }

        @Override
        public T getValue() { return getter.get(); }

        @Override
        public void setValue(T value) {
            if (setter != null) setter.accept(value);
        }
    }
}
