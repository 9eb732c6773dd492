// Stand-in for ModularUI2 (host GUI library, not served): a value a widget reads and writes.
package com.cleanroommc.modularui.api.value;

public interface IValue<T> {
    T getValue();

    void setValue(T value);
}
