/*
 * Connects injected game hooks to the camera owner held by WorldCameras. Each tick, lifecycle
 * samples the session, drops stale frames and updates input. Each frame, beginWorldRender samples
 * the owner's view into a candidate frame, applyProjection loads orthographic matrices from it,
 * beforeWorldLast moves drawing back to the real origin, and completeWorldRender or
 * abortWorldRender settles the candidate. SESSION, FRAMES, INPUT and PAUSE are static state shared
 * by every hook, and the query methods check a frame against the current session before using it.
 * Revoking the owner reaches invalidate through the cleanup registered in the static block.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.CameraBasis;
import com.velvelia.miaokatzecore.api.camera.CameraRay;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.api.camera.ProjectedPoint;
import com.velvelia.miaokatzecore.api.camera.RayInterval;
import com.velvelia.miaokatzecore.client.camera.slice.SliceBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovementInput;

import org.lwjgl.opengl.GL11;

/** Compact Java facade for the injected camera and input hooks. */
public final class WorldCameraHooks {

  private static final CameraSession SESSION = new CameraSession();
  private static final CameraFrameStore FRAMES = new CameraFrameStore();
  private static final CameraInputState INPUT = new CameraInputState();
  private static final CameraPauseLifecycle PAUSE = new CameraPauseLifecycle();
  /**
   * Open render scope for the current world frame, or null. endWorldRender closes and clears it,
   * and beginWorldRender calls that first, so a scope left from an earlier frame is closed before
   * a new one is made.
   */
  private static CameraRenderScope renderScope;

  static {
    // Registers invalidate as the cleanup that WorldCameras runs on revoke; onCleanup keeps only
    // the last action passed to it.
    WorldCameras.onCleanup(WorldCameraHooks::invalidate);
  }

  private WorldCameraHooks() {}

  /**
   * Sampling comes before validate so the visibility and match check uses this tick's state, and
   * validate comes before INPUT.maintain so input is not handed a frame that validate just
   * cleared.
   */
  public static void lifecycle(Minecraft mc) {
    CameraClientEvents.install();
    PAUSE.observe(mc.field_71462_r, mc.field_71441_e);
    SliceBackend.tick(mc);
    SESSION.sample(mc);
    validate(mc);
    INPUT.maintain(mc, SESSION, displayed(mc));
  }

  public static void endTick() {
    INPUT.endTick();
  }

  /**
   * The supplier gives PAUSE the current screen only while it is a GuiIngameMenu, and null
   * otherwise.
   */
  public static void pauseOnLostFocus(Minecraft mc, Runnable openMenu) {
    PAUSE.pause(mc.field_71441_e, openMenu, () ->
        mc.field_71462_r instanceof GuiIngameMenu ? mc.field_71462_r : null);
  }

  public static boolean isAutomaticPause() {
    return PAUSE.automatic();
  }

  public static boolean isAutomaticPauseScreen() {
    Minecraft mc = Minecraft.func_71410_x();
    return mc.field_71462_r instanceof GuiIngameMenu
        && PAUSE.screen(mc.field_71462_r, mc.field_71441_e);
  }

  /**
   * Input is cancelled whenever a GUI opens, even if validate then keeps the frame.
   */
  public static void guiOpened() {
    Minecraft mc = Minecraft.func_71410_x();
    SESSION.sample(mc);
    INPUT.cancel();
    validate(mc);
  }

  /**
   * Drops the displayed frame, input and slice resources when the session is not visible or the
   * displayed frame no longer matches it; a missing frame alone clears nothing.
   */
  private static void validate(Minecraft mc) {
    CameraFrame old = FRAMES.displayed();
    if (!SESSION.visible(mc) || (old != null && !SESSION.matches(old, mc))) {
      FRAMES.clear();
      INPUT.cancel();
      SliceBackend.release();
    }
  }

