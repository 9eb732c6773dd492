// Stand-in for GregTech 5 (host, not served): puts fluids into a machine's output hatches through their transactions.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;

import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.interfaces.IOutputHatchTransaction;
import net.minecraftforge.fluids.FluidStack;

/**
 * One transaction per hatch, opened when the helper is made; an ejected stack goes into the hatches
 * in order and takes effect on {@link #commit()}. With {@code partial}, what one hatch does not take
 * goes on to the next; without, a stack goes only into a hatch that takes it whole.
 */
public class FluidEjectionHelper {
    private final List<IOutputHatchTransaction> transactions = new ArrayList<>();
    private final boolean partial;

    public FluidEjectionHelper(List<? extends IOutputHatch> hatches, boolean partial) {
        for (IOutputHatch hatch : hatches) transactions.add(hatch.createTransaction());
        this.partial = partial;
    }

    /** Stores what it may of the stack, lowering its amount; returns the amount taken. */
    public int ejectStack(FluidStack stack) {
        if (stack == null || stack.amount <= 0) return 0;
        int before = stack.amount;
        GTUtility.FluidId id = GTUtility.FluidId.create(stack);
        for (IOutputHatchTransaction transaction : transactions) {
            if (stack.amount <= 0) break;
            if (!partial) {
                FluidStack probe = stack.copy();
                transaction.getHatch().createTransaction().storePartial(id, probe, probe.amount, probe.amount);
                if (probe.amount > 0) continue;
            }
            transaction.storePartial(id, stack, stack.amount, before);
        }
        return before - stack.amount;
    }

    public void commit() {
        for (IOutputHatchTransaction transaction : transactions) transaction.commit();
    }
}
