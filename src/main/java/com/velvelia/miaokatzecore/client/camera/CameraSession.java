/*
 * Holds the camera owner, settings and controls taken from the current WorldCameras entry. It
 * answers whether that camera is valid, visible or interactive for the client's world and window.
 * Sample must run to refresh this state. It clears the state when there is no entry or the entry
 * is inactive or belongs to another world, and it closes the entry when an open GUI calls for
 * release under the sampled policy. Controls are wrapped so that a slice request is dropped once
 * the owner has changed, and otherwise triggers a resample.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

import java.util.Objects;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;

final class CameraSession {
  private WorldCameras.Entry owner;
  private CameraSettings settings;
  private CameraControls controls = CameraControls.NONE;

  void sample(Minecraft mc) {
    WorldCameras.worldChanged(mc.field_71441_e);
    WorldCameras.Entry next = WorldCameras.entry();
    if (next == null || mc.field_71441_e == null || next.world != mc.field_71441_e) {
      clear();
      return;
    }
    // A null settings or controls value from the source throws with this message instead of being
    // stored.
    CameraSettings sampled = Objects.requireNonNull(next.source.settings(), "Source.settings()");
    CameraControls sampledControls =
        Objects.requireNonNull(next.source.controls(), "Source.controls()");
    // This check runs again after the source's settings and controls calls, so an entry that went
    // inactive or changed world during them is cleared.
    if (!next.active() || next.world != mc.field_71441_e) {
      clear();
      return;
    }
    owner = next;
    settings = sampled;
    controls = controlsFor(mc, next, sampledControls);
    // Release the camera when an open GUI requires it under the sampled policy.
    if (CameraActivity.releasesForGui(
        mc.field_71462_r != null,
        sampled.guiPolicy(),
        WorldCameraHooks.isAutomaticPauseScreen())) {
      next.close();
    }
  }

  void clear() {
    owner = null;
    settings = null;
    controls = CameraControls.NONE;
  }

  /**
   * NONE is returned without a wrapper; any other delegate gets a wrapper that passes every call
   * straight through except requestSlice.
   */
  private CameraControls controlsFor(
      Minecraft mc, WorldCameras.Entry sampledOwner, CameraControls delegate) {
    if (delegate == CameraControls.NONE) return delegate;
    return new CameraControls() {
      @Override
      public boolean supports(CameraControl control) {
        return delegate.supports(control);
      }

      @Override
      public void panWorld(double x, double y, double z) {
        delegate.panWorld(x, y, z);
      }

      @Override
      public void rotate(double yaw, double pitch) {
        delegate.rotate(yaw, pitch);
      }

      @Override
      public void zoom(double factor) {
        delegate.zoom(factor);
      }

      @Override
      public void resetView() {
        delegate.resetView();
      }

      @Override
      public void requestSlice(HeightSlice slice) {
        // Only forward the request while the sampled owner is still active and current.
        if (!sampledOwner.active() || CameraSession.this.owner != sampledOwner) return;
        delegate.requestSlice(slice);
        // Resamples right after forwarding, so owner, settings and controls are fresh before the
        // caller continues.
        CameraSession.this.sample(mc);
      }
    };
  }

  /**
   * Needs a non-null, active owner whose world is the client's current world, and that world must
   * be non-null; the other checks build on this one.
   */
  boolean valid(Minecraft mc) {
    return owner != null && owner.active() && owner.world == mc.field_71441_e && mc.field_71441_e != null;
  }

  boolean visible(Minecraft mc) {
    // A null policy is passed when nothing has been sampled or after clear.
    return CameraActivity.visible(
        valid(mc),
        mc.field_71462_r != null,
        mc.field_71415_G,
        windowActive(),
        settings == null ? null : settings.guiPolicy());
  }

  boolean interactive(Minecraft mc) {
    return CameraActivity.interactive(
        valid(mc), mc.field_71462_r != null, mc.field_71415_G, windowActive());
  }

  /**
   * Reports false when no display has been created, so the window is never asked whether it is
   * active.
   */
  static boolean windowActive() {
    return Display.isCreated() && Display.isActive();
  }

  WorldCameras.Entry owner() {
    return owner;
  }

  CameraSettings settings() {
    return settings;
  }

  CameraControls controls() {
    return controls;
  }

  /**
   * A frame matches only when visible holds and its owner epoch, owner id, width and height equal
   * the current owner's and the display's.
   */
  boolean matches(CameraFrame frame, Minecraft mc) {
    return visible(mc)
        && frame.ownerEpoch() == owner.epoch
        && frame.ownerId().equals(owner.owner)
        && frame.displayWidth() == mc.field_71443_c
        && frame.displayHeight() == mc.field_71440_d;
  }

  /**
   * The && order runs valid first, so owner is non-null before its world and id are compared.
   */
  boolean matches(String ownerId, Object world, Minecraft mc) {
    return valid(mc) && owner.world == world && owner.owner.equals(ownerId);
  }
}
