// Stand-in for ModularUI2 (host GUI library, not served): a synced double value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IDoubleValue;
import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleConsumer;

import net.minecraft.network.PacketBuffer;

public class DoubleSyncValue extends CachedValueSyncHandler<Double> implements IStringValue<Double>, IDoubleValue<Double> {
    public DoubleSyncValue(DoubleSupplier getter, DoubleConsumer setter) {
        super(getter == null ? null : getter::getAsDouble, setter == null ? null : setter::accept, 0D);
    }

    public DoubleSyncValue(DoubleSupplier getter) {
        this(getter, null);
    }

    @Override
    public double getDoubleValue() { return getValue(); }

    @Override
    public void setDoubleValue(double value) {
        setDoubleValue(value, true, true);
    }

    public void setDoubleValue(double value, boolean setSource, boolean sync) {
        setValue(value, setSource, sync);
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeDouble(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setDoubleValue(buffer.readDouble(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(getValue()); }

    @Override
    public void setStringValue(String value) {
        setDoubleValue(Double.parseDouble(value));
    }
}
