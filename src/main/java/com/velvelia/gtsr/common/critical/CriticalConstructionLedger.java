/*
 * Bills a staged construction in rounds and keeps the books on what was paid, held, installed,
 * destroyed and refunded. A stage's costs are frozen by snapshotStage or snapshotPhysicalStage.
 * Each round, planPhysicalRound or planRound produces a Round with the items and fluids still
 * owed, recordRoundPayment marks it funded, advanceElapsed moves time, and completeRound moves on
 * to the next round. With a CriticalConstructionEconomy job frozen in, per-item accounts and
 * installed voxel positions drive billing; without one, payments pile into a flat spent list.
 * Economy version 6 and later bill in fixed 400-tick steps, while earlier versions spread costs
 * over up to 200 rounds.
 */
package com.velvelia.gtsr.common.critical;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

final class CriticalConstructionLedger {
    private final CriticalConstructionProgress progress = new CriticalConstructionProgress();
    private final List<ItemStack> spent = new ArrayList<>();
    /**
     * round is the zero-based round within the current stage. exactSteps is the frozen step count
     * of a version-6 stage, or 0 when there is none. exactVoxelEnd is the voxel prefix the funded
     * round may build, and is -1 until computed.
     */
    private int round, exactSteps, exactVoxelEnd = -1;
    /**
     * funded is set once the current round's bill is recorded and is cleared by completeRound.
     * snapshot marks the stage costs as frozen. integrityError blocks recovery and job resets.
     */
    private boolean funded, snapshot, integrityError;
    /**
     * physicalNext holds the last debit computed for the physical job; planning and the GUI "next"
     * column reuse it.
     */
    private ItemStack[] stageItems = new ItemStack[0], physicalNext = new ItemStack[0];
    /**
     * previewStage is compared by reference, so previewStageCosts is recomputed only when a
     * different list object is passed before a snapshot exists.
     */
    private List<CriticalGeometry.Voxel> previewStage;
    private ItemStack[] previewStageCosts;
    private FluidStack[] stageFluids = new FluidStack[0], paidFluids = new FluidStack[0];
    private CriticalConstructionEconomy physicalJob;
    /**
     * There is one Account per distinct item with matching tags, and each keeps paid equal to
     * escrow + installed + destroyed + refunded, which read checks.
     */
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Holds the position keys of voxels whose bill has been moved from escrow to installed.
     */
    private final Set<Long> installedPositions = new HashSet<>();
    /** Raw copy of an economy that failed validation; its fields are written back unchanged on save. */
    private NBTTagCompound unreadableEconomy;

    boolean hasIntegrityError() { return integrityError; }

    /**
     * Per-item balance; the constructor stores a copy of the stack with size 1, so the caller's
     * stack and its count never become the identity.
     */
    private static final class Account {
        final ItemStack item;
        long paid, escrow, installed, destroyed, refunded;
        Account(ItemStack stack) { item = stack.func_77946_l(); item.field_77994_a = 1; }
    }

    /**
     * Allowed only before anything was paid: there must be no job yet, no legacy spent items, no
     * accounts and no integrity error, so prices already paid can't be re-based.
     */
    void freezeJob(CriticalConstructionEconomy job) {
        if (integrityError || physicalJob != null || !spent.isEmpty() || !accounts.isEmpty())
            throw new IllegalStateException("Cannot replace a paid construction price basis");
        physicalJob = job;
    }

    boolean isPhysicalJob() { return physicalJob != null; }
    int economyVersion() { return isPhysicalJob() ? physicalJob.version() : 0; }
    CriticalConstructionEconomy physicalJob() { return physicalJob; }
    String layoutKey() { return physicalJob == null ? "" : physicalJob.layoutKey(); }
    /**
     * Throws while escrow, installed balances, legacy spent items or an integrity error remain;
     * otherwise it drops the job, its accounts and positions, and the stage state.
     */
    void resetJob() {
        if (hasSpentItems()) throw new IllegalStateException("Unsettled construction assets");
        physicalJob = null; accounts.clear(); installedPositions.clear();
        resetStage();
    }

    /**
     * Freezes the whole stage's item and fluid costs. For version 6 and later it also fixes
     * exactSteps from the stage of the first voxel, so the list must then be non-empty.
     */
    void snapshotPhysicalStage(List<CriticalGeometry.Voxel> current) {
        snapshotStage(physicalJob.costs(current, 0, current.size()),
                physicalJob.fluidCosts(current, 0, current.size()));
        if (physicalJob.version() >= 6)
            exactSteps = physicalJob.stepsForStage(physicalJob.stage(current.get(0)), stageItems, stageFluids);
    }

