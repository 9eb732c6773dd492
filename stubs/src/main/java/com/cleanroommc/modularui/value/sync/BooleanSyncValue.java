// Stand-in for ModularUI2 (host GUI library, not served): a synced boolean value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

public class BooleanSyncValue extends CachedValueSyncHandler<Boolean> implements IStringValue<Boolean> {
    public BooleanSyncValue(BooleanSupplier getter, Consumer<Boolean> setter) {
        super(getter == null ? null : getter::getAsBoolean, setter == null ? null : setter::accept, false);
    }

    public BooleanSyncValue(BooleanSupplier getter) {
        this(getter, null);
    }

    public boolean getBoolValue() { return getValue(); }

    public void setBoolValue(boolean value) {
        setBoolValue(value, true, true);
    }

    public void setBoolValue(boolean value, boolean setSource, boolean sync) {
        setValue(value, setSource, sync);
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeBoolean(getValue());
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setBoolValue(buffer.readBoolean(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(getValue()); }

    @Override
    public void setStringValue(String value) {
        setBoolValue(Boolean.parseBoolean(value));
    }
}
