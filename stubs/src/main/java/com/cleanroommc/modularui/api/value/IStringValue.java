// Stand-in for ModularUI2 (host GUI library, not served): a value a text field edits as text.
package com.cleanroommc.modularui.api.value;

public interface IStringValue<T> extends IValue<T> {
    String getStringValue();

    void setStringValue(String value);
}
