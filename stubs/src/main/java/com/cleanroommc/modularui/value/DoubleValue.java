// Stand-in for ModularUI2 (host GUI library, not served): a number value held by the widget, or read and written through functions (Dynamic).
package com.cleanroommc.modularui.value;

import com.cleanroommc.modularui.api.value.IDoubleValue;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

public class DoubleValue implements IDoubleValue<Double> {
    private double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public Double getValue() { return value; }

    @Override
    public void setValue(Double value) { this.value = value; }

    @Override
    public double getDoubleValue() { return value; }

    @Override
    public void setDoubleValue(double value) { this.value = value; }

    public static class Dynamic implements IDoubleValue<Double> {
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        public Dynamic(DoubleSupplier getter, DoubleConsumer setter) {
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public Double getValue() { return getter.getAsDouble(); }

        @Override
        public void setValue(Double value) { setDoubleValue(value); }

        @Override
        public double getDoubleValue() { return getter.getAsDouble(); }

        @Override
        public void setDoubleValue(double value) {
            if (setter != null) setter.accept(value);
        }
    }
}
