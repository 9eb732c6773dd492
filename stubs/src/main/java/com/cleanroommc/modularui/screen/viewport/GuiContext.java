// Stand-in for ModularUI2 (host GUI library, not served): what a drawable is drawn in (nothing is drawn here: there is no window).
package com.cleanroommc.modularui.screen.viewport;

public class GuiContext {
    private float partialTicks;
    private int tick;

    public float getPartialTicks() { return partialTicks; }

    public void setPartialTicks(float partialTicks) { this.partialTicks = partialTicks; }

    /** Client ticks since the screen opened. */
    public int getTick() { return tick; }

    public void tick() { tick++; }
}
