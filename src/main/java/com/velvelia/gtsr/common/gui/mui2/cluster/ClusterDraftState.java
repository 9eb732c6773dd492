/*
 * Keeps an editable draft of a chain as a list of link ordinals, with a chosen peak index. follow
 * copies the latest chain in only while the draft is unedited. Every accepted edit sets dirty and
 * bumps revision. After that, a changed generation flags the target as invalid instead of
 * replacing the draft.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.LogisticsChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClusterDraftState {
    public final List<Integer> ordinals = new ArrayList<>();
    public int peak;
    public boolean dirty;
    public int revision;
    public long generation;
    public boolean invalidTarget;

    public void follow(List<Integer> chain, int peak, long generation) {
        if (dirty) {
            if (this.generation != generation) invalidTarget = true;
            return;
        }
        ordinals.clear();
        ordinals.addAll(chain);
        this.peak = peak;
        this.generation = generation;
        invalidTarget = false;
    }

    private void edit() { dirty = true; revision++; }

    public void append(int ordinal) {
        // Ordinals outside the ChainLink range are ignored, and the list is capped at 16 entries.
        if (ordinal < 0 || ordinal >= ChainLink.values().length || ordinals.size() >= 16) return;
        edit(); ordinals.add(ordinal);
    }

    public void move(int index, int direction) {
        int target = index + direction;
        if (index < 0 || index >= ordinals.size() || target < 0 || target >= ordinals.size()) return;
        edit(); Collections.swap(ordinals, index, target);
    }

    public void remove(int index) {
        if (index < 0 || index >= ordinals.size()) return;
        // The peak is clamped into the shortened list. With three entries and peak 2, a removal
        // leaves peak 1, and an emptied list gives max(0, -1) = 0.
        edit(); ordinals.remove(index); peak = Math.max(0, Math.min(peak, ordinals.size() - 1));
    }

    public void peak(int index) {
        if (index < 0 || index >= ordinals.size()) return;
        edit(); peak = index;
    }

    public void clear() { edit(); ordinals.clear(); peak = 0; }

    /**
     * A stale target, an empty list and the 16-entry cap fail early, before the ordinals are built
     * into a chain for the structural check.
     */
    public boolean valid() {
        if (invalidTarget || ordinals.isEmpty() || ordinals.size() > 16) return false;
        int[] values = ordinals.stream().mapToInt(Integer::intValue).toArray();
        return LogisticsChain.fromOrdinalArray(values).isValidStructure();
    }
}