  public static void beginWorldRender(Minecraft mc, float partialTicks) {
    // Close any render scope still open from an earlier frame.
    endWorldRender(mc);
    SESSION.sample(mc);
    validate(mc);
    if (!SESSION.visible(mc) || mc.field_71451_h == null) {
      return;
    }
    WorldCameras.Entry owner = SESSION.owner();
    ScaledResolution scaled = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
    WorldCameras.View view = owner.source.sample(partialTicks, scaled.func_78326_a(),
        scaled.func_78328_b());
    // sample runs owner code that may revoke or replace the owner, so ownership is checked again
    // here; a null view also clears the previous frame.
    if (view == null || !owner.active() || !SESSION.visible(mc) || SESSION.owner() != owner) {
      FRAMES.clear();
      INPUT.cancel();
      SliceBackend.release();
      return;
    }
    CameraSettings settings = SESSION.settings();
    SliceBackend.Snapshot slice = SliceBackend.freeze(mc, owner.epoch, settings.slice());
    long revision = FRAMES.transformRevision(view, mc.field_71443_c, mc.field_71440_d,
        scaled.func_78326_a(), scaled.func_78328_b());
    CameraBasis basis = FRAMES.basis(view, revision);
    CameraFrame snapshot = new CameraFrame(owner.owner, owner.epoch, view.pose,
        view.projection, basis, mc.field_71443_c, mc.field_71440_d,
        scaled.func_78326_a(), scaled.func_78328_b(), revision, slice.geometryRevision,
        slice.requestedRevision, slice.displayedRevision, slice.committedRevision,
        slice.requested, slice.displayed, slice.committed, slice.state, slice.pickReady,
        slice.supported, slice.unavailableReason);
    // Ownership may have changed while freezing the slice; never install a stale frame.
    if (!owner.active() || !SESSION.visible(mc) || SESSION.owner() != owner) {
      return;
    }
    Entity entity = mc.field_71451_h;
    // Interpolates each coordinate between the entity's two stored values by partialTicks, e.g.
    // 10.0 and 12.0 at partialTicks 0.25 give 10.5.
    double realX = entity.field_70142_S + (entity.field_70165_t - entity.field_70142_S) * partialTicks;
    double realY = entity.field_70137_T + (entity.field_70163_u - entity.field_70137_T) * partialTicks;
    double realZ = entity.field_70136_U + (entity.field_70161_v - entity.field_70136_U) * partialTicks;
    // An anchor-driven view uses the pose anchor as origin, otherwise the interpolated entity
    // position; both are kept so beforeWorldLast can translate from one to the other.
    double originX = view.anchorDriven ? view.pose.anchorX() : realX;
    double originY = view.anchorDriven ? view.pose.anchorY() : realY;
    double originZ = view.anchorDriven ? view.pose.anchorZ() : realZ;
    FRAMES.begin(snapshot, view, settings, originX, originY, originZ, realX, realY, realZ);
    // The scope carries the frame's cull and fog choices and is closed by endWorldRender,
    // including the call at the start of the next beginWorldRender.
    renderScope = new CameraRenderScope(settings.render().disableCull(),
        settings.render().disableFog());
    if (view.anchorDriven) {
      renderScope.anchor(entity, originX, originY, originZ);
    }
    SliceBackend.beginWorldFrame(snapshot);
  }

  /**
   * Without a candidate that still matches the session, the existing matrices are left untouched.
   */
  public static void applyProjection(Minecraft mc) {
    CameraFrameStore.Candidate f = candidate(mc);
    if (f == null) {
      return;
    }
    OrthographicProjection p = f.view.projection;
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    // Symmetric box around the eye: halfWidth 8 and halfHeight 4.5 give x from -8 to 8 and y from
    // -4.5 to 4.5.
    GL11.glOrtho(-p.halfWidth(), p.halfWidth(), -p.halfHeight(), p.halfHeight(), p.near(),
        p.far());
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity();
    // Move the eye back by the projection's depth offset, then orient and place it at the anchor.
    GL11.glTranslated(0.0, 0.0, -p.depthOffset());
    GL11.glRotated(f.view.pose.pitchDegrees(), 1.0, 0.0, 0.0);
    GL11.glRotated(f.view.pose.yawDegrees(), 0.0, 1.0, 0.0);
    // OpenGL applies these to vertices in reverse order: first the shift by origin minus anchor,
    // then yaw, then pitch, then the depth offset. For an anchor-driven view the origin is the
    // anchor, so the shift is zero.
    GL11.glTranslated(f.originX - f.view.pose.anchorX(), f.originY - f.view.pose.anchorY(),
        f.originZ - f.view.pose.anchorZ());
    if (f.settings.render().disableCull()) {
      GL11.glDisable(GL11.GL_CULL_FACE);
    }
    // beforeWorldLast, deferPlayerBody and projectWorld act on the candidate only after this flag
    // is set.
    f.applied = true;
  }

  public static void beforeWorldLast(Minecraft mc) {
    beforeWorldLast(mc, 0.0F);
  }

  public static void beforeWorldLast(Minecraft mc, float partialTicks) {
    CameraFrameStore.Candidate f = candidate(mc);
    // restoreEntity is called on every call, before the early returns, and its result decides
    // whether the anchor translation below may run.
    boolean original = renderScope != null && renderScope.restoreEntity(mc.field_71451_h);
    // worldLast keeps a second call in the same frame from translating or drawing the body again.
    if (f == null || !f.applied || f.worldLast) {
      return;
    }
    if (f.view.anchorDriven) {
      if (!original) {
        return;
      }
      GL11.glMatrixMode(GL11.GL_MODELVIEW);
      // The origin equals the anchor here, so this translates by the interpolated entity position
      // minus the anchor, e.g. real x 105 with anchor x 100 adds 5 on x.
      GL11.glTranslated(f.realX - f.originX, f.realY - f.originY,
          f.realZ - f.originZ);
      renderScope.worldLastOrigin(f.realX, f.realY, f.realZ);
    }
    f.worldLast = true;
    if (f.settings.render().renderPlayerBody()) {
      CameraPlayerBody.render(mc, partialTicks);
    }
  }

