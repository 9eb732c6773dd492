// Stand-in for ModularUI2 (host GUI library, not served): a synced text value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;

public class StringSyncValue extends CachedValueSyncHandler<String> implements IStringValue<String> {
    public StringSyncValue(Supplier<String> getter, Consumer<String> setter) {
        super(getter, setter, null);
    }

    public StringSyncValue(Supplier<String> getter) {
        this(getter, null);
    }

    /** A presence flag, then the text. */
    @Override
    public void write(PacketBuffer buffer) throws IOException {
        String text = getValue();
        buffer.writeBoolean(text != null);
        if (text != null) buffer.func_150785_a(text);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setValue(buffer.readBoolean() ? buffer.func_150789_c(Short.MAX_VALUE) : null, true, false);
    }

    @Override
    public String getStringValue() { return getValue(); }

    @Override
    public void setStringValue(String value) {
        setValue(value, true, true);
    }
}
