// Stand-in for Minecraft potions (host, not served): potion kinds by id; SRG member names.
package net.minecraft.potion;

public class Potion {
    public static final Potion[] field_76425_a = new Potion[32];
    public static final Potion field_76437_t = new Potion(18, true);
    public static final Potion field_76436_u = new Potion(19, true);

    public final int field_76415_H;
    private final boolean field_76418_K;

    /**
     * Minecraft's also takes a colour; this stub's does not.
     */
    protected Potion(int id, boolean bad) {
        field_76415_H = id;
        field_76418_K = bad;
        field_76425_a[id] = this;
    }
}