  /**
   * True only for the player entity, between applyProjection and beforeWorldLast, when the
   * settings draw the body; that is the window before beforeWorldLast draws it through
   * CameraPlayerBody.
   */
  public static boolean deferPlayerBody(Entity entity) {
    Minecraft mc = Minecraft.func_71410_x();
    CameraFrameStore.Candidate f = candidate(mc);
    return entity == mc.field_71439_g && f != null && f.applied && !f.worldLast
        && f.settings.render().renderPlayerBody();
  }

  /**
   * A candidate that still matches the session goes to FRAMES.complete; anything else is aborted.
   */
  public static void completeWorldRender(Minecraft mc) {
    if (candidate(mc) == null) {
      FRAMES.abort();
    } else {
      FRAMES.complete();
    }
  }

  public static void abortWorldRender() {
    FRAMES.abort();
  }

  /**
   * The finally clears and closes the scope even when ending the slice frame throws. mc is not
   * read, so invalidate passes null.
   */
  public static void endWorldRender(Minecraft mc) {
    try {
      SliceBackend.endWorldFrame();
    } finally {
      CameraRenderScope old = renderScope;
      renderScope = null;
      if (old != null) {
        old.close();
      }
    }
  }

  /**
   * Nested finally blocks make slice release and cursor restore run even if an earlier step
   * throws.
   */
  private static void invalidate() {
    FRAMES.clear();
    SESSION.clear();
    INPUT.cancel();
    try {
      endWorldRender(null);
    } finally {
      try {
        SliceBackend.release();
      } finally {
        INPUT.restoreCursor(Minecraft.func_71410_x());
      }
    }
  }

  /**
   * Both filters return null for a frame that SESSION.matches rejects, so the public queries below
   * see only frames the session still accepts.
   */
  private static CameraFrameStore.Candidate candidate(Minecraft mc) {
    CameraFrameStore.Candidate f = FRAMES.candidate;
    return f != null && SESSION.matches(f.frame, mc) ? f : null;
  }

  private static CameraFrame displayed(Minecraft mc) {
    CameraFrame f = FRAMES.displayed();
    return f != null && SESSION.matches(f, mc) ? f : null;
  }

  public static CameraFrame frame() {
    return displayed(Minecraft.func_71410_x());
  }

  /**
   * The owner id and world token must also match the session before the displayed frame is
   * returned.
   */
  public static CameraFrame frame(String ownerId, Object worldToken) {
    Minecraft mc = Minecraft.func_71410_x();
    return SESSION.matches(ownerId, worldToken, mc) ? displayed(mc) : null;
  }

  /**
   * Settings come from the displayed frame rather than the live session, so they describe what is
   * on screen.
   */
  public static CameraSettings settings() {
    return displayed(Minecraft.func_71410_x()) != null ? FRAMES.displayedSettings() : null;
  }

  public static CameraControls controls() {
    return SESSION.valid(Minecraft.func_71410_x()) ? SESSION.controls() : CameraControls.NONE;
  }

  public static boolean pointerCaptured() {
    return INPUT.captured();
  }

  public static boolean rawMouseEvent(Minecraft mc) {
    return INPUT.event(mc, SESSION, displayed(mc), FRAMES.displayedSettings());
  }

  public static boolean orthographicActive() {
    return candidate(Minecraft.func_71410_x()) != null;
  }

  public static boolean skipCullFaceEnable() {
    CameraFrameStore.Candidate f = candidate(Minecraft.func_71410_x());
    return f != null && f.settings.render().disableCull();
  }

  public static boolean disableVanillaFrustum() {
    CameraFrameStore.Candidate f = candidate(Minecraft.func_71410_x());
    return f != null && f.settings.render().disableVanillaFrustum();
  }

  public static boolean hideHand() {
    Minecraft mc = Minecraft.func_71410_x();
    CameraFrameStore.Candidate f = candidate(mc);
    // Without a candidate, falls back to the live session settings while the session is visible,
    // so hand hiding also holds outside world rendering.
    return f != null ? f.settings.render().hideHand()
        : SESSION.visible(mc) && SESSION.settings().render().hideHand();
  }

  /**
   * Present only while the session is interactive; the input queries below treat null as no
   * filtering.
   */
  private static CameraSettings inputSettings(Minecraft mc) {
    return SESSION.interactive(mc) ? SESSION.settings() : null;
  }

