// Stand-in for Minecraft chat (host, not served): the common part of chat components; SRG member names.
package net.minecraft.util;

public abstract class ChatComponentStyle implements IChatComponent {
    private ChatStyle field_150263_b;

    @Override
    public IChatComponent func_150255_a(ChatStyle style) {
        field_150263_b = style;
        return this;
    }

    @Override
    public ChatStyle func_150256_b() {
        if (field_150263_b == null) field_150263_b = new ChatStyle();
        return field_150263_b;
    }

    @Override
    public final String func_150260_c() { return func_150261_e(); }

    @Override
    public String toString() { return func_150260_c(); }
}
