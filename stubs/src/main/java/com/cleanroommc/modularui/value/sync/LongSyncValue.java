// Stand-in for ModularUI2 (host GUI library, not served): a synced long value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.LongSupplier;
import java.util.function.LongConsumer;

import net.minecraft.network.PacketBuffer;

public class LongSyncValue extends ValueSyncHandler<Long> implements IStringValue<Long> {
    private final LongSupplier getter;
    private final LongConsumer setter;
    private long cache;

    public LongSyncValue(LongSupplier getter, LongConsumer setter) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? 0L : getter.getAsLong();
    }

    public LongSyncValue(LongSupplier getter) {
        this(getter, null);
    }

    @Override
    public Long getValue() { return cache; }

    public long getLongValue() { return cache; }

    @Override
    public void setValue(Long value, boolean setSource, boolean sync) {
        setLongValue(value, setSource, sync);
    }

    public void setLongValue(long value) {
        setLongValue(value, true, true);
    }

    public void setLongValue(long value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        long value = getter.getAsLong();
        if (isFirstSync || value != cache) {
            cache = value;
            return true;
        }
        return false;
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeLong(cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setLongValue(buffer.readLong(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(cache); }

    @Override
    public void setStringValue(String value) {
        setLongValue(Long.parseLong(value));
    }
}
