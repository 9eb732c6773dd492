// Stand-in for Minecraft chat (host, not served): the colour of a chat message; SRG member names.
package net.minecraft.util;

public class ChatStyle {
    private EnumChatFormatting field_150247_b;

    /**
     * Unset gives null; Minecraft asks the parent style.
     */
    public EnumChatFormatting func_150215_a() { return field_150247_b; }

    public ChatStyle func_150238_a(EnumChatFormatting color) {
        field_150247_b = color;
        return this;
    }
}
