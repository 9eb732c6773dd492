/*
 * Queues recipe callbacks under unique ids and runs them once, in phases, moving from OPEN through
 * RUNNING to COMPLETE or FAILED. register accepts entries only while OPEN, and only the first run
 * call does work; later calls return at once, whatever the outcome.
 */
package com.velvelia.miaokatzecore.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class RecipeRegistrationEngine {
    private enum State {
        OPEN,
        RUNNING,
        COMPLETE,
        FAILED
    }

    private final List<String> ids = new ArrayList<String>();
    private final List<Entry> entries = new ArrayList<Entry>();
    private State state = State.OPEN;

    synchronized void register(String id, Runnable recipes, Runnable derived) {
        if (state != State.OPEN) {
            throw new IllegalStateException("Recipe registration is closed (" + state + "): " + id);
        }
        // Ids must be non-empty and use only lowercase letters, digits, underscore, dot and
        // hyphen, so "Foo" or "a b" is rejected.
        if (id == null || !id.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Invalid recipe registration ID: " + id);
        }
        Objects.requireNonNull(recipes, "recipes");
        if (ids.contains(id)) {
            throw new IllegalArgumentException("Duplicate recipe registration ID: " + id);
        }
        ids.add(id);
        entries.add(new Entry(id, recipes, derived));
    }

    synchronized boolean isComplete() {
        return state == State.COMPLETE;
    }

    synchronized List<String> registeredIds() {
        return Collections.unmodifiableList(new ArrayList<String>(ids));
    }

    void run(Runnable finalizeRecipes) {
        run(null, null, finalizeRecipes);
    }

    /**
     * Fixed order: the before-main hook, every recipes callback in registration order, the GT
     * hook, every derived callback, then finalize; the hooks and finalize are skipped when nothing
     * was registered.
     */
    void run(Runnable beforeMain, Runnable gtDerived, Runnable finalizeRecipes) {
        final List<Entry> batch;
        // The lock covers only the state change and the copy; callbacks run unlocked, and because
        // the state is already RUNNING, any register call they make throws.
        synchronized (this) {
            if (state != State.OPEN) {
                return;
            }
            state = State.RUNNING;
            batch = new ArrayList<Entry>(entries);
            entries.clear();
        }

        boolean complete = false;
        try {
            if (!batch.isEmpty() && beforeMain != null) {
                execute("miaokatzecore", "gt-before-main", beforeMain);
            }
            for (Entry entry : batch) {
                execute(entry.id, "recipes", entry.recipes);
            }
            if (!batch.isEmpty() && gtDerived != null) {
                execute("miaokatzecore", "gt-derived", gtDerived);
            }
            for (Entry entry : batch) {
                if (entry.derived != null) {
                    execute(entry.id, "derived", entry.derived);
                }
            }
            if (!batch.isEmpty()) {
                execute("miaokatzecore", "finalize", finalizeRecipes);
            }
            complete = true;
        } finally {
            synchronized (this) {
                // Any failure leaves FAILED, so isComplete stays false while the error propagates
                // to the caller.
                state = complete ? State.COMPLETE : State.FAILED;
            }
        }
    }

    /**
     * Wraps any Throwable, Errors included, with the entry id and phase, so the first failing
     * callback stops every later phase.
     */
    private static void execute(String id, String phase, Runnable callback) {
        try {
            callback.run();
        } catch (Throwable failure) {
            throw new IllegalStateException(
                    "Recipe registration failed: id=" + id + ", phase=" + phase, failure);
        }
    }

    private static final class Entry {
        private final String id;
        private final Runnable recipes;
        private final Runnable derived;

        private Entry(String id, Runnable recipes, Runnable derived) {
            this.id = id;
            this.recipes = recipes;
            this.derived = derived;
        }
    }
}
