/*
 * Tracks machine visual hosts on the client and decides which of them may animate. observe()
 * collects nearby hosts into a bounded candidate map. At the end of each unpaused client tick,
 * tick() does four things in order: it retires stale entries, admits up to four candidates into
 * ENTRIES, and drains snapshots that other threads queued through receive(). It then advances
 * decorative time, computes per-group masks, shares the motion budget through selectAdmissions,
 * and sends subscription requests to the hosts that have waited longest. All state is static and
 * tied to one client world; a world change clears it, and a singleplayer pause freezes it by
 * shifting every stored timestamp.
 */
package com.velvelia.gtsr.client.machinevisual;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.velvelia.gtsr.client.workeffects.WorkEffectParticles;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualNetwork;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;
import com.velvelia.gtsr.config.Config;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Client retention and motion admission. The active client set is limited, candidate gossip is
 * bounded, and requests rotate through retained hosts without sending one packet per render tick.
 */
public final class MachineVisualClient {

  /**
   * The ordinal feeds memberLimit and groupLimit. OFF (0) gives no budget and makes isFresh false,
   * LOW gives 128 members and 16 groups, STANDARD gives 4096 and 64, and HIGH gives 4096 and 128.
   */
  public enum Quality {
    OFF,
    LOW,
    STANDARD,
    HIGH
  }

  private static Quality quality = Quality.STANDARD;

  /**
   * HOST_ADMISSIONS_PER_TICK limits both candidate admissions and subscription requests per tick.
   * HOST_LEASE_TICKS protects new entries from eviction and sets the motion lease.
   * RECENT_VISIBLE_TICKS is the window for recent visibility and for dropping stale candidates.
   */
  private static final int HOST_LIMIT = 512;
  private static final int CANDIDATE_LIMIT = 512;
  private static final int HOST_ADMISSIONS_PER_TICK = 4;
  private static final long HOST_LEASE_TICKS = 120L;
  private static final long RECENT_VISIBLE_TICKS = 40L;

  /**
   * Identity keys mean a new host object at the same position is a distinct key, and it gets a new
   * Entry and nonce.
   */
  private static final Map<MachineVisualHost, Entry> ENTRIES = new IdentityHashMap<>();
  private static final Map<MachineVisualHost, Observation> CANDIDATES = new IdentityHashMap<>();
  /**
   * Holds retired entries that still hold or restore groups. A candidate at the same origin is not
   * admitted until both masks of the retired entry reach zero.
   */
  private static final Map<MachineVisualHost, Entry> RETIRING = new IdentityHashMap<>();
  private static final ConcurrentLinkedQueue<MachineVisualSnapshot> INBOUND =
      new ConcurrentLinkedQueue<>();
  /**
   * Kept beside the queue because ConcurrentLinkedQueue.size() walks the whole queue. It is
   * changed only under the INBOUND lock, together with add and poll.
   */
  private static final AtomicInteger QUEUED = new AtomicInteger();
  /**
   * The random seed plus increment gives each Entry a distinct nonce. The nonce is sent with
   * requests and must match in accept, so frames answering an earlier entry are rejected. It also
   * breaks ties in sort orders.
   */
  private static final AtomicLong NONCES = new AtomicLong(new SecureRandom().nextLong());

  private static World world;
  private static long tick;
  /**
   * Set to the System.nanoTime() value at the start of a pause, or zero while running. now()
   * returns it so freshness stops ageing while paused.
   */
  private static long pausedAt;
  private static long frame;
  /**
   * Incremented for each new candidate, so a lower order means an older candidate.
   */
  private static long observationSequence;

  /**
   * Diagnostic counters and gauges. The held, waiting, registered and retiring gauges are
   * overwritten every tick and zeroed on a world change; the counters only grow.
   */
  public static long framesReceived;
  public static long framesRejected;
  public static long subscriptionRequests;
  public static long renderCalls;
  public static long renderedCubes;
  public static long motionSubmissions;
  public static long motionSubmittedBytes;
  public static long restorationSubmissions;
  public static long restorationSubmittedBytes;
  public static int heldMotionMembers;
  public static int heldMotionGroups;
  public static int motionMemberLimit;
  public static int motionGroupLimit;
  public static long budgetDeferredHosts;
  public static long budgetRotations;
  public static int registeredHosts;
  public static int waitingHosts;
  public static int retiringHosts;
  public static long hostAdmissions;
  public static long hostRetirements;
  public static long clearanceMemberChecks;
  public static long clearanceAirChecks;
  public static long clearanceWorldQueries;

