// Stand-in for GregTech 5 (host, not served): a multiblock whose structure is a StructureLib definition.
package gregtech.api.metatileentity.implementations;

import com.gtnewhorizon.structurelib.alignment.IAlignmentLimits;
import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;
import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The structure is {@link #getStructureDefinition}, placed by {@link #getExtendedFacing} (the
 * controller's front, turn and mirroring) from the controller; {@code checkPiece},
 * {@code buildPiece} and {@code survivalBuildPiece} run a piece with the controller at the given
 * shape offsets (horizontal = a, vertical = b, depth = c).
 */
public abstract class MTEEnhancedMultiBlockBase<T extends MTEEnhancedMultiBlockBase<T>> extends MTEMultiBlockBase
        implements IConstructable {
    private ExtendedFacing mExtendedFacing = ExtendedFacing.DEFAULT;
    private IAlignmentLimits mLimits = getInitialAlignmentLimits();

    public MTEEnhancedMultiBlockBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTEEnhancedMultiBlockBase(String name) {
        super(name);
    }

    public abstract IStructureDefinition<T> getStructureDefinition();

    @SuppressWarnings("unchecked")
    protected IStructureDefinition<MTEEnhancedMultiBlockBase<T>> getCastedStructureDefinition() {
        return (IStructureDefinition<MTEEnhancedMultiBlockBase<T>>) (IStructureDefinition<?>) getStructureDefinition();
    }

    public ExtendedFacing getExtendedFacing() { return mExtendedFacing; }

    /** Takes the facing when the limits allow it; the tile's front follows its direction. */
    public void setExtendedFacing(ExtendedFacing facing) {
        // Unlike GT, whose setter takes any new facing and leaves the limit check to its callers,
        // this stub drops a facing the limits reject. It also neither stops a formed machine nor
        // sends the new alignment to clients.
        if (facing == null || mExtendedFacing == facing || !getAlignmentLimits().isNewExtendedFacingValid(facing)) return;
        mExtendedFacing = facing;
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile != null && tile.getFrontFacing() != facing.getDirection()) tile.setFrontFacing(facing.getDirection());
        mMachine = false;
    }

    /**
     * Allows only horizontal fronts in this stub; GT's default limit instead rejects only a
     * vertical flip.
     */
    protected IAlignmentLimits getInitialAlignmentLimits() { return (direction, rotation, flip) -> direction.offsetY == 0; }

    public IAlignmentLimits getAlignmentLimits() { return mLimits; }

    @Override public boolean isFacingValid(ForgeDirection facing) {
        return facing != ForgeDirection.UNKNOWN && getAlignmentLimits().isNewExtendedFacingValid(
                ExtendedFacing.of(facing, mExtendedFacing.getRotation(), mExtendedFacing.getFlip()));
    }

    /** The tile turned: the extended facing follows its front. */
    @Override public void onFacingChange() {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile == null) return;
        ExtendedFacing facing = ExtendedFacing.of(tile.getFrontFacing(), mExtendedFacing.getRotation(),
                mExtendedFacing.getFlip());
        if (facing != mExtendedFacing) {
            mExtendedFacing = facing;
            mMachine = false;
        }
    }

    protected final boolean checkPiece(String piece, int horizontalOffset, int verticalOffset, int depthOffset) {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        return getCastedStructureDefinition().check(this, piece, tile.getWorld(), getExtendedFacing(), tile.getXCoord(),
                tile.getYCoord(), tile.getZCoord(), horizontalOffset, verticalOffset, depthOffset, !mMachine);
    }

    protected final boolean buildPiece(String piece, ItemStack trigger, boolean hintsOnly, int horizontalOffset,
            int verticalOffset, int depthOffset) {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        return getCastedStructureDefinition().buildOrHints(this, trigger, piece, tile.getWorld(), getExtendedFacing(),
                tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), horizontalOffset, verticalOffset, depthOffset,
                hintsOnly);
    }

    /** Survival build of a piece; returns the elements placed or -1 when none was missing. A placement rechecks the structure. */
    protected final int survivalBuildPiece(String piece, ItemStack trigger, int horizontalOffset, int verticalOffset,
            int depthOffset, int elementBudget, ISurvivalBuildEnvironment env, boolean check) {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        int built = getCastedStructureDefinition().survivalBuild(this, trigger, piece, tile.getWorld(),
                getExtendedFacing(), tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), horizontalOffset,
                verticalOffset, depthOffset, elementBudget, env, check);
        if (built > 0) checkStructure(true, tile);
        return built;
    }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74774_a("eRotation", (byte) mExtendedFacing.getRotation().getIndex());
        tag.func_74774_a("eFlip", (byte) mExtendedFacing.getFlip().getIndex());
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        mExtendedFacing = ExtendedFacing.of(tile == null ? ForgeDirection.NORTH : tile.getFrontFacing(),
                com.gtnewhorizon.structurelib.alignment.enumerable.Rotation.byIndex(tag.func_74771_c("eRotation")),
                com.gtnewhorizon.structurelib.alignment.enumerable.Flip.byIndex(tag.func_74771_c("eFlip")));
    }
}
