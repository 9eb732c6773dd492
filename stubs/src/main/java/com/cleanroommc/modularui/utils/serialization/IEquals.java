// Stand-in for ModularUI2 (host GUI library, not served): whether two values are the same for syncing.
package com.cleanroommc.modularui.utils.serialization;

@FunctionalInterface
public interface IEquals<T> {
    boolean areEqual(T a, T b);
}
