/*
 * Samples particle positions for a multi-model solar structure and hands each one to a
 * ParticleSink. Each model's metadata is parsed once into gravity clusters and seven route
 * families, cached by object identity. sample() first walks the gravity clusters of every model,
 * then the route families of the model at index 2. Animated groups are resolved into cached affine
 * matrices. Every lod-th slot is kept, and sink.full() stops work early. The scratch buffers and
 * caches are static and shared, so concurrent calls would overwrite each other, and clear() must
 * run when models are replaced.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CriticalSolarFX {
   /**
    * Upper bound on particles emitted by one sample call; it is checked only after all emits, so
    * exceeding it throws after the sink has already received them.
    */
   static final int LOCAL_LIMIT = 800;
   /**
    * Keyed by reference identity, so an equal but distinct JsonObject is parsed again and the old
    * entry stays until clear().
    */
   private static final Map<JsonObject, CriticalSolarFX.ModelData> MODELS = new IdentityHashMap();
   /**
    * One resolved matrix per animation group object; it is recomputed in place when frame, phase,
    * seconds or mode change.
    */
   private static final Map<JsonObject, CriticalSolarFX.Pose> POSES = new IdentityHashMap();
   /**
    * Array order defines the family index shared by every parallel array below. Index 0 gets
    * concentrator posing, 1 a radial push, 3 and 5 the steam-style spread, and 6 an offset along
    * the normal.
    */
   private static final String[] KEYS = new String[]{
      "concentrators", "thermalRoutes", "heatExchange", "steamOutlets", "dataRoutes", "coolingSteam", "driveRing"
   };
   private static final String[] FAMILIES = new String[]{
      "solar-concentration",
      "solar-heat-transfer",
      "solar-thermal",
      "solar-steam",
      "solar-data",
      "solar-cooling",
      "solar-drive"
   };
   /**
    * Total particles per family for working and idle modes, split across that family's routes.
    */
   private static final int[] WORK = new int[]{224, 80, 64, 24, 64, 80, 128};
   private static final int[] IDLE = new int[]{64, 8, 16, 4, 24, 8, 48};
   private static final double[][] COLORS = new double[][]{
      {1.0, 0.8, 0.38},
      {0.94, 0.59, 0.29},
      {1.0, 0.5, 0.2},
      {0.78, 0.88, 0.98},
      {0.36, 0.66, 0.91},
      {0.65, 0.82, 0.94},
      {0.31, 0.64, 0.95}
   };
   private static final double[] ALPHA = new double[]{0.34, 0.27, 0.29, 0.19, 0.23, 0.17, 0.29};
   private static final double[] SIZE = new double[]{0.52, 0.38, 0.42, 0.45, 0.29, 0.42, 0.43};
   /**
    * Phase window per family; in working mode alpha ramps over 0.05 of phase at each edge, e.g.
    * family 0 at phase 0.07 gives (0.07-0.05)/0.05 = 0.4.
    */
   private static final double[] LO = new double[]{0.05, 0.16, 0.18, 0.42, 0.02, 0.4, 0.04};
   private static final double[] HI = new double[]{0.86, 0.86, 0.86, 0.96, 0.98, 0.97, 0.96};
   private static final double[] GRAVITY_COLOR = new double[]{0.43, 0.64, 0.94};
   private static final double[] CONCENTRATION_GLOW = new double[]{1.0, 0.93, 0.62};
   private static final double[] THERMAL_GLOW = new double[]{1.0, 0.65, 0.3};
   private static final double[] STEAM_GLOW = new double[]{0.66, 0.85, 1.0};
   /**
    * Reused output buffers, so a sink that keeps the position array past emit sees it overwritten
    * by the next particle.
    */
   private static final double[] POINT = new double[3];
   private static final double[] MOVED = new double[3];

   private CriticalSolarFX() {
   }

   static void clear() {
      MODELS.clear();
      POSES.clear();
   }

   /**
    * Phase strictly inside (0,1) counts as working; exactly 0 or 1 is idle.
    */
   static int sample(
      JsonObject[] meta,
      JsonObject[] animations,
      String[] slugs,
      double phase,
      double seconds,
      int lod,
      Set<String> visibility,
      CriticalSolarFX.ParticleSink sink
   ) {
      String mode = phase > 0.0 && phase < 1.0 ? "working" : "idle";
      return sample(meta, animations, slugs, phase, seconds, mode, lod, visibility, sink);
   }

   /**
    * meta, animations and slugs are parallel arrays; the route pass reads index 2 and the gravity
    * pass forces index 1 to idle. Returns the number of emitted particles.
    */
   static int sample(
      JsonObject[] meta,
      JsonObject[] animations,
      String[] slugs,
      double phase,
      double seconds,
      String mode,
      int lod,
      Set<String> visibility,
      CriticalSolarFX.ParticleSink sink
   ) {
      // lod 0 disables all output and also keeps the slot % lod tests below from dividing by zero.
      if (lod == 0) {
         return 0;
      } else {
         boolean working = "working".equals(mode);
         int count = 0;
         // In the gravity pass the slot counter runs across all models, so lod thinning there is
         // global rather than per model.
         int stage = 0;

         for (int i = 0; i < meta.length; i++) {
            if (sink.full()) {
               return count;
            }

            CriticalSolarFX.ModelData model = data(meta[i], animations[i]);

            for (int g = 0; g < model.gravity.size(); g++) {
               if (sink.full()) {
                  return count;
               }

               if (CriticalDesignFX.active(g, model.gravity.size(), seconds)) {
                  CriticalSolarFX.Gravity source = model.gravity.get(g);
                  // The integer part of raw picks which member of the cluster emits, cycling every
                  // 1/0.65 s, and the fraction is the fall progress. E.g. seconds 10, height 20
                  // gives raw 7.9: member 7 mod length, t 0.9.
                  double raw = seconds * 0.65 + source.height * 0.07;
                  CriticalSolarFX.Member member = source.members[Math.floorMod((int)Math.floor(raw), source.members.length)];
                  JsonObject pose = group(animations[i], member.group);
                  // Hidden groups take no slot, so hiding one shifts the slot numbers of later
                  // particles.
                  if (visible(visibility, slugs[i], member.group, pose)) {
                     int slot = stage++;
                     if (slot % lod == 0) {
                        boolean transferred = "v2_base_t3".equals(slugs[i])
                           || "v2_v31_base_t3".equals(slugs[i])
                           || "v2_v32_base_t3".equals(slugs[i]);
                        // For the three listed base slugs, members in "loom_" groups are forced
                        // idle; model index 1 is always idle; other members take their mode from
                        // the pose.
                        String effective = !transferred || member.group == null || !member.group.startsWith("loom_")
                           ? (i == 1 ? "idle" : mode(pose, working))
                           : "idle";
                        transform(member.position, pose, phase, seconds, effective, MOVED);
                        double t = wrap(raw);
                        // The particle starts under the gap reported by bottomGap and falls a
                        // further 2.8 units as t goes from 0 to 1.
                        MOVED[1] = MOVED[1]
                           - (CriticalDesignFX.bottomGap(member.position, pose, phase, seconds, effective, MOVED)
                           + 2.8 * t);
                        // sin(pi t) fades alpha in and out, reaching zero at both ends of each
                        // fall.
                        double a = (working ? 0.28 : 0.21) * Math.sin(Math.PI * t);
                        sink.emit(
                           "gravity", slot, MOVED, GRAVITY_COLOR, a, GRAVITY_COLOR, a * (working ? 1.2 : 0.78), working ? 0.32 : 0.26
                        );
                        count++;
                     }
                  }
               }
            }
         }

         // Routes come only from the model at index 2, so meta and animations need at least three
         // entries.
         CriticalSolarFX.ModelData solar = data(meta[2], animations[2]);

         for (int familyIndex = 0; familyIndex < KEYS.length; familyIndex++) {
            if (sink.full()) {
               return count;
            }

            List<CriticalSolarFX.Route> routes = solar.routes.get(familyIndex);
            // Reset per family, so lod thinning and slot numbers restart for each family.
            stage = 0;
            int budget = working ? WORK[familyIndex] : IDLE[familyIndex];
            boolean data = familyIndex == 3 || familyIndex == 5;
            double width = SIZE[familyIndex] * (working ? 1.0 : 0.64);
            // Idle mode uses a flat 0.24 window; working mode clamps the edge ramp to [0,1], which
            // is 0 outside LO..HI.
            double window = working
               ? Math.max(
                  0.0,
                  Math.min(
                     1.0,
                     Math.min((phase - LO[familyIndex]) / 0.05, (HI[familyIndex] - phase) / 0.05)
                  )
               )
               : 0.24;
            double[] glow = familyIndex == 0
               ? CONCENTRATION_GLOW
               : (familyIndex == 1 || familyIndex == 2 ? THERMAL_GLOW : (data ? STEAM_GLOW : COLORS[familyIndex]));

            for (int r = 0; r < routes.size(); r++) {
               if (sink.full()) {
                  return count;
               }

               CriticalSolarFX.Route route = routes.get(r);
               // Spreads the budget as evenly as possible, giving the remainder to the first
               // routes: 80 over 3 routes gives 27, 27, 26. An empty list never reaches this line,
               // so there is no division by zero.
               int n = budget / routes.size() + (r < budget % routes.size() ? 1 : 0);
               JsonObject sourcePose = group(animations[2], route.group);
               JsonObject targetPose = group(animations[2], route.targetGroup);
               if (!visible(visibility, slugs[2], route.group, sourcePose)) {
                  // Skipped routes still advance stage by their share, so slot numbers of later
                  // routes stay stable when one is hidden.
                  stage += n;
               } else {
                  String routeMode = mode(sourcePose, working);
                  String targetMode = mode(targetPose, working);

                  for (int c = 0; c < route.path.length; c++) {
                     double[] source = route.path[c];
                     // Concentrator paths start at the source pose and end at the target pose;
                     // other families follow the source pose unless followPose is false, which
                     // leaves them unposed.
                     JsonObject pose = familyIndex == 0 ? (c == 0 ? sourcePose : targetPose) : (route.followPose ? sourcePose : null);
                     if (familyIndex == 0 && c == route.path.length - 1 && route.targetPosition != null) {
                        source = route.targetPosition;
                     }

                     // Posed points are written into route-owned buffers that are refreshed on
                     // every call before sampling.
                     transform(source, pose, phase, seconds, familyIndex == 0 && c > 0 ? targetMode : routeMode, route.posedPath[c]);
                  }

                  // Normals and basis axes use only the linear part of the pose, so translation
                  // does not tilt them.
                  vector(route.normal, sourcePose, phase, seconds, routeMode, route.posedNormal);
                  if (data) {
                     vector(new double[]{1.0, 0.0, 0.0}, sourcePose, phase, seconds, routeMode, route.basisX);
                     vector(new double[]{0.0, 0.0, 1.0}, sourcePose, phase, seconds, routeMode, route.basisZ);
                  }

                  for (int p = 0; p < n; p++) {
                     if (sink.full()) {
                        return count;
                     }

                     int slot = stage++;
                     if (slot % lod == 0) {
                        // p/n spaces particles evenly along the route and the time term moves
                        // them; phase and route index shift the pattern. E.g. data family, seconds
                        // 1, p 0, n 4, phase 0, r 0 gives cycle 0.34.
                        double cycle = wrap(
                           seconds * (data ? 0.34 : (familyIndex == 6 ? 0.27 : 0.19))
                              + (double)p / (double)n
                              + phase * 0.35
                              + r * 0.071
                        );
                        // Linear interpolation needs a path of at least two points.
                        route(route.posedPath, cycle, POINT);
                        if (familyIndex == 1) {
                           // Thermal transfer particles are pushed 0.64 outward horizontally from
                           // (56, 56); a point exactly there falls back to length 1, which leaves
                           // it in place.
                           double dx = POINT[0] - 56.0;
                           double dz = POINT[2] - 56.0;
                           double len = Math.hypot(dx, dz);
                           if (len == 0.0) {
                              len = 1.0;
                           }

                           POINT[0] = POINT[0] + 0.64 * dx / len;
                           POINT[2] = POINT[2] + 0.64 * dz / len;
                        }

                        if (familyIndex == 6) {
                           for (int axis = 0; axis < 3; axis++) {
                              POINT[axis] = POINT[axis] + 0.62 * route.posedNormal[axis];
                           }
                        }

                        if (data) {
                           // Spread grows from 0.16 as the particle advances, reaching 1.16 for
                           // cooling and 0.76 for steam. The angle steps 2.399 rad per particle
                           // and turns with time in the posed X/Z plane.
                           double spread = 0.16 + cycle * (familyIndex == 5 ? 1.0 : 0.6);
                           double cosA = Math.cos((double)p * 2.399 + seconds) * spread;
                           double sinA = Math.sin((double)p * 2.399 + seconds) * spread;

                           for (int axis = 0; axis < 3; axis++) {
                              POINT[axis] = POINT[axis] + route.basisX[axis] * cosA + route.basisZ[axis] * sinA;
                           }
                        }

                        double size = width * (data ? 0.8 + cycle * 0.7 : 1.0);
                        if (data) {
                           // Caps size so a particle never extends above y 179, with a floor of
                           // 0.08.
                           size = Math.min(size, Math.max(0.08, 179.0 - POINT[1]));
                        }

                        double a = ALPHA[familyIndex] * window * Math.sin(Math.PI * cycle);
                        sink.emit(FAMILIES[familyIndex], slot, POINT, COLORS[familyIndex], a, glow, a * (data ? 0.55 : (working ? 1.2 : 0.78)), size);
                        count++;
                     }
                  }
               }
            }
         }

         if (count > LOCAL_LIMIT) {
            throw new IllegalStateException("Solar FX exceeds approved local limit: " + count);
         } else {
            return count;
         }
      }
   }

   private static CriticalSolarFX.ModelData data(JsonObject meta, JsonObject animations) {
      // Parsing happens on first use of each meta object; later calls reuse the result.
      return MODELS.computeIfAbsent(meta, value -> new CriticalSolarFX.ModelData(value));
   }

   private static boolean visible(Set<String> visibility, String model, String group, JsonObject pose) {
      // Groups with no pose, or calls with no visibility set, always show; otherwise the
      // "model:group" key must be listed.
      return pose == null || visibility == null || visibility.contains(model + ':' + group);
   }

   private static JsonObject group(JsonObject animations, String group) {
      return group != null && animations.has(group) ? animations.getAsJsonObject(group) : null;
   }

   private static String mode(JsonObject pose, boolean working) {
      // Only groups that define workSpin or workMotion follow working/idle; all other posed groups
      // use "build".
      return pose != null && (pose.has("workSpin") || pose.has("workMotion")) ? (working ? "working" : "idle") : "build";
   }

   /**
    * Maps cycle in [0,1) onto the polyline, e.g. 4 points and cycle 0.5 give scaled 1.5, the
    * midpoint of points 1 and 2. The clamp keeps the index on the last segment at the end.
    */
   private static void route(double[][] path, double cycle, double[] out) {
      double scaled = cycle * (double)(path.length - 1);
      int index = Math.min(path.length - 2, (int)Math.floor(scaled));

      for (int i = 0; i < 3; i++) {
         out[i] = path[index][i] + (path[index + 1][i] - path[index][i]) * (scaled - (double)index);
      }
   }

   private static void vector(double[] source, JsonObject pose, double phase, double seconds, String mode, double[] out) {
      CriticalSolarFX.Pose resolved = pose(pose, phase, seconds, mode);
      if (resolved == null) {
         System.arraycopy(source, 0, out, 0, 3);
      } else {
         for (int i = 0; i < 3; i++) {
            out[i] = source[0] * resolved.values[i]
               + source[1] * resolved.values[3 + i]
               + source[2] * resolved.values[6 + i];
         }
      }
   }

   private static void transform(
      double[] source, JsonObject pose, double phase, double seconds, String mode, double[] out
   ) {
      CriticalSolarFX.Pose resolved = pose(pose, phase, seconds, mode);
      if (resolved == null) {
         System.arraycopy(source, 0, out, 0, 3);
      } else {
         for (int i = 0; i < 3; i++) {
            out[i] = source[0] * resolved.values[i]
               + source[1] * resolved.values[3 + i]
               + source[2] * resolved.values[6 + i]
               + resolved.values[9 + i];
         }
      }
   }

   /**
    * Builds an affine matrix by transforming the origin and the three unit axes with
    * CriticalAnimation.transform. Slots 0-8 hold each axis image minus the origin image, and slots
    * 9-11 hold the origin image. The result is exact only if that transform is affine.
    */
   private static CriticalSolarFX.Pose pose(JsonObject pose, double phase, double seconds, String mode) {
      if (pose == null) {
         return null;
      } else {
         CriticalSolarFX.Pose cached = POSES.computeIfAbsent(pose, value -> new CriticalSolarFX.Pose());
         CriticalContinuousMotion.Context context = CriticalAnimation.currentContext();
         long frame = context == null ? -1L : context.frames();
         // The entry is rebuilt only when the animation context, its frame count, phase, seconds
         // or mode differ from the cached values.
         if (cached.context != context
            || cached.frame != frame
            || cached.phase != phase
            || cached.seconds != seconds
            || !mode.equals(cached.mode)) {
            cached.context = context;
            cached.frame = frame;
            double[] zero = CriticalAnimation.transform(new double[3], pose, phase, seconds, mode);

            for (int column = 0; column < 3; column++) {
               double[] axis = new double[3];
               axis[column] = 1.0;
               double[] moved = CriticalAnimation.transform(axis, pose, phase, seconds, mode);

               for (int row = 0; row < 3; row++) {
                  cached.values[column * 3 + row] = moved[row] - zero[row];
               }
            }

            System.arraycopy(zero, 0, cached.values, 9, 3);
            cached.phase = phase;
            cached.seconds = seconds;
            cached.mode = mode;
         }

         return cached;
      }
   }

   private static double wrap(double value) {
      // Maps any value into [0,1), e.g. -0.25 gives 0.75.
      return (value % 1.0 + 1.0) % 1.0;
   }

   private static double[] vector(JsonArray value) {
      // Reads exactly the first three numbers; a shorter array throws.
      return new double[]{value.get(0).getAsDouble(), value.get(1).getAsDouble(), value.get(2).getAsDouble()};
   }

   interface ParticleSink {
      /**
       * The default never reports full, so such a sink is limited only by the budgets and the lod.
       */
      default boolean full() {
         return false;
      }

      void emit(String family, int index, double[] position, double[] color, double alpha, double[] glow, double glowAlpha, double size);
   }

   /**
    * A group of points that emit in turn; the members are ordered by angle around their horizontal
    * centroid, measured from the direction pointing away from (56, 56), with ties broken by
    * distance.
    */
   private static final class Gravity {
      final CriticalSolarFX.Member[] members;
      final double height;

      Gravity(List<CriticalSolarFX.Member> source) {
         this.members = source.toArray(new CriticalSolarFX.Member[0]);
         double sumX = 0.0;
         double sumY = 0.0;
         double sumZ = 0.0;

         for (CriticalSolarFX.Member member : this.members) {
            sumX += member.position[0];
            sumY += member.position[1];
            sumZ += member.position[2];
         }

         double x = sumX / this.members.length;
         double z = sumZ / this.members.length;
         double vx = x - 56.0;
         double vz = z - 56.0;
         // Mean y, used to offset each cluster's timing so clusters with different heights do not
         // fall in step.
         this.height = sumY / this.members.length;
         Arrays.sort(
            this.members,
            (a, b) -> {
               int angle = Double.compare(angle(a.position, x, z, vx, vz), angle(b.position, x, z, vx, vz));
               return angle != 0 ? angle : Double.compare(radius(a.position, x, z), radius(b.position, x, z));
            }
         );
      }

      private static double angle(double[] point, double centerX, double centerZ, double vx, double vz) {
         double dx = point[0] - centerX;
         double dz = point[2] - centerZ;
         double dot = dx * vx + dz * vz;
         double cross = dz * vx - dx * vz;
         // Near-zero components are snapped to 0 so collinear points get stable angles of 0 or pi
         // instead of jittering in sign.
         return Math.atan2(Math.abs(cross) < 1.0E-9 ? 0.0 : cross, Math.abs(dot) < 1.0E-9 ? 0.0 : dot);
      }

      private static double radius(double[] point, double centerX, double centerZ) {
         // Squared horizontal distance, enough for ordering.
         return (point[0] - centerX) * (point[0] - centerX) + (point[2] - centerZ) * (point[2] - centerZ);
      }
   }

   private static final class Member {
      final double[] position;
      final String group;

      Member(double[] position, String group) {
         this.position = position;
         this.group = group;
      }
   }

   private static final class ModelData {
      final List<CriticalSolarFX.Gravity> gravity = new ArrayList<>();
      final List<List<CriticalSolarFX.Route>> routes = new ArrayList<>();

      ModelData(JsonObject meta) {
         Map<String, List<CriticalSolarFX.Member>> sources = new LinkedHashMap<>();
         // gravityClusters takes precedence; gravitySources is read only when clusters are absent
         // or empty, and is grouped by clusterId or id in first-seen order.
         if (meta.has("gravityClusters") && meta.getAsJsonArray("gravityClusters").size() > 0) {
            for (JsonElement element : meta.getAsJsonArray("gravityClusters")) {
               JsonObject cluster = element.getAsJsonObject();
               List<CriticalSolarFX.Member> cells = new ArrayList<>();
               String group = cluster.get(cluster.has("carrierGroup") ? "carrierGroup" : "group").getAsString();

               for (JsonElement cell : cluster.getAsJsonArray("cells")) {
                  cells.add(new CriticalSolarFX.Member(CriticalSolarFX.vector(cell.getAsJsonArray()), group));
               }

               // Empty clusters are dropped because Gravity divides by the member count and sample
               // takes floorMod by it.
               if (!cells.isEmpty()) {
                  this.gravity.add(new CriticalSolarFX.Gravity(cells));
               }
            }
         } else if (meta.has("gravitySources")) {
            for (JsonElement element : meta.getAsJsonArray("gravitySources")) {
               JsonObject source = element.getAsJsonObject();
               String id = source.get(source.has("clusterId") ? "clusterId" : "id").getAsString();
               sources.computeIfAbsent(id, value -> new ArrayList<>())
                  .add(
                     new CriticalSolarFX.Member(
                        CriticalAnimation.vector(source, "position", new double[3]),
                        source.get(source.has("carrierGroup") ? "carrierGroup" : "group").getAsString()
                     )
                  );
            }
         }

         for (List<CriticalSolarFX.Member> cluster : sources.values()) {
            this.gravity.add(new CriticalSolarFX.Gravity(cluster));
         }

         // A missing solarFX still yields seven empty lists, so routes.get(familyIndex) is always
         // in range.
         JsonObject fx = meta.has("solarFX") ? meta.getAsJsonObject("solarFX") : new JsonObject();

         for (String key : CriticalSolarFX.KEYS) {
            List<CriticalSolarFX.Route> parsed = new ArrayList<>();
            if (fx.has(key)) {
               for (JsonElement element : fx.getAsJsonArray(key)) {
                  parsed.add(new CriticalSolarFX.Route(element.getAsJsonObject()));
               }
            }

            this.routes.add(parsed);
         }
      }
   }

   private static final class Pose {
      final double[] values = new double[12];
      CriticalContinuousMotion.Context context;
      long frame = Long.MIN_VALUE;
      /**
       * NaN never compares equal, so the first lookup of a new entry always computes the matrix.
       */
      double phase = Double.NaN;
      double seconds = Double.NaN;
      String mode = "";
   }

   private static final class Route {
      final double[][] path;
      final double[][] posedPath;
      final double[] normal;
      final double[] targetPosition;
      final double[] posedNormal = new double[3];
      final double[] basisX = new double[3];
      final double[] basisZ = new double[3];
      final String group;
      final String targetGroup;
      final boolean followPose;

      Route(JsonObject source) {
         JsonArray values = source.has("path") ? source.getAsJsonArray("path") : source.getAsJsonArray("cells");
         this.path = new double[values.size()][];
         this.posedPath = new double[values.size()][3];

         for (int i = 0; i < values.size(); i++) {
            // Entries under "path" keep their order, while entries under "cells" are read in
            // reverse.
            int from = source.has("path") ? i : values.size() - 1 - i;
            this.path[i] = CriticalSolarFX.vector(values.get(from).getAsJsonArray());
         }

         // A missing group becomes "", which counts as unposed unless the animations object has a
         // "" entry.
         this.group = source.has("group") ? source.get("group").getAsString() : "";
         this.targetGroup = source.has("targetGroup") ? source.get("targetGroup").getAsString() : "";
         this.normal = CriticalAnimation.vector(source, "normal", new double[]{0.0, 1.0, 0.0});
         this.targetPosition = source.has("targetPosition") ? CriticalAnimation.vector(source, "targetPosition", null) : null;
         // followPose defaults to true when absent.
         this.followPose = !source.has("followPose") || source.get("followPose").getAsBoolean();
      }
   }
}
