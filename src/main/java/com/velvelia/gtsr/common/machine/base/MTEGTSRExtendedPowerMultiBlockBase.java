/*
 * Gives GT's long-EU multiblock base a keyed table of progress entries. Subclasses fill it through
 * registerEntry, and readers use the IGTSRProgressProvider methods. Unknown keys read as 0 or an
 * empty string.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.api.progress.GTSRProgressEntry;
import com.velvelia.gtsr.common.api.progress.IGTSRProgressProvider;

import gregtech.api.metatileentity.implementations.MTEExtendedPowerMultiBlockBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GT's long-EU multiblock base with named progress values, which the machine registers once and
 * the screens read.
 */
public abstract class MTEGTSRExtendedPowerMultiBlockBase<T extends MTEGTSRExtendedPowerMultiBlockBase<T>>
        extends MTEExtendedPowerMultiBlockBase<T> implements IGTSRProgressProvider {

    /**
     * A LinkedHashMap, so entries come back in the order they were first registered.
     */
    private final Map<String, GTSRProgressEntry> entries = new LinkedHashMap<>();

    protected MTEGTSRExtendedPowerMultiBlockBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTEGTSRExtendedPowerMultiBlockBase(String name) {
        super(name);
    }

    /** A later entry with the same key replaces the earlier one in its place. */
    protected void registerEntry(GTSRProgressEntry entry) {
        // Entries are keyed by their internal key, which is also the ID the lookup methods take.
        entries.put(entry.getInternalKey(), entry);
    }

    @Override
    public List<GTSRProgressEntry> getProgressEntries() {
        // Returns a fresh list each call, so callers cannot change the table through it.
        return new ArrayList<>(entries.values());
    }

    @Override
    public boolean hasEntry(String entryId) {
        return entries.containsKey(entryId);
    }

    /** An unknown entry reads 0. */
    @Override
    public double getEntryValue(String entryId) {
        GTSRProgressEntry entry = entries.get(entryId);
        return entry == null ? 0.0D : entry.getValue();
    }

    @Override
    public String getDisplayKey(String entryId) {
        GTSRProgressEntry entry = entries.get(entryId);
        // An unknown entry gives an empty display key.
        return entry == null ? "" : entry.getDisplayKey();
    }
}
