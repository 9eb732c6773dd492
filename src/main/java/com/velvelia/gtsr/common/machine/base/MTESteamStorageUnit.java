/*
 * Maps a unit's grade to a fixed litre capacity and to the casing texture it is drawn with. The
 * class defines no tick or fluid handling of its own.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.render.TextureFactory;

import net.minecraftforge.common.util.ForgeDirection;

/**
 * A hub storage unit: grade 1 (plain) for bronze hubs, 2 (reinforced) for steel hubs, 3
 * (overpressure) for tungstensteel hubs. It holds nothing itself; a formed hub adds its capacity.
 */
public class MTESteamStorageUnit extends MetaTileEntity {

    /**
     * Indexed by grade minus one: 1,000,000, 16,000,000 and 256,000,000 litres, each sixteen times
     * the last.
     */
    private static final long[] CAPACITY = { 1_000_000L, 16_000_000L, 256_000_000L };

    /**
     * Must be 1 to 3, because it indexes CAPACITY; any other value makes getStorageCapacity throw
     * an index error.
     */
    public final int mGrade;

    public MTESteamStorageUnit(int id, String name, String regionalName, int grade) {
        super(id, name, regionalName, 0);
        this.mGrade = grade;
    }

    public MTESteamStorageUnit(String name, int grade) {
        super(name, 0);
        this.mGrade = grade;
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // The copy keeps the grade, so a placed unit reports the same capacity.
        return new MTESteamStorageUnit(mName, mGrade);
    }

    /** Litres this unit adds to a hub. */
    public long getStorageCapacity() {
        return CAPACITY[mGrade - 1];
    }

    @Override
    public boolean isFacingValid(ForgeDirection facing) {
        // Any direction may be the front, up and down included.
        return true;
    }

    /** The casing of its grade on every side, with the unit's face on the front, top and bottom. */
    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing, int colorIndex,
        boolean active, boolean redstoneLevel) {
        // Grades 3 and 2 pick their own casing blocks. Every other grade falls back to the first
        // casing block with meta 10, the same block that SteamCasings lists for bronze.
        ITexture casing = mGrade == 3 ? TextureFactory.of(GregTechAPI.sBlockCasings4, 0)
            : mGrade == 2 ? TextureFactory.of(GregTechAPI.sBlockCasings2, 0)
                : TextureFactory.of(GregTechAPI.sBlockCasings1, 10);
        if (side == facing || side == ForgeDirection.UP || side == ForgeDirection.DOWN) {
            return new ITexture[] { casing, TextureFactory.of(Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR) };
        }
        return new ITexture[] { casing };
    }
}
