/*
 * Sorts every material definition into one Usage group, based on which geometry models place it.
 * The constructor reads the loom model and the machine-body models, which are the base tier-3
 * model, one model per released machine kind and the parallel plugin model. It turns each block's
 * material name into a canonical id through CriticalMaterialDefinitions, takes the two controller
 * marker ids out of both sets and then classifies each definition id. A single instance is built
 * lazily and shared. Every query accepts an alias or an id, and an unknown name throws
 * IllegalArgumentException from the definitions lookup.
 */
package com.velvelia.gtsr.common.critical;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CriticalMaterialCatalog {
  public enum Usage {
    MANUAL_LOOM_ONLY,
    SHARED_LOOM_AND_AUTOMATIC,
    AUTOMATIC_BODY_ONLY,
    LEGACY_V1,
    FROZEN_ONLY,
    ORPHAN,
    GT_CONTROLLER_MARKER
  }

  /**
   * Holder class: the catalog is built, and its model files read, on the first call to current(),
   * and JVM class initialisation makes sure that happens only once.
   */
  private static final class Loaded {
    private static final CriticalMaterialCatalog CATALOG = new CriticalMaterialCatalog();
  }

  private final Set<String> manualLoom;
  private final Set<String> automaticBody;
  private final Set<String> currentPhysical;
  private final Set<String> controllerMarkers;
  private final Map<String, Usage> usage;

  private CriticalMaterialCatalog() {
    // Collects the materials used by the loom model and by the released machine body models.
    final CriticalMaterialDefinitions.Catalog definitions = CriticalMaterialDefinitions.catalog();
    final Set<String> loom = modelMaterials("v2_loom", definitions);
    final Set<String> body = new LinkedHashSet<String>();
    body.addAll(modelMaterials("v2_base_t3", definitions));
    for (final CriticalMachineKind kind : CriticalMachineKind.releasedValues()) {
      body.addAll(modelMaterials("v2_" + kind.key, definitions));
    }
    body.addAll(modelMaterials("v2_plugin_parallel", definitions));
    final Set<String> markers = new LinkedHashSet<String>();
    markers.add("v2_gt_controller");
    markers.add("v2_loom_machine_controller");
    // Removing the markers keeps them out of manualLoom, automaticBody and currentPhysical, so
    // visibleInCreative and visibleInNei report false for them.
    loom.removeAll(markers);
    body.removeAll(markers);
    this.manualLoom = Collections.unmodifiableSet(loom);
    this.automaticBody = Collections.unmodifiableSet(body);
    // Union of loom and body materials, with loom entries first in iteration order.
    final Set<String> physical = new LinkedHashSet<String>(loom);
    physical.addAll(body);
    this.currentPhysical = Collections.unmodifiableSet(physical);
    this.controllerMarkers = Collections.unmodifiableSet(markers);
    final Map<String, Usage> classes = new LinkedHashMap<String, Usage>();
    for (final String id : definitions.definitions().keySet()) {
      final Usage group;
      // The checks run in order and the first match wins. For example, a "v2_" id found in both
      // loom and body becomes SHARED_LOOM_AND_AUTOMATIC, while a "v2_" id found in neither, and
      // not one of the two named orphans, becomes FROZEN_ONLY.
      if (markers.contains(id)) {
        group = Usage.GT_CONTROLLER_MARKER;
      } else if (loom.contains(id)) {
        group = body.contains(id)
            ? Usage.SHARED_LOOM_AND_AUTOMATIC
            : Usage.MANUAL_LOOM_ONLY;
      } else if (body.contains(id)) {
        group = Usage.AUTOMATIC_BODY_ONLY;
      } else if (!id.startsWith("v2_")) {
        group = Usage.LEGACY_V1;
      } else if ("v2_hazard_stripe".equals(id) || "v2_plugin_socket".equals(id)) {
        group = Usage.ORPHAN;
      } else {
        group = Usage.FROZEN_ONLY;
      }
      classes.put(id, group);
    }
    this.usage = Collections.unmodifiableMap(classes);
  }

  public static CriticalMaterialCatalog current() {
    return Loaded.CATALOG;
  }

  private static Set<String> modelMaterials(
      final String slug,
      final CriticalMaterialDefinitions.Catalog definitions
  ) {
    final JsonObject model = CriticalGeometry.readJson("models/" + slug + ".geometry.json");
    final Set<String> result = new LinkedHashSet<String>();
    // Index 3 of each block row holds a material alias or id. A name that is not in the
    // definitions makes definition() throw, and the catalog then fails to build.
    for (final JsonElement element : model.getAsJsonArray("blocks")) {
      final JsonArray row = element.getAsJsonArray();
      result.add(definitions.definition(row.get(3).getAsString()).id);
    }
    return result;
  }

  /**
   * The map holds every definition id, so a name that resolves gets a non-null group. A name that
   * does not resolve throws instead of returning null.
   */
  public Usage usage(final String aliasOrId) {
    return this.usage.get(CriticalMaterialDefinitions.canonicalId(aliasOrId));
  }

  public boolean visibleInCreative(final String aliasOrId) {
    return this.currentPhysical.contains(CriticalMaterialDefinitions.canonicalId(aliasOrId));
  }

  public boolean visibleInNei(final String aliasOrId) {
    return this.currentPhysical.contains(CriticalMaterialDefinitions.canonicalId(aliasOrId));
  }

  public Set<String> manualLoom() {
    return this.manualLoom;
  }

  public Set<String> automaticBody() {
    return this.automaticBody;
  }

  public Set<String> currentPhysical() {
    return this.currentPhysical;
  }

  public Set<String> controllerMarkers() {
    return this.controllerMarkers;
  }

  public Map<String, Usage> usages() {
    return this.usage;
  }
}
