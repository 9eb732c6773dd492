// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;

/**
 * A blast of a size at a point. The host casts rays of random strength; here each ray keeps the
 * mean strength, so a block within the size breaks when the blast, weakened by 0.75 a block on
 * the way out, still beats its resistance (blocks in between are not counted).
 */
public class Explosion {
    private final World field_77287_j;
    public final Entity field_77283_e;
    public final double field_77284_b;
    public final double field_77285_c;
    public final double field_77282_d;
    public final float field_77280_f;
    public final List<ChunkPosition> field_77281_g = new ArrayList<>();

    public Explosion(World world, Entity exploder, double x, double y, double z, float size) {
        field_77287_j = world;
        field_77283_e = exploder;
        field_77284_b = x;
        field_77285_c = y;
        field_77282_d = z;
        field_77280_f = size;
    }

    /** Finds the blocks the blast breaks. */
    public void func_77278_a() {
        int reach = (int) Math.ceil(field_77280_f);
        int cx = (int) Math.floor(field_77284_b), cy = (int) Math.floor(field_77285_c), cz = (int) Math.floor(field_77282_d);
        for (int x = cx - reach; x <= cx + reach; x++) for (int y = cy - reach; y <= cy + reach; y++) for (int z = cz - reach; z <= cz + reach; z++) {
            if (field_77287_j.func_147437_c(x, y, z)) continue;
            double distance = Math.sqrt(sq(x + 0.5 - field_77284_b) + sq(y + 0.5 - field_77285_c) + sq(z + 0.5 - field_77282_d));
            Block block = field_77287_j.func_147439_a(x, y, z);
            float left = field_77280_f - (float) distance * 0.75F - (block.func_149638_a(field_77283_e) + 0.3F) * 0.3F;
            if (distance <= field_77280_f && left > 0.0F) field_77281_g.add(new ChunkPosition(x, y, z));
        }
    }

    /** Breaks the found blocks when the blast is a smoking one. */
    public void func_77279_a(boolean smoking) {
        if (!smoking) return;
        for (ChunkPosition position : field_77281_g) field_77287_j.func_147468_f(position.field_151329_a, position.field_151327_b, position.field_151328_c);
    }

    private static double sq(double value) { return value * value; }
}
