/*
 * Captures OpenGL state when constructed and undoes it in close, so a caller can wrap a camera
 * render in try-with-resources. Construction reads the matrix mode, optionally records cull and
 * fog settings, and pushes the projection and modelview matrices. Between construction and close,
 * anchor saves an entity's world reference and nine coordinate fields and then overwrites them
 * with one anchor point. worldLastOrigin then overwrites the renderer origin fields. Only anchor
 * takes the snapshot of those origin fields, so it must run before worldLastOrigin for close to
 * undo them. Close restores in this order: entity, origins, matrices, matrix mode, fog, cull, and
 * each step sits in a finally so a throw does not skip the later ones.
 */
package com.velvelia.miaokatzecore.client.camera;

import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;

import org.lwjgl.opengl.GL11;

final class CameraRenderScope implements AutoCloseable {
  /**
   * This initializer runs before the constructor body switches modes, so it holds the caller's
   * mode and close can return to it.
   */
  private final int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
  private boolean cull;
  private boolean fog;
  /**
   * The captured flags gate restoring in close, so a scope built with changeCull or changeFog
   * false never resets that capability.
   */
  private boolean cullCaptured;
  private boolean fogCaptured;
  private int fogMode;
  private float fogStart;
  private float fogEnd;
  /**
   * Each flag is set right after its push, so a failure partway through construction pops only
   * what was actually pushed and never pops an extra level.
   */
  private boolean projectionPushed;
  private boolean modelviewPushed;

  /**
   * Makes close run its body once; later calls return at once.
   */
  private boolean closed;
  private Entity entity;
  /**
   * The world the entity reported when anchored; restoreEntity writes the coordinates back only
   * while the entity still reports this same world.
   */
  private Object entityWorld;
  private double x;
  private double y;
  private double z;
  private double lastX;
  private double lastY;
  private double lastZ;
  private double prevX;
  private double prevY;
  private double prevZ;
  private RenderOrigins origins;

  CameraRenderScope(boolean changeCull, boolean changeFog) {
    // Any RuntimeException or Error here calls close, which undoes only the flagged steps, and
    // then the failure is rethrown unchanged.
    try {
      if (changeCull) {
        cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        cullCaptured = true;
      }
      if (changeFog) {
        fog = GL11.glIsEnabled(GL11.GL_FOG);
        fogMode = GL11.glGetInteger(GL11.GL_FOG_MODE);
        fogStart = GL11.glGetFloat(GL11.GL_FOG_START);
        fogEnd = GL11.glGetFloat(GL11.GL_FOG_END);
        fogCaptured = true;
      }
      GL11.glMatrixMode(GL11.GL_PROJECTION);
      GL11.glPushMatrix();
      projectionPushed = true;
      GL11.glMatrixMode(GL11.GL_MODELVIEW);
      GL11.glPushMatrix();
      modelviewPushed = true;
      // Leaves the caller's matrix mode current after the pushes, which switched it to projection
      // and then to modelview.
      GL11.glMatrixMode(matrixMode);
    } catch (RuntimeException | Error failure) {
      close();
      throw failure;
    }
  }

  /**
   * Snapshots the renderer origins and the entity's nine fields, then sets all three fields of
   * each axis to that axis's anchor value. For example, anchorX 10.5 makes all three x fields
   * 10.5.
   */
  void anchor(Entity original, double anchorX, double anchorY, double anchorZ) {
    origins = new RenderOrigins();
    entity = original;
    entityWorld = original.field_70170_p;
    x = original.field_70165_t;
    y = original.field_70163_u;
    z = original.field_70161_v;
    lastX = original.field_70142_S;
    lastY = original.field_70137_T;
    lastZ = original.field_70136_U;
    prevX = original.field_70169_q;
    prevY = original.field_70167_r;
    prevZ = original.field_70166_s;
    original.field_70169_q = anchorX;
    original.field_70142_S = anchorX;
    original.field_70165_t = anchorX;
    original.field_70167_r = anchorY;
    original.field_70137_T = anchorY;
    original.field_70163_u = anchorY;
    original.field_70166_s = anchorZ;
    original.field_70136_U = anchorZ;
    original.field_70161_v = anchorZ;
  }

