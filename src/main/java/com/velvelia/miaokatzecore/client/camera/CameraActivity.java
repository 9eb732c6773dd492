/*
 * Pure rules that decide, from installation, window focus, an open container, usage and the GUI
 * policy, whether the camera is shown, takes input, or releases for a GUI.
 */
package com.velvelia.miaokatzecore.client.camera;

final class CameraActivity
{
    private CameraActivity()
    {
    }

    static boolean visible( boolean installed, boolean containerOpen, boolean usageActive,
                            boolean windowFocused, WorldCameras.GuiPolicy guiPolicy )
    {
        // With a container open, visibility depends only on the KEEP policy; with none open, it
        // follows usageActive.
        return installed
            && windowFocused
            && (containerOpen ? guiPolicy == WorldCameras.GuiPolicy.KEEP : usageActive);
    }

    static boolean interactive( boolean installed, boolean containerOpen, boolean usageActive,
                                boolean windowFocused )
    {
        return installed && windowFocused && !containerOpen && usageActive;
    }

    static boolean releasesForGui( boolean containerOpen, WorldCameras.GuiPolicy guiPolicy,
                                   boolean vanillaPause )
    {
        // A vanilla pause stops the release even under the RELEASE policy.
        return containerOpen && guiPolicy == WorldCameras.GuiPolicy.RELEASE && !vanillaPause;
    }
}
