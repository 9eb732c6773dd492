/*
 * Keeps one client-wide slice session in static fields and turns a target slice into what frames
 * show, pick against and hand to the shaders. freeze restarts the session when the world
 * reference, epoch or target changes, and draws every revision from one counter that only grows.
 * It falls back to a disabled slice when the shaders or the mesher cannot handle it, and returns
 * an immutable Snapshot. beginWorldFrame and endWorldFrame bracket world rendering with cached
 * shader data, canPick compares a frame against the live session, and release clears the session.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.client.camera.CameraFrame;
import com.velvelia.miaokatzecore.client.camera.SliceState;

import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * Coordinates the height-slice rendering and picking state: tracks requested and displayed
 * revisions, drives section meshing and sets up the per-frame slice shader data.
 */
public final class SliceBackend {
    public static final class Snapshot {
        public final HeightSlice requested;
        public final HeightSlice displayed;
        public final HeightSlice committed;
        public final long requestedRevision;
        public final long displayedRevision;
        public final long committedRevision;
        public final long geometryRevision;
        public final SliceState state;
        public final boolean pickReady;
        public final boolean supported;
        public final String unavailableReason;

        private Snapshot(HeightSlice requested, HeightSlice displayed, HeightSlice committed,
                long requestedRevision, long displayedRevision, long committedRevision,
                long geometryRevision, SliceState state, boolean pickReady, boolean supported,
                String unavailableReason) {
            this.requested = requested;
            this.displayed = displayed;
            this.committed = committed;
            this.requestedRevision = requestedRevision;
            this.displayedRevision = displayedRevision;
            this.committedRevision = committedRevision;
            this.geometryRevision = geometryRevision;
            this.state = state;
            this.pickReady = pickReady;
            this.supported = supported;
            // A null reason is stored as an empty string, so readers never see null here.
            this.unavailableReason = unavailableReason == null ? "" : unavailableReason;
        }
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Returned by worldPreview when SliceShaders gives no scope, so callers always get something
     * they can close.
     */
    private static final Scope NO_SCOPE = () -> { };

    private static Object world;
    private static long epoch;
    private static long nextRevision;
    private static long requestedRevision;
    private static long displayedRevision;
    private static HeightSlice requested = HeightSlice.disabled();
    private static HeightSlice lastDisplayed = HeightSlice.disabled();
    private static boolean session;
    /**
     * Holds a mesher failure that is not retryable, so later freezes keep reporting it without
     * probing the mesher again.
     */
    private static String meshUnavailableReason;
    /**
     * Updated on every freeze and checked in canPick, so frames frozen before a mesh manager
     * change are refused.
     */
    private static long meshCapabilityGeneration = -1L;
    /**
     * Shader data reused across frames; it is rebuilt only when the frame's epoch, transform
     * revision or slice revision changes.
     */
    private static SliceShaders.FrameData renderData;
    private static long renderEpoch;
    private static long renderTransformRevision;
    private static long renderSliceRevision;

    private SliceBackend() {}

    public static Snapshot freeze(Minecraft mc, long ownerEpoch, HeightSlice target) {
        Objects.requireNonNull(mc, "mc");
        Objects.requireNonNull(target, "target");
        long currentMeshGeneration = SliceMeshes.managerGeneration();
        // A different mc.field_71441_e reference, epoch or mesh manager generation forgets the
        // stored mesher failure, so support is checked again.
        if (!session || world != mc.field_71441_e || epoch != ownerEpoch
                || meshCapabilityGeneration != currentMeshGeneration) {
            meshUnavailableReason = null;
        }
        meshCapabilityGeneration = currentMeshGeneration;
        // Unlike the reset above, a changed target also starts a new session, while a new mesh
        // generation alone does not.
        boolean newSession = !session || world != mc.field_71441_e || epoch != ownerEpoch
                || !requested.equals(target);
        if (newSession) {
            world = mc.field_71441_e;
            epoch = ownerEpoch;
            requested = target;
            requestedRevision = ++nextRevision;
            // Requested and displayed share the fresh revision, which is why the displayed-change
            // check below is skipped for a new session.
            displayedRevision = requestedRevision;
            session = true;
        }

        // A stored mesher failure takes precedence over the shader check; a null reason means the
        // slice can be drawn as requested.
        String unavailableReason = meshUnavailableReason != null
                ? meshUnavailableReason : SliceShaders.unsupportedReason();
        boolean fixedPipeline = unavailableReason == null;
        // When unsupported, the displayed slice is forced to disabled while the snapshot still
        // reports target as the requested slice.
        HeightSlice displayed = fixedPipeline ? target : HeightSlice.disabled();
        // Within a session, displayedRevision advances only when the displayed slice really
        // changes, e.g. when support is lost and target turns into disabled.
        if (!newSession && !lastDisplayed.equals(displayed)) displayedRevision = ++nextRevision;
        lastDisplayed = displayed;
        SliceMeshes.Status status = SliceMeshes.update(
                mc, ownerEpoch, displayed, displayedRevision);
        // If the mesher rejects the slice, the display falls back to disabled and the meshes are
        // released. A tick then refreshes the status, so the snapshot describes the state after
        // release.
        if (status.state() == SliceMeshes.State.UNSUPPORTED) {
            fixedPipeline = false;
            unavailableReason = status.unavailableReason() == null
                    ? "Angelica boundary mesher is unavailable" : status.unavailableReason();
            // Only failures not marked retryable are stored; retryable ones are tried again on the
            // next freeze.
            if (!status.retryableUnavailable()) meshUnavailableReason = unavailableReason;
            displayed = HeightSlice.disabled();
            if (!lastDisplayed.equals(displayed)) displayedRevision = ++nextRevision;
            lastDisplayed = displayed;
            SliceMeshes.release();
            status = SliceMeshes.tick(mc);
        }
        SliceState state = state(status.state());
        // pickReady holds when the shader path is usable or the mesher reports picking ready, and
        // supported mirrors the shader-path flag.
        return new Snapshot(target, displayed, status.committed(), requestedRevision,
                displayedRevision, status.committedRevision(), status.geometryRevision(), state,
                fixedPipeline || status.pickReady(), fixedPipeline, unavailableReason);
    }

