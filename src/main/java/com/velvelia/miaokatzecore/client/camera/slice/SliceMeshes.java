/*
 * Coordinates rebuilding of render-section meshes when a requested height slice changes. It tracks
 * the sections a slice touches, feeds them to the manager's rebuild scheduler a few at a time, and
 * discards build outputs stamped with a stale snapshot. It also acknowledges uploaded results and
 * publishes a Status saying whether the visible world now matches the request. All state is
 * static, and one manager with one target Snapshot is active at a time. The manager lifecycle
 * hooks reset that state, update and tick drive scheduling, the task, filter and upload hooks
 * report mesher progress, and FaceScope carries the active snapshot to block-level face and
 * lighting queries on the meshing thread.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.executor.ChunkJobResult;
import org.embeddedt.embeddium.impl.util.task.CancellationToken;

public final class SliceMeshes {
  /**
   * publish only ever gets DISABLED, APPLYING, READY, RESTORING or UNSUPPORTED. APPLYING and
   * RESTORING mean visible required sections are still outstanding for an enabled or a disabled
   * target.
   */
  public enum State { DISABLED, PREVIEW, APPLYING, READY, RESTORING, UNSUPPORTED }

  /**
   * Immutable result built by publish. retryableUnavailable is true only for UNSUPPORTED while no
   * failure is recorded, that is, a missing manager or a world mismatch rather than an
   * incompatible task provider.
   */
  public static final class Status {
    private final State state;
    private final boolean pickReady;
    private final boolean supported;
    private final boolean retryableUnavailable;
    private final String reason;
    /**
     * Revision whose geometry is fully built. It is -1 when nothing is committed, and it only
     * advances inside refreshStatus.
     */
    private final long committedRevision;
    private final HeightSlice committed;
    /**
     * Counts upload batches that held at least one live ChunkBuildOutput.
     */
    private final long geometryRevision;

    private Status(
        State state,
        boolean pickReady,
        boolean supported,
        boolean retryableUnavailable,
        String reason,
        long revision,
        HeightSlice committed,
        long geometry) {
      this.state = state;
      this.pickReady = pickReady;
      this.supported = supported;
      this.retryableUnavailable = retryableUnavailable;
      this.reason = reason;
      this.committedRevision = revision;
      this.committed = committed;
      this.geometryRevision = geometry;
    }

    public State state() { return state; }
    public boolean pickReady() { return pickReady; }
    public boolean supported() { return supported; }
    public boolean retryableUnavailable() { return retryableUnavailable; }
    public String unavailableReason() { return reason; }
    public long committedRevision() { return committedRevision; }
    public HeightSlice committed() { return committed; }
    public long geometryRevision() { return geometryRevision; }
  }

  /**
   * Compared by identity throughout, so each changeTarget yields a new stamp, and outputs from an
   * older target are recognised as stale even when the slice is equal.
   */
  public static final class Snapshot {
    private final RenderSectionManager manager;
    private final World world;
    private final long ownerEpoch;
    private final long revision;
    private final HeightSlice slice;

    private Snapshot(
        RenderSectionManager manager,
        World world,
        long ownerEpoch,
        long revision,
        HeightSlice slice) {
      this.manager = manager;
      this.world = world;
      this.ownerEpoch = ownerEpoch;
      this.revision = revision;
      this.slice = slice;
    }
  }

  /**
   * At most 4 queue entries are popped per 16 ms window. If tick runs every 5 ms, only the calls
   * at least 16 ms after the previous window pop anything.
   */
  private static final int REBUILDS_PER_BUDGET = 4;
  private static final long BUDGET_INTERVAL_NANOS = 16_000_000L;

  /**
   * pending, installed and building alias the collections inside progress, so changes made here
   * are seen by its scheduling and acknowledgement logic.
   */
  private static final SliceMeshProgress<RenderSection, Snapshot> progress = new SliceMeshProgress<>();
  private static final Set<RenderSection> pending = progress.pending;
  /**
   * Sections whose last acknowledged upload was built under a slice that affected them. They are
   * rebuilt on every target change so their cut geometry is restored.
   */
  private static final Set<RenderSection> touched = identitySet();
  /**
   * Mirrors the contents of queue so that a section is queued at most once.
   */
  private static final Set<RenderSection> enqueued = identitySet();
  private static final ArrayDeque<RenderSection> queue = new ArrayDeque<>();
  private static final IdentityHashMap<RenderSection, Snapshot> installed = progress.installed;
  private static final IdentityHashMap<RenderSection, Snapshot> building = progress.building;
  /**
   * Innermost FaceScope of a per-thread stack, linked through FaceScope.previous.
   */
  private static final ThreadLocal<FaceScope> FACE = new ThreadLocal<>();

  private static RenderSectionManager manager;
  private static World managerWorld;
  private static Snapshot target;
  /**
   * The latest requested slice and revision. They are copied into committed only once no required
   * work remains.
   */
  private static HeightSlice displayTarget = HeightSlice.disabled();
  private static long displayRevision = -1L;
  private static HeightSlice committed = HeightSlice.disabled();
  private static long committedRevision = -1L;
  private static long geometryRevision;
  /**
   * nanoTime at the start of the last budget window. Starting at 0 makes the first tick spend a
   * budget at once.
   */
  private static long lastBudget;
  private static long managerGeneration;
  /**
   * True after forgetTarget or release, so a repeated release is a no-op until update passes the
   * world check again.
   */
  private static boolean released = true;
  /**
   * Non-null after an incompatible task is seen. It forces UNSUPPORTED with no retry until the
   * target changes or is forgotten.
   */
  private static String failure;
  private static Status lastStatus =
      new Status(State.DISABLED, true, true, false, null, -1, HeightSlice.disabled(), 0);

  private SliceMeshes() {}

  public static Status update(
      Minecraft client,
      long ownerEpoch,
      HeightSlice requested,
      long revision) {
    if (requested == null) {
      throw new NullPointerException("requested");
    }
    // A mismatch between the client's field_71441_e and managerWorld drops all tracking. The
    // returned status is retryable because forgetTarget clears failure.
    if (client.field_71441_e != managerWorld) {
      forgetTarget();
      return publish(
          requested.enabled() ? State.UNSUPPORTED : State.DISABLED,
          !requested.enabled(),
          !requested.enabled(),
          requested.enabled() ? "Angelica section manager is not attached to this world" : null);
    }
    released = false;
    // Reached when both field_71441_e and managerWorld are null, for example after
    // managerDestroyed.
    if (manager == null) {
      return publish(
          requested.enabled() ? State.UNSUPPORTED : State.DISABLED,
          !requested.enabled(),
          !requested.enabled(),
          requested.enabled() ? "Angelica boundary mesher is unavailable" : null);
    }
    // With nothing built and a disabled request, there is nothing to restore, so the request is
    // committed immediately without scanning sections.
    if (target == null && !requested.enabled()) {
      displayTarget = requested;
      displayRevision = revision;
      committed = requested;
      committedRevision = revision;
      return publish(State.DISABLED, true, true, null);
    }
    // A full retarget happens only for a new owner epoch or different geometry. A same-geometry
    // request with a new revision just updates the display fields, and that revision commits when
    // refreshStatus next finds no outstanding work.
    if (target == null
        || target.ownerEpoch != ownerEpoch
        || !SliceMeshRules.sameGeometry(target.slice, requested)) {
      changeTarget(ownerEpoch, requested, revision, client);
    } else {
      displayTarget = requested;
      displayRevision = revision;
    }
    return tick(client);
  }

  public static Status tick(Minecraft client) {
    if (client.field_71441_e != managerWorld) {
      forgetTarget();
      return publish(State.DISABLED, true, true, null);
    }
    if (target == null) {
      return publish(State.DISABLED, true, true, null);
    }

    // Disposed sections must be pruned first, or hasRequired would wait forever on sections that
    // can never be built.
    pending.removeIf(RenderSection::isDisposed);
    touched.removeIf(RenderSection::isDisposed);
    installed.keySet().removeIf(RenderSection::isDisposed);
    building.keySet().removeIf(RenderSection::isDisposed);
    // Pending sections that progress says need a build, for example after a lost task, are
    // re-queued. enqueue ignores ones that are already queued.
    for (RenderSection section : pending) {
      if (progress.shouldSchedule(section, liveToken(section), enqueued.contains(section))) {
        enqueue(section);
      }
    }

    long now = System.nanoTime();
    if (now - lastBudget >= BUDGET_INTERVAL_NANOS) {
      lastBudget = now;
      // Entries that are skipped still use up one of the four iterations, so a window may schedule
      // fewer than four rebuilds.
      for (int i = 0; i < REBUILDS_PER_BUDGET && !queue.isEmpty(); ++i) {
        RenderSection section = queue.removeFirst();
        enqueued.remove(section);
        if (!pending.contains(section) || section.isDisposed()) {
          continue;
        }
        CancellationToken token = section.getBuildCancellationToken();
        // A live build already stamped with the current target is left to finish rather than
        // restarted.
        if (token != null && !token.isCancelled() && building.get(section) == target) {
          continue;
        }
        // A stale or cancelled token is cancelled and cleared before scheduling, so the outdated
        // build's result can be told apart from the new one.
        if (token != null) {
          token.setCancelled();
          section.setBuildCancellationToken(null);
        }
        ((SliceMeshScheduler) manager).core$scheduleSliceRebuild(section);
      }
    }
    return refreshStatus();
  }

  public static Status status() {
    return refreshStatus();
  }

  public static String diagnostics() {
    int visible = 0;
    int hasToken = 0;
    int hasPending = 0;
    int orphaned = 0;
    StringBuilder sample = new StringBuilder();
    for (RenderSection section : pending) {
      if (manager != null && manager.isSectionVisible(section.getChunkX(), section.getChunkY(), section.getChunkZ())) {
        ++visible;
      }
      if (section.getBuildCancellationToken() != null) ++hasToken;
      if (section.getPendingUpdate() != null) ++hasPending;
      // Orphaned sections are pending with no build token, no pending update and no queue entry,
      // so only tick's shouldSchedule pass can recover them.
      if (section.getBuildCancellationToken() == null
          && section.getPendingUpdate() == null
          && !enqueued.contains(section)) {
        ++orphaned;
      }
      // The sample stops growing once it reaches 320 characters, but the last entry may overrun.
      // Each entry reads x,y,z:pendingUpdate/hasToken/installedForTarget.
      if (sample.length() < 320) {
        sample.append(' ')
            .append(section.getChunkX()).append(',')
            .append(section.getChunkY()).append(',')
            .append(section.getChunkZ()).append(':')
            .append(section.getPendingUpdate()).append('/')
            .append(section.getBuildCancellationToken() != null).append('/')
            .append(installed.get(section) == target);
      }
    }
    return "state=" + lastStatus.state
        + " pending=" + pending.size()
        + " visiblePending=" + visible
        + " queued=" + queue.size()
        + " building=" + building.size()
        + " installed=" + installed.size()
        + " token=" + hasToken
        + " update=" + hasPending
        + " orphan=" + orphaned
        + " generation=" + managerGeneration
        + " target=" + (target == null ? -1L : target.revision)
        + " displayed=" + displayRevision
        + " committed=" + committedRevision
        + " geometry=" + geometryRevision
        + " sample=" + sample;
  }

  public static long managerGeneration() {
    return managerGeneration;
  }

  public static void release() {
    if (released) {
      return;
    }
    released = true;
    // With no target, or a disabled target and nothing outstanding, the mesh already shows
    // unsliced geometry, so only the bookkeeping is reset.
    if (target == null || (!target.slice.enabled() && pending.isEmpty() && touched.isEmpty())) {
      displayTarget = HeightSlice.disabled();
      displayRevision = -1L;
      committed = displayTarget;
      committedRevision = -1L;
      refreshStatus();
      return;
    }
    // Otherwise a disabled target is installed to rebuild every cut section. The null client sorts
    // non-visible sections by distance from 0,0,0.
    changeTarget(0L, HeightSlice.disabled(), -1L, null);
    refreshStatus();
  }

  public static void managerCreated(World world, RenderSectionManager created) {
    if (manager == created) {
      return;
    }
    // forgetTarget runs before the fields are replaced, so no old snapshot or section carries over
    // to the new manager.
    ++managerGeneration;
    forgetTarget();
    manager = created;
    managerWorld = world;
  }

  public static void managerDestroyed(RenderSectionManager destroyed) {
    if (manager != destroyed) {
      return;
    }
    ++managerGeneration;
    forgetTarget();
    manager = null;
    managerWorld = null;
  }

  /**
   * Returns the section unchanged so the call can wrap the manager's own section creation. New
   * sections in an enabled slice's range are queued at once.
   */
  public static RenderSection sectionAdded(RenderSectionManager source, RenderSection section) {
    if (source == manager
        && target != null
        && target.slice.enabled()
        && SliceMeshRules.affectsSection(target.slice, section.getOriginY())) {
      pending.add(section);
      enqueue(section);
      refreshStatus();
    }
    return section;
  }

  public static void taskCreated(RenderSectionManager source, RenderSection render, Object rawTask) {
    if (source != manager) {
      return;
    }
    Snapshot snapshot = target;
    // Every slice-aware task is stamped with the target current at creation, possibly null, and
    // the stamp is recorded in building so tick and filter can tell whether a build is current.
    if (rawTask instanceof SliceMeshTask) {
      ((SliceMeshTask) rawTask).core$setSliceSnapshot(snapshot);
      building.put(render, snapshot);
      if (snapshot != null
          && snapshot.slice.enabled()
          && SliceMeshRules.affectsSection(snapshot.slice, render.getOriginY())) {
        pending.add(render);
        refreshStatus();
      }
    } else if (rawTask != null && snapshot != null && snapshot.slice.enabled()) {
      failure = "Active Angelica task provider does not use the Angelica native mesher";
      refreshStatus();
    }
  }

  /**
   * Empty outputs get the same stamping as real builds, so filter and uploaded treat them alike.
   */
  public static ChunkBuildOutput tagEmpty(RenderSectionManager source, ChunkBuildOutput output) {
    if (source == manager) {
      tag(output, target);
      building.put(output.render, target);
    }
    return output;
  }

  public static void sortTaskCreated(
      RenderSectionManager source, RenderSection render, Object rawTask) {
    if (source == manager && rawTask instanceof SliceMeshTask) {
      ((SliceMeshTask) rawTask).core$setSliceSnapshot(installed.get(render));
    }
  }

  /**
   * Assumes every ChunkTaskOutput also implements SliceMeshOutput, and throws ClassCastException
   * otherwise.
   */
  public static <T extends ChunkTaskOutput> T tag(T output, Snapshot snapshot) {
    ((SliceMeshOutput) output).core$setSliceSnapshot(snapshot);
    return output;
  }

  public static void filter(
      RenderSectionManager source,
      ArrayList<ChunkJobResult.Success<? extends ChunkTaskOutput>> results) {
    Iterator<ChunkJobResult.Success<? extends ChunkTaskOutput>> iterator = results.iterator();
    while (iterator.hasNext()) {
      ChunkTaskOutput output = iterator.next().output();
      Snapshot stamp = ((SliceMeshOutput) output).core$getSliceSnapshot();
      // A section is required when this manager tracks it as pending or touched, or when the
      // current target's slice affects its height.
      boolean require = source == manager
          && (pending.contains(output.render)
              || touched.contains(output.render)
              || target != null && SliceMeshRules.affectsSection(target.slice, output.render.getOriginY()));
      // A stamp that is not the target is still kept when the section is not required and the
      // stamp's slice never touched it. For example, an old build of a section far from both
      // slices produces identical geometry either way.
      boolean obsolete = stamp != null && (
          stamp.manager != source
              || stamp.world != managerWorld
              || source != manager
              || stamp != target && (
                  require || SliceMeshRules.affectsSection(stamp.slice, output.render.getOriginY())));
      // An unstamped output for a required section cannot be proved current, so it is discarded.
      if (stamp == null && require) {
        obsolete = true;
      }
      if (!obsolete) {
        continue;
      }
      iterator.remove();
      output.delete();
      // A discarded result is re-marked pending unless the target's version is already installed.
      // It is re-queued only when no current build is under way.
      if (source == manager
          && target != null
          && !output.render.isDisposed()
          && installed.get(output.render) != target) {
        pending.add(output.render);
        if (building.get(output.render) != target) enqueue(output.render);
      }
    }
    refreshStatus();
  }

  public static void uploaded(
      RenderSectionManager source,
      Collection<ChunkJobResult.Success<? extends ChunkTaskOutput>> results) {
    if (source != manager) {
      return;
    }
    boolean changed = false;
    for (ChunkJobResult.Success<? extends ChunkTaskOutput> result : results) {
      ChunkTaskOutput output = result.output();
      // Only live ChunkBuildOutput results count as geometry. Other outputs, such as sort results,
      // leave geometryRevision and touched unchanged.
      if (!(output instanceof ChunkBuildOutput) || output.render.isDisposed()) {
        continue;
      }
      changed = true;
      Snapshot stamp = ((SliceMeshOutput) output).core$getSliceSnapshot();
      // The third argument tells progress whether this build is at least as new as the section's
      // last submitted frame.
      if (progress.acknowledge(output.render, stamp, output.buildTime >= output.render.getLastSubmittedFrame())) {
        // touched follows the stamp that was actually uploaded, so a later target change knows
        // which sections hold cut geometry.
        if (stamp != null) {
          if (SliceMeshRules.affectsSection(stamp.slice, output.render.getOriginY())) {
            touched.add(output.render);
          } else {
            touched.remove(output.render);
          }
        }
      }
    }
    if (changed) ++geometryRevision;
    refreshStatus();
  }

  /**
   * Pushes a scope that must be closed in reverse order, as with try-with-resources, or later
   * queries on this thread see the wrong snapshot.
   */
  public static FaceScope enter(Snapshot snapshot, IBlockAccess access, int x, int y, int z) {
    FaceScope scope = new FaceScope(FACE.get(), snapshot, access, x, y, z);
    FACE.set(scope);
    return scope;
  }

  public static HeightSlice lightingSlice() {
    FaceScope scope = FACE.get();
    return scope != null && scope.snapshot != null ? scope.snapshot.slice : HeightSlice.disabled();
  }

  /**
   * Wraps the access only when the slice is enabled, contains y and affects the section at y.
   * Otherwise the original access is returned as is.
   */
  public static IBlockAccess renderAccess(Snapshot snapshot, IBlockAccess original, int y) {
    return snapshot != null
        && snapshot.slice.enabled()
        && snapshot.slice.containsBlockY(y)
        && SliceMeshRules.affectsSection(snapshot.slice, y)
        ? new SliceBlockAccess(original, snapshot.slice, y)
        : original;
  }

  /**
   * Matches only the innermost scope, requires the identical access object and the same x and z,
   * and leaves the vertical test to SliceMeshRules using the scope's y against the neighbour's y.
   */
  public static boolean opensFace(IBlockAccess adjacentAccess, int x, int y, int z, int side) {
    FaceScope scope = FACE.get();
    return scope != null
        && scope.snapshot != null
        && scope.access == adjacentAccess
        && scope.x == x
        && scope.z == z
        && SliceMeshRules.opensFace(scope.snapshot.slice, scope.y, y, side);
  }

  public static final class FaceScope implements AutoCloseable {
    private final FaceScope previous;
    private final Snapshot snapshot;
    private final IBlockAccess access;
    private final int x;
    private final int y;
    private final int z;

    private FaceScope(
        FaceScope previous,
        Snapshot snapshot,
        IBlockAccess access,
        int x,
        int y,
        int z) {
      this.previous = previous;
      this.snapshot = snapshot;
      this.access = access;
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override
    public void close() {
      // Popping back to previous restores the outer scope. At the bottom the thread-local entry is
      // removed rather than left holding a null.
      if (previous == null) {
        FACE.remove();
      } else {
        FACE.set(previous);
      }
    }
  }

  private static void changeTarget(
      long ownerEpoch,
      HeightSlice slice,
      long revision,
      Minecraft client) {
    // The old slice is captured first, because sections it cut must be rebuilt even if the new
    // slice never reaches them.
    HeightSlice old = target == null ? HeightSlice.disabled() : target.slice;
    target =
        new Snapshot(manager, managerWorld, ownerEpoch, revision, slice);
    progress.target(target);
    displayTarget = slice;
    displayRevision = revision;
    // A new target clears any recorded failure, so support is re-checked by the tasks created for
    // this target.
    failure = null;
    queue.clear();
    enqueued.clear();
    // touched is merged in to catch sections whose cut geometry came from an even older slice.
    pending.addAll(touched);
    for (RenderSection section : manager.getAllRenderSections()) {
      if (!section.isDisposed()
          && (SliceMeshRules.affectsSection(old, section.getOriginY())
              || SliceMeshRules.affectsSection(slice, section.getOriginY()))) {
        pending.add(section);
      }
    }
    ArrayList<RenderSection> ordered = new ArrayList<>(pending);
    double px = client == null || client.field_71451_h == null ? 0.0D : client.field_71451_h.field_70165_t;
    double py = client == null || client.field_71451_h == null ? 0.0D : client.field_71451_h.field_70163_u;
    double pz = client == null || client.field_71451_h == null ? 0.0D : client.field_71451_h.field_70161_v;
    // Visible sections first, then nearest to the view entity.
    ordered.sort(Comparator
        .<RenderSection>comparingInt(section -> manager.isSectionVisible(
            section.getChunkX(), section.getChunkY(), section.getChunkZ()) ? 0 : 1)
        .thenComparingDouble(section -> distance(section, px, py, pz)));
    for (RenderSection section : ordered) {
      enqueue(section);
    }
    refreshStatus();
  }

  /**
   * Squared distance is enough for ordering and skips the square root.
   */
  private static double distance(RenderSection section, double x, double y, double z) {
    double dx = section.getCenterX() - x;
    double dy = section.getCenterY() - y;
    double dz = section.getCenterZ() - z;
    return dx * dx + dy * dy + dz * dz;
  }

  private static void enqueue(RenderSection section) {
    if (!section.isDisposed() && enqueued.add(section)) {
      queue.addLast(section);
    }
  }

  private static boolean liveToken(RenderSection section) {
    CancellationToken token = section.getBuildCancellationToken();
    return token != null && !token.isCancelled();
  }

  private static Status refreshStatus() {
    if (target == null) {
      return publish(State.DISABLED, true, true, null);
    }
    if (failure != null) {
      // Picking counts as ready only when nothing is pending or touched, so a failed switch does
      // not leave stale cut geometry pickable.
      return publish(
          State.UNSUPPORTED, pending.isEmpty() && touched.isEmpty(), false, failure);
    }
    // Only visible required sections block readiness. Off-screen ones keep rebuilding without
    // holding the state in APPLYING or RESTORING.
    if (progress.hasRequired(section -> manager.isSectionVisible(
        section.getChunkX(), section.getChunkY(), section.getChunkZ()))) {
      return publish(target.slice.enabled() ? State.APPLYING : State.RESTORING, false, true, null);
    }
    // Nothing visible is outstanding, so the displayed request becomes the committed one.
    committed = displayTarget;
    committedRevision = displayRevision;
    return publish(
        target.slice.enabled() ? State.READY : State.DISABLED, true, true, null);
  }

  private static Status publish(
      State state, boolean ready, boolean supported, String reason) {
    lastStatus = new Status(
        state,
        ready,
        supported,
        state == State.UNSUPPORTED && failure == null,
        reason,
        committedRevision,
        committed,
        geometryRevision);
    return lastStatus;
  }

  private static void forgetTarget() {
    target = null;
    displayTarget = HeightSlice.disabled();
    displayRevision = -1L;
    progress.clear();
    touched.clear();
    enqueued.clear();
    queue.clear();
    committed = HeightSlice.disabled();
    committedRevision = -1L;
    failure = null;
    // Resetting released lets update re-arm, and makes release a no-op until then.
    released = true;
    publish(State.DISABLED, true, true, null);
  }

  /**
   * RenderSection keys are compared by identity, so equals overrides cannot merge distinct
   * sections.
   */
  private static Set<RenderSection> identitySet() {
    return Collections.newSetFromMap(new IdentityHashMap<>());
  }
}
