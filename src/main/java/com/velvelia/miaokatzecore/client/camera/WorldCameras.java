/*
 * Holds at most one camera owner in current and decides by priority who may take it. acquire
 * checks the priority, revokes the old entry and installs a new Entry with the next epoch; that
 * Entry is also the Lease handed back. revoke clears the slot, then runs the registered cleanup
 * and the old owner's onRevoked callback, while the revoking flag refuses any acquisition started
 * from those callbacks. Source supplies views and input decisions, with defaults for everything
 * except sample.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;

import java.util.Objects;

/** Single exclusive, priority-based owner of the world camera view. */
public final class WorldCameras {

  public enum GuiPolicy { KEEP, SUSPEND, RELEASE }
  public enum MovementPolicy { NONE, HORIZONTAL, ALL }

  public static final class Options {
    public static final Options PASSIVE = new Options(false, false, false, false, false, false,
        MovementPolicy.NONE);
    public final boolean hideHand, disableFog, disableCull, disableVanillaFrustum;
    public final boolean consumeHotbarScroll, blockDebugReloads, freeCursor;
    public final MovementPolicy movement;

    /**
     * This form leaves freeCursor false.
     */
    public Options(boolean hideHand, boolean disableFog, boolean disableCull,
        boolean disableVanillaFrustum, boolean consumeHotbarScroll, boolean blockDebugReloads,
        MovementPolicy movement) {
      this(hideHand, disableFog, disableCull, disableVanillaFrustum, consumeHotbarScroll,
          blockDebugReloads, movement, false);
    }

    public Options(boolean hideHand, boolean disableFog, boolean disableCull,
        boolean disableVanillaFrustum, boolean consumeHotbarScroll, boolean blockDebugReloads,
        MovementPolicy movement, boolean freeCursor) {
      this.hideHand = hideHand;
      this.disableFog = disableFog;
      this.disableCull = disableCull;
      this.disableVanillaFrustum = disableVanillaFrustum;
      this.consumeHotbarScroll = consumeHotbarScroll;
      this.blockDebugReloads = blockDebugReloads;
      this.movement = Objects.requireNonNull(movement, "movement");
      this.freeCursor = freeCursor;
    }
  }

  public static final class View {
    public final CameraPose pose;
    public final OrthographicProjection projection;
    public final boolean anchorDriven;
    public View(CameraPose pose, OrthographicProjection projection, boolean anchorDriven) {
      this.pose = Objects.requireNonNull(pose, "pose");
      this.projection = Objects.requireNonNull(projection, "projection");
      this.anchorDriven = anchorDriven;
    }
  }

  public interface Source {
    View sample(float partialTicks, int scaledWidth, int scaledHeight);
    default Options options() { return Options.PASSIVE; }
    default GuiPolicy guiPolicy() { return GuiPolicy.SUSPEND; }
    /**
     * Default settings are built from options and guiPolicy, so a source that overrides only those
     * still gets matching settings.
     */
    default CameraSettings settings() {
      return CameraSettings.legacy(options(), guiPolicy());
    }
    default CameraControls controls() { return CameraControls.NONE; }
    default void rotationClick(int button, int displayX, int displayY) {}
    default boolean allowKey(int keyCode) { return true; }
    /**
     * Raw keys follow allowKey unless this is overridden.
     */
    default boolean allowRawKey(int keyCode) { return allowKey(keyCode); }
  }

  /**
   * Only current is volatile; revoking, epoch and cleanup are plain fields.
   */
  private static volatile Entry current;
  private static boolean revoking;
  /**
   * Incremented before each new entry, so the first owner gets epoch 1 and each later acquisition
   * a larger number.
   */
  private static long epoch;
  private static Runnable cleanup;

  private WorldCameras() {}

  public static Lease tryAcquire(String ownerId, Object worldToken, int priority, Source source,
      Runnable onRevoked) {
    return acquire(ownerId, worldToken, priority, source, onRevoked, false);
  }

  /** Like tryAcquire, but also replaces an owner at the same priority. */
  public static Lease tryActivate(String ownerId, Object worldToken, int priority, Source source,
      Runnable onRevoked) {
    return acquire(ownerId, worldToken, priority, source, onRevoked, true);
  }

  private static Lease acquire(String ownerId, Object worldToken, int priority, Source source,
      Runnable onRevoked, boolean replaceEqualPriority) {
    Objects.requireNonNull(ownerId, "ownerId");
    if (ownerId.isEmpty()) {
      throw new IllegalArgumentException("ownerId must not be empty");
    }
    Objects.requireNonNull(worldToken, "worldToken");
    Objects.requireNonNull(source, "source");
    // With current priority 5: priority 4 fails for both calls, 5 fails under tryAcquire but
    // replaces under tryActivate, and 6 replaces under both. Null is also returned while a revoke
    // is running.
    if (revoking || (current != null && (priority < current.priority
        || (priority == current.priority && !replaceEqualPriority)))) {
      return null;
    }
    // The old owner is revoked before the new entry exists, so its callbacks run while no owner is
    // current.
    revoke();
    Entry entry = new Entry(ownerId, worldToken, priority, source, onRevoked, ++epoch);
    current = entry;
    return entry;
  }
  public static boolean ownedBy(String ownerId) {
    return current != null && current.owner.equals(ownerId);
  }
  public static String currentOwnerId() { return current == null ? null : current.owner; }
  public static void worldChanged(Object worldToken) {
    // World tokens are compared by identity, while ownedBy compares owner ids with equals.
    if (current != null && current.world != worldToken) {
      revoke();
    }
  }

  static Entry entry() { return current; }
  /**
   * Keeps a single action; a later call replaces the earlier one.
   */
  static void onCleanup(Runnable action) { cleanup = action; }

  private static void revoke() {
    Entry old = current;
    if (old == null) {
      return;
    }
    // current is cleared first, so during the callbacks the old lease reports inactive and its
    // close does nothing.
    current = null;
    revoking = true;
    try {
      if (cleanup != null) {
        cleanup.run();
      }
    } finally {
      // onRevoked runs even if cleanup throws, and revoking is reset even if onRevoked throws.
      try {
        if (old.onRevoked != null) {
          old.onRevoked.run();
        }
      } finally {
        revoking = false;
      }
    }
  }

  public interface Lease extends AutoCloseable {
    boolean active();
    String ownerId();
    @Override void close();
  }

  static final class Entry implements Lease {
    final String owner;
    final Object world;
    final int priority;
    final Source source;
    final Runnable onRevoked;
    final long epoch;

    Entry(String owner, Object world, int priority, Source source, Runnable onRevoked,
        long epoch) {
      this.owner = owner;
      this.world = world;
      this.priority = priority;
      this.source = source;
      this.onRevoked = onRevoked;
      this.epoch = epoch;
    }
    @Override public boolean active() { return current == this; }
    @Override public String ownerId() { return owner; }
    /**
     * Closing a lease that was already replaced leaves the newer owner in place.
     */
    @Override public void close() { if (current == this) { revoke(); } }
  }
}
