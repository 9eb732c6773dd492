/*
 * Scales raw display pixel positions into GUI units, flipping y from a bottom origin to a top
 * origin.
 */
package com.velvelia.miaokatzecore.client.camera.hud;

/** Converts captured one-to-one display coordinates to CameraHudLayout's GUI space. */
public final class CameraPointerCapture {
    private CameraPointerCapture() {}

    public static double guiX(int xPx, int displayWidth, int guiWidth) {
        return xPx * (double) Math.max(1, guiWidth) / Math.max(1, displayWidth);
    }

    public static double guiY(int yPxBottomOrigin, int displayHeight, int guiHeight) {
        // Rows run from 0 to height-1 from the bottom, so with height 1080, y 0 becomes top-origin
        // row 1079.
        int rawAvailable = Math.max(1, displayHeight) - 1;
        int rawTopOrigin = rawAvailable - yPxBottomOrigin;
        return (double) rawTopOrigin * Math.max(1, guiHeight) / Math.max(1, displayHeight);
    }
}
