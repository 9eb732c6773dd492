// Stand-in for ModularUI2 (host GUI library, not served): a synced value of any type, written and read by the serializer and deserializer (or adapter) it is built with.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.utils.serialization.IByteBufAdapter;
import com.cleanroommc.modularui.utils.serialization.IByteBufDeserializer;
import com.cleanroommc.modularui.utils.serialization.IByteBufSerializer;
import com.cleanroommc.modularui.utils.serialization.IEquals;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.network.PacketBuffer;

/** S is the handler's own type as the builder returns it. */
public class GenericSyncValue<T, S extends GenericSyncValue<T, S>> extends ValueSyncHandler<T> {
    private final Class<T> type;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final IByteBufSerializer<T> serializer;
    private final IByteBufDeserializer<T> deserializer;
    private final IEquals<T> equals;
    private final UnaryOperator<T> copy;
    private T cache;

    protected GenericSyncValue(Class<T> type, Supplier<T> getter, Consumer<T> setter, IByteBufSerializer<T> serializer,
                               IByteBufDeserializer<T> deserializer, IEquals<T> equals, UnaryOperator<T> copy) {
        this.type = type;
        this.getter = getter;
        this.setter = setter;
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.equals = equals;
        this.copy = copy;
        this.cache = getter == null ? null : copy(getter.get());
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public Class<T> getValueType() { return type; }

    private T copy(T value) {
        return value == null || copy == null ? value : copy.apply(value);
    }

    @Override
    public T getValue() { return cache; }

    @Override
    public void setValue(T value, boolean setSource, boolean sync) {
        cache = copy(value);
        if (setSource && setter != null) setter.accept(value);
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        if (getter == null) return isFirstSync;
        T value = getter.get();
        boolean same = value == null || cache == null ? value == cache : equals.areEqual(value, cache);
        if (isFirstSync || !same) {
            cache = copy(value);
            return true;
        }
        return false;
    }

    /** A presence flag, then the serialised value. */
    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.writeBoolean(cache != null);
        if (cache != null) serializer.serialize(buffer, cache);
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        setValue(buffer.readBoolean() ? deserializer.deserialize(buffer) : null, true, false);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private IByteBufSerializer<T> serializer;
        private IByteBufDeserializer<T> deserializer;
        private IEquals<T> equals = Objects::equals;
        private UnaryOperator<T> copy;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> getter(Supplier<T> getter) {
            this.getter = getter;
            return this;
        }

        public Builder<T> setter(Consumer<T> setter) {
            this.setter = setter;
            return this;
        }

        public Builder<T> serializer(IByteBufSerializer<T> serializer) {
            this.serializer = serializer;
            return this;
        }

        public Builder<T> deserializer(IByteBufDeserializer<T> deserializer) {
            this.deserializer = deserializer;
            return this;
        }

        public Builder<T> equals(IEquals<T> equals) {
            this.equals = equals;
            return this;
        }

        /** Serializer, deserializer and equality from one adapter. */
        public Builder<T> adapter(IByteBufAdapter<T> adapter) {
            this.serializer = adapter;
            this.deserializer = adapter;
            this.equals = adapter;
            return this;
        }

        public Builder<T> copy(UnaryOperator<T> copy) {
            this.copy = copy;
            return this;
        }

        /** The values never change once made, so the cache keeps the instance itself. */
        public Builder<T> copyImmutable() {
            this.copy = null;
            return this;
        }

        public GenericSyncValue<T, ?> build() {
            if (serializer == null || deserializer == null) throw new IllegalStateException("GenericSyncValue needs a serializer and a deserializer");
            return new Built<>(type, getter, setter, serializer, deserializer, equals, copy);
        }
    }

    private static final class Built<T> extends GenericSyncValue<T, Built<T>> {
        private Built(Class<T> type, Supplier<T> getter, Consumer<T> setter, IByteBufSerializer<T> serializer,
                      IByteBufDeserializer<T> deserializer, IEquals<T> equals, UnaryOperator<T> copy) {
            super(type, getter, setter, serializer, deserializer, equals, copy);
        }
    }
}
