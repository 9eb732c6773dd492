// Stand-in for Minecraft potions (host, not served): an effect of a potion for some ticks; SRG member names.
package net.minecraft.potion;

import net.minecraft.entity.EntityLivingBase;

public class PotionEffect {
    private final int field_76462_a;
    private int field_76460_b;
    private int field_76461_c;

    public PotionEffect(int id, int duration, int amplifier) {
        field_76462_a = id;
        field_76460_b = duration;
        field_76461_c = amplifier;
    }

    public PotionEffect(PotionEffect other) { this(other.field_76462_a, other.field_76460_b, other.field_76461_c); }

    /** A stronger effect replaces this one's strength and time; an equal one only lengthens it. */
    public void func_76452_a(PotionEffect other) {
        if (other.field_76461_c > field_76461_c) {
            field_76461_c = other.field_76461_c;
            field_76460_b = other.field_76460_b;
        } else if (other.field_76461_c == field_76461_c && field_76460_b < other.field_76460_b) {
            field_76460_b = other.field_76460_b;
        }
    }

    public int func_76456_a() { return field_76462_a; }

    /** One tick of the effect; false once it has run out. */
    public boolean func_76455_a(EntityLivingBase entity) {
        // Only counts down here; Minecraft's also applies the potion's effect to the entity when
        // it is due.
        if (field_76460_b > 0) field_76460_b--;
        return field_76460_b > 0;
    }
}
