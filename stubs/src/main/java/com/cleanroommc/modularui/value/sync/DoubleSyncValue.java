// Stand-in for ModularUI2 (host GUI library, not served): a synced double value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IDoubleValue;
import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleConsumer;

import net.minecraft.network.PacketBuffer;

public class DoubleSyncValue extends ValueSyncHandler<Double> implements IStringValue<Double>, IDoubleValue<Double> {
    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private double cache;

    public DoubleSyncValue(DoubleSupplier getter, DoubleConsumer setter) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? 0D : getter.getAsDouble();
    }

    public DoubleSyncValue(DoubleSupplier getter) {
        this(getter, null);
    }

    @Override
    public Double getValue() { return cache; }

    @Override
    public double getDoubleValue() { return cache; }

    @Override
    public void setValue(Double value, boolean setSource, boolean sync) {
        setDoubleValue(value, setSource, sync);
    }

    @Override
    public void setDoubleValue(double value) {
        setDoubleValue(value, true, true);
    }

    public void setDoubleValue(double value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        double value = getter.getAsDouble();
        if (isFirstSync || Double.compare(value, cache) != 0) {
            cache = value;
            return true;
        }
        return false;
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeDouble(cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setDoubleValue(buffer.readDouble(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(cache); }

    @Override
    public void setStringValue(String value) {
        setDoubleValue(Double.parseDouble(value));
    }
}
