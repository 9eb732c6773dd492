// Stand-in for ModularUI2 (host GUI library, not served): the cached value the int, long, boolean, double and text sync values share.
package com.cleanroommc.modularui.value.sync;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The value last read from the getter (or set), handed to the setter when set; it changes when no longer equal. */
abstract class CachedValueSyncHandler<T> extends ValueSyncHandler<T> {
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private T cache;

    CachedValueSyncHandler(Supplier<T> getter, Consumer<T> setter, T empty) {
        this.getter = getter;
        this.setter = setter;
        this.cache = getter == null ? empty : getter.get();
    }

    @Override
    public T getValue() { return cache; }

    @Override
    public void setValue(T value, boolean setSource, boolean sync) {
        cache = value;
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        T value = getter.get();
        if (isFirstSync || !Objects.equals(value, cache)) {
            cache = value;
            return true;
        }
        return false;
    }
}
