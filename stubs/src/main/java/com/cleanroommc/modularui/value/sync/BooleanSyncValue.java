// Stand-in for ModularUI2 (host GUI library, not served): a synced boolean value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

public class BooleanSyncValue extends ValueSyncHandler<Boolean> implements IStringValue<Boolean> {
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;
    private boolean cache;

    public BooleanSyncValue(BooleanSupplier getter, Consumer<Boolean> setter) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? false : getter.getAsBoolean();
    }

    public BooleanSyncValue(BooleanSupplier getter) {
        this(getter, null);
    }

    @Override
    public Boolean getValue() { return cache; }

    public boolean getBoolValue() { return cache; }

    @Override
    public void setValue(Boolean value, boolean setSource, boolean sync) {
        setBoolValue(value, setSource, sync);
    }

    public void setBoolValue(boolean value) {
        setBoolValue(value, true, true);
    }

    public void setBoolValue(boolean value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        boolean value = getter.getAsBoolean();
        if (isFirstSync || value != cache) {
            cache = value;
            return true;
        }
        return false;
    }

    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeBoolean(cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setBoolValue(buffer.readBoolean(), true, false);
    }

    @Override
    public String getStringValue() { return String.valueOf(cache); }

    @Override
    public void setStringValue(String value) {
        setBoolValue(Boolean.parseBoolean(value));
    }
}