    /**
     * With a frozen version-6 stage, the stored step count wins over recomputing from the given
     * costs; before version 6, roundCount decides.
     */
    int stageRoundCount(ItemStack[] items, FluidStack[] fluids, int stage) {
        return economyVersion() >= 6 ? (snapshot ? exactSteps : physicalJob.stepsForStage(stage, items, fluids)) : roundCount(items);
    }

    /**
     * Version 6 gives 400 ticks per step, so 3 steps give 1200 ticks, and an exactSteps of 0 still
     * counts as one step.
     */
    int stageDuration() { return economyVersion() >= 6 ? 400 * Math.max(1, exactSteps) : CriticalConstructionProgress.STAGE_DURATION; }

    /**
     * Returns the items still to be paid for this round and keeps them in physicalNext.
     */
    ItemStack[] physicalNextItems(List<CriticalGeometry.Voxel> current) {
        if (!snapshot && previewStage != current) {
            previewStage = current; previewStageCosts = physicalJob.costs(current, 0, current.size());
        }
        if (physicalJob.version() >= 6) return exactNextItems(current);
        // On the legacy path, voxels are split evenly across rounds; for example, 100 voxels over
        // 20 rounds give round 3 the slice [15, 20).
        int total = roundCount(snapshot ? stageItems : previewStageCosts);
        int start = (int) ((long) current.size() * round / total);
        int end = (int) ((long) current.size() * (round + 1) / total);
        List<ItemStack> bill = new ArrayList<>();
        for (ItemStack item : physicalJob.costs(current, start, end))
            CriticalConstructionEconomy.merge(bill, item);
        ItemStack controller = physicalJob.controller();
        Account controllerAccount = findAccount(controller);
        // Before version 5, the controller is added to the bill of any round that finds nothing
        // paid for it, unless the slice already contains it.
        if (physicalJob.version() < 5 && controllerAccount.paid == 0L) {
            boolean present = false;
            for (ItemStack item : bill) if (same(item, controller)) present = true;
            if (!present) bill.add(controller);
        }
        // Only the part of each bill not already held in escrow is charged, and an item fully
        // covered by escrow is left out.
        List<ItemStack> debit = new ArrayList<>();
        for (ItemStack item : bill) {
            long missing = item.field_77994_a - findAccount(item).escrow;
            if (missing > 0L) {
                ItemStack debitItem = item.func_77946_l(); debitItem.field_77994_a = (int) missing;
                debit.add(debitItem);
            }
        }
        physicalNext = debit.toArray(new ItemStack[0]);
        return copyItems(physicalNext);
    }

    /**
     * Plans the next chunk of work, at most tickBudget ticks and never past the round's end; once
     * the round is funded it bills nothing more.
     */
    Round planPhysicalRound(int tickBudget, List<CriticalGeometry.Voxel> current) {
        if (physicalJob.version() >= 6) {
            int roundEnd = 400 * (round + 1);
            // Example: round 1 ends at tick 800; with 700 ticks elapsed and a budget of 200, next
            // is 800 and advance is 100.
            int next = (int) Math.min((long) roundEnd, (long) progress.elapsed() + tickBudget);
            ItemStack[] items = funded ? new ItemStack[0] : physicalNextItems(current);
            // The voxel end is recomputed while unfunded but stays fixed once funded, so paying
            // can't shift what this round may build; completeRound and read reset it to -1.
            if (!funded || exactVoxelEnd < 0) exactVoxelEnd = affordableVoxelEnd(current, items);
            return new Round(roundEnd, next, next - progress.elapsed(), exactVoxelEnd, items,
                    funded ? new FluidStack[0] : nextStageFluids());
        }
        // Pre-version-6 jobs reuse the legacy time plan and replace its items with the physical
        // debit.
        Round base = planRound(tickBudget, current.size());
        physicalNext = physicalNextItems(current);
        int voxelEnd = (int) ((long) current.size() * (round + 1) / roundCount(stageItems));
        return new Round(base.end, base.next, base.advance, voxelEnd,
                funded ? new ItemStack[0] : copyItems(physicalNext), funded ? new FluidStack[0] : nextStageFluids());
    }

