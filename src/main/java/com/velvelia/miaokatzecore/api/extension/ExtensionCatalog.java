/*
 * Keeps a registry of descriptors keyed by validated namespaced ids, in insertion order. install
 * runs the caller's installer under the catalogue lock and stores the undo Runnable it returns. It
 * hands back a handle whose close runs that undo and drops the entry. Handles lock the same
 * catalogue monitor, so snapshot, install and close never interleave.
 */
package com.velvelia.miaokatzecore.api.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Thread-safe catalogue with reversible, idempotent extension registry ownership. */
public final class ExtensionCatalog<D> {
    /**
     * Ids are namespace:path with lowercase letters, digits and _ . - (the path may also use /),
     * so "mymod:tools/hammer" passes while "MyMod:x" or "hammer" is rejected.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Holds ids whose installer is still running; because synchronized is reentrant, an installer
     * that calls install with its own id again is caught here rather than by entries.
     */
    private final Set<String> installing = new HashSet<>();

    /** Return the active descriptors in deterministic activation order. */
    public synchronized List<D> snapshot() {
        List<D> result = new ArrayList<>(entries.size());
        for (Entry entry : entries.values()) result.add(entry.descriptor);
        return Collections.unmodifiableList(result);
    }

    /**
     * Atomically install one descriptor. The installer returns the Runnable
     * that undoes exactly what it installed.
     */
    public synchronized Handle<D> install(String id, D descriptor, Supplier<? extends Runnable> installer) {
        if (id == null || !ID.matcher(id).matches()) throw new IllegalArgumentException("Invalid extension id: " + id);
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(installer, "installer");
        // The id is added to installing here, so both a finished and an in-progress install of the
        // same id are refused.
        if (entries.containsKey(id) || !installing.add(id)) {
            throw new IllegalArgumentException("Extension id already in use: " + id);
        }
        try {
            // If the installer throws or returns null, nothing is put in entries and the finally
            // block still frees the id for a later attempt.
            Runnable remove = Objects.requireNonNull(installer.get(), "installer returned null");
            Entry entry = new Entry(id, descriptor, remove);
            entries.put(id, entry);
            return entry;
        } finally {
            installing.remove(id);
        }
    }

    public interface Handle<D> extends AutoCloseable {
        D descriptor();
        boolean active();
        @Override void close();
    }

    private final class Entry implements Handle<D> {
        private final String id;
        private final D descriptor;
        private final Runnable remove;
        /**
         * closing stops a nested close from inside remove.run from running the undo twice; once
         * active is false, further close calls return at once.
         */
        private boolean active = true, closing;
        private Entry(String id, D descriptor, Runnable remove) {
            this.id = id; this.descriptor = descriptor; this.remove = remove;
        }
        @Override public D descriptor() { return descriptor; }
        @Override public boolean active() { synchronized (ExtensionCatalog.this) { return active; } }
        @Override public void close() {
            synchronized (ExtensionCatalog.this) {
                if (!active || closing) return;
                closing = true;
                try {
                    remove.run();
                    // The entry is removed only after remove.run returns, and only if the map
                    // still holds this very handle.
                    if (entries.get(id) == this) entries.remove(id);
                    // If remove.run throws, active stays true and the entry stays listed, and
                    // since closing is reset in finally, close can be retried.
                    active = false;
                } finally {
                    closing = false;
                }
            }
        }
    }
}
