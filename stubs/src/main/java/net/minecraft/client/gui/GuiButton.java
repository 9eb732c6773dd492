// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

/** A plain screen's button: its id and label; nothing is drawn, so its place is not kept. */
public class GuiButton extends Gui {
    public int field_146127_k;
    public String field_146126_j;

    public GuiButton(int id, int x, int y, int width, int height, String label) {
        field_146127_k = id;
        field_146126_j = label;
    }
}