    /**
     * Bills each item up to the share reached after this round, minus what is already in escrow
     * and what is built into installed voxels of the current list.
     */
    private ItemStack[] exactNextItems(List<CriticalGeometry.Voxel> current) {
        ItemStack[] totals = snapshot ? stageItems : previewStageCosts;
        FluidStack[] fluids = snapshot ? stageFluids : physicalJob.fluidCosts(current, 0, current.size());
        int steps = stageRoundCount(totals, fluids, current.isEmpty() ? 9 : physicalJob.stage(current.get(0)));
        List<ItemStack> installed = new ArrayList<>();
        for (CriticalGeometry.Voxel voxel : current)
            if (installedPositions.contains(voxel.positionKey()))
                for (ItemStack item : physicalJob.bill(voxel))
                    CriticalConstructionEconomy.merge(installed, item);

        List<ItemStack> debit = new ArrayList<>();
        for (ItemStack item : totals) {
            // Division happens before multiplication, which read keeps exact by requiring counts
            // to be multiples of the step count. For example, 12 units over 4 steps reach 6 after
            // round 1; with 2 in escrow and 3 installed, 1 is billed.
            long reached = (long) item.field_77994_a / steps * (round + 1);
            long missing = reached - findAccount(item).escrow;
            for (ItemStack built : installed) if (same(item, built)) missing -= built.field_77994_a;
            if (missing > 0L) {
                ItemStack append = item.func_77946_l();
                append.field_77994_a = Math.toIntExact(missing);
                debit.add(append);
            }
        }
        physicalNext = debit.toArray(new ItemStack[0]);
        return copyItems(physicalNext);
    }

    /**
     * Returns how many leading voxels can be built from current escrow plus the coming demand.
     * Installed voxels are counted at no cost, and the walk stops at the first voxel whose bill
     * can't be covered.
     */
    private int affordableVoxelEnd(List<CriticalGeometry.Voxel> current, ItemStack[] demand) {
        List<ItemStack> budget = new ArrayList<>();
        for (Account account : accounts)
            if (account.escrow > 0L) {
                ItemStack item = account.item.func_77946_l(); item.field_77994_a = Math.toIntExact(account.escrow);
                CriticalConstructionEconomy.merge(budget, item);
            }
        for (ItemStack item : demand) CriticalConstructionEconomy.merge(budget, item);

        int end = 0;
        for (CriticalGeometry.Voxel voxel : current) {
            if (!installedPositions.contains(voxel.positionKey())) {
                ItemStack[] bill = physicalJob.bill(voxel);
                // A bill is accepted only if every stack finds one budget entry large enough. Only
                // then is it deducted, so a voxel that fails spends nothing.
                for (ItemStack needed : bill) {
                    boolean covered = false;
                    for (ItemStack available : budget)
                        if (same(needed, available) && available.field_77994_a >= needed.field_77994_a)
                            covered = true;
                    if (!covered) return end;
                }
                for (ItemStack needed : bill)
                    for (ItemStack available : budget)
                        if (same(needed, available)) available.field_77994_a -= needed.field_77994_a;
            }
            end++;
        }
        return end;
    }

    /**
     * Finds the account, or creates and registers one; it is used wherever balances change.
     */
    private Account account(ItemStack stack) {
        for (Account account : accounts) if (same(account.item, stack)) return account;
        Account account = new Account(stack); accounts.add(account); return account;
    }

    /**
     * Read-only lookup: an unknown item gets a detached account with zero balances, so queries
     * never add entries.
     */
    private Account findAccount(ItemStack stack) {
        for (Account account : accounts) if (same(account.item, stack)) return account;
        return new Account(stack);
    }

    /**
     * All or nothing: if escrow can't cover the whole bill, nothing moves. A position already
     * installed is ignored, so calling again does not charge twice.
     */
    void markPhysicalInstalled(CriticalGeometry.Voxel voxel) {
        if (physicalJob == null || installedPositions.contains(voxel.positionKey())) return;
        ItemStack[] bill = physicalJob.bill(voxel);
        for (ItemStack item : bill) if (account(item).escrow < item.field_77994_a) return;
        for (ItemStack item : bill) {
            Account account = account(item);
            account.escrow -= item.field_77994_a; account.installed += item.field_77994_a;
        }
        installedPositions.add(voxel.positionKey());
    }

    /**
     * Only positions recorded as installed are charged. The move from installed to destroyed is
     * capped at the installed balance, so that balance never goes negative.
     */
    void markPhysicalDamaged(CriticalGeometry.Voxel voxel) {
        if (physicalJob == null || !installedPositions.remove(voxel.positionKey())) return;
        for (ItemStack item : physicalJob.bill(voxel)) {
            Account account = account(item);
            long amount = Math.min(account.installed, item.field_77994_a);
            account.installed -= amount; account.destroyed += amount;
        }
    }

