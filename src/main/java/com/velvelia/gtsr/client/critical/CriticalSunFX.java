/*
 * Renders the sun particle effects. Voxel points of the four confinement rings are cached per sun
 * model. The base, loom and sun data are passed in that order to CriticalDesignFX.sampleSun, and
 * each particle that wins a budget claim is drawn as three layered cubes. Afterwards the particle,
 * ring and lod counts are recorded in CriticalRenderMetrics.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonObject;
import com.velvelia.gtsr.common.critical.CriticalGeometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.Tessellator;

final class CriticalSunFX {
   /**
    * Particles per ring, used here only for the per-ring metric after dividing by lod.
    */
   static final int RING_IDLE = 48;
   static final int RING_WORK = 72;
   static final int LOCAL_LIMIT = 1024;
   /**
    * Keyed by model identity and kept until clear().
    */
   private static final Map<CriticalGeometry.Model, Map<String, List<double[]>>> RINGS = new IdentityHashMap();

   private CriticalSunFX() {
   }

   static void clear() {
      RINGS.clear();
   }

   static void render(
      CriticalGeometry.Model sun,
      CriticalGeometry.Model loom,
      CriticalGeometry.Model base,
      double day,
      double seconds,
      int lod,
      Set<String> objects,
      String sunSlug,
      String loomSlug,
      String baseSlug,
      Tessellator tessellator
   ) {
      // Day strictly inside (0,1) counts as working.
      String mode = day > 0.0 && day < 1.0 ? "working" : "idle";
      render(sun, loom, base, day, seconds, lod, objects, sunSlug, loomSlug, baseSlug, mode, tessellator);
   }

   static void render(
      CriticalGeometry.Model sun,
      CriticalGeometry.Model loom,
      CriticalGeometry.Model base,
      double day,
      double seconds,
      int lod,
      Set<String> objects,
      String sunSlug,
      String loomSlug,
      String baseSlug,
      String mode,
      Tessellator tessellator
   ) {
      // Only groups confinement_0 to confinement_3 are collected; every ring key exists even with
      // no voxels, and other groups are ignored.
      Map<String, List<double[]>> rings = RINGS.computeIfAbsent(
         sun,
         value -> {
            Map<String, List<double[]>> parsed = new LinkedHashMap<>();

            for (int ring = 0; ring < 4; ring++) {
               parsed.put("confinement_" + ring, new ArrayList<>());
            }

            for (CriticalGeometry.Voxel voxel : value.voxels) {
               List<double[]> points = parsed.get(voxel.group);
               if (points != null) {
                  points.add(new double[]{voxel.x, voxel.y, voxel.z});
               }
            }

            return parsed;
         }
      );
      // A one-element array so the lambda can update the ring count.
      int[] ringParticles = new int[]{0};
      long beforeParticles = CriticalRenderMetrics.particlesDrawn;
      CriticalDesignFX.sampleSun(
         new JsonObject[]{base.meta, loom.meta, sun.meta},
         new JsonObject[]{base.animations, loom.animations, sun.animations},
         new String[]{baseSlug, loomSlug, sunSlug},
         rings,
         day,
         seconds,
         mode,
         lod,
         objects,
         CriticalFXBudget.designSink((family, ring, index, p, color, alpha, light, size) -> {
            // When the shared budget refuses a claim the particle is skipped and not counted as a
            // ring particle.
            if (CriticalFXBudget.claim()) {
               if ("ring".equals(family)) {
                  ringParticles[0]++;
               }

               // Layers a core cube, a brighter inner cube at 0.56 size and a faint halo at twice
               // the size.
               CriticalFX.solarCube(tessellator, p, color, alpha * 0.62, size);
               CriticalFX.solarCube(tessellator, p, color, light * 0.95, size * 0.56);
               CriticalFX.solarCube(tessellator, p, color, light * 0.16, size * 2.0);
            }
         })
      );
      int expectedRings = 0;

      // Counts rings that have an animation entry and pass the object filter; a null filter admits
      // all.
      for (int ring = 0; ring < 4; ring++) {
         if (sun.animations.has("confinement_" + ring) && (objects == null || objects.contains(sunSlug + ":confinement_" + ring))) {
            expectedRings++;
         }
      }

      // Measured as growth of the global draw counter, so it includes all three cubes per particle
      // and any other drawing in between.
      CriticalRenderMetrics.lastSunParticles = CriticalRenderMetrics.particlesDrawn - beforeParticles;
      CriticalRenderMetrics.lastSunRingParticles = ringParticles[0];
      CriticalRenderMetrics.lastSunRingCount = expectedRings;
      // Integer division, e.g. working at lod 2 gives 36; lod 0 would throw ArithmeticException.
      CriticalRenderMetrics.lastSunParticlesPerRing = ("working".equals(mode) ? RING_WORK : RING_IDLE) / lod;
      CriticalRenderMetrics.lastSunLod = lod;
   }
}
