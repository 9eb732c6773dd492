// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.creativetab;

import java.util.Arrays;
import java.util.List;

import net.minecraft.item.Item;

/** A creative inventory tab: it lists the registered items that name it. */
public abstract class CreativeTabs {
    public static CreativeTabs[] field_78032_a = new CreativeTabs[0];

    private final int field_78033_n;
    private final String field_78034_o;

    /** Forge: a tab at the next free index. */
    public CreativeTabs(String label) {
        field_78033_n = field_78032_a.length;
        field_78034_o = label;
        field_78032_a = Arrays.copyOf(field_78032_a, field_78033_n + 1);
        field_78032_a[field_78033_n] = this;
    }

    public int func_78021_a() { return field_78033_n; }
    public String func_78013_b() { return field_78034_o; }

    /** The item the tab shows as its icon. */
    public abstract Item func_78016_d();

    /** Fills the list with the variants of every registered item on this tab, in registry order. */
    @SuppressWarnings("rawtypes")
    public void func_78018_a(List list) {
        // Each item counts toward only one tab here, and no enchanted books are added; Forge asks
        // getCreativeTabs() and adds those books.
        for (Object entry : Item.field_150901_e) {
            Item item = (Item) entry;
            if (item.func_77640_w() == this) item.func_150895_a(item, this, list);
        }
    }
}
