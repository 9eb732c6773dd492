/*
 * Spawns an echo entity at a site after checking that the spot can hold it. spawn builds the echo,
 * may turn it toward a direction authored in the site plan's spawns metadata, and then passes it
 * to safe with its final position. The echo is added to the world only if that check passes, and
 * any failed step returns null.
 */
package com.velvelia.gtsr.common.dimension.prosperity.remaster;

import com.google.gson.JsonArray;
import com.velvelia.gtsr.common.dimension.prosperity.echo.EchoKind;
import com.velvelia.gtsr.common.dimension.prosperity.echo.EntityOldEcho;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

public final class RemasterSpawn {

    private RemasterSpawn() {}

    public static EntityOldEcho spawn(World world, EchoKind kind, String site, double x, double y, double z,
        int nodeIndex, boolean thread) {
        // Returns null before creating anything when the world or kind is null or the world's
        // boolean flag is set.
        if (world == null || world.field_72995_K || kind == null) return null;
        EntityOldEcho echo = new EntityOldEcho(world);
        // Ground echoes start at the block floor height; flying ones keep the exact height.
        echo.initializeEcho(kind, site, x, kind.flies() ? y : Math.floor(y), z, false);
        RemasterSite state = RemasterData.get(world).site(site);
        // If the site state is missing, the index is negative or the index is past the end of the
        // spawns array, the echo keeps its default facing, but the index is still stored below.
        if (state != null && nodeIndex >= 0 && state.plan().metadata.has("spawns")) {
            JsonArray spawns = state.plan().metadata.getAsJsonArray("spawns");
            if (nodeIndex < spawns.size()) {
                // Face the authored spawn direction, turned with the site.
                float yaw = RemasterFacing.yaw(state, spawns.get(nodeIndex).getAsJsonObject());
                echo.setHomeYaw(yaw);
                echo.field_70126_B = echo.field_70177_z = yaw;
                echo.field_70758_at = echo.field_70759_as = echo.field_70760_ar = echo.field_70761_aq = yaw;
            }
        }
        echo.setNodeIndex(nodeIndex);
        // This check runs after position and facing are set, so safe sees the echo's final box;
        // flying kinds skip the floor requirement.
        if (!safe(world, echo, !kind.flies())) return null;
        if (thread) echo.configureObjective(2, -1, true);
        return world.func_72838_d(echo) ? echo : null;
    }

    public static boolean safe(World world, Entity entity, boolean requireFloor) {
        AxisAlignedBB box = entity.field_70121_D;
        if (box == null || box.field_72338_b < 1 || box.field_72337_e >= world.func_72940_L()) return false;
        // Upper bounds subtract 0.0001 so that a face lying exactly on a block edge does not pull
        // in the next block: minX 1.7 with maxX 3.0 gives columns 1 and 2 only.
        int minX = (int) Math.floor(box.field_72340_a), maxX = (int) Math.floor(box.field_72336_d - 0.0001D);
        int minY = (int) Math.floor(box.field_72338_b), maxY = (int) Math.floor(box.field_72337_e - 0.0001D);
        int minZ = (int) Math.floor(box.field_72339_c), maxZ = (int) Math.floor(box.field_72334_f - 0.0001D);
        boolean hasFloor = !requireFloor;
        AxisAlignedBB feet = AxisAlignedBB.func_72330_a(box.field_72340_a, box.field_72338_b - 0.0001D, box.field_72339_c,
            box.field_72336_d, box.field_72338_b + 0.0001D, box.field_72334_f);
        List<AxisAlignedBB> collision = new ArrayList<AxisAlignedBB>();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Each column is scanned from one block below the box, but the material test starts at
            // minY, so the supporting block may be any material.
            for (int y = minY - 1; y <= maxY; y++) {
                if (!world.func_72899_e(x, y, z)) return false;
                if (y >= minY && world.func_147439_a(x, y, z).func_149688_o().func_76224_d()) return false;
            }
            if (!requireFloor) continue;
            collision.clear();
            world.func_147439_a(x, minY - 1, z).func_149743_a(world, x, minY - 1, z, feet, collision, entity);
            for (AxisAlignedBB candidate : collision) {
                // A collision box counts as floor when its top is within 0.0001 of the entity's
                // bottom and it overlaps in X and Z; with the bottom at 64.0, a box topping at
                // 63.5 fails.
                if (Math.abs(candidate.field_72337_e - box.field_72338_b) <= 0.0001D
                    && candidate.field_72336_d > box.field_72340_a && candidate.field_72340_a < box.field_72336_d
                    && candidate.field_72334_f > box.field_72339_c && candidate.field_72339_c < box.field_72334_f) hasFloor = true;
            }
        }
        return hasFloor && !world.func_72953_d(box) && world.func_72855_b(box)
            && world.func_72945_a(entity, box).isEmpty() && world.func_72839_b(entity, box).isEmpty();
    }
}
