// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** GUI size: the display divided by the largest scale the GUI-scale setting allows that keeps at least 320x240. */
public class ScaledResolution {
    private final int field_78333_a;
    private final int field_78331_b;

    public ScaledResolution(Minecraft minecraft, int displayWidth, int displayHeight) {
        int scale = 1;
        int limit = minecraft.field_71474_y.field_74335_Z == 0 ? 1000 : minecraft.field_71474_y.field_74335_Z;
        while (scale < limit && displayWidth / (scale + 1) >= 320 && displayHeight / (scale + 1) >= 240) scale++;
        field_78333_a = (int) Math.ceil((double) displayWidth / scale);
        field_78331_b = (int) Math.ceil((double) displayHeight / scale);
    }

    public int func_78326_a() { return field_78333_a; }
    public int func_78328_b() { return field_78331_b; }
}
