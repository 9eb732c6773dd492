// Stand-in for ModularUI2 (host GUI library, not served): a value read and written as a double (sliders, progress bars).
package com.cleanroommc.modularui.api.value;

public interface IDoubleValue<T> extends IValue<T> {
    double getDoubleValue();

    void setDoubleValue(double value);
}
