// Stand-in for Minecraft blocks (host, not served): the block materials the project names; SRG member names.
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material(false);
    public static final Material field_151573_f = new Material(true);
    public static final Material field_151578_c = new Material(true);
    public static final Material field_151576_e = new Material(true);
    public static final Material field_151586_h = new Material(false, true);
    public static final Material field_151567_E = new Material(false);

    private final boolean solid;
    private final boolean liquid;

    /**
     * The host's constructor takes a map colour; here the argument is what func_76220_a returns.
     */
    public Material(boolean solid) {
        this(solid, false);
    }

    private Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean func_76220_a() { return solid; }

    /** Whether it is a liquid (water). */
    public boolean func_76224_d() { return liquid; }
}