    /**
     * Builds the GUI table with one row per demanded item plus rows for other accounted items, and
     * writes counts as decimal strings. With an integrity error, only the header and an empty row
     * list are sent.
     */
    NBTTagCompound guiSnapshot() {
        NBTTagCompound compound = new NBTTagCompound();
        compound.func_74768_a("version", economyVersion());
        compound.func_74778_a("layoutKey", layoutKey());
        compound.func_74757_a("integrityError", integrityError);
        NBTTagList list = new NBTTagList();
        if (integrityError) { compound.func_74782_a("rows", list); return compound; }
        if (physicalJob != null) {
            List<ItemStack> identities = new ArrayList<>();
            for (ItemStack item : physicalJob.displayDemand()) identities.add(item);
            // Accounts whose item is no longer in demand still get a row, with zero demand.
            for (Account account : accounts) {
                boolean known = false;
                for (ItemStack item : identities) if (same(item, account.item)) known = true;
                if (!known) {
                    ItemStack item = account.item.func_77946_l(); item.field_77994_a = 0; identities.add(item);
                }
            }
            for (ItemStack item : identities) {
                Account account = findAccount(item);
                NBTTagCompound row = new NBTTagCompound();
                row.func_74778_a("family", physicalJob.family(item));
                row.func_74778_a("key", physicalJob.identity(item));
                row.func_74778_a("name", item.func_82833_r());
                row.func_74778_a("demand", Long.toString(item.field_77994_a));
                // For items whose family string is one character long, demand is rounded up to
                // batches of 16; for example, 40 gives 3 batches, an output of 48 and a surplus of
                // 8.
                if (physicalJob.family(item).length() == 1) {
                    long batches = (item.field_77994_a + 15L) / 16L;
                    row.func_74778_a("manufacturingBatches", Long.toString(batches));
                    row.func_74778_a("manufacturingOutput", Long.toString(batches * 16L));
                    row.func_74778_a("manufacturingSurplus", Long.toString(batches * 16L - item.field_77994_a));
                }
                row.func_74778_a("paid", Long.toString(account.paid));
                row.func_74778_a("installed", Long.toString(account.installed));
                row.func_74778_a("escrow", Long.toString(account.escrow));
                row.func_74778_a("destroyed", Long.toString(account.destroyed));
                row.func_74778_a("refunded", Long.toString(account.refunded));
                // Missing is the demand that is neither installed nor held, floored at zero.
                row.func_74778_a("missing", Long.toString(Math.max(0L, item.field_77994_a - account.installed - account.escrow)));
                long nextDebit = 0L;
                // The next debit shows only while the round is unpaid, and is taken from the last
                // computed physicalNext.
                if (!funded) for (ItemStack next : physicalNext) if (same(next, item)) nextDebit += next.field_77994_a;
                row.func_74778_a("next", Long.toString(nextDebit));
                list.func_74742_a(row);
            }
        }
        compound.func_74782_a("rows", list);
        return compound;
    }

    /**
     * Plan for one round: end is the round's final tick, next is the tick to advance to, advance
     * is the ticks this call covers, and voxelEnd is the voxel prefix it may build. The accessors
     * hand out copies, so callers can't change the plan.
     */
    static final class Round {
        final int end, next, advance, voxelEnd;
        private final ItemStack[] items; private final FluidStack[] fluids;
        private Round(int end, int next, int advance, int voxelEnd, ItemStack[] items, FluidStack[] fluids) {
            this.end = end; this.next = next; this.advance = advance; this.voxelEnd = voxelEnd;
            this.items = items; this.fluids = fluids;
        }
        ItemStack[] items() { return CriticalConstructionLedger.copyItems(items); }
        FluidStack[] fluids() { return CriticalConstructionLedger.copyFluids(fluids); }
    }

    int elapsed() { return progress.elapsed(); }
    int round() { return round; }
    boolean funded() { return funded; }
    boolean hasStageSnapshot() { return snapshot; }

    /**
     * An integrity error counts as holding assets, which keeps resetJob from discarding unverified
     * balances.
     */
    boolean hasSpentItems() {
        if (integrityError) return true;
        for (Account account : accounts) if (account.escrow > 0L || account.installed > 0L) return true;
        return !spent.isEmpty();
    }

    /**
     * Clears the round and the frozen stage costs; paid fluids, accounts, installed positions and
     * the job stay.
     */
    void resetStage() {
        progress.reset(); round = 0; exactSteps = 0; exactVoxelEnd = -1; funded = false; snapshot = false;
        stageItems = new ItemStack[0]; stageFluids = new FluidStack[0];
        physicalNext = new ItemStack[0]; previewStage = null; previewStageCosts = null;
    }

