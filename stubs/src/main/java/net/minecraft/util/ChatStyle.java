// Stand-in for Minecraft chat (host, not served): colour and emphasis of a chat part; SRG member names.
package net.minecraft.util;

public class ChatStyle {
    private EnumChatFormatting field_150247_b;
    private Boolean field_150248_c;
    private Boolean field_150245_d;
    private Boolean field_150246_e;
    private Boolean field_150243_f;

    public EnumChatFormatting func_150215_a() { return field_150247_b; }
    public boolean func_150223_b() { return Boolean.TRUE.equals(field_150248_c); }
    public boolean func_150242_c() { return Boolean.TRUE.equals(field_150245_d); }
    public boolean func_150236_d() { return Boolean.TRUE.equals(field_150246_e); }
    public boolean func_150234_e() { return Boolean.TRUE.equals(field_150243_f); }

    public ChatStyle func_150238_a(EnumChatFormatting color) { field_150247_b = color; return this; }
    public ChatStyle func_150227_a(Boolean bold) { field_150248_c = bold; return this; }
    public ChatStyle func_150217_b(Boolean italic) { field_150245_d = italic; return this; }
    public ChatStyle func_150225_c(Boolean strikethrough) { field_150246_e = strikethrough; return this; }
    public ChatStyle func_150228_d(Boolean underlined) { field_150243_f = underlined; return this; }

    public boolean func_150229_g() {
        return field_150247_b == null && field_150248_c == null && field_150245_d == null && field_150246_e == null && field_150243_f == null;
    }

    /** The formatting codes that start text of this style. */
    public String func_150218_j() {
        if (func_150229_g()) return "";
        StringBuilder codes = new StringBuilder();
        if (field_150247_b != null) codes.append(field_150247_b);
        if (func_150223_b()) codes.append(EnumChatFormatting.BOLD);
        if (func_150242_c()) codes.append(EnumChatFormatting.ITALIC);
        if (func_150234_e()) codes.append(EnumChatFormatting.UNDERLINE);
        if (func_150236_d()) codes.append(EnumChatFormatting.STRIKETHROUGH);
        return codes.toString();
    }

    public ChatStyle func_150232_l() {
        ChatStyle copy = new ChatStyle();
        copy.field_150247_b = field_150247_b;
        copy.field_150248_c = field_150248_c;
        copy.field_150245_d = field_150245_d;
        copy.field_150246_e = field_150246_e;
        copy.field_150243_f = field_150243_f;
        return copy;
    }
}
