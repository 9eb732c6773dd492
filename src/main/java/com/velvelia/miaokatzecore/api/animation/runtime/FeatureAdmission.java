/*
 * Classifies a feature request against the supported features. evaluate copies all three sets and
 * rejects any id that is both required and optional. It then removes supported ids from the
 * required and optional copies, and Decision takes its status from what is left: any missing
 * required id means REJECTED, otherwise any omitted optional id means DEGRADED, otherwise
 * SUPPORTED.
 */
package com.velvelia.miaokatzecore.api.animation.runtime;

import com.velvelia.miaokatzecore.api.animation.ResourceId;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public final class FeatureAdmission {
  public enum Status { SUPPORTED, DEGRADED, REJECTED }

  public static final class Decision {
    public final Status status;
    public final Set<ResourceId> missingRequired, omittedOptional;
    private Decision(Set<ResourceId> r, Set<ResourceId> o) {
      missingRequired = Collections.unmodifiableSet(r);
      omittedOptional = Collections.unmodifiableSet(o);
      status = !r.isEmpty() ? Status.REJECTED : o.isEmpty() ? Status.SUPPORTED : Status.DEGRADED;
    }
  }

  private FeatureAdmission() {}

  public static Decision evaluate(Set<ResourceId> required, Set<ResourceId> optional,
                                  Set<ResourceId> supported) {
    Set<ResourceId> r = copy(required);
    Set<ResourceId> o = copy(optional);
    Set<ResourceId> s = copy(supported);
    // The overlap check runs before supported ids are removed, so an id listed as both throws even
    // when it is supported.
    for (ResourceId id : r) if (o.contains(id)) throw new IllegalArgumentException("feature both required and optional");
    // Example: required {a, b}, optional {c} and supported {a, c} leave missingRequired {b} and
    // omittedOptional empty, so the status is REJECTED.
    r.removeAll(s);
    o.removeAll(s);
    return new Decision(r, o);
  }

  // Copies into a set ordered by the ids' string form.
  private static Set<ResourceId> copy(Set<ResourceId> source) {
    if (source == null || source.size() > 128) throw new IllegalArgumentException("feature count");
    Set<ResourceId> sorted = new TreeSet<>(Comparator.comparing(ResourceId::toString));
    for (ResourceId id : source) {
      if (id == null) throw new IllegalArgumentException("null feature");
      sorted.add(id);
    }
    // The copy is a new mutable set in sorted order, so the removeAll calls in evaluate never
    // touch the caller's sets.
    return new LinkedHashSet<>(sorted);
  }
}
