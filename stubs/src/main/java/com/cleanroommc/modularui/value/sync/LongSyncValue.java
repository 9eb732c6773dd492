// Stand-in for ModularUI2 (host GUI library, not served): a synced long value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.LongSupplier;
import java.util.function.LongConsumer;

import net.minecraft.network.PacketBuffer;

public class LongSyncValue extends CachedValueSyncHandler<Long> implements IStringValue<Long> {
    public LongSyncValue(LongSupplier getter, LongConsumer setter) {
        super(getter == null ? null : getter::getAsLong, setter == null ? null : setter::accept, 0L);
    }

    public LongSyncValue(LongSupplier getter) {
        this(getter, null);
    }

    public long getLongValue() { return getValue(); }

    public void setLongValue(long value) {
        setLongValue(value, true, true);
    }

    public void setLongValue(long value, boolean setSource, boolean sync) {
        setValue(value, setSource, sync);
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeLong(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setLongValue(buffer.readLong(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(getValue()); }

    @Override
    public void setStringValue(String value) {
        setLongValue(Long.parseLong(value));
    }
}
