/*
 * Keeps the billing state of one machine in an NBT compound and moves it through a cold ignition,
 * a hot sustained phase and shutdown, drawing EU and helium-3 through a PowerPort. tick is the
 * driver. It resets per-tick flags, upgrades and binds the state, and settles refunds. Then it
 * either pays the fixed per-tick sustain cost or advances ignition by one of 400 steps.
 * payProcessing only succeeds after a sustain payment in the same tick, and shutdown turns unspent
 * payments into a refund. The "uncertain" flag is stored before each debit, burn, emission or
 * refund call and is cleared only by a receipt in range, so a thrown exception leaves the state
 * blocked.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigInteger;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.nbt.NBTTagCompound;

public final class CriticalStellarRuntime {
    /**
     * State stamped by bind carries this schema with billingVersion 4, and supported accepts only
     * that pair or missing keys.
     */
    public static final int SCHEMA = 3;

    private CriticalStellarRuntime() {}

    /**
     * An unsupported format counts as holding value, so a state that cannot be read is never
     * treated as empty.
     */
    public static boolean hasAssets(NBTTagCompound state) {
        return !supported(state) || state.func_74767_n("hot")
                || state.func_74763_f("ignitionPaid") > 0L
                || state.func_74763_f("reserve") > 0L
                || state.func_74763_f("sustainPaid") > 0L
                || state.func_74763_f("pendingPlasmaL") > 0L
                || state.func_74763_f("processingPaid") > 0L
                || state.func_74763_f("refund") > 0L
                || state.func_74767_n("uncertain");
    }

    /**
     * A flagged copy is frozen: tick returns at once, and ready, shutdown and settleRefund all
     * refuse it. An empty compound has no assets and is left unflagged.
     */
    public static void markItemCopy(NBTTagCompound state) {
        if (hasAssets(state)) {
            state.func_74757_a("itemCopy", true);
        }
    }

    /**
     * Missing keys count as a match, so a fresh empty compound is supported until bind stamps it.
     */
    public static boolean supported(NBTTagCompound state) {
        return (!state.func_74764_b("schema") || state.func_74762_e("schema") == SCHEMA)
                && (!state.func_74764_b("billingVersion") || state.func_74762_e("billingVersion") == 4);
    }

    /**
     * Only a successful sustain step in tick sets tickAuthorized, and the start of every tick
     * clears it, so this can hold only for the rest of that tick.
     */
    public static boolean ready(NBTTagCompound state) {
        return supported(state) && state.func_74767_n("hot") && !state.func_74767_n("uncertain")
                && !state.func_74767_n("itemCopy") && !state.func_74767_n("identityMismatch")
                && state.func_74767_n("tickAuthorized");
    }

    public static void tick(NBTTagCompound state, PowerPort port, String structure, long tick,
                            boolean trustedItem, boolean loaded, boolean enabled, boolean formed,
                            boolean legacyProcessingHeartbeat) {
        // Both flags are cleared before any early return, so a tick that stops anywhere below
        // leaves processing blocked.
        state.func_74757_a("tickAuthorized", false);
        state.func_74757_a("sustainPaidThisTick", false);
        if (!loaded || !trustedItem || state.func_74767_n("itemCopy")) {
            return;
        }
        if (!migrate(state, port, structure) || !bind(state, port, structure)) {
            return;
        }
        // A second call with the same tick number is ignored, so no cost is charged twice in one
        // tick. lastTick is saved even when the state is uncertain.
        if (state.func_74764_b("lastTick") && state.func_74763_f("lastTick") == tick) {
            return;
        }
        state.func_74772_a("lastTick", tick);
        if (state.func_74767_n("uncertain")) {
            return;
        }

        // Outstanding plasma and refunds are settled first. A refund that could not be fully
        // stored stops the tick, so nothing new is charged.
        settleRefund(state, port);
        if (state.func_74767_n("uncertain") || state.func_74763_f("refund") > 0L) {
            return;
        }
        // Heartbeat ticks only settle refunds: they neither pay sustain nor advance ignition, and
        // tickAuthorized stays false.
        if (legacyProcessingHeartbeat) {
            return;
        }
        if (!formed) {
            shutdown(state, port);
            return;
        }

        // While hot, each tick must pay exactly 1,000,000 EU and 100 helium-3. A shortfall shuts
        // down and refunds the partial sustain payment, unless a host call left the outcome
        // uncertain; in that case the state is left as it is.
        if (state.func_74767_n("hot")) {
            if (!credit(state, port, "sustainPaid", 1_000_000L)
                    || !burn(state, port, "sustainHelium3Paid", 100L)) {
                if (!state.func_74767_n("uncertain")) {
                    shutdown(state, port);
                }
                return;
            }
            // The counters are reset so the next tick pays the full amount again.
            state.func_74772_a("sustainPaid", 0L);
            state.func_74772_a("sustainHelium3Paid", 0L);
            // Cycles through 0..399, e.g. 399 becomes 0.
            state.func_74768_a("sustainProgress", (state.func_74762_e("sustainProgress") + 1) % 400);
            state.func_74757_a("sustainPaidThisTick", true);
            state.func_74757_a("tickAuthorized", true);
            port.changed();
            return;
        }
        if (!enabled) {
            shutdown(state, port);
            return;
        }

        // A stored progress outside 0..399 blocks the state instead of being clamped.
        int progress = state.func_74762_e("ignitionProgress");
        if (progress < 0 || progress >= 400) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return;
        }
        // Requirements are stored on the first ignition tick, and both requirement readers check
        // the stored keys first, so later ticks keep these values. For a migrated ignition already
        // under way, the helium value stored here can be the legacy 1,000,000.
        if (!state.func_74764_b("ignitionEuRequired")) {
            state.func_74772_a("ignitionEuRequired", 10_000_000_000_000L);
            port.changed();
        }
        if (!state.func_74764_b("ignitionHe3Required")) {
            state.func_74772_a("ignitionHe3Required", ignitionHelium3Required(state));
            port.changed();
        }
        long euRequired = ignitionRequired(state);
        long heRequired = ignitionHelium3Required(state);
        // Gives the cumulative EU due after this step, computed in BigInteger so the product
        // cannot overflow. With 10,000,000,000,000 EU required, step 0 needs 25,000,000,000 and
        // step 399 needs the full amount.
        long euTarget = BigInteger.valueOf(euRequired)
                .multiply(BigInteger.valueOf(progress + 1L))
                .divide(BigInteger.valueOf(400L))
                .longValueExact();
        // Helium divides before multiplying: 50,000,000 / 400 = 125,000 per step, so step 199
        // needs 25,000,000.
        long heTarget = heRequired / 400L * (progress + 1L);
        // Each paid counter must lie within 0..required, and a required value must be positive;
        // anything else blocks the state.
        if (euRequired <= 0L || heRequired <= 0L || state.func_74763_f("ignitionPaid") < 0L
                || state.func_74763_f("ignitionPaid") > euRequired
                || state.func_74763_f("ignitionHelium3Paid") < 0L
                || state.func_74763_f("ignitionHelium3Paid") > heRequired) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return;
        }
        // Payments are cumulative targets. credit draws only what the port has available, so one
        // step can take several ticks. The helium burn is attempted only once the EU target is
        // met, and a shortfall retries the same step next tick.
        if ((state.func_74763_f("ignitionPaid") < euTarget
                && !credit(state, port, "ignitionPaid", euTarget))
                || (state.func_74763_f("ignitionHelium3Paid") < heTarget
                && !burn(state, port, "ignitionHelium3Paid", heTarget))) {
            return;
        }
        state.func_74768_a("ignitionProgress", progress + 1);
        port.changed();
        if (progress + 1 < 400) return;

        // Ignition payments are now spent, so they are zeroed and no longer refundable. The EU
        // requirement stays stored, while the helium one is dropped.
        state.func_74772_a("ignitionPaid", 0L);
        state.func_74772_a("ignitionHelium3Paid", 0L);
        state.func_74772_a("ignitionEuConsumed", 0L);
        state.func_82580_o("ignitionHe3Required");
        state.func_74757_a("hot", true);
        state.func_74768_a("ignitionProgress", 0);
        state.func_74768_a("sustainProgress", 0);
        // Each completed ignition starts a new session with a fresh random id and an incremented
        // epoch.
        state.func_74772_a("sessionEpoch", state.func_74763_f("sessionEpoch") + 1L);
        state.func_74778_a("session", UUID.randomUUID().toString());
        port.changed();
    }

    /**
     * Upgrades older stored formats in place, and a supported state passes untouched. Each path
     * needs a certain, non-copy state on the same host and structure. Otherwise false is returned
     * and the callers stop.
     */
    private static boolean migrate(NBTTagCompound state, PowerPort port, String structure) {
        if (supported(state)) return true;
        // Schema 3 with billing 3 needs only the version bump. A cold ignition already in progress
        // keeps the old 1,000,000 helium requirement.
        if (state.func_74762_e("schema") == SCHEMA && state.func_74762_e("billingVersion") == 3
                && !state.func_74767_n("uncertain") && !state.func_74767_n("itemCopy")
                && sameHost(state, port) && structure != null && structure.equals(state.func_74779_i("structure"))) {
            if (!state.func_74767_n("hot") && ignitionInFlight(state)) {
                state.func_74772_a("ignitionHe3Required", 1_000_000L);
            }
            state.func_74768_a("billingVersion", 4);
            port.changed();
            return true;
        }
        // For schema 2, progress is rebuilt from what was paid. For example, 500,000 helium and
        // 500,000,000,000,000 EU give min(200, 200) = 200, capped at 399. Payments outside range
        // refuse the upgrade.
        if (state.func_74762_e("schema") == 2 && state.func_74762_e("billingVersion") == 2
                && !state.func_74767_n("uncertain") && !state.func_74767_n("itemCopy")
                && sameHost(state, port) && structure != null && structure.equals(state.func_74779_i("structure"))) {
            long he = state.func_74763_f("ignitionHelium3Paid");
            long eu = state.func_74763_f("ignitionPaid");
            if (he < 0L || he > 1_000_000L || eu < 0L || eu > 1_000_000_000_000_000L) return false;
            int progress = (int) Math.min(he / 2_500L, eu / 2_500_000_000_000L);
            state.func_74768_a("ignitionProgress", Math.min(399, progress));
            state.func_74768_a("sustainProgress", 0);
            // A hot or partly paid state keeps the larger requirement of 1,000,000,000,000,000 EU,
            // and a state with nothing paid gets 10,000,000,000,000.
            state.func_74772_a("ignitionEuRequired", state.func_74767_n("hot") || eu > 0L || he > 0L
                    ? 1_000_000_000_000_000L : 10_000_000_000_000L);
            if (!state.func_74767_n("hot") && (eu > 0L || he > 0L)) {
                state.func_74772_a("ignitionHe3Required", 1_000_000L);
            }
            state.func_74768_a("schema", SCHEMA);
            state.func_74768_a("billingVersion", 4);
            port.changed();
            return true;
        }
        // Schema 1 is not mapped onto steps. Every payment it held moves into refund and the state
        // restarts cold. Math.addExact throws on overflow instead of wrapping.
        if (state.func_74762_e("schema") != 1 || state.func_74762_e("billingVersion") != 1
                || state.func_74767_n("uncertain") || state.func_74767_n("itemCopy")
                || !sameHost(state, port) || structure == null || !structure.equals(state.func_74779_i("structure"))) {
            return false;
        }
        state.func_74772_a("refund", Math.addExact(state.func_74763_f("refund"),
                Math.addExact(state.func_74763_f("ignitionPaid"), Math.addExact(
                        state.func_74763_f("reserve"), state.func_74763_f("processingPaid")))));
        state.func_74772_a("ignitionPaid", 0L);
        state.func_74772_a("reserve", 0L);
        state.func_74772_a("processingPaid", 0L);
        state.func_74757_a("hot", false);
        state.func_74768_a("ignitionProgress", 0);
        state.func_74768_a("sustainProgress", 0);
        state.func_74778_a("processingBatch", "");
        state.func_74772_a("runEuPerTick", 0L);
        state.func_82580_o("holdPaid");
        state.func_82580_o("initializingTicks");
        state.func_82580_o("lostTicks");
        state.func_74768_a("schema", SCHEMA);
        state.func_74768_a("billingVersion", 4);
        state.func_74757_a("migratedFromV1", true);
        port.changed();
        return true;
    }

    /**
     * Stamps a state that has no schema yet with the current format, this structure and the port's
     * identity, then requires every later call to match both. A full match here is the only place
     * identityMismatch is cleared; sameHost can set it but never clears it.
     */
    private static boolean bind(NBTTagCompound state, PowerPort port, String structure) {
        if (structure == null || structure.isEmpty()) return false;
        if (!state.func_74764_b("schema")) {
            state.func_74768_a("schema", SCHEMA);
            state.func_74768_a("billingVersion", 4);
            state.func_74778_a("structure", structure);
            state.func_74778_a("host", port.identity());
            state.func_74772_a("ignitionEuRequired", 10_000_000_000_000L);
            port.changed();
        }
        if (!structure.equals(state.func_74779_i("structure")) || !port.identity().equals(state.func_74779_i("host"))) {
            state.func_74757_a("identityMismatch", true);
            port.changed();
            return false;
        }
        state.func_74757_a("identityMismatch", false);
        return true;
    }

    /**
     * Raises the payment under key toward target, using at most port.available() EU, with a
     * negative availability counted as zero. Returns true only when the key equals target and the
     * outcome is certain. For example, with target 1,000,000, 400,000 paid and 250,000 available,
     * 250,000 is requested and a full receipt leaves 650,000 and returns false.
     */
    private static boolean credit(NBTTagCompound state, PowerPort port, String key, long target) {
        long paid = state.func_74763_f(key);
        if (paid < 0L || paid > target) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return false;
        }
        long requested = Math.min(target - paid, Math.max(0L, port.available()));
        if (requested > 0L) {
            // The pending marker is stored before the host call.
            state.func_74757_a("uncertain", true);
            // These journal fields describe the debit in flight and are left in place after it
            // completes.
            state.func_74778_a("debitOperation", UUID.randomUUID().toString());
            state.func_74778_a("debitPurpose", key);
            state.func_74772_a("debitRequested", requested);
            port.changed();
            try {
                CriticalEnergyDebit receipt = port.debit(requested);
                state.func_74772_a(key, paid + receipt.confirmed);
                state.func_74772_a("debitConfirmed", receipt.confirmed);
                // The receipt's own uncertain flag decides whether the state stays blocked.
                state.func_74757_a("uncertain", receipt.uncertain);
            } catch (RuntimeException e) {
                state.func_74757_a("uncertain", true);
            }
            port.changed();
        }
        return !state.func_74767_n("uncertain") && state.func_74763_f(key) == target;
    }

    /**
     * Requests all remaining helium at once without checking availability, and the port reports
     * confirmed amounts through the callback.
     */
    private static boolean burn(NBTTagCompound state, PowerPort port, String key, long target) {
        long paid = state.func_74763_f(key);
        if (paid < 0L || paid > target) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return false;
        }
        long requested = target - paid;
        if (requested > 0L) {
            state.func_74757_a("uncertain", true);
            state.func_74778_a("debitPurpose", key);
            state.func_74772_a("debitRequested", requested);
            port.changed();
            try {
                boolean ok = port.burnHelium3(requested, confirmed -> {
                    // The key is read fresh on each callback, so repeated confirmations
                    // accumulate. A confirmation that would pass target throws, and the catch
                    // below turns that into uncertain.
                    long before = state.func_74763_f(key);
                    if (confirmed < 0L || confirmed > target - before) {
                        throw new IllegalStateException("Helium receipt");
                    }
                    state.func_74772_a(key, before + confirmed);
                    if ("ignitionHelium3Paid".equals(key)) {
                        // EU counted as consumed grows with the helium burned: 10,000,000,000,000
                        // × 25,000,000 / 50,000,000 = 5,000,000,000,000. shutdown leaves this part
                        // out of the refund.
                        state.func_74772_a("ignitionEuConsumed", BigInteger.valueOf(ignitionRequired(state))
                                .multiply(BigInteger.valueOf(before + confirmed))
                                .divide(BigInteger.valueOf(ignitionHelium3Required(state))).longValueExact());
                    }
                    // Burned helium yields half as much pending plasma, and an odd unit is
                    // carried. Confirming 101 with remainder 0 adds 50 and leaves 1; the next 101
                    // makes 102, adds 51 and leaves 0.
                    long combined = confirmed + state.func_74762_e("plasmaHalfRemainder");
                    state.func_74772_a("pendingPlasmaL", Math.addExact(
                            state.func_74763_f("pendingPlasmaL"), combined / 2L));
                    state.func_74768_a("plasmaHalfRemainder", (int) (combined % 2L));
                    port.changed();
                });
                state.func_74757_a("uncertain", !ok);
            } catch (RuntimeException e) {
                state.func_74757_a("uncertain", true);
            }
            port.changed();
        }
        return !state.func_74767_n("uncertain") && state.func_74763_f(key) == target;
    }

    /**
     * Pays the EU for one batch in the current tick. It needs a sustain payment in the same tick
     * and succeeds at most once per lastTick. A different batch id while one is open blocks the
     * state. A partial payment stays in processingPaid, continues on the next call, and is
     * refunded by shutdown.
     */
    public static boolean payProcessing(NBTTagCompound state, PowerPort port, String batchId,
                                        long required) {
        if (!ready(state) || !state.func_74767_n("sustainPaidThisTick") || required < 0L) {
            return false;
        }
        if (state.func_74764_b("processedTick")
                && state.func_74763_f("processedTick") == state.func_74763_f("lastTick")) {
            return false;
        }
        if (!state.func_74779_i("processingBatch").isEmpty()
                && !batchId.equals(state.func_74779_i("processingBatch"))) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return false;
        }
        state.func_74778_a("processingBatch", batchId);
        state.func_74772_a("runEuPerTick", required);
        if (!credit(state, port, "processingPaid", required)) return false;
        // A full payment is consumed at once, so it is zeroed and can no longer be refunded.
        state.func_74772_a("processingPaid", 0L);
        state.func_74772_a("processedTick", state.func_74763_f("lastTick"));
        port.changed();
        return true;
    }

    /**
     * Frees the batch slot so payProcessing accepts a new batch id.
     */
    public static void finishBatch(NBTTagCompound state, PowerPort port) {
        state.func_74778_a("processingBatch", "");
        state.func_74772_a("runEuPerTick", 0L);
        port.changed();
    }

    /**
     * Returns unspent payments and resets to cold. The refund grows by (ignitionPaid −
     * ignitionEuConsumed) + sustainPaid + processingPaid, and burned helium is not returned. For
     * example, 5,000,000,000,000 ignition EU with 2,000,000,000,000 consumed, plus 300,000
     * sustain, adds 3,000,000,300,000.
     */
    public static void shutdown(NBTTagCompound state, PowerPort port) {
        if (!migrate(state, port, state.func_74779_i("structure")) || state.func_74767_n("uncertain")
                || state.func_74767_n("itemCopy") || !sameHost(state, port)) {
            return;
        }
        long ignitionRefund = state.func_74763_f("ignitionPaid");
        long consumed = state.func_74763_f("ignitionEuConsumed");
        // Consumed EU must lie within 0..ignitionPaid, or the refund term below would be negative.
        if (consumed < 0L || consumed > ignitionRefund) {
            state.func_74757_a("uncertain", true);
            port.changed();
            return;
        }
        state.func_74757_a("hot", false);
        state.func_74757_a("sustainPaidThisTick", false);
        state.func_74757_a("tickAuthorized", false);
        state.func_74772_a("refund", Math.addExact(state.func_74763_f("refund"), Math.addExact(
                ignitionRefund - consumed,
                Math.addExact(state.func_74763_f("sustainPaid"), state.func_74763_f("processingPaid")))));
        state.func_74772_a("ignitionPaid", 0L);
        state.func_74768_a("ignitionProgress", 0);
        state.func_74768_a("sustainProgress", 0);
        state.func_82580_o("ignitionEuRequired");
        state.func_82580_o("ignitionHe3Required");
        state.func_74772_a("ignitionEuConsumed", 0L);
        state.func_74772_a("sustainPaid", 0L);
        state.func_74772_a("ignitionHelium3Paid", 0L);
        state.func_74772_a("sustainHelium3Paid", 0L);
        state.func_74772_a("processingPaid", 0L);
        state.func_74778_a("processingBatch", "");
        state.func_74772_a("runEuPerTick", 0L);
        // The refund is attempted at once, and whatever the port cannot store stays in refund for
        // later ticks.
        settleRefund(state, port);
        port.changed();
    }

    /**
     * Emits pending plasma first, then returns refund EU. Each call may store less than asked,
     * leaving the rest for a later attempt. A stored amount outside 0..requested returns with
     * uncertain still set, and a plasma failure stops before the refund.
     */
    public static void settleRefund(NBTTagCompound state, PowerPort port) {
        if (!migrate(state, port, state.func_74779_i("structure")) || state.func_74767_n("uncertain")
                || state.func_74767_n("itemCopy") || !sameHost(state, port)) {
            return;
        }
        long plasma = state.func_74763_f("pendingPlasmaL");
        if (plasma > 0L) {
            state.func_74757_a("uncertain", true);
            state.func_74778_a("debitPurpose", "helium_plasma_output");
            port.changed();
            try {
                long stored = port.emitHeliumPlasma(plasma);
                if (stored < 0L || stored > plasma) return;
                state.func_74772_a("pendingPlasmaL", plasma - stored);
                state.func_74757_a("uncertain", false);
            } catch (RuntimeException e) {
                state.func_74757_a("uncertain", true);
            }
            port.changed();
            if (state.func_74767_n("uncertain")) return;
        }
        long refund = state.func_74763_f("refund");
        if (refund <= 0L) return;
        // The local marker is set before the host operation outcome is known.
        state.func_74757_a("uncertain", true);
        state.func_74778_a("debitPurpose", "local_refund");
        port.changed();
        try {
            long stored = port.refund(refund);
            if (stored < 0L || stored > refund) return;
            state.func_74772_a("refund", refund - stored);
            state.func_74757_a("uncertain", false);
        } catch (RuntimeException e) {
            state.func_74757_a("uncertain", true);
        }
        port.changed();
    }

    /**
     * Fails when a mismatch is already flagged, or when the stored host is non-empty and differs
     * from the port's identity; an empty host passes.
     */
    private static boolean sameHost(NBTTagCompound state, PowerPort port) {
        if (state.func_74767_n("identityMismatch")
                || (!state.func_74779_i("host").isEmpty()
                && !state.func_74779_i("host").equals(port.identity()))) {
            state.func_74757_a("identityMismatch", true);
            port.changed();
            return false;
        }
        return true;
    }

    /**
     * Returns a copy of the state with display fields added. phase is 6 when the state is blocked
     * (unsupported, uncertain, mismatched or a copy), 3 when hot without a batch, 4 when hot with
     * a batch, 1 when cold with some ignition paid, and 0 otherwise. The rates and the 400-step
     * duration repeat the constants used by tick.
     */
    public static NBTTagCompound snapshot(NBTTagCompound state) {
        NBTTagCompound result = (NBTTagCompound) state.func_74737_b();
        int phase;
        if (!supported(state) || state.func_74767_n("uncertain")
                || state.func_74767_n("identityMismatch") || state.func_74767_n("itemCopy")) {
            phase = 6;
        } else if (state.func_74767_n("hot")) {
            phase = state.func_74779_i("processingBatch").isEmpty() ? 3 : 4;
        } else {
            phase = (state.func_74763_f("ignitionPaid") <= 0L
                    && state.func_74763_f("ignitionHelium3Paid") <= 0L) ? 0 : 1;
        }
        result.func_74768_a("phase", phase);
        result.func_74772_a("ignitionRequired", ignitionRequired(state));
        result.func_74772_a("ignitionHelium3Required", ignitionHelium3Required(state));
        result.func_74772_a("sustainEuPerTick", 1_000_000L);
        result.func_74772_a("sustainHelium3PerTick", 100L);
        result.func_74768_a("phaseDuration", 400);
        result.func_74768_a("phaseProgress", state.func_74762_e(
                state.func_74767_n("hot") ? "sustainProgress" : "ignitionProgress"));
        return result;
    }

    /**
     * A stored requirement wins. Without one, a schema 2 state that is hot or mid-ignition uses
     * 1,000,000,000,000,000 EU, and anything else uses 10,000,000,000,000.
     */
    private static long ignitionRequired(NBTTagCompound state) {
        if (state.func_74764_b("ignitionEuRequired")) return state.func_74763_f("ignitionEuRequired");
        return state.func_74762_e("schema") == 2 && state.func_74762_e("billingVersion") == 2
                && (state.func_74767_n("hot") || ignitionInFlight(state))
                ? 1_000_000_000_000_000L : 10_000_000_000_000L;
    }

    /**
     * True once any ignition EU or helium is paid, or any step has completed.
     */
    private static boolean ignitionInFlight(NBTTagCompound state) {
        return state.func_74763_f("ignitionPaid") > 0L || state.func_74763_f("ignitionHelium3Paid") > 0L
                || state.func_74762_e("ignitionProgress") > 0;
    }

    /**
     * A stored value wins. A cold in-flight state from schema 2, or from schema 3 with billing 3,
     * uses the legacy 1,000,000 helium, and anything else uses 50,000,000.
     */
    private static long ignitionHelium3Required(NBTTagCompound state) {
        if (state.func_74764_b("ignitionHe3Required")) return state.func_74763_f("ignitionHe3Required");
        return !state.func_74767_n("hot") && ignitionInFlight(state)
                && (state.func_74762_e("schema") == 2 && state.func_74762_e("billingVersion") == 2
                || state.func_74762_e("schema") == SCHEMA && state.func_74762_e("billingVersion") == 3)
                ? 1_000_000L : 50_000_000L;
    }

    /**
     * Amounts returned by refund and emitHeliumPlasma must lie within 0..requested. burnHelium3
     * reports confirmations through the callback and returns whether it succeeded. identity is
     * compared with the stored host, and changed is called after state edits.
     */
    public interface PowerPort {
        long available();

        CriticalEnergyDebit debit(long amount);

        long refund(long amount);

        boolean burnHelium3(long amount, LongConsumer paid);

        long emitHeliumPlasma(long amount);

        String identity();

        void changed();
    }
}
