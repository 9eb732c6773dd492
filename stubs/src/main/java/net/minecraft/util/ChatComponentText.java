// Stand-in for Minecraft chat (host, not served): a plain text chat component; SRG member names.
package net.minecraft.util;

public class ChatComponentText extends ChatComponentStyle {
    private final String field_150267_b;

    public ChatComponentText(String text) {
        field_150267_b = text;
    }

    public String func_150265_g() { return field_150267_b; }

    @Override public String func_150261_e() { return field_150267_b; }

    @Override
    public ChatComponentText func_150259_f() {
        ChatComponentText copy = new ChatComponentText(field_150267_b);
        copySiblingsAndStyle(copy);
        return copy;
    }
}
