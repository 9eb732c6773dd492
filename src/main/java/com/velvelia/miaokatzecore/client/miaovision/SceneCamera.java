/*
 * An immutable yaw, pitch and zoom for one widget; the constructor rejects non-finite values and
 * any zoom outside (0, 100], which the renderer divides into its view size.
 */
package com.velvelia.miaokatzecore.client.miaovision;

/** Camera angles and zoom for one widget. */
public final class SceneCamera {
    public final double yawDegrees;
    public final double pitchDegrees;
    public final double zoom;
    public SceneCamera(double yawDegrees, double pitchDegrees, double zoom) {
        if (!Double.isFinite(yawDegrees) || !Double.isFinite(pitchDegrees)
                || !Double.isFinite(zoom) || zoom <= 0 || zoom > 100) {
            throw new IllegalArgumentException("camera");
        }
        this.yawDegrees = yawDegrees;
        this.pitchDegrees = pitchDegrees;
        this.zoom = zoom;
    }
}
