// Stand-in for ModularUI2 (host GUI library, not served): a synced text value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;

public class StringSyncValue extends ValueSyncHandler<String> implements IStringValue<String> {
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    private String cache;

    public StringSyncValue(Supplier<String> getter, Consumer<String> setter) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? null : getter.get();
    }

    public StringSyncValue(Supplier<String> getter) {
        this(getter, null);
    }

    @Override
    public String getValue() { return cache; }

    @Override
    public void setValue(String value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        String value = getter.get();
        if (isFirstSync || !Objects.equals(value, cache)) {
            cache = value;
            return true;
        }
        return false;
    }

    /** A presence flag, then the text. */
    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeBoolean(cache != null);
        if (cache != null) buffer.func_150785_a(cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setValue(buffer.readBoolean() ? buffer.func_150789_c(Short.MAX_VALUE) : null, true, false);
    }

    @Override
    public String getStringValue() { return cache; }

    @Override
    public void setStringValue(String value) {
        setValue(value, true, true);
    }
}