  /**
   * Clears the held entity first, so the restore happens at most once. The result is true only if
   * the held entity is the expected one and is still in the anchored world. Close passes null and
   * so always gets false, yet the coordinates are still restored whenever the world is unchanged.
   */
  boolean restoreEntity(Entity expected) {
    Entity original = entity;
    entity = null;
    if (original == null) return false;
    boolean same = original == expected && original.field_70170_p == entityWorld;
    if (original.field_70170_p == entityWorld) {
      original.field_70165_t = x;
      original.field_70163_u = y;
      original.field_70161_v = z;
      original.field_70142_S = lastX;
      original.field_70137_T = lastY;
      original.field_70136_U = lastZ;
      original.field_70169_q = prevX;
      original.field_70167_r = prevY;
      original.field_70166_s = prevZ;
    }
    entityWorld = null;
    return same;
  }

  /**
   * Writes one point into six fields of each of the two renderers; close undoes this only through
   * the snapshot that anchor took.
   */
  void worldLastOrigin(double x, double y, double z) {
    RenderManager.field_78727_a.field_78730_l = x;
    RenderManager.field_78725_b = x;
    RenderManager.field_78727_a.field_78731_m = y;
    RenderManager.field_78726_c = y;
    RenderManager.field_78727_a.field_78728_n = z;
    RenderManager.field_78723_d = z;
    TileEntityRendererDispatcher.field_147556_a.field_147560_j = x;
    TileEntityRendererDispatcher.field_147554_b = x;
    TileEntityRendererDispatcher.field_147556_a.field_147561_k = y;
    TileEntityRendererDispatcher.field_147555_c = y;
    TileEntityRendererDispatcher.field_147556_a.field_147558_l = z;
    TileEntityRendererDispatcher.field_147552_d = z;
  }

  @Override
  public void close() {
    if (closed) return;
    closed = true;
    try {
      restoreEntity(null);
    } finally {
      try {
        if (origins != null) origins.restore();
      } finally {
        origins = null;
        try {
          if (modelviewPushed) {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
          }
        } finally {
          try {
            if (projectionPushed) {
              GL11.glMatrixMode(GL11.GL_PROJECTION);
              GL11.glPopMatrix();
            }
          } finally {
            // The pops leave the mode on projection or modelview; this resets it to the value read
            // when the scope was built.
            GL11.glMatrixMode(matrixMode);
            if (fogCaptured) {
              GL11.glFogi(GL11.GL_FOG_MODE, fogMode);
              GL11.glFogf(GL11.GL_FOG_START, fogStart);
              GL11.glFogf(GL11.GL_FOG_END, fogEnd);
              enable(GL11.GL_FOG, fog);
            }
            if (cullCaptured) enable(GL11.GL_CULL_FACE, cull);
          }
        }
      }
    }
  }

  private static void enable(int capability, boolean enabled) {
    if (enabled) GL11.glEnable(capability);
    else GL11.glDisable(capability);
  }

  /**
   * Copies, when created, the twelve fields that worldLastOrigin writes; restore writes each one
   * back to the same field.
   */
  private static final class RenderOrigins {
    final double rx = RenderManager.field_78725_b;
    final double ry = RenderManager.field_78726_c;
    final double rz = RenderManager.field_78723_d;
    final double vx = RenderManager.field_78727_a.field_78730_l;
    final double vy = RenderManager.field_78727_a.field_78731_m;
    final double vz = RenderManager.field_78727_a.field_78728_n;
    final double tx = TileEntityRendererDispatcher.field_147554_b;
    final double ty = TileEntityRendererDispatcher.field_147555_c;
    final double tz = TileEntityRendererDispatcher.field_147552_d;
    final double cx = TileEntityRendererDispatcher.field_147556_a.field_147560_j;
    final double cy = TileEntityRendererDispatcher.field_147556_a.field_147561_k;
    final double cz = TileEntityRendererDispatcher.field_147556_a.field_147558_l;

    void restore() {
      RenderManager.field_78725_b = rx;
      RenderManager.field_78726_c = ry;
      RenderManager.field_78723_d = rz;
      RenderManager.field_78727_a.field_78730_l = vx;
      RenderManager.field_78727_a.field_78731_m = vy;
      RenderManager.field_78727_a.field_78728_n = vz;
      TileEntityRendererDispatcher.field_147554_b = tx;
      TileEntityRendererDispatcher.field_147555_c = ty;
      TileEntityRendererDispatcher.field_147552_d = tz;
      TileEntityRendererDispatcher.field_147556_a.field_147560_j = cx;
      TileEntityRendererDispatcher.field_147556_a.field_147561_k = cy;
      TileEntityRendererDispatcher.field_147556_a.field_147558_l = cz;
    }
  }
}
