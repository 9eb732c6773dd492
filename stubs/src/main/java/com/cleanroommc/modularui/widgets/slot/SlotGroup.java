// Stand-in for ModularUI2 (host GUI library, not served): a named group of slots (one inventory), in rows; shift-clicks move items between groups.
package com.cleanroommc.modularui.widgets.slot;

public class SlotGroup {
    private final String name;
    private final int rowSize;
    private final int shiftClickPriority;
    private boolean allowSorting = true;
    private boolean allowShiftTransfer = true;

    public SlotGroup(String name, int rowSize) {
        this(name, rowSize, 100);
    }

    public SlotGroup(String name, int rowSize, int shiftClickPriority) {
        this.name = name;
        this.rowSize = rowSize;
        this.shiftClickPriority = shiftClickPriority;
    }

    public String getName() { return name; }

    public int getRowSize() { return rowSize; }

    public int getShiftClickPriority() { return shiftClickPriority; }

    public SlotGroup setAllowSorting(boolean allowSorting) {
        this.allowSorting = allowSorting;
        return this;
    }

    public boolean isAllowSorting() { return allowSorting; }

    public SlotGroup setAllowShiftTransfer(boolean allowShiftTransfer) {
        this.allowShiftTransfer = allowShiftTransfer;
        return this;
    }

    public boolean allowShiftTransfer() { return allowShiftTransfer; }
}
