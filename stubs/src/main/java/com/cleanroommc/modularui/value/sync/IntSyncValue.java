// Stand-in for ModularUI2 (host GUI library, not served): a synced int value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.IntSupplier;
import java.util.function.IntConsumer;

import net.minecraft.network.PacketBuffer;

public class IntSyncValue extends ValueSyncHandler<Integer> implements IStringValue<Integer> {
    private final IntSupplier getter;
    private final IntConsumer setter;
    private int cache;

    public IntSyncValue(IntSupplier getter, IntConsumer setter) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? 0 : getter.getAsInt();
    }

    public IntSyncValue(IntSupplier getter) {
        this(getter, null);
    }

    @Override
    public Integer getValue() { return cache; }

    public int getIntValue() { return cache; }

    @Override
    public void setValue(Integer value, boolean setSource, boolean sync) {
        setIntValue(value, setSource, sync);
    }

    public void setIntValue(int value) {
        setIntValue(value, true, true);
    }

    public void setIntValue(int value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        int value = getter.getAsInt();
        if (isFirstSync || value != cache) {
            cache = value;
            return true;
        }
        return false;
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeInt(cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setIntValue(buffer.readInt(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(cache); }

    @Override
    public void setStringValue(String value) {
        setIntValue(Integer.parseInt(value));
    }
}