  static void recordSubmission(int bytes, boolean restoration) {
    if (restoration) {
      restorationSubmissions++;
      restorationSubmittedBytes += bytes;
    } else {
      motionSubmissions++;
      motionSubmittedBytes += bytes;
    }
  }

  private MachineVisualClient() {}

  /** Registers client-side derived-state listeners. */
  public static void register() {
    // Enum.valueOf needs the config string to match a constant name exactly, and throws
    // IllegalArgumentException otherwise.
    quality = Quality.valueOf(Config.machineVisualQuality);
    FMLCommonHandler.instance().bus().register(new MachineVisualClient());
    MachineVisualVisibility.register();
  }

  /**
   * Observes a host. Only visible observations (host tick 0) refresh recency; once the candidate
   * list is full, only a visible observation may displace the oldest candidate not recently seen.
   */
  public static void observe(MachineVisualHost host, long hostTick) {
    var tile = host.getBaseMetaTileEntity();
    var mc = Minecraft.func_71410_x();
    // Hosts outside the world the client currently shows are ignored.
    if (tile.getWorld() != mc.field_71441_e) {
      return;
    }
    boolean visible = hostTick == 0L;

    // A retained host only refreshes its visibility here. Distance and validity are rechecked by
    // retireHosts.
    var entry = ENTRIES.get(host);
    if (entry != null) {
      if (visible) {
        entry.lastVisibleTick = tick;
      }
      return;
    }
    if (!near(mc, tile)) {
      return;
    }
    var waiting = CANDIDATES.get(host);
    if (waiting == null) {
      // With 512 candidates, a non-visible observation is dropped. A visible one displaces the
      // oldest candidate (lowest order) not visibly seen in the last 40 ticks. If every candidate
      // was seen recently, the new one is dropped.
      if (CANDIDATES.size() >= CANDIDATE_LIMIT) {
        if (!visible) {
          return;
        }
        Observation replacement = null;
        for (var candidate : CANDIDATES.values()) {
          if (recentlyVisible(candidate.lastVisibleTick)) {
            continue;
          }
          if (replacement == null || candidate.order < replacement.order) {
            replacement = candidate;
          }
        }
        if (replacement == null) {
          return;
        }
        CANDIDATES.remove(replacement.host);
      }
      waiting = new Observation(host, ++observationSequence);
      CANDIDATES.put(host, waiting);
    }
    // Refreshed on every nearby observation. admitHosts drops candidates not seen for more than 40
    // ticks.
    waiting.lastSeenTick = tick;
    if (visible) {
      waiting.lastVisibleTick = tick;
    }
  }

  /** Bounded cross-thread inbox drained from the client tick, never from a render callback. */
  public static void receive(MachineVisualSnapshot snapshot) {
    // The lock makes the size check and the add atomic against the drain in tick, so at most 256
    // frames wait. Any further frames are dropped without counting.
    synchronized (INBOUND) {
      if (QUEUED.get() >= 256) {
        return;
      }
      INBOUND.add(snapshot);
      QUEUED.incrementAndGet();
    }
  }

  public static boolean isFresh(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    return quality != Quality.OFF && entry != null && entry.fresh(now());
  }

  public static boolean isWorking(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    // If isFresh passes, entry is non-null, and the short-circuit keeps entry.snapshot from being
    // read on null.
    return isFresh(host) && entry.snapshot.working();
  }

  public static boolean isAnimating(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    // Duration 0 or 1 animates for as long as the host is working. Longer recipes animate only
    // until the advanceUntil deadline set in accept.
    return isWorking(host)
        && (entry.snapshot.duration <= 1 || now() <= entry.advanceUntil);
  }

  public static void setQuality(Quality next) {
    quality = next;
  }

