// Stand-in for ModularUI2 (host GUI library, not served): writes, reads and compares one kind of value.
package com.cleanroommc.modularui.utils.serialization;

public interface IByteBufAdapter<T> extends IByteBufSerializer<T>, IByteBufDeserializer<T>, IEquals<T> {
}
