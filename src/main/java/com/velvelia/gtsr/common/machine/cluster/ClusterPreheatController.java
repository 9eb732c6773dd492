/*
 * Keeps one heat value in 0..1 for the cluster. Owner code sets it through setProgress, and
 * isReady compares it with READY. The value is saved into and loaded from the owner's NBT under a
 * single key.
 */
package com.velvelia.gtsr.common.machine.cluster;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The cluster's preheat, normalised 0..1. It rises while steam reaches the controller and falls
 * when steam or power is gone; batches start only once it is ready.
 */
public final class ClusterPreheatController {

    /** Preheat counts as ready from here. */
    public static final double READY = 0.95;
    static final String NBT_KEY = "clusterPreheat";

    private double heatLevel;

    public double getProgress() {
        return heatLevel;
    }

    public void setProgress(double progress) {
        // NaN resets the value to 0 and anything else is clamped, so 1.3 is stored as 1.0 and -0.2
        // as 0.0.
        heatLevel = Double.isNaN(progress) ? 0.0 : Math.max(0.0, Math.min(1.0, progress));
    }

    public boolean isReady() {
        return heatLevel >= READY;
    }

    void save(NBTTagCompound tag) {
        tag.func_74780_a(NBT_KEY, heatLevel);
    }

    void load(NBTTagCompound tag) {
        // Loading goes through setProgress, so a saved value outside 0..1 is clamped as well.
        setProgress(tag.func_74769_h(NBT_KEY));
    }
}
