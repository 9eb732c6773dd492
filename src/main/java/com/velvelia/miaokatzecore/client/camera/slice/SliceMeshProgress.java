/*
 * Records, for each section, the stamp last installed and the one being built, plus a pending set
 * of sections still short of the target stamp. Sections and stamps are compared by identity, so
 * equal but distinct stamps count as different.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

/** Tracks pending, building and installed stamps per section against a target stamp. */
final class SliceMeshProgress<S, T> {
    final Set<S> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    final IdentityHashMap<S, T> installed = new IdentityHashMap<>();
    final IdentityHashMap<S, T> building = new IdentityHashMap<>();
    private T target;

    void target(T value) { target = value; }

    /**
     * Ignored unless latest; a null stamp drops the install record, and only a stamp identical to
     * target clears pending and returns true.
     */
    boolean acknowledge(S section, T stamp, boolean latest) {
        if (!latest) return false;
        if (building.get(section) == stamp) building.remove(section);
        if (stamp == null) installed.remove(section);
        else installed.put(section, stamp);
        if (stamp != target) return false;
        pending.remove(section);
        return true;
    }

    /**
     * Schedules a pending section not already queued, unless it was captured and its build in
     * flight already uses the target stamp.
     */
    boolean shouldSchedule(S section, boolean captured, boolean alreadyPending) {
        return pending.contains(section) && !alreadyPending
                && (!captured || building.get(section) != target);
    }

    boolean hasRequired(Predicate<S> visible) {
        for (S section : pending) if (visible.test(section)) return true;
        return false;
    }

    void clear() {
        pending.clear();
        installed.clear();
        building.clear();
        target = null;
    }
}
