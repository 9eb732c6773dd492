// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/**
 * A plain client screen: Minecraft shows it (sizing it and calling initGui), updates it every
 * client tick, passes it typed keys (Escape closes it) and closes it when another screen replaces it.
 */
public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public FontRenderer field_146289_q;
    public int field_146294_l;
    public int field_146295_m;
    /** The screen's buttons, which initGui adds. */
    protected java.util.List<GuiButton> field_146292_n = new java.util.ArrayList<>();

    /** Called when the screen is shown or resized. */
    public void func_146280_a(Minecraft minecraft, int width, int height) {
        field_146297_k = minecraft;
        field_146289_q = minecraft.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        // The host clears field_146292_n first; here buttons from earlier calls stay.
        func_73866_w_();
    }

    public void func_73866_w_() {}

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}

    /** The dimmed background behind a screen; nothing is drawn here. */
    public void func_146276_q_() {}

    /** A button was pressed. */
    protected void func_146284_a(GuiButton button) {}

    public void func_73876_c() {}

    /** A typed key; Escape closes the screen. */
    public void func_73869_a(char typed, int keyCode) {
        // The host also gives the game focus back; field_71415_G is left as it is here.
        if (keyCode == 1) field_146297_k.func_147108_a(null);
    }

    public void func_146281_b() {}

    public boolean func_73868_f() { return true; }
}