  public static boolean consumeHotbarScroll() {
    CameraSettings s = inputSettings(Minecraft.func_71410_x());
    return s != null && s.input().consumeHotbarScroll();
  }

  public static boolean blockDebugReloads() {
    CameraSettings s = inputSettings(Minecraft.func_71410_x());
    return s != null && s.input().blockDebugReloads();
  }

  public static boolean freezeMouseLook(Entity entity) {
    Minecraft mc = Minecraft.func_71410_x();
    CameraSettings s = inputSettings(mc);
    return entity == mc.field_71439_g && s != null && s.input().freeCursor();
  }

  /**
   * Returning true tells the caller fog was handled. Linear fog from 1.0E8 to 2.0E8 puts its range
   * at very large distances before fog is turned off.
   */
  public static boolean setupFog() {
    CameraFrameStore.Candidate f = candidate(Minecraft.func_71410_x());
    if (f == null || !f.settings.render().disableFog()) {
      return false;
    }
    GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
    GL11.glFogf(GL11.GL_FOG_START, 1.0E8F);
    GL11.glFogf(GL11.GL_FOG_END, 2.0E8F);
    GL11.glDisable(GL11.GL_FOG);
    return true;
  }

  /**
   * NONE changes nothing; HORIZONTAL and ALL both zero the two float inputs, and ALL also clears
   * the two boolean flags.
   */
  public static void filterMovement(MovementInput input) {
    CameraSettings s = inputSettings(Minecraft.func_71410_x());
    if (s == null || s.input().movement() == WorldCameras.MovementPolicy.NONE) {
      return;
    }
    input.field_78902_a = 0.0F;
    input.field_78900_b = 0.0F;
    if (s.input().movement() == WorldCameras.MovementPolicy.ALL) {
      input.field_78899_d = false;
      input.field_78901_c = false;
    }
  }

  /**
   * Key code 0 always passes, and a non-interactive session passes every key; otherwise the
   * owner's source decides.
   */
  public static boolean allowKey(int keyCode) {
    Minecraft mc = Minecraft.func_71410_x();
    return keyCode == 0 || !SESSION.interactive(mc) || SESSION.owner().source.allowKey(keyCode);
  }

  public static boolean allowRawKey(int keyCode) {
    Minecraft mc = Minecraft.func_71410_x();
    CameraSettings settings = inputSettings(mc);
    // Raw keys go to the source only under an exclusive keyboard setting; otherwise every raw key
    // passes.
    return settings == null || !settings.input().exclusiveKeyboard()
        || SESSION.owner().source.allowRawKey(keyCode);
  }

  /**
   * Picking needs a matching displayed frame, an interactive session without pointer capture, a
   * pick-ready frame whose requested slice equals the current settings slice, and backend support.
   */
  private static CameraFrame pickingFrame(String ownerId, Object worldToken) {
    Minecraft mc = Minecraft.func_71410_x();
    CameraFrame f = frame(ownerId, worldToken);
    return f != null && SESSION.interactive(mc) && !INPUT.captured() && f.pickReady()
        && f.requestedSlice().equals(SESSION.settings().slice()) && SliceBackend.canPick(f)
        ? f : null;
  }

  public static CameraRay mouseRay(String ownerId, Object worldToken, double displayX,
      double displayY) {
    CameraFrame f = pickingFrame(ownerId, worldToken);
    return f == null ? null : f.ray(displayX, displayY);
  }

  public static RayInterval rayInterval(String ownerId, Object worldToken, double displayX,
      double displayY) {
    CameraFrame f = pickingFrame(ownerId, worldToken);
    // The interval spans the full projection depth, far minus near: near 1 and far 257 give 0 to
    // 256 along the ray, which is then clipped to the displayed slice.
    return f == null ? null
        : new RayInterval(f.ray(displayX, displayY), 0.0D,
            f.projection().far() - f.projection().near()).clip(f.displayedSlice());
  }

  public static RayInterval pixelRayInterval(String ownerId, Object worldToken, int displayX,
      int displayY) {
    // Adds 0.5 to aim at the pixel centre, so pixel (10, 20) becomes (10.5, 20.5).
    return rayInterval(ownerId, worldToken, displayX + 0.5D, displayY + 0.5D);
  }

  /**
   * Projects a world point with the applied in-progress frame, or otherwise with the displayed
   * frame.
   */
  public static ProjectedPoint projectWorld(String ownerId, Object worldToken, double x, double y,
      double z) {
    Minecraft mc = Minecraft.func_71410_x();
    if (!SESSION.matches(ownerId, worldToken, mc)) {
      return null;
    }
    CameraFrameStore.Candidate c = candidate(mc);
    CameraFrame f = c != null && c.applied ? c.frame : displayed(mc);
    return f == null ? null : f.project(x, y, z);
  }
}
