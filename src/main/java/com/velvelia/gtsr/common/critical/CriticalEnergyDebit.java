/*
 * Immutable energy-debit result whose constructor enforces 0 ≤ confirmed ≤ requested; it counts as
 * complete only when it is certain and fully confirmed.
 */
package com.velvelia.gtsr.common.critical;

public final class CriticalEnergyDebit {

    public final long requested;
    public final long confirmed;
    public final boolean uncertain;

    public CriticalEnergyDebit(long requested, long confirmed, boolean uncertain) {
        if (requested < 0 || confirmed < 0 || confirmed > requested) throw new IllegalArgumentException("debit");
        this.requested = requested;
        this.confirmed = confirmed;
        this.uncertain = uncertain;
    }

    public boolean complete() {
        return !uncertain && confirmed == requested;
    }
}
