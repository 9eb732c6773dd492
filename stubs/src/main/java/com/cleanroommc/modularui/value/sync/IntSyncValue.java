// Stand-in for ModularUI2 (host GUI library, not served): a synced int value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.IntSupplier;
import java.util.function.IntConsumer;

import net.minecraft.network.PacketBuffer;

public class IntSyncValue extends CachedValueSyncHandler<Integer> implements IStringValue<Integer> {
    public IntSyncValue(IntSupplier getter, IntConsumer setter) {
        super(getter == null ? null : getter::getAsInt, setter == null ? null : setter::accept, 0);
    }

    public IntSyncValue(IntSupplier getter) {
        this(getter, null);
    }

    public int getIntValue() { return getValue(); }

    public void setIntValue(int value) {
        setIntValue(value, true, true);
    }

    public void setIntValue(int value, boolean setSource, boolean sync) {
        setValue(value, setSource, sync);
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeInt(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setIntValue(buffer.readInt(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(getValue()); }

    @Override
    public void setStringValue(String value) {
        setIntValue(Integer.parseInt(value));
    }
}
