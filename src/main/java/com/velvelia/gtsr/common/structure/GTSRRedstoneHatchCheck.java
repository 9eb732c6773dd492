package com.velvelia.gtsr.common.structure;

import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Structure checks may nest. Redstone hatches therefore remain in a temporary pending set
 * until the outermost check finishes successfully and within {@link #LIMIT}; only then are
 * they bound to the controller. Starting a new outermost check releases the hatches bound
 * by the previous one, so a failed formation never leaves a hatch bound.
 */
public final class GTSRRedstoneHatchCheck
{
    public static final int LIMIT = 4;

    private final IMetaTileEntity controller;
    /**
     * Identity sets compare hatches by reference, so two hatches that are equal by equals() are
     * still tracked separately.
     */
    private final Set<MTEGTSRRedstoneHatch> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<MTEGTSRRedstoneHatch> bound = Collections.newSetFromMap(new IdentityHashMap<>());
    private int depth;
    private boolean failed;

    public GTSRRedstoneHatchCheck(IMetaTileEntity controller)
    {
        this.controller = controller;
    }

    public boolean isChecking()
    {
        return depth > 0;
    }

    public void begin()
    {
        if (depth == 0) {
            // Only the outermost begin releases the previous bindings and resets the failure flag.
            // Nested begins keep the pending set.
            clear();
        }
        depth++;
    }

    public int visit(MTEGTSRRedstoneHatch hatch)
    {
        pending.add(hatch);
        // Returns the count including this hatch. Visiting the same hatch again does not raise it.
        return pending.size();
    }

    public boolean isOverLimit()
    {
        return pending.size() > LIMIT;
    }

    public void clear()
    {
        for (MTEGTSRRedstoneHatch hatch : bound) {
            // Only hatches still pointing at this controller are unbound. A hatch another
            // controller has since claimed keeps its binding.
            if (hatch.getController() == controller) {
                hatch.setController(null);
            }
        }
        bound.clear();
        pending.clear();
        failed = false;
    }

    public void finish(boolean success)
    {
        // Failure sticks until the outermost finish. With LIMIT 4, a fifth pending hatch fails the
        // whole check, even if a nested level succeeded.
        failed |= !success || isOverLimit();
        // Nested finishes stop here. Only the outermost one binds hatches.
        if (--depth != 0) {
            return;
        }

        if (!failed) {
            for (MTEGTSRRedstoneHatch hatch : pending) {
                hatch.setController(controller);
            }
            bound.addAll(pending);
        }
        pending.clear();
        failed = false;
    }
}
