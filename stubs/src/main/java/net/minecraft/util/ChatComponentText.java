// Stand-in for Minecraft chat (host, not served): a plain text chat component; SRG member names.
package net.minecraft.util;

public class ChatComponentText extends ChatComponentStyle {
    private final String field_150267_b;

    public ChatComponentText(String text) {
        field_150267_b = text;
    }

    @Override public String func_150261_e() { return field_150267_b; }
}
