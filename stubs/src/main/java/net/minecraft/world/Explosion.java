// Stand-in for Minecraft explosions (host, not served): the blocks and entities an explosion reaches; SRG member names.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ExplosionEvent;

/**
 * As the host's: rays from the centre lose strength to the blocks' explosion resistance and mark
 * the blocks they still break; Forge's Detonate event may spare some; entities in range are hurt
 * by how exposed they are; then the marked blocks are broken.
 */
public class Explosion {
    public boolean field_77286_a;
    public boolean field_82755_b = true;
    private final Random field_77290_i = new Random();
    private final World field_77287_j;
    public double field_77284_b;
    public double field_77285_c;
    public double field_77282_d;
    public Entity field_77283_e;
    public float field_77280_f;
    public List<ChunkPosition> field_77281_g = new ArrayList<>();

    public Explosion(World world, Entity exploder, double x, double y, double z, float size) {
        field_77287_j = world;
        field_77283_e = exploder;
        field_77280_f = size;
        field_77284_b = x;
        field_77285_c = y;
        field_77282_d = z;
    }

    public void func_77278_a() {
        Set<ChunkPosition> hit = new HashSet<>();
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 16; ++j) {
                for (int k = 0; k < 16; ++k) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0F * 2.0F - 1.0F;
                    double dy = j / 15.0F * 2.0F - 1.0F;
                    double dz = k / 15.0F * 2.0F - 1.0F;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float strength = field_77280_f * (0.7F + field_77287_j.field_73012_v.nextFloat() * 0.6F);
                    double x = field_77284_b;
                    double y = field_77285_c;
                    double z = field_77282_d;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        int bx = (int) Math.floor(x);
                        int by = (int) Math.floor(y);
                        int bz = (int) Math.floor(z);
                        Block block = field_77287_j.func_147439_a(bx, by, bz);
                        if (!field_77287_j.func_147437_c(bx, by, bz)) {
                            float resistance = field_77283_e != null
                                    ? field_77283_e.func_145772_a(this, field_77287_j, bx, by, bz, block)
                                    : block.getExplosionResistance(field_77283_e, field_77287_j, bx, by, bz, field_77284_b, field_77285_c, field_77282_d);
                            strength -= (resistance + 0.3F) * 0.3F;
                        }
                        if (strength > 0.0F && (field_77283_e == null
                                || field_77283_e.func_145774_a(this, field_77287_j, bx, by, bz, block, strength))) {
                            hit.add(new ChunkPosition(bx, by, bz));
                        }
                        x += dx * 0.30000001192092896D;
                        y += dy * 0.30000001192092896D;
                        z += dz * 0.30000001192092896D;
                    }
                }
            }
        }
        field_77281_g.addAll(hit);
        float reach = field_77280_f * 2.0F;
        List<Entity> entities = new ArrayList<>();
        for (Object entity : field_77287_j.func_72839_b(field_77283_e, AxisAlignedBB.func_72330_a(
                field_77284_b - reach - 1.0D, field_77285_c - reach - 1.0D, field_77282_d - reach - 1.0D,
                field_77284_b + reach + 1.0D, field_77285_c + reach + 1.0D, field_77282_d + reach + 1.0D))) {
            entities.add((Entity) entity);
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(field_77287_j, this, entities));
        Vec3 centre = Vec3.func_72443_a(field_77284_b, field_77285_c, field_77282_d);
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.func_70092_e(field_77284_b, field_77285_c, field_77282_d)) / reach;
            if (distance > 1.0D) continue;
            double exposure = field_77287_j.func_72842_a(centre, entity.field_70121_D);
            double impact = (1.0D - distance) * exposure;
            // The host also pushes each entity away from the centre, less for blast protection,
            // and records the push of each player; here entities only take damage.
            entity.func_70097_a(DamageSource.func_94539_a(this), (int) ((impact * impact + impact) / 2.0D * 8.0D * reach + 1.0D));
        }
    }

    /** A smoking (block-breaking) explosion breaks the marked blocks; each block decides how, by default it becomes air. */
    public void func_77279_a(boolean particles) {
        // The host also plays the explosion sound, shows particles when asked, lets each breaking
        // block drop items by chance, and when flaming sets fire to some of the marked cells; this
        // stub does none of these.
        if (!field_82755_b) return;
        for (ChunkPosition position : field_77281_g) {
            Block block = field_77287_j.func_147439_a(position.field_151329_a, position.field_151327_b, position.field_151328_c);
            if (!field_77287_j.func_147437_c(position.field_151329_a, position.field_151327_b, position.field_151328_c)) {
                block.onBlockExploded(field_77287_j, position.field_151329_a, position.field_151327_b, position.field_151328_c, this);
            }
        }
    }
}
