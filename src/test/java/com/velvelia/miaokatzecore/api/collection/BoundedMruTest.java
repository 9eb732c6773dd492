/*
 * Checks BoundedMru.moveToFront, which puts an entry at the head of a history, drops older entries
 * that the predicate calls equal, and cuts the result to a size limit.
 */
package com.velvelia.miaokatzecore.api.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;

/** Bounded most-recently-used lists. */
class BoundedMruTest {
    /**
     * Entries match when their text before the first '#' is equal, so "b#2" replaces "b#1";
     * calling split on a null entry throws.
     */
    static final BiPredicate<String, String> SAME_NAME = (a, b) -> a.split("#")[0].equals(b.split("#")[0]);

    @Test
    void usedEntryMovesToFrontWithoutDuplicatesWithinLimit() {
        List<String> history = List.of("a#1", "b#1", "c#1");
        assertEquals(List.of("b#2", "a#1", "c#1"), BoundedMru.moveToFront(history, "b#2", 5, SAME_NAME));
        assertEquals(List.of("d#1", "a#1", "b#1"), BoundedMru.moveToFront(history, "d#1", 3, SAME_NAME));
        // Only the first of the two matching "a" entries is kept, so duplicates already in the
        // history collapse as well.
        assertEquals(List.of("z#1", "a#1", "b#1"), BoundedMru.moveToFront(List.of("a#1", "a#2", "b#1"), "z#1", 9, SAME_NAME));
        assertThrows(UnsupportedOperationException.class, () -> BoundedMru.moveToFront(history, "e#1", 2, SAME_NAME).add("x"));
        // Entries past the limit are never examined, so a null there is not an error.
        assertEquals(List.of("z#1", "a#1"), BoundedMru.moveToFront(Arrays.asList("a#1", null), "z#1", 2, SAME_NAME));
        // With a limit of 3 the null is examined, and SAME_NAME fails on it.
        assertThrows(NullPointerException.class, () -> BoundedMru.moveToFront(Arrays.asList("a#1", null), "z#1", 3, SAME_NAME));
        assertThrows(IllegalArgumentException.class, () -> BoundedMru.moveToFront(history, "z#1", 0, SAME_NAME));
    }
}
