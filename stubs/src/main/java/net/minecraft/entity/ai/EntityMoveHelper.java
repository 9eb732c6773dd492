// Stand-in for Minecraft mob AI (host, not served): moves a mob towards where its tasks send it; SRG member names.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.SharedMonsterAttributes;

/**
 * The stand-in finds no paths: the mob steps straight towards the point, at its movement speed
 * times the task's speed, and stops before a block that is not air.
 */
public class EntityMoveHelper {
    private final EntityLiving field_75648_a;
    private double field_75646_b;
    private double field_75647_c;
    private double field_75644_d;
    private double field_75645_e;
    private boolean field_75643_f;

    public EntityMoveHelper(EntityLiving entity) {
        field_75648_a = entity;
    }

    public boolean func_75640_a() { return field_75643_f; }

    public void func_75642_a(double x, double y, double z, double speed) {
        field_75646_b = x;
        field_75647_c = y;
        field_75644_d = z;
        field_75645_e = speed;
        field_75643_f = true;
    }

    /**
     * Minecraft turns the mob at most 30 degrees and sets its walking speed, clearing the flag
     * every tick; here the position jumps a step and the flag holds until arrival or a block.
     */
    public void func_75641_c() {
        if (!field_75643_f) return;
        double dx = field_75646_b - field_75648_a.field_70165_t;
        double dz = field_75644_d - field_75648_a.field_70161_v;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = field_75645_e * field_75648_a.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e();
        if (distance < 0.1D) {
            field_75643_f = false;
            return;
        }
        field_75648_a.field_70177_z = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        double move = Math.min(step, distance);
        double x = field_75648_a.field_70165_t + dx / distance * move;
        double z = field_75648_a.field_70161_v + dz / distance * move;
        if (field_75648_a.field_70170_p.func_147437_c((int) Math.floor(x), (int) Math.floor(field_75648_a.field_70163_u), (int) Math.floor(z))) {
            field_75648_a.func_70107_b(x, field_75648_a.field_70163_u, z);
        } else {
            field_75643_f = false;
        }
    }
}
