/*
 * A multiblock output hatch that holds up to 1,024,000 L of steam or superheated steam and reports
 * an output rate of 51,200 L per tick. Both constructors write a fixed casing texture into the
 * inherited hatch fields through reflection, so copies made by newMetaEntity look the same.
 * acceptsFluid refuses everything, while fill and canStoreFluid admit only steam and the fluid
 * registered as ic2superheatedsteam. fill passes accepted fluid on to the inherited
 * fillHatchOutput. The tooltip is rebuilt from localized keys and the same constants each time it
 * is requested.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.util.GTModHandler;
import gregtech.common.blocks.BlockCasings2;

import java.lang.reflect.Field;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * 高压蒸汽输出仓 —— Solar Array 的蒸汽输出仓，
 * 仅存储 steam / superheated steam，不接受外部输入。
 */
@IMetaTileEntity.SkipGenerateDescription
public class MTEPressureSteamOutputHatch extends MTESteamOutputHatch {

    /**
     * The capacity, the per-tick rate and the per-second tooltip figure are separate literals, as
     * are the constructor's description strings, so changing the capacity means editing all of
     * them together.
     */
    private static final int PRESSURE_CAPACITY = 1024000;
    /**
     * At twenty ticks per second, 1,024,000 / 20 = 51,200 per tick, which matches the per-second
     * figure shown in the tooltip.
     */
    private static final int PRESSURE_OUTPUT_PER_TICK = 1024000 / 20; // 51200 L/t
    private static final int PRESSURE_OUTPUT_PER_SECOND = 1024000;

    /** 使用 BlockCasings2 第 0 号机壳贴图 */
    private static final int DEFAULT_TEXTURE_INDEX = ((BlockCasings2) (Object) GregTechAPI.sBlockCasings2)
        .getTextureIndex(0);

    /** 注册用构造函数 */
    public MTEPressureSteamOutputHatch(int aID, String aName, String aNameRegional) {
        super(
            aID,
            aName,
            aNameRegional,
            2,
            new String[] { "Pressure Steam Output for Solar Array", "Capacity: 1024000L", "Output: 1024000L/s",
                "Fluid Type: Steam & Superheated Steam", "No External Input Allowed" },
            4);
        // Runs after super, so it overwrites whatever the parent constructor left in the texture
        // fields.
        setPressureDefaultTextureIndex();
    }

    /** 用于 newMetaEntity 的复制构造函数 */
    public MTEPressureSteamOutputHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
        // The copy path reapplies the texture as well, because newMetaEntity builds instances
        // through this constructor.
        setPressureDefaultTextureIndex();
    }

    /**
     * 通过反射设置 MTEHatch 的默认贴图页与贴图索引
     */
    private void setPressureDefaultTextureIndex() {
        // The fields are reached through reflection and made accessible. If a lookup or write
        // throws, the exception is swallowed and earlier values stay, so the page may already be
        // changed when the index write fails.
        try {
            Field pageField = MTEHatch.class.getDeclaredField("texturePage");
            pageField.setAccessible(true);
            // The combined index is split into a page (upper bits) and a slot within a 128-entry
            // page; for example, 130 becomes page 1, slot 2.
            pageField.setInt(this, DEFAULT_TEXTURE_INDEX >> 7);
            Field indexField = MTEHatch.class.getDeclaredField("textureIndex");
            indexField.setAccessible(true);
            indexField.setInt(this, DEFAULT_TEXTURE_INDEX & 127);
        } catch (Exception ignored) {}
    }

    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // Passes on the registered name, tier, description and textures, so the copy is built the
        // same way as this hatch.
        return new MTEPressureSteamOutputHatch(this.mName, this.mTier, this.mDescriptionArray, this.mTextures);
    }

    @Override
    public int getCapacity() {
        return PRESSURE_CAPACITY;
    }

    /** 不接受任何外部输入 */
    @Override
    public boolean acceptsFluid(FluidStack aFluid) {
        // Returns false for every fluid, steam included; steam still enters through fill.
        return false;
    }

    @Override
    public int fill(ForgeDirection side, FluidStack aFluid, boolean doFill) {
        // Null is rejected first. The fluid check below mirrors canStoreFluid, so the two must
        // change together.
        if (aFluid == null) return 0;
        // 仅接受蒸汽与过热蒸汽
        if (!GTModHandler.isSteam(aFluid) && !"ic2superheatedsteam".equals(FluidRegistry.getFluidName(aFluid.getFluid())))
            return 0;
        // The amount returned is whatever fillHatchOutput accepts for this side and doFill flag.
        return fillHatchOutput(side, aFluid, doFill);
    }

    @Override
    protected int getOutputPerTick() {
        return PRESSURE_OUTPUT_PER_TICK;
    }

    @Override
    public boolean canStoreFluid(FluidStack aFluidToStore) {
        if (aFluidToStore == null) return false;
        // 仅存储蒸汽与过热蒸汽
        return GTModHandler.isSteam(aFluidToStore)
            || "ic2superheatedsteam".equals(FluidRegistry.getFluidName(aFluidToStore.getFluid()));
    }

    @Override
    public String[] getDescription() {
        // Rebuilt on every call from localized keys; %,d groups digits with the default locale's
        // separator, for example 1,024,000.
        return new String[] { StatCollector.func_74838_a("gtsr.tooltip.pressure_steam_output_hatch.name"),
            EnumChatFormatting.AQUA + StatCollector.func_74838_a("gtsr.tooltip.shared.capacity")
                + EnumChatFormatting.GOLD
                + String.format("%,d", PRESSURE_CAPACITY)
                + " "
                + StatCollector.func_74838_a("gtsr.tooltip.shared.l"),
            EnumChatFormatting.GREEN + StatCollector.func_74838_a("gtsr.tooltip.shared.output_rate")
                + EnumChatFormatting.GOLD
                + String.format("%,d", PRESSURE_OUTPUT_PER_SECOND)
                + " "
                + StatCollector.func_74838_a("gtsr.tooltip.shared.l_s"),
            EnumChatFormatting.AQUA + StatCollector.func_74838_a("gtsr.tooltip.shared.fluid_type")
                + EnumChatFormatting.YELLOW
                + StatCollector.func_74838_a("gtsr.tooltip.shared.steam_and_superheated"),
            EnumChatFormatting.RED + StatCollector.func_74838_a("gtsr.tooltip.shared.no_external_input"),
            GTSRUtils.getAddedByLine() };
    }
}
