/*
 * Camera input sink whose defaults report no support and ignore every call, so implementers
 * override only what they handle.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

public interface CameraControls
{
    /**
     * Keeps every default: supports returns false and each operation does nothing.
     */
    CameraControls NONE = new CameraControls()
    {
    };

    default boolean supports( CameraControl control )
    {
        return false;
    }

    default void panWorld( double deltaWorldX, double deltaWorldY, double deltaWorldZ )
    {
    }

    default void rotate( double deltaYawDegrees, double deltaPitchDegrees )
    {
    }

    default void zoom( double factor )
    {
    }

    default void resetView()
    {
    }

    default void requestSlice( HeightSlice request )
    {
    }
}
