/*
 * Exercises the runtime's bookkeeping classes, each on its own. Tickets snapshot counters, and
 * later checks compare the snapshot against the current values. The ledger charges all dimensions
 * together or none at all. Feature admission sorts requested features against what is available,
 * and MetricWindow summarises recent frame times. QualityGovernor turns such summaries into tier
 * changes.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.animation.EpochKey;
import com.velvelia.miaokatzecore.api.animation.ResourceId;
import com.velvelia.miaokatzecore.api.animation.runtime.QualityGovernor.Tier;
import com.velvelia.miaokatzecore.api.animation.runtime.RuntimeGenerations.Purpose;

/** Runtime bookkeeping: tickets, generations, leases, feature admission, frame metrics and quality tiers. */
class AnimationRuntimeTest {
    @Test
    void sessionTicketsGoStaleOnDocumentOrResourceChange() {
        SessionLifecycle session = new SessionLifecycle(new EpochKey(1, 1, 1));
        SessionLifecycle.Ticket first = session.ticket();
        session.changedDocument();
        SessionLifecycle.Ticket second = session.ticket();
        session.resourceReload();
        SessionLifecycle.Ticket current = session.ticket();
        session.suspend();
        // Each ticket records the session state at the moment it is taken. changedDocument and
        // resourceReload make older tickets stale, suspend does not, and close makes every ticket
        // stale.
        assertEquals(List.of(false, false, true, false), List.of(session.canPublish(first), session.canPublish(second),
                session.canPublish(current), session.mayRender())); // suspended sessions still publish, but do not render
        session.close();
        assertFalse(session.canPublish(current));
    }

    @Test
    void generationTicketsCheckOnlyTheCountersTheirPurposeNeeds() {
        RuntimeGenerations generations = new RuntimeGenerations();
        RuntimeGenerations.Ticket decode = generations.ticket(Purpose.CPU_DECODE), upload = generations.ticket(Purpose.GPU_UPLOAD),
                present = generations.ticket(Purpose.PRESENTATION);
        generations.replacedInstance();
        // replacedInstance makes only presentation tickets stale.
        assertEquals(List.of(true, true, false), List.of(generations.accepts(decode), generations.accepts(upload), generations.accepts(present)));
        generations.changedContext();
        // changedContext also makes upload tickets stale, while decode tickets check neither
        // counter.
        assertEquals(List.of(true, false), List.of(generations.accepts(decode), generations.accepts(upload)));
    }

    @Test
    void ledgerRefusesOverBudgetWithoutChargingAndReleasesOnClose() {
        ResourceLedger ledger = new ResourceLedger(100, 10, 5, 0, 0, 0);
        ResourceLedger.Lease big = ledger.reserve(70, 5, 1, 0, 0, 0);
        assertNull(ledger.reserve(10, 6, 0, 0, 0, 0)); // CPU would fit, GPU would not
        assertEquals(70, ledger.used(ResourceLedger.Dimension.CPU_BYTES));
        // Handles reach 1 + 4 = 5, exactly the limit, which is allowed.
        ResourceLedger.Lease small = ledger.reserve(30, 5, 4, 0, 0, 0);
        big.close();
        big.close();
        // Closing twice releases only once: CPU falls from 100 to 30 and no lower.
        assertEquals(30, ledger.used(ResourceLedger.Dimension.CPU_BYTES));
        // Closing the ledger ends every lease still open and returns their usage.
        ledger.close();
        assertFalse(small.active());
        assertEquals(0, ledger.used(ResourceLedger.Dimension.HANDLES));
    }

    @Test
    void featureAdmissionClassifiesRequiredAndOptionalFeatures() {
        ResourceId shadows = ResourceId.parse("core:shadows"), bloom = ResourceId.parse("core:bloom"), fog = ResourceId.parse("core:fog");
        // The arguments are required, optional and available features. shadows is required and
        // present, and bloom is optional and present. fog and core:aa are optional and absent, so
        // the result is DEGRADED.
        FeatureAdmission.Decision degraded = FeatureAdmission.evaluate(Set.of(shadows), Set.of(fog, bloom, ResourceId.parse("core:aa")),
                Set.of(shadows, bloom));
        assertEquals(FeatureAdmission.Status.DEGRADED, degraded.status);
        assertEquals(List.of(ResourceId.parse("core:aa"), fog), new ArrayList<>(degraded.omittedOptional)); // sorted by id
        // A feature that is both required and optional is refused.
        assertThrows(IllegalArgumentException.class, () -> FeatureAdmission.evaluate(Set.of(fog), Set.of(fog), Set.of(fog)));
    }

    @Test
    void frameMetricsDriveQualityTiers() {
        // A 100 ms window holding at most 4 samples, each recorded as a time and a value.
        MetricWindow window = new MetricWindow(100, 4);
        for (long[] sample : new long[][] {{0, 10}, {10, 40}, {20, 30}, {30, 20}, {40, 50}}) window.record(sample[0], sample[1]);
        MetricWindow.Snapshot snapshot = window.snapshot(120); // 0 evicted by capacity, 10 and 20 a full window old
        // Only (30, 20) and (40, 50) remain, so both percentiles come from two values: p50 is 20
        // and p95 is 50.
        assertEquals(List.of(2L, 20L, 50L, 1L, 2L),
                List.of((long) snapshot.samples, snapshot.p50, snapshot.p95, snapshot.capacityEvictions, snapshot.timeExpirations));
        assertThrows(IllegalArgumentException.class, () -> window.snapshot(119)); // the clock never goes back

        // The band runs from 10 to 20, so a p95 of 25 lies above it. The trace below steps down
        // after two consecutive over-budget windows of at least 5 samples, and a cooldown of 100
        // ms follows each change.
        QualityGovernor governor = new QualityGovernor(Tier.HIGH, 10, 20, 5, 2, 3, 100);
        assertEquals("HIGH HELD", observe(governor, 0, 0, 25, 10));
        assertEquals("MEDIUM OVER_BUDGET", observe(governor, 1, 10, 25, 10));
        // 40 ms after the change at time 10, the governor is still in cooldown.
        assertEquals("MEDIUM COOLDOWN", observe(governor, 2, 50, 25, 10));
        // After the cooldown, a single over-budget window only holds.
        assertEquals("MEDIUM HELD", observe(governor, 3, 200, 25, 10));
        assertEquals("MEDIUM HELD", observe(governor, 4, 210, 15, 10)); // inside the band: the run restarts
        // 4 samples is below the minimum of 5.
        assertEquals("MEDIUM TOO_FEW_SAMPLES", observe(governor, 5, 220, 25, 4));
        assertThrows(IllegalArgumentException.class, () -> governor.observe(5, 500, 5, 10, true)); // window id reused
    }

    private static String observe(QualityGovernor governor, long window, long now, long p95, int samples) {
        QualityGovernor.Decision decision = governor.observe(window, now, p95, samples, true);
        // changed must be true exactly for the reasons that move the tier.
        assertEquals(decision.reason == QualityGovernor.Reason.OVER_BUDGET || decision.reason == QualityGovernor.Reason.HEADROOM, decision.changed);
        return decision.tier + " " + decision.reason;
    }
}