  public static Quality quality() {
    return quality;
  }

  /** Number of unpaused client ticks processed. */
  static long clientTick() {
    return tick;
  }

  /** Increases once for every render frame. */
  static long renderFrame() {
    return frame;
  }

  /** Render-thread lookup only. Mutations remain confined to ClientTickEvent. */
  static Entry entry(MachineVisualHost host) {
    return ENTRIES.get(host);
  }

  private static long now() {
    // While paused, the value stays fixed at the pause start, so age checks in fresh() do not
    // grow.
    return pausedAt != 0L ? pausedAt : System.nanoTime();
  }

  @SubscribeEvent
  public void renderTick(TickEvent.RenderTickEvent event) {
    // Counts render frames once per START phase.
    if (event.phase == TickEvent.Phase.START) {
      frame++;
    }
  }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    var mc = Minecraft.func_71410_x();
    // A world change, including to or from null, removes every entry from visibility and clears
    // all maps and the inbox. RETIRING entries are simply dropped. Cumulative counters are kept.
    if (mc.field_71441_e != world) {
      for (var entry : ENTRIES.values()) {
        MachineVisualVisibility.remove(entry);
      }
      ENTRIES.clear();
      CANDIDATES.clear();
      RETIRING.clear();
      MachineVisualVisibility.clear();
      heldMotionMembers = heldMotionGroups = 0;
      retiringHosts = waitingHosts = registeredHosts = 0;
      synchronized (INBOUND) {
        INBOUND.clear();
        QUEUED.set(0);
      }
      world = mc.field_71441_e;
      pausedAt = 0L;
    }
    if (world == null) {
      return;
    }

    long now = System.nanoTime();
    // In singleplayer while the game is paused, the pause start is recorded once and the whole
    // tick is skipped, so tick does not advance.
    if (mc.func_71356_B() && mc.func_147113_T()) {
      if (pausedAt == 0L) {
        pausedAt = now;
      }
      return;
    }
    // On resume, stored timestamps shift by the pause length. For example, a snapshot 1.5 s old
    // before a 5 s pause is still 1.5 s old, instead of failing the 2 s freshness check.
    if (pausedAt != 0L) {
      long pause = now - pausedAt;
      for (var entry : ENTRIES.values()) {
        entry.receivedAt += pause;
        entry.lastClock += pause;
        entry.advanceUntil += pause;
      }
      pausedAt = 0L;
    }

    tick++;
    // Retire stale hosts before admitting new ones, so a reissued identity is not admitted early.
    retireHosts(mc);
    admitHosts(mc);
    // Drain at most 64 inbound frames per tick.
    for (int processed = 0; processed < 64; processed++) {
      MachineVisualSnapshot snapshot;
      // poll and the QUEUED decrement share the lock, so receive never sees a count above the real
      // queue length.
      synchronized (INBOUND) {
        snapshot = INBOUND.poll();
        if (snapshot == null) {
          break;
        }
        QUEUED.decrementAndGet();
      }
      accept(snapshot, now);
    }
    var requests = new ArrayList<Entry>();
    var motion = new ArrayList<Entry>();
    for (var entry : ENTRIES.values()) {
      // Due when never requested (MIN_VALUE) or last requested 40 or more ticks ago. Only four due
      // entries are sent per tick, below.
      if (entry.lastRequest == Long.MIN_VALUE || tick - entry.lastRequest >= 40L) {
        requests.add(entry);
      }
      // Decorative time only advances while the host is fresh and animating.
      boolean fresh = quality != Quality.OFF && entry.fresh(now);
      entry.previousDecorativeMs = entry.decorativeMs;
      if (fresh && isAnimating(entry.host)) {
        // Adds the real milliseconds since the last tick, clamped to 0..100. A 50 ms tick adds 50;
        // a 300 ms stall adds only 100.
        entry.decorativeMs +=
            Math.min(100L, Math.max(0L, (now - entry.lastClock) / 1_000_000L));
      } else {
        // A reset also discards the previous displacement interval, preventing a stale coordinate
        // from being interpolated away from zero during the next partial frame.
        entry.previousDecorativeMs = entry.sampledDecorativeMs = entry.decorativeMs = 0L;
      }
      // Updated even when not animating, so the next advance measures a single tick, not the idle
      // time.
      entry.lastClock = now;

      // Candidates are all groups of a working, motion-shaped snapshot except those still
      // restoring; currently held groups are rechecked for clearance.
      entry.candidateMask =
          fresh && entry.snapshot.motionShape() && entry.snapshot.working()
              ? ((1 << entry.definition.groups.size()) - 1) & ~entry.restoringMask
              : 0;
      // Only groups already held and still candidates are rechecked for clearance. New candidates
      // are checked in admitMotion if the host is admitted.
      entry.eligibleMask = MachineVisualClearance.safeGroups(entry, entry.mask & entry.candidateMask);
      // Every entry with groups takes part, even with no candidates, so publish can release the
      // groups of entries that lost eligibility.
      if (!entry.definition.groups.isEmpty()) {
        motion.add(entry);
      }
      if (fresh) {
        WorkEffectParticles.tick(entry.host, tick);
      }
    }

