// Stand-in for Minecraft NBT (host, not served): typed tags stored for real, SRG member names.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** A list whose elements all have one type, fixed by the first element appended. */
public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<>();
    private byte tagType = 0;

    public void func_74742_a(NBTBase tag) {
        // A tag of another type is dropped silently here; the host drops it too but also prints a
        // warning to standard error.
        if (tagType == 0) tagType = tag.func_74732_a();
        else if (tagType != tag.func_74732_a()) return;
        tags.add(tag);
    }

    public NBTBase func_74744_a(int index) { return tags.remove(index); }

    public NBTTagCompound func_150305_b(int index) {
        return index >= 0 && index < tags.size() && tagType == 10 ? (NBTTagCompound) tags.get(index) : new NBTTagCompound();
    }

    public String func_150307_f(int index) {
        if (index < 0 || index >= tags.size()) return "";
        NBTBase tag = tags.get(index);
        return tag.func_74732_a() == 8 ? ((NBTTagString) tag).func_150285_a_() : tag.toString();
    }

    public int func_74745_c() { return tags.size(); }

    public int func_150303_d() { return tagType; }

    @Override public byte func_74732_a() { return 9; }

    @Override public NBTBase func_74737_b() {
        NBTTagList copy = new NBTTagList();
        copy.tagType = tagType;
        for (NBTBase tag : tags) copy.tags.add(tag.func_74737_b());
        return copy;
    }

    @Override public boolean equals(Object o) {
        return o instanceof NBTTagList && tagType == ((NBTTagList) o).tagType && tags.equals(((NBTTagList) o).tags);
    }
    @Override public int hashCode() { return tags.hashCode(); }
    /** The host's text form: [0:value,1:value,...,]. */
    @Override public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) text.append(i).append(':').append(tags.get(i)).append(',');
        return text.append(']').toString();
    }
}
