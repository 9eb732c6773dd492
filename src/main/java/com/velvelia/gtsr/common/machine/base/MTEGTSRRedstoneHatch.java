/*
 * A hatch that turns one controller value into a redstone signal. The controller's structure check
 * reaches the hatch through bind and the hatch element, and setController links it. Every
 * updateInterval ticks the server compares readValue(entryKey) with the threshold and writes the
 * result to all sides. The entry key, threshold, inversion and interval are saved in NBT. The
 * controller reference is not saved.
 */
package com.velvelia.gtsr.common.machine.base;

import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.velvelia.gtsr.common.api.compat.IGTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.api.progress.IGTSRProgressProvider;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.HatchElementBuilder;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Redstone hatch: it reads one entry of the controller it is bound to and gives a strong signal
 * of 15 on all six sides while the entry is at or above the threshold (0 below it; the other way
 * round when inverted), looked at every {@code updateInterval} ticks. The entry is one of the
 * controller's progress entries, or {@code working} (1 while a recipe runs in a formed
 * structure). A structure check visits the hatch through {@link #bind}; it is bound to the
 * controller only when that check succeeds within {@link GTSRRedstoneHatchCheck#LIMIT} hatches.
 */
public class MTEGTSRRedstoneHatch extends MTEHatch {

    /**
     * Set only through setController; not saved, so it is null after a reload until set again.
     */
    private IMetaTileEntity controller;
    private String entryKey = "working";
    /**
     * With the default entry "working", 0.5 gives on while working (1) and off while idle (0).
     */
    private double threshold = 0.5D;
    private boolean inverted;
    private int updateInterval = 20;

    public MTEGTSRRedstoneHatch(int aID, String aName, String aNameRegional) {
        // Tier 1 with no inventory slots, the same as the copy constructor.
        super(aID, aName, aNameRegional, 1, 0, new String[] { "Redstone Hatch for Multiblocks",
            "Gives a strong redstone signal from an entry of its controller",
            "At most " + GTSRRedstoneHatchCheck.LIMIT + " per structure", GTSRUtils.getAddedByLine() });
    }

    public MTEGTSRRedstoneHatch(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, 0, aDescription, aTextures);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEGTSRRedstoneHatch(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override
    public ITexture[] getTexturesActive(ITexture aBaseTexture) {
        // Same base texture when active and inactive, with no overlay.
        return new ITexture[] { aBaseTexture };
    }

    @Override
    public ITexture[] getTexturesInactive(ITexture aBaseTexture) {
        return new ITexture[] { aBaseTexture };
    }

    /**
     * The hatch adder of the machines that take redstone hatches: the hatch takes the casing
     * texture and is counted by the controller's running structure check, which binds it once the
     * whole check has passed.
     */
    public static boolean bind(MTEMultiBlockBase machine, IGregTechTileEntity tile, Short casingIndex) {
        // Returns false for non-hatch tiles and for machines without a redstone hatch check, so
        // the cell is not accepted as a hatch.
        if (tile == null || !(tile.getMetaTileEntity() instanceof MTEGTSRRedstoneHatch hatch)
            || !((Object) machine instanceof IGTSRRedstoneHatchCheck holder)) return false;
        hatch.updateTexture(casingIndex);
        // The check only counts the hatch here; binding happens after the whole check passes.
        holder.getGTSRRedstoneHatchCheck().visit(hatch);
        return true;
    }

    /** The structure element of a shell cell that takes a redstone hatch (hint 2), given the casing texture. */
    public static <T extends MTEMultiBlockBase> IStructureElement<T> element(int casingIndex) {
        return HatchElementBuilder.<T>builder().hatchClass(MTEGTSRRedstoneHatch.class).adder(MTEGTSRRedstoneHatch::bind)
            .casingIndex(casingIndex).hint(2).build();
    }

    public IMetaTileEntity getController() {
        return controller;
    }

    public void setController(IMetaTileEntity controller) {
        this.controller = controller;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /** At least one tick. */
    public void setUpdateInterval(int updateInterval) {
        // The minimum of 1 keeps the tick test in onPostTick from dividing by zero.
        this.updateInterval = Math.max(1, updateInterval);
    }

    /** The controller's value of the entry; 0 without a live controller or for an unknown entry. */
    public double readValue(String key) {
        if (controller == null || !controller.isValid() || key == null) return 0.0D;
        // A provider's own entry wins, so a provider that registers "working" overrides the
        // built-in meaning below.
        if (controller instanceof IGTSRProgressProvider provider && provider.hasEntry(key)) {
            return provider.getEntryValue(key);
        }
        if ("working".equals(key) && controller instanceof MTEMultiBlockBase machine) {
            // Example: formed and in a 20-tick recipe gives 1; formed but idle (mMaxProgresstime
            // 0) gives 0.
            return machine.mMachine && machine.mMaxProgresstime > 0 ? 1.0D : 0.0D;
        }
        return 0.0D;
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Server only, on ticks that are multiples of the interval: an interval of 20 acts on
        // ticks 0, 20, 40.
        if (!aBaseMetaTileEntity.isServerSide() || aTick % updateInterval != 0) return;
        // The comparison is XORed with inverted: 0.7 against 0.5 gives on, or off when inverted;
        // with no live controller it is off either way.
        boolean on = controller != null && controller.isValid() && (readValue(entryKey) >= threshold) != inverted;
        byte signal = (byte) (on ? 15 : 0);
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            // Writes the same strong signal to all six sides.
            aBaseMetaTileEntity.setStrongOutputRedstoneSignal(side, signal);
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        aNBT.func_74778_a("entryKey", entryKey);
        aNBT.func_74780_a("threshold", threshold);
        aNBT.func_74757_a("inverted", inverted);
        aNBT.func_74768_a("updateInterval", updateInterval);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        // Absent keys keep the field defaults; the interval goes through its setter, so a stored 0
        // becomes 1.
        if (aNBT.func_74764_b("entryKey")) entryKey = aNBT.func_74779_i("entryKey");
        if (aNBT.func_74764_b("threshold")) threshold = aNBT.func_74769_h("threshold");
        inverted = aNBT.func_74767_n("inverted");
        if (aNBT.func_74764_b("updateInterval")) setUpdateInterval(aNBT.func_74762_e("updateInterval"));
    }
}