    public static void beginWorldFrame(CameraFrame frame) {
        Objects.requireNonNull(frame, "frame");
        if (renderData == null
                || renderEpoch != frame.ownerEpoch()
                || renderTransformRevision != frame.transformRevision()
                || renderSliceRevision != frame.sliceRevision()) {
            HeightSlice displayed = frame.displayedSlice();
            renderData = new SliceShaders.FrameData(
                    displayed.enabled(),
                    displayed.hasLower() ? displayed.minimumY() : -1.0e20D,
                    displayed.hasUpper() ? displayed.maximumY() : 1.0e20D,
                    displayed.featherWidth(),
                    frame.pose(), frame.projection(), 0, 0,
                    frame.displayWidth(), frame.displayHeight(),
                    displayed.featheredCaps());
            renderEpoch = frame.ownerEpoch();
            renderTransformRevision = frame.transformRevision();
            renderSliceRevision = frame.sliceRevision();
        }
        SliceShaders.beginFrame(renderData);
    }

    public static void endWorldFrame() {
        SliceShaders.endFrame();
    }

    /**
     * Any mismatch in session, epoch, either revision, mesh generation or either slice means the
     * frame was captured against older state, so picking is refused.
     */
    public static boolean canPick(CameraFrame frame) {
        if (frame == null || !session || !frame.pickReady() || frame.ownerEpoch() != epoch
                || frame.requestedRevision() != requestedRevision
                || frame.displayedRevision() != displayedRevision
                || meshCapabilityGeneration != SliceMeshes.managerGeneration()
                || !frame.requestedSlice().equals(requested)
                || !frame.displayedSlice().equals(lastDisplayed)) return false;
        // Without slice support, picking also needs a disabled displayed slice and a mesher that
        // reports ready and is in neither APPLYING nor RESTORING.
        if (frame.sliceSupported()) return true;
        SliceMeshes.Status status = SliceMeshes.status();
        return !frame.displayedSlice().enabled() && status.pickReady()
                && status.state() != SliceMeshes.State.APPLYING
                && status.state() != SliceMeshes.State.RESTORING;
    }

    public static Scope worldPreview() {
        SliceShaders.Scope scope = SliceShaders.domain(SliceShaders.Domain.WORLD_PREVIEW);
        // A null scope from SliceShaders maps to the no-op scope; otherwise the method reference
        // forwards close.
        return scope == null ? NO_SCOPE : scope::close;
    }

    public static void tick(Minecraft mc) {
        SliceMeshes.tick(mc);
    }

    /**
     * endFrame runs inside try, so the meshes are released and the session fields reset even if it
     * throws. Revision counters are kept, so a later session never reuses an earlier revision
     * number.
     */
    public static void release() {
        try { SliceShaders.endFrame(); }
        finally {
            SliceMeshes.release();
            session = false;
            world = null;
            epoch = 0;
            requested = HeightSlice.disabled();
            lastDisplayed = HeightSlice.disabled();
            meshUnavailableReason = null;
            renderData = null;
        }
    }

    /**
     * Any state not listed, including UNSUPPORTED, becomes DISABLED.
     */
    private static SliceState state(SliceMeshes.State state) {
        switch (state) {
            case PREVIEW: return SliceState.PREVIEW;
            case APPLYING: return SliceState.APPLYING;
            case READY: return SliceState.READY;
            case RESTORING: return SliceState.RESTORING;
            default: return SliceState.DISABLED;
        }
    }
}
