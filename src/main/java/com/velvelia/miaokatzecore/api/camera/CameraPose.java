/*
 * Immutable camera placement: an anchor point plus yaw and pitch in degrees, each checked by
 * CameraNumbers.finite when built. The angles are kept as given, and CameraBasis and
 * CameraProjection reduce them by 360 themselves.
 */
package com.velvelia.miaokatzecore.api.camera;

public final class CameraPose {
    private final double anchorX, anchorY, anchorZ, yawDegrees, pitchDegrees;

    public CameraPose(double anchorX, double anchorY, double anchorZ, double yawDegrees, double pitchDegrees) {
        this.anchorX = CameraNumbers.finite(anchorX, "anchorX");
        this.anchorY = CameraNumbers.finite(anchorY, "anchorY");
        this.anchorZ = CameraNumbers.finite(anchorZ, "anchorZ");
        this.yawDegrees = CameraNumbers.finite(yawDegrees, "yawDegrees");
        this.pitchDegrees = CameraNumbers.finite(pitchDegrees, "pitchDegrees");
    }

    public double anchorX() { return anchorX; }
    public double anchorY() { return anchorY; }
    public double anchorZ() { return anchorZ; }
    public double yawDegrees() { return yawDegrees; }
    public double pitchDegrees() { return pitchDegrees; }
}