    admitMotion(motion);

    // Never-requested entries come first (MIN_VALUE), then the oldest request. Nonce order makes
    // ties deterministic.
    requests.sort(
        Comparator.comparingLong((Entry e) -> e.lastRequest)
            .thenComparingLong(e -> e.nonce));
    for (int i = 0; i < Math.min(HOST_ADMISSIONS_PER_TICK, requests.size()); i++) {
      var entry = requests.get(i);
      MachineVisualNetwork.request(entry.host, entry.nonce);
      entry.lastRequest = tick;
      subscriptionRequests++;
    }

    registeredHosts = ENTRIES.size();
    waitingHosts = CANDIDATES.size();
    retiringHosts = RETIRING.size();
  }

  private static boolean near(Minecraft mc, IGregTechTileEntity tile) {
    // func_70092_e is the squared distance to the block centre. 4096 is 64 squared, so the limit
    // is 64 blocks. With no player, nothing is near.
    return mc.field_71439_g != null
        && mc.field_71439_g.func_70092_e(
                tile.getXCoord() + 0.5D,
                tile.getYCoord() + 0.5D,
                tile.getZCoord() + 0.5D)
            <= 4096.0D;
  }

  private static boolean recentlyVisible(long observedTick) {
    // The MIN_VALUE guard is needed because tick - Long.MIN_VALUE overflows to a negative value,
    // which would pass the <= check.
    return observedTick != Long.MIN_VALUE && tick - observedTick <= RECENT_VISIBLE_TICKS;
  }

  private static void retire(Entry entry) {
    MachineVisualVisibility.remove(entry);
    // The entry leaves visibility right away, but it stays in RETIRING while any group is held or
    // restoring. This blocks a new entry at the same origin.
    if ((entry.mask | entry.restoringMask) != 0) {
      RETIRING.put(entry.host, entry);
    }
    hostRetirements++;
  }

  private static void retireHosts(Minecraft mc) {
    var iterator = ENTRIES.values().iterator();
    while (iterator.hasNext()) {
      var entry = iterator.next();
      var tile = entry.tile;
      // Retires when the definition or facing changed, the tile was invalidated or given another
      // meta tile, the world changed, the player moved out of range, the chunk is no longer
      // loaded, or another tile sits at the origin.
      if (entry.retired
          || entry.definition != entry.host.visualDefinition()
          || entry.facing != entry.host.getExtendedFacing()
          || ((TileEntity) tile).func_145837_r()
          || tile.getMetaTileEntity() != entry.host
          || entry.world != world
          || !near(mc, tile)
          || !world.func_72899_e(entry.originX, entry.originY, entry.originZ)
          || world.func_147438_o(entry.originX, entry.originY, entry.originZ) != tile) {
        retire(entry);
        iterator.remove();
      }
    }
    MachineVisualVisibility.prune();
    // Retiring entries leave once both masks are zero.
    RETIRING.values().removeIf(entry -> (entry.mask | entry.restoringMask) == 0);
  }

  private static void admitHosts(Minecraft mc) {
    // Drops candidates not seen for over 40 ticks, in another world, or out of range, before
    // ordering the rest.
    CANDIDATES
        .values()
        .removeIf(
            candidate ->
                tick - candidate.lastSeenTick > RECENT_VISIBLE_TICKS
                    || candidate.host.getBaseMetaTileEntity().getWorld() != world
                    || !near(mc, candidate.host.getBaseMetaTileEntity()));

    var waiting = new ArrayList<>(CANDIDATES.values());
    // false sorts before true, so recently visible candidates come first, then by age order.
    waiting.sort(
        Comparator.comparing((Observation candidate) -> !recentlyVisible(candidate.lastVisibleTick))
            .thenComparingLong(candidate -> candidate.order));
    int admitted = 0;
    for (var candidate : waiting) {
      if (admitted == HOST_ADMISSIONS_PER_TICK) {
        break;
      }
      var tile = candidate.host.getBaseMetaTileEntity();
      boolean restoring = false;
      // A linear scan by origin. A match makes the candidate wait, without removing it, until the
      // old entry finishes restoring.
      for (var owner : RETIRING.values()) {
        if (owner.originX == tile.getXCoord()
            && owner.originY == tile.getYCoord()
            && owner.originZ == tile.getZCoord()) {
          restoring = true;
          break;
        }
      }
      if (restoring) {
        continue;
      }
      // Candidates whose tile became invalid, changed meta tile, or sits in an unloaded chunk are
      // dropped for good.
      if (((TileEntity) tile).func_145837_r()
          || tile.getMetaTileEntity() != candidate.host
          || !world.func_72899_e(tile.getXCoord(), tile.getYCoord(), tile.getZCoord())
          || world.func_147438_o(tile.getXCoord(), tile.getYCoord(), tile.getZCoord()) != tile) {
        CANDIDATES.remove(candidate.host);
        continue;
      }

      // Entries younger than the 120-tick lease are protected, unless the candidate was recently
      // visible and the entry was not. Among evictable entries, one not recently visible is
      // preferred, then the one registered earliest.
      if (ENTRIES.size() >= HOST_LIMIT) {
        Entry evict = null;
        for (var retained : ENTRIES.values()) {
          boolean evictAnyVisible =
              recentlyVisible(candidate.lastVisibleTick)
                  && !recentlyVisible(retained.lastVisibleTick);
          if (!evictAnyVisible && tick - retained.registeredAt < HOST_LEASE_TICKS) {
            continue;
          }
          if (evict == null) {
            evict = retained;
          } else {
            boolean retainedRecent = recentlyVisible(retained.lastVisibleTick);
            boolean evictRecent = recentlyVisible(evict.lastVisibleTick);
            if ((evictRecent && !retainedRecent)
                || (retainedRecent == evictRecent && retained.registeredAt < evict.registeredAt)) {
              evict = retained;
            }
          }
        }
        // return, not continue: when nothing can be evicted, no further candidate is admitted this
        // tick.
        if (evict == null) {
          return;
        }
        retire(evict);
        ENTRIES.remove(evict.host);
      }

      var entry = new Entry(candidate.host);
      // The new entry keeps its candidate visibility, so it is not at once treated as an eviction
      // target.
      entry.lastVisibleTick = candidate.lastVisibleTick;
      ENTRIES.put(candidate.host, entry);
      CANDIDATES.remove(candidate.host);
      admitted++;
      hostAdmissions++;
    }
  }

  public static long decorativeTime(MachineVisualHost host) {
    Entry entry = ENTRIES.get(host);
    return entry == null ? 0L : entry.decorativeMs;
  }

  /**
   * Render-thread interpolation for a quantity updated once in {@link
   * #tick(TickEvent.ClientTickEvent)}.
   */
  static long decorativeTime(Entry entry, float partialTick) {
    var mc = Minecraft.func_71410_x();
    // While paused, the last sampled value is returned, so the render does not jump or run ahead.
    if (pausedAt != 0L || (mc.func_71356_B() && mc.func_147113_T())) {
      return entry.sampledDecorativeMs;
    }
    // Linear interpolation between the last two tick values. Previous 1000, current 1050 and
    // partialTick 0.4 give 1020. The result is stored for use while paused.
    double fraction = Math.max(0.0F, Math.min(1.0F, partialTick));
    entry.sampledDecorativeMs =
        entry.previousDecorativeMs
            + (long) ((entry.decorativeMs - entry.previousDecorativeMs) * fraction);
    return entry.sampledDecorativeMs;
  }

  private static void admitMotion(List<Entry> motion) {
    MachineVisualVisibility.prune();
    // Nonce order sets the array indices, so index ties in selectAdmissions follow nonce order.
    motion.sort(Comparator.comparingLong(entry -> entry.nonce));
    int count = motion.size();
    var members = new int[count];
    var groups = new int[count];
    var newMembers = new int[count];
    var newGroups = new int[count];
    var lastGrant = new long[count];
    var lease = new long[count];
    var visible = new boolean[count];
    for (int i = 0; i < count; i++) {
      var entry = motion.get(i);
      // members is the cost of the whole candidate set. newMembers and newGroups count only the
      // candidates not already held or restoring, which is the extra budget an admission would
      // use.
      members[i] = memberCost(entry, entry.candidateMask);
      groups[i] = Integer.bitCount(entry.candidateMask);
      int candidate = entry.candidateMask & ~(entry.mask | entry.restoringMask);
      newMembers[i] = memberCost(entry, candidate);
      newGroups[i] = Integer.bitCount(candidate);
      // The later of the last grant or the last scan, so a host that recently scanned new
      // candidates waits behind hosts that did not.
      lastGrant[i] = Math.max(entry.lastMotionGrant, entry.lastCandidateScan);
      lease[i] = entry.motionLeaseUntil;
      visible[i] = entry.mask != 0;
    }

    var held = MachineVisualVisibility.heldCosts();
    motionMemberLimit = memberLimit(quality.ordinal());
    motionGroupLimit = groupLimit(quality.ordinal());
    var admitted =
        selectAdmissions(
            motionMemberLimit,
            motionGroupLimit,
            held[0],
            held[1],
            members,
            groups,
            newMembers,
            newGroups,
            lastGrant,
            lease,
            visible,
            tick);

    // A host that is not admitted publishes zero and releases every group it held.
    for (int i = 0; i < count; i++) {
      var entry = motion.get(i);
      // Selected hosts keep their still-clear groups and gain the newly cleared candidates.
      int desired = 0;
      if (admitted[i]) {
        int candidate = entry.candidateMask & ~(entry.mask | entry.restoringMask);
        if (candidate != 0) {
          entry.lastCandidateScan = tick;
        }
        desired = entry.eligibleMask | MachineVisualClearance.safeGroups(entry, candidate);
      }
      // The lease starts only on the step from holding nothing to holding something, not on each
      // renewal.
      if (desired != 0 && entry.mask == 0) {
        entry.lastMotionGrant = tick;
        entry.motionLeaseUntil = tick + HOST_LEASE_TICKS;
      }
      // Deferral counts hosts that wanted motion but were not admitted. A rotation is a deferred
      // host that was holding groups.
      if (entry.candidateMask != 0 && !admitted[i]) {
        budgetDeferredHosts++;
        if (entry.mask != 0) {
          budgetRotations++;
        }
      }
      MachineVisualVisibility.publish(entry, desired);
    }
    held = MachineVisualVisibility.heldCosts();
    heldMotionMembers = held[0];
    heldMotionGroups = held[1];
  }

  // Sums the member counts of the groups set in the mask.
  static int memberCost(Entry entry, int mask) {
    // Group sizes [3, 5, 2] with mask 0b101 cost 3 + 2 = 5.
    int cost = 0;
    for (int i = 0; i < entry.definition.groups.size(); i++) {
      if ((mask & (1 << i)) != 0) {
        cost += entry.definition.groups.get(i).members.size();
      }
    }
    return cost;
  }

  static int memberLimit(int quality) {
    return quality == 0 ? 0 : quality == 1 ? 128 : 4096;
  }

  static int groupLimit(int quality) {
    return quality == 0 ? 0 : quality == 1 ? 16 : quality == 2 ? 64 : 128;
  }

  /**
   * Retains hosts that already hold motion (only within their lease while demand exceeds the
   * budget), then fills the remaining budget with the longest-waiting inactive hosts.
   */
  static boolean[] selectAdmissions(
      int memberLimit,
      int groupLimit,
      int usedMembers,
      int usedGroups,
      int[] members,
      int[] groups,
      int[] newMembers,
      int[] newGroups,
      long[] lastGrant,
      long[] lease,
      boolean[] visible,
      long tick) {
    // Demand is current usage plus every host's new cost. Exceeding either limit switches to
    // rotation, where holders keep motion only until their lease ends.
    int count = members.length;
    var selected = new boolean[count];
    int heldMembers = usedMembers;
    int heldGroups = usedGroups;
    for (int i = 0; i < count; i++) {
      heldMembers += newMembers[i];
      heldGroups += newGroups[i];
    }
    boolean rotating = heldMembers > memberLimit || heldGroups > groupLimit;
    boolean overBudget = usedMembers > memberLimit || usedGroups > groupLimit;
    for (int i = 0; i < count; i++) {
      // First pass: hosts already holding groups with nonzero candidate cost keep them if their
      // new cost fits. When usage already exceeds a limit, no host passes the fit checks.
      if (visible[i]
          && members[i] != 0
          && !overBudget
          && (!rotating || tick < lease[i])
          && usedMembers + newMembers[i] <= memberLimit
          && usedGroups + newGroups[i] <= groupLimit) {
        selected[i] = true;
        usedMembers += newMembers[i];
        usedGroups += newGroups[i];
      }
    }

    // Oldest grant first, ties broken by index.
    var eligible = new Integer[count];
    for (int i = 0; i < count; i++) {
      eligible[i] = i;
    }
    Arrays.sort(
        eligible,
        (first, second) -> {
          int compared = Long.compare(lastGrant[first], lastGrant[second]);
          return compared != 0 ? compared : Integer.compare(first, second);
        });
    for (int index : eligible) {
      if (!visible[index]
          && members[index] != 0
          && usedMembers + newMembers[index] <= memberLimit
          && usedGroups + newGroups[index] <= groupLimit) {
        selected[index] = true;
        usedMembers += newMembers[index];
        usedGroups += newGroups[index];
      }
    }
    return selected;
  }

  static boolean restorationAcknowledged(long expectedEpoch, long observedEpoch, boolean terminalHidden) {
    // Acknowledged only when the observed epoch equals the expected one and the host is not
    // terminally hidden.
    return !terminalHidden && expectedEpoch == observedEpoch;
  }

  private static void accept(MachineVisualSnapshot frame, long now) {
    framesReceived++;
    // Rejects frames for another dimension or an unloaded chunk before reading the tile.
    if (frame.dimension != world.field_73011_w.field_76574_g
        || !world.func_72899_e(frame.x, frame.y, frame.z)) {
      framesRejected++;
      return;
    }
    if (!(world.func_147438_o(frame.x, frame.y, frame.z) instanceof IGregTechTileEntity tile)
        || !(tile.getMetaTileEntity() instanceof MachineVisualHost host)) {
      framesRejected++;
      return;
    }
    var entry = ENTRIES.get(host);
    // Also rejects frames with no matching entry or a different nonce, meta tile id, definition
    // revision or orientation. Once a snapshot is held, a frame must share its session and
    // generation and have a higher sequence, so duplicate and late frames are dropped.
    if (entry == null
        || entry.nonce != frame.nonce
        || tile.getMetaTileID() != frame.registryId
        || entry.definition.revision != frame.revision
        || host.getExtendedFacing().getIndex() != frame.orientation
        || (entry.snapshot != null
            && (frame.session != entry.snapshot.session
                || frame.generation != entry.snapshot.generation
                || frame.sequence <= entry.snapshot.sequence))) {
      framesRejected++;
      return;
    }
    entry.snapshot = frame;
    entry.receivedAt = now;
    // Remaining recipe ticks times 50 ms, clamped to 50..1000 ms. Duration 200 at progress 190
    // gives 500 ms; at progress 198 it gives 100 ms; 100 or more remaining ticks give 1000 ms.
    entry.advanceUntil =
        now
            + Math.min(1_000L, Math.max(1L, (long) frame.duration - frame.progress) * 50L)
                * 1_000_000L;
  }

  public static MachineVisualSnapshot snapshot(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    return entry == null ? null : entry.snapshot;
  }

  public static int safeGroupMask(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    return entry == null ? 0 : entry.mask;
  }

  public static int uploadedGroupMask(MachineVisualHost host) {
    var entry = ENTRIES.get(host);
    // Unregistered hosts report no groups as uploaded.
    return entry == null ? 0 : MachineVisualVisibility.ready(entry);
  }

  public static Map<String, Object> restorationDiagnostics() {
    return MachineVisualVisibility.diagnostics(ENTRIES.values());
  }

  /**
   * Per-host state. The final fields are captured at admission and compared each tick by
   * retireHosts to detect change. registeredAt and nonce are taken from the static tick and
   * counter when the entry is built.
   */
  static final class Entry {

    final MachineVisualHost host;
    final MachineVisualDefinition definition;
    final IGregTechTileEntity tile;
    final World world;
    final ExtendedFacing facing;
    final int originX;
    final int originY;
    final int originZ;
    final MachineVisualClearance.Plan geometry;
    final long registeredAt = tick;
    final long nonce = NONCES.incrementAndGet();
    MachineVisualSnapshot snapshot;
    long receivedAt;
    long advanceUntil;
    long decorativeMs;
    long previousDecorativeMs;
    long sampledDecorativeMs;
    long lastClock = System.nanoTime();
    /**
     * MIN_VALUE means never requested, so a new entry is sent a request on its first tick.
     */
    long lastRequest = Long.MIN_VALUE;
    long changedAtTick;
    long lastRenderFrame = Long.MIN_VALUE;
    /**
     * volatile because render-thread lookups read it while the client tick writes it.
     */
    volatile int mask;
    int eligibleMask;
    int candidateMask;
    long lastMotionGrant = Long.MIN_VALUE;
    long lastCandidateScan = Long.MIN_VALUE;
    long motionLeaseUntil;
    long lastVisibleTick = Long.MIN_VALUE;
    int restoringMask;
    boolean retired;
    final long[] maskEpochs = new long[8];
    final Map<Integer, Set<Long>> neighbourSections = new HashMap<>();
    final Map<Integer, Map<Long, Long>> neighbourUploads = new HashMap<>();

    Entry(MachineVisualHost host) {
      this.host = host;
      definition = host.visualDefinition();
      tile = host.getBaseMetaTileEntity();
      world = tile.getWorld();
      facing = host.getExtendedFacing();
      originX = tile.getXCoord();
      originY = tile.getYCoord();
      originZ = tile.getZCoord();
      geometry = MachineVisualClearance.plan(definition, facing);
    }

    int[] at(int x, int y, int z) {
      // Maps local offsets to world coordinates through the plan's basis vectors. If the x basis
      // is (0, 0, 1), local x = 2 adds 2 to the Z of the origin.
      return new int[] {
        originX + x * geometry.x[0] + y * geometry.y[0] + z * geometry.z[0],
        originY + x * geometry.x[1] + y * geometry.y[1] + z * geometry.z[1],
        originZ + x * geometry.x[2] + y * geometry.y[2] + z * geometry.z[2]
      };
    }

    boolean fresh(long now) {
      // Needs a formed snapshot received at most two seconds ago under now(), an unchanged
      // definition, and an orientation matching the host's current facing.
      return !retired
          && definition == host.visualDefinition()
          && snapshot != null
          && snapshot.formed()
          && now - receivedAt <= 2_000_000_000L
          && snapshot.orientation == host.getExtendedFacing().getIndex();
    }
  }

  /**
   * A waiting host. order fixes its age for eviction and admission; lastSeenTick starts at the
   * tick of creation.
   */
  private static final class Observation {

    final MachineVisualHost host;
    final long order;
    long lastSeenTick = tick;
    long lastVisibleTick = Long.MIN_VALUE;

    Observation(MachineVisualHost host, long order) {
      this.host = host;
      this.order = order;
    }
  }
}
