/*
 * An immutable snapshot of one camera: its owner, pose, orthographic projection, matching basis,
 * display and scaled sizes, revision counters, and the requested, displayed and committed height
 * slices with their state. The two shorter constructors lead into the full one. They take or build
 * a basis, set geometryRevision to 0, give all three slice revisions the same sliceRevision, and
 * mark slicing supported with an empty reason. ray and project pass the stored projection to the
 * basis, so points and rays always use the frame's own pose.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.CameraBasis;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.CameraRay;
import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.api.camera.ProjectedPoint;

import java.util.Objects;

public final class CameraFrame
{
    private final String ownerId;
    /**
     * Stored as given; not validated.
     */
    private final long ownerEpoch;
    /**
     * None of the revision counters is checked for ordering or sign.
     */
    private final long transformRevision;
    private final long geometryRevision;
    private final long requestedRevision;
    private final long displayedRevision;
    private final long committedRevision;
    private final CameraPose pose;
    private final OrthographicProjection projection;
    /**
     * Must agree with pose on anchor, yaw and pitch, as the constructor enforces.
     */
    private final CameraBasis basis;
    /**
     * Display sizes drive ray; scaled sizes are only stored. All four must be positive.
     */
    private final int displayWidth;
    private final int displayHeight;
    private final int scaledWidth;
    private final int scaledHeight;
    private final HeightSlice requestedSlice;
    private final HeightSlice displayedSlice;
    private final HeightSlice committedSlice;
    private final SliceState sliceState;
    private final boolean pickReady;
    private final boolean sliceSupported;
    private final String sliceUnavailableReason;

    CameraFrame( String ownerId, long ownerEpoch, CameraPose pose, OrthographicProjection projection,
                 int displayWidth, int displayHeight, int scaledWidth, int scaledHeight,
                 long transformRevision, long sliceRevision, HeightSlice requestedSlice,
                 HeightSlice displayedSlice, HeightSlice committedSlice,
                 SliceState sliceState, boolean pickReady )
    {
        // Builds the basis from pose; geometryRevision is 0 and sliceRevision fills the requested,
        // displayed and committed revisions.
        this( ownerId, ownerEpoch, pose, projection, new CameraBasis( pose ),
            displayWidth, displayHeight, scaledWidth, scaledHeight, transformRevision,
            0L, sliceRevision, sliceRevision, sliceRevision,
            requestedSlice, displayedSlice, committedSlice,
            sliceState, pickReady, true, "" );
    }

    CameraFrame( String ownerId, long ownerEpoch, CameraPose pose, OrthographicProjection projection,
                 int displayWidth, int displayHeight, int scaledWidth, int scaledHeight,
                 long transformRevision, long sliceRevision, HeightSlice requestedSlice,
                 HeightSlice displayedSlice, HeightSlice committedSlice,
                 SliceState sliceState, boolean pickReady, CameraBasis basis )
    {
        // Takes a precomputed basis, which is still checked against pose.
        this( ownerId, ownerEpoch, pose, projection, basis, displayWidth, displayHeight,
            scaledWidth, scaledHeight, transformRevision, 0L, sliceRevision,
            sliceRevision, sliceRevision, requestedSlice, displayedSlice, committedSlice,
            sliceState, pickReady, true, "" );
    }

    CameraFrame( String ownerId, long ownerEpoch, CameraPose pose, OrthographicProjection projection,
                 CameraBasis basis, int displayWidth, int displayHeight, int scaledWidth, int scaledHeight,
                 long transformRevision, long geometryRevision, long requestedRevision,
                 long displayedRevision, long committedRevision,
                 HeightSlice requestedSlice, HeightSlice displayedSlice, HeightSlice committedSlice,
                 SliceState sliceState, boolean pickReady, boolean sliceSupported,
                 String sliceUnavailableReason )
    {
        this.ownerId = Objects.requireNonNull( ownerId, "ownerId" );
        // Checked after the null check, so null and empty give different exceptions.
        if( ownerId.isEmpty() )
        {
            throw new IllegalArgumentException( "ownerId must not be empty" );
        }
        this.ownerEpoch = ownerEpoch;
        this.pose = Objects.requireNonNull( pose, "pose" );
        this.projection = Objects.requireNonNull( projection, "projection" );
        this.basis = Objects.requireNonNull( basis, "basis" );
        CameraPose basisPose = basis.pose();
        // Exact == comparison of five components. A basis that differs by rounding fails, and so
        // does a NaN component, since NaN never equals itself.
        if( basisPose.anchorX() != pose.anchorX() || basisPose.anchorY() != pose.anchorY() ||
            basisPose.anchorZ() != pose.anchorZ() || basisPose.yawDegrees() != pose.yawDegrees() ||
            basisPose.pitchDegrees() != pose.pitchDegrees() )
        {
            throw new IllegalArgumentException( "basis must match pose" );
        }
        // Positive sizes also keep the divisions in ray away from zero.
        if( displayWidth <= 0 || displayHeight <= 0 || scaledWidth <= 0 || scaledHeight <= 0 )
        {
            throw new IllegalArgumentException( "Viewport dimensions must be positive" );
        }
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.transformRevision = transformRevision;
        this.geometryRevision = geometryRevision;
        this.requestedRevision = requestedRevision;
        this.displayedRevision = displayedRevision;
        this.committedRevision = committedRevision;
        this.requestedSlice = Objects.requireNonNull( requestedSlice, "requestedSlice" );
        this.displayedSlice = Objects.requireNonNull( displayedSlice, "displayedSlice" );
        this.committedSlice = Objects.requireNonNull( committedSlice, "committedSlice" );
        this.sliceState = Objects.requireNonNull( sliceState, "sliceState" );
        this.pickReady = pickReady;
        this.sliceSupported = sliceSupported;
        this.sliceUnavailableReason = Objects.requireNonNull( sliceUnavailableReason, "sliceUnavailableReason" );
    }

    public String ownerId()
    {
        return ownerId;
    }

    public long ownerEpoch()
    {
        return ownerEpoch;
    }

    public CameraPose pose()
    {
        return pose;
    }

    public OrthographicProjection projection()
    {
        return projection;
    }

    public CameraBasis basis()
    {
        return basis;
    }

    public int displayWidth()
    {
        return displayWidth;
    }

    public int displayHeight()
    {
        return displayHeight;
    }

    public int scaledWidth()
    {
        return scaledWidth;
    }

    public int scaledHeight()
    {
        return scaledHeight;
    }

    public long transformRevision()
    {
        return transformRevision;
    }

    public long geometryRevision()
    {
        return geometryRevision;
    }

    public long requestedRevision()
    {
        return requestedRevision;
    }

    public long displayedRevision()
    {
        return displayedRevision;
    }

    public long committedRevision()
    {
        return committedRevision;
    }

    /**
     * Same as displayedRevision; the shorter constructors make all three slice revisions equal
     * anyway.
     */
    public long sliceRevision()
    {
        return displayedRevision;
    }

    public HeightSlice requestedSlice()
    {
        return requestedSlice;
    }

    public HeightSlice displayedSlice()
    {
        return displayedSlice;
    }

    public HeightSlice committedSlice()
    {
        return committedSlice;
    }

    public SliceState sliceState()
    {
        return sliceState;
    }

    public boolean pickReady()
    {
        return pickReady;
    }

    public boolean sliceSupported()
    {
        return sliceSupported;
    }

    public String sliceUnavailableReason()
    {
        return sliceUnavailableReason;
    }

    /**
     * Maps display pixels linearly onto -1 to 1 on each axis. Width 200 and displayX 50 give 2 *
     * 50 / 200 - 1 = -0.5. Y is not flipped, so displayY 0 maps to -1.
     */
    public CameraRay ray( double displayX, double displayY )
    {
        return basis.ray( projection,
            2.0 * displayX / displayWidth - 1.0,
            2.0 * displayY / displayHeight - 1.0 );
    }

    /**
     * World point to projected point through the same basis and projection that ray uses.
     */
    public ProjectedPoint project( double worldX, double worldY, double worldZ )
    {
        return basis.project( projection, worldX, worldY, worldZ );
    }
}
