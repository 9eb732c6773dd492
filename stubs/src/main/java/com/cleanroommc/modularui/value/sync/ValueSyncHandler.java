// Stand-in for ModularUI2 (host GUI library, not served): a synced value.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.value.IValue;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

/**
 * The server reads its getter and sends the value when it changes; the receiving side caches it and
 * passes it to its setter.
 */
public abstract class ValueSyncHandler<T> extends SyncHandler<ValueSyncHandler<T>> implements IValue<T> {
    private Runnable changeListener;

    /** Reads the getter into the cache; true if the cached value changed (or isFirstSync). */
    public abstract boolean updateCacheFromSource(boolean isFirstSync);

    public abstract void write(PacketBuffer buffer) throws IOException;

    /** Reads a value and sets it, without sending it back. */
    public abstract void read(PacketBuffer buffer) throws IOException;

    public abstract void setValue(T value, boolean setSource, boolean sync);

    @Override
    public void setValue(T value) {
        setValue(value, true, true);
    }

    public ValueSyncHandler<T> setChangeListener(Runnable listener) {
        changeListener = listener;
        return this;
    }

    /** Called by setValue: runs the change listener and sends the value to the other side if asked. */
    protected void onValueChanged(boolean sync) {
        if (changeListener != null) changeListener.run();
        if (sync && isValid()) {
            if (getSyncManager().isClient()) syncToServer(0, this::write);
            else syncToClient(0, this::write);
        }
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        if (updateCacheFromSource(init)) syncToClient(0, this::write);
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) throws IOException {
        read(buf);
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) throws IOException {
        read(buf);
    }
}
