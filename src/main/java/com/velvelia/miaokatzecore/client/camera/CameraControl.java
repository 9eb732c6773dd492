/*
 * Camera operations that a CameraControls implementation may report supporting.
 */
package com.velvelia.miaokatzecore.client.camera;

public enum CameraControl
{
    PAN,
    YAW,
    PITCH,
    ZOOM,
    RESET,
    SLICE,
}