    /**
     * Copies the arrays, so later changes by the caller don't alter the frozen costs.
     */
    void snapshotStage(ItemStack[] items, FluidStack[] fluids) {
        stageItems = copyItems(items);
        stageFluids = copyFluids(fluids);
        snapshot = true;
    }

    ItemStack[] stageItems() { return copyItems(stageItems); }
    FluidStack[] stageFluids() { return copyFluids(stageFluids); }
    /**
     * Null slots are skipped; for example, 250 units give 200 rounds and an empty array gives 1.
     */
    static int roundCount(ItemStack[] items) {
        long total = 0L;
        for (ItemStack item : items) if (item != null) total += item.field_77994_a;
        // One round per item unit, between 1 and 200 rounds.
        return (int) Math.max(1L, Math.min(200L, total));
    }

    /**
     * Lays all units end to end and returns the slice [total*round/rounds,
     * total*(round+1)/rounds), so each unit is billed once across the rounds. With A×3 then B×2,
     * round 1 yields A×1 and round 3 yields B×1.
     */
    ItemStack[] nextItems(ItemStack[] items) {
        long total = 0L;
        for (ItemStack item : items) if (item != null) total += item.field_77994_a;
        int rounds = roundCount(items);
        long from = total * round / rounds, to = total * (round + 1) / rounds;
        long before = 0L;
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null) continue;
            long after = before + item.field_77994_a;
            long overlap = Math.max(0L, Math.min(to, after) - Math.max(from, before));
            if (overlap > 0L) {
                ItemStack next = item.func_77946_l(); next.field_77994_a = (int) overlap; result.add(next);
            }
            before = after;
        }
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Each fluid's share is the difference of two floored running totals, so the rounds add up
     * exactly: 1000 over 3 rounds gives 333, 333 and 334.
     */
    FluidStack[] nextFluids(FluidStack[] fluids, ItemStack[] items) {
        List<FluidStack> result = new ArrayList<>();
        int rounds = economyVersion() >= 6 && snapshot ? Math.max(1, exactSteps) : roundCount(items);
        for (FluidStack fluid : fluids) {
            if (fluid == null) continue;
            int next = (int) ((long) fluid.amount * (round + 1) / rounds
                    - (long) fluid.amount * round / rounds);
            if (next > 0) { FluidStack stack = fluid.copy(); stack.amount = next; result.add(stack); }
        }
        return result.toArray(new FluidStack[0]);
    }

    FluidStack[] nextStageFluids() { return nextFluids(stageFluids, stageItems); }

    /**
     * Legacy timing splits the stage duration across rounds and maps the round's end tick to a
     * proportional voxel count.
     */
    Round planRound(int tickBudget, int plotBlockCount) {
        int roundEnd = CriticalConstructionProgress.STAGE_DURATION * (round + 1) / roundCount(stageItems);
        int next = (int) Math.min((long) roundEnd, (long) progress.elapsed() + tickBudget);
        int voxelEnd = (int) ((long) plotBlockCount * roundEnd / CriticalConstructionProgress.STAGE_DURATION);
        return new Round(roundEnd, next, next - progress.elapsed(), voxelEnd,
                funded ? new ItemStack[0] : nextItems(stageItems),
                funded ? new FluidStack[0] : nextStageFluids());
    }

    /**
     * Ignored once the round is funded, so a repeated call doesn't charge twice. A physical job
     * credits both paid and escrow, which keeps each account balanced.
     */
    void recordRoundPayment(ItemStack[] items, FluidStack[] fluids) {
        if (funded) return;
        if (physicalJob != null) {
            for (ItemStack item : items) {
                Account account = account(item);
                account.paid += item.field_77994_a;
                account.escrow += item.field_77994_a;
            }
            recordFluids(fluids);
            funded = true;
            return;
        }
        for (ItemStack item : items) {
            boolean merged = false;
            for (ItemStack saved : spent) {
                // If merging would overflow an int, the saved stack is left alone and a new entry
                // is added instead.
                if (same(saved, item) && saved.field_77994_a <= Integer.MAX_VALUE - item.field_77994_a) {
                    saved.field_77994_a += item.field_77994_a;
                    merged = true;
                    break;
                }
            }
            if (!merged) spent.add(item.func_77946_l());
        }
        recordFluids(fluids);
        funded = true;
    }

    /**
     * Adds fluids into paidFluids by matching fluid, with the same overflow rule as items; a new
     * entry grows the array by one.
     */
    private void recordFluids(FluidStack[] fluids) {
        for (FluidStack fluid : fluids) {
            boolean merged = false;
            for (FluidStack saved : paidFluids) {
                if (saved.isFluidEqual(fluid) && saved.amount <= Integer.MAX_VALUE - fluid.amount) {
                    saved.amount += fluid.amount;
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                FluidStack[] next = Arrays.copyOf(paidFluids, paidFluids.length + 1);
                next[next.length - 1] = fluid.copy();
                paidFluids = next;
            }
        }
    }

    /**
     * Passes the current economy's stage duration, so version-6 stages use the step-based length.
     */
    void advanceElapsed(int next) { progress.advance(next, stageDuration()); }
    /**
     * Resets funded and the cached voxel end, so the next plan bills and measures the new round.
     */
    void completeRound() { exactVoxelEnd = -1; funded = false; round++; }
    void recordLegacyItem(ItemStack item) { spent.add(item.func_77946_l()); }

    /**
     * Reads the balances that clearSpentItems zeroes, so it returns anything only if called first.
     * A physical job returns all escrow plus a share of installed units: at most one for the
     * controller and a tenth for others. Legacy jobs keep each spent unit with a 1-in-10 chance
     * from a Random seeded with seed, so the same seed gives the same result.
     */
    ItemStack[] recoveryItems(long seed) {
        if (integrityError) throw new IllegalStateException("Construction economy requires manual verification");
        if (physicalJob != null) {
            List<ItemStack> result = new ArrayList<>();
            for (Account account : accounts) {
                long recovered = account.escrow
                        + (physicalJob.isController(account.item) ? Math.min(1L, account.installed) : account.installed / 10L);
                // Counts above Integer.MAX_VALUE are split across several stacks.
                while (recovered > 0L) {
                    ItemStack item = account.item.func_77946_l();
                    item.field_77994_a = (int) Math.min(Integer.MAX_VALUE, recovered);
                    recovered -= item.field_77994_a; result.add(item);
                }
            }
            return result.toArray(new ItemStack[0]);
        }
        List<ItemStack> result = new ArrayList<>();
        Random random = new Random(seed);
        for (ItemStack stack : spent) {
            int count = 0;
            for (int i = 0; i < stack.field_77994_a; i++) if (random.nextInt(10) == 0) count++;
            if (count > 0) { ItemStack item = stack.func_77946_l(); item.field_77994_a = count; result.add(item); }
        }
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Settles each account: escrow and the deductible share go to refunded, and the rest of
     * installed goes to destroyed. For example, escrow 4 and installed 25 add 6 to refunded and 23
     * to destroyed, which keeps paid equal to the sum.
     */
    void clearSpentItems() {
        spent.clear();
        for (Account account : accounts) {
            long deductible = physicalJob.isController(account.item) ? Math.min(1L, account.installed) : account.installed / 10L;
            account.refunded += account.escrow + deductible;
            account.destroyed += account.installed - deductible;
            account.installed = 0L; account.escrow = 0L;
        }
        installedPositions.clear();
    }

    void clearPaidFluids() { paidFluids = new FluidStack[0]; }

    /**
     * The voxel end and step count are written only when they apply and are removed otherwise, so
     * stale keys in a reused compound don't come back on read.
     */
    void write(NBTTagCompound output) {
        output.func_74757_a("constructionRoundFunded", funded);
        output.func_74768_a("constructionRound", round);
        if (economyVersion() >= 6 && funded && exactVoxelEnd >= 0)
            output.func_74768_a("constructionRoundVoxelEnd", exactVoxelEnd);
        else output.func_82580_o("constructionRoundVoxelEnd");
        if (economyVersion() >= 6) output.func_74768_a("constructionStepCount", exactSteps);
        else output.func_82580_o("constructionStepCount");
        progress.write(output);
        output.func_74757_a("constructionCostSnapshot", snapshot);
        output.func_74782_a("constructionStageCosts", CriticalResourceNbt.writeItems(stageItems));
        output.func_74782_a("constructionStageFluidCosts", CriticalResourceNbt.writeFluids(stageFluids));
        output.func_74782_a("constructionPaidFluids", CriticalResourceNbt.writeFluids(paidFluids));
        output.func_74768_a("constructionEconomyVersion", economyVersion());
        if (physicalJob != null) {
            NBTTagCompound job = new NBTTagCompound();
            physicalJob.write(job);
            output.func_74782_a("constructionPhysicalJob", job);
        } else output.func_82580_o("constructionPhysicalJob");
        NBTTagList balances = new NBTTagList();
        for (Account account : accounts) {
            NBTTagCompound balance = new NBTTagCompound();
            balance.func_74782_a("item", CriticalResourceNbt.writeItems(new ItemStack[] { account.item }));
            balance.func_74772_a("paid", account.paid); balance.func_74772_a("escrow", account.escrow);
            balance.func_74772_a("installed", account.installed); balance.func_74772_a("destroyed", account.destroyed);
            balance.func_74772_a("refunded", account.refunded); balances.func_74742_a(balance);
        }
        output.func_74782_a("constructionPhysicalBalances", balances);
        // Positions are sorted and packed as 8-byte longs in ByteBuffer's big-endian order, so the
        // same set always writes the same bytes.
        long[] positions = new long[installedPositions.size()]; int index = 0;
        for (Long position : installedPositions) positions[index++] = position;
        java.util.Arrays.sort(positions);
        ByteBuffer buffer = ByteBuffer.allocate(positions.length * 8);
        for (long position : positions) buffer.putLong(position);
        output.func_74773_a("constructionPhysicalInstalled", buffer.array());
        output.func_74757_a("constructionEconomyUncertain", integrityError);
        if (unreadableEconomy != null) {
            // Keep the quarantined compound itself alongside the live fields.
            output.func_74782_a("constructionEconomyQuarantine", unreadableEconomy.func_74737_b());
            // Write the quarantined economy fields back over the live ones.
            for (String key : new String[] { "constructionEconomyVersion", "constructionPhysicalJob",
                    "constructionPhysicalBalances", "constructionPhysicalInstalled" }) {
                // Keys absent from the quarantined data are removed, so the saved economy matches
                // the data as it was read.
                if (unreadableEconomy.func_74764_b(key)) output.func_74782_a(key, unreadableEconomy.func_74781_a(key).func_74737_b());
                else output.func_82580_o(key);
            }
        } else output.func_82580_o("constructionEconomyQuarantine");
    }

    /**
     * Round and stage state load first, and integrity checks accumulate along the way. Any
     * RuntimeException while parsing the job, steps, balances or positions marks the economy as
     * unverifiable and drops the partial physical state.
     */
    void read(NBTTagCompound input) {
        funded = input.func_74767_n("constructionRoundFunded");
        round = Math.max(0, input.func_74762_e("constructionRound"));
        // A stored voxel end is accepted further down, and only for funded version-6 rounds.
        exactVoxelEnd = -1;
        progress.read(input); snapshot = input.func_74767_n("constructionCostSnapshot");
        stageItems = CriticalResourceNbt.readItems(input.func_150295_c("constructionStageCosts", 10), -1);
        stageFluids = CriticalResourceNbt.readFluids(input.func_150295_c("constructionStageFluidCosts", 10), -1);
        paidFluids = CriticalResourceNbt.readFluids(input.func_150295_c("constructionPaidFluids", 10), -1);
        int version = input.func_74762_e("constructionEconomyVersion");
        // Unknown versions or a missing job mark the economy as unverifiable.
        integrityError = input.func_74767_n("constructionEconomyUncertain")
                || (version != 0 && !CriticalConstructionEconomy.supportsVersion(version))
                || (version >= 2 && !input.func_74764_b("constructionPhysicalJob"));
        // Physical state and caches are cleared before parsing, so nothing from a previous load
        // survives.
        unreadableEconomy = null;
        physicalJob = null; accounts.clear(); installedPositions.clear();
        previewStage = null; previewStageCosts = null; physicalNext = new ItemStack[0];
        try {
        physicalJob = CriticalConstructionEconomy.supportsVersion(version)
                && input.func_74764_b("constructionPhysicalJob")
                ? CriticalConstructionEconomy.read(input.func_74775_l("constructionPhysicalJob")) : null;
        // A job whose own version disagrees with the saved version is flagged.
        if (physicalJob != null && physicalJob.version() != version) integrityError = true;
        exactSteps = version >= 6 ? input.func_74762_e("constructionStepCount") : 0;
        if (version >= 6 && funded && input.func_74764_b("constructionRoundVoxelEnd")) {
            exactVoxelEnd = input.func_74762_e("constructionRoundVoxelEnd");
            long plotBlocks = 0L;
            for (ItemStack stack : stageItems)
                if (physicalJob.isController(stack) || physicalJob.family(stack).length() == 1)
                    plotBlocks += stack.field_77994_a;
            // The stored end may not be negative, may not exceed the units of controller and
            // one-character-family items in the stage, and may not fall behind the saved cursor.
            if (exactVoxelEnd < 0 || exactVoxelEnd > plotBlocks || exactVoxelEnd < input.func_74762_e("cursor"))
                integrityError = true;
        }
        int maxSteps = CriticalConstructionEconomy.maxWorkSteps(version);
        // A frozen version-6 stage needs between 1 and the version's maximum steps and a round
        // below the step count, while an unfrozen one must store 0 steps.
        if (version >= 6 && ((snapshot && (exactSteps < 1 || exactSteps > maxSteps))
                || (!snapshot && exactSteps != 0) || (snapshot && round >= exactSteps)))
            integrityError = true;
        // Every frozen item and fluid cost must divide evenly by the step count, which the
        // divide-then-multiply in exactNextItems relies on.
        if (version >= 6 && snapshot && exactSteps > 0) {
            for (ItemStack stack : stageItems) if (stack.field_77994_a % exactSteps != 0) integrityError = true;
            for (FluidStack fluid : stageFluids) if (fluid.amount % exactSteps != 0) integrityError = true;
        }
        // Re-applied after exactSteps is known, because stageDuration depends on it.
        if (version >= 6) progress.advance(input.func_74762_e("constructionElapsed"), stageDuration());
        accounts.clear();
        NBTTagList balances = input.func_150295_c("constructionPhysicalBalances", 10);
        if (physicalJob != null) for (int i = 0; i < balances.func_74745_c(); i++) {
            NBTTagCompound balance = balances.func_150305_b(i);
            Account account = new Account(CriticalResourceNbt.readItems(balance.func_150295_c("item", 10), 1)[0]);
            account.paid = balance.func_74763_f("paid"); account.escrow = balance.func_74763_f("escrow");
            account.installed = balance.func_74763_f("installed"); account.destroyed = balance.func_74763_f("destroyed");
            account.refunded = balance.func_74763_f("refunded");
            // Each balance must be non-negative and satisfy paid = escrow + installed + destroyed
            // + refunded.
            if (account.paid < 0L || account.escrow < 0L || account.installed < 0L
                    || account.destroyed < 0L || account.refunded < 0L
                    || account.paid != account.escrow + account.installed + account.destroyed + account.refunded)
                integrityError = true;
            accounts.add(account);
        }
        installedPositions.clear();
        ByteBuffer buffer = ByteBuffer.wrap(input.func_74770_j("constructionPhysicalInstalled"));
        if (physicalJob != null) while (buffer.remaining() >= 8) installedPositions.add(buffer.getLong());
        // Leftover bytes that don't form a full long mean the position data was cut short.
        if (physicalJob != null && buffer.remaining() != 0) integrityError = true;
        } catch (RuntimeException malformed) {
            integrityError = true; physicalJob = null; accounts.clear(); installedPositions.clear();
        }
        if (integrityError) {
            // Keep an earlier quarantine if present, otherwise the whole compound as read.
            unreadableEconomy = input.func_74764_b("constructionEconomyQuarantine")
                    ? (NBTTagCompound) input.func_74775_l("constructionEconomyQuarantine").func_74737_b()
                    : (NBTTagCompound) input.func_74737_b();
            // The nested quarantine key is stripped, so saving again doesn't nest one quarantine
            // inside another.
            unreadableEconomy.func_82580_o("constructionEconomyQuarantine");
        }
    }

    /**
     * Legacy spent items live under their own key and are written separately from write.
     */
    void writeSpent(NBTTagCompound output) {
        output.func_74782_a("spent", CriticalResourceNbt.writeItems(spent.toArray(new ItemStack[0])));
    }

    void readSpent(NBTTagCompound input) {
        spent.clear();
        // Null entries are dropped.
        for (ItemStack stack : CriticalResourceNbt.readItems(input.func_150295_c("spent", 10), -1))
            if (stack != null) spent.add(stack);
    }

    /**
     * Null never matches; otherwise both the item and its NBT tags must match, and stack size is
     * ignored.
     */
    private static boolean same(ItemStack left, ItemStack right) {
        return left != null && right != null && left.func_77969_a(right) && ItemStack.func_77970_a(left, right);
    }

    /**
     * Makes deep copies, and null slots stay null.
     */
    private static ItemStack[] copyItems(ItemStack[] stacks) {
        ItemStack[] result = new ItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) result[i] = stacks[i] == null ? null : stacks[i].func_77946_l();
        return result;
    }

    private static FluidStack[] copyFluids(FluidStack[] fluids) {
        FluidStack[] result = new FluidStack[fluids.length];
        for (int i = 0; i < fluids.length; i++) result[i] = fluids[i] == null ? null : fluids[i].copy();
        return result;
    }
}
