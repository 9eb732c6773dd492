// Stand-in for Minecraft chat (host, not served): the common part of chat components; SRG member names.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatComponentStyle implements IChatComponent {
    protected List<IChatComponent> field_150264_a = new ArrayList<>();
    private ChatStyle field_150263_b;

    @Override
    public IChatComponent func_150257_a(IChatComponent component) {
        field_150264_a.add(component);
        return this;
    }

    @Override public List<IChatComponent> func_150253_a() { return field_150264_a; }

    @Override public IChatComponent func_150258_a(String text) { return func_150257_a(new ChatComponentText(text)); }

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
    public Iterator<IChatComponent> iterator() {
        List<IChatComponent> all = new ArrayList<>();
        all.add(this);
        for (IChatComponent sibling : field_150264_a) for (IChatComponent part : sibling) all.add(part);
        return all.iterator();
    }

    @Override
    public final String func_150260_c() {
        StringBuilder text = new StringBuilder();
        for (IChatComponent part : this) text.append(part.func_150261_e());
        return text.toString();
    }

    @Override
    public final String func_150254_d() {
        StringBuilder text = new StringBuilder();
        for (IChatComponent part : this) {
            text.append(part.func_150256_b().func_150218_j()).append(part.func_150261_e()).append(EnumChatFormatting.RESET);
        }
        return text.toString();
    }

    protected void copySiblingsAndStyle(ChatComponentStyle copy) {
        copy.func_150255_a(func_150256_b().func_150232_l());
        for (IChatComponent sibling : field_150264_a) copy.func_150257_a(sibling.func_150259_f());
    }

    @Override
    public String toString() { return func_150260_c(); }
}
