/*
 * Tile that stores a placed singularity's grade, RUNAWAY by default. The grade is saved and loaded
 * as its ordinal under "singularityType", and the tile never ticks.
 */
package com.velvelia.gtsr.common.blocks;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** The grade of a placed singularity; it is kept with the tile and decides its attribute id. */
public class TileRunawaySingularity extends TileEntity {

    /**
     * NBT keeps the ordinal, so reordering these constants changes the grade that saved tiles load
     * as.
     */
    public enum SingularityType {
        NATURAL(-4),
        STABLE(-3),
        RUNAWAY(-2);

        private final int attributeId;

        SingularityType(int attributeId) {
            this.attributeId = attributeId;
        }
    }

    /**
     * The default for a tile whose type was never set.
     */
    private SingularityType type = SingularityType.RUNAWAY;

    public void setType(SingularityType type) {
        this.type = type;
        func_70296_d();
    }

    public SingularityType getType() {
        return type;
    }

    /** -4 marks the natural grade, the only one that can be broken. */
    public int getAttributeId() {
        // Each grade's id is fixed by its constant: NATURAL -4, STABLE -3, RUNAWAY -2.
        return type.attributeId;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        int ordinal = tag.func_74762_e("singularityType");
        // An out-of-range ordinal, such as 7 or -1, loads as RUNAWAY.
        type = ordinal >= 0 && ordinal < SingularityType.values().length
            ? SingularityType.values()[ordinal] : SingularityType.RUNAWAY;
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74768_a("singularityType", type.ordinal());
    }

    @Override
    public boolean canUpdate() {
        return false;
    }
}
