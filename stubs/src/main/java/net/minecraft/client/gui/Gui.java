// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

/** The base of screens and HUD parts: its fills and texts go to GL, which this client has not, so they draw nothing. */
public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        // The host draws both these strings with a shadow; here without.
        font.func_78276_b(text, x - font.func_78256_a(text) / 2, y, color);
    }

    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_78276_b(text, x, y, color);
    }
}
