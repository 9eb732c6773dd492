// Stand-in for GregTech 5 (host, not served): a fluid output transaction; stores take effect on commit.
package gregtech.api.interfaces;

import gregtech.api.util.GTUtility;
import net.minecraftforge.fluids.FluidStack;

public interface IOutputHatchTransaction extends IOutputTransaction {
    IOutputHatch getHatch();

    /**
     * Stores what fits of the fluid, lowering its amount by what was taken; true when anything
     * was taken.
     */
    boolean storePartial(GTUtility.FluidId id, FluidStack stack, long stackSize, long fullStackSize);

    /** No more of this fluid follows in this transaction. */
    void complete(GTUtility.FluidId id);
}
