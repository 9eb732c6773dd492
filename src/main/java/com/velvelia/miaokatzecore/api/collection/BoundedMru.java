package com.velvelia.miaokatzecore.api.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Small pure helpers for bounded most-recently-used collections.
 *
 * <p>The canonical contract places the newly used entry first, preserves the
 * relative order of the remaining prior entries, removes duplicates using the
 * caller's identity rule, and never exceeds the supplied positive capacity.
 */
public final class BoundedMru {

    private BoundedMru() {
    }

    /**
     * Return an immutable MRU list containing {@code entry} first.
     *
     * @param entries current oldest-last MRU entries
     * @param entry the newly used entry
     * @param limit maximum returned length; must be positive
     * @param sameIdentity predicate that determines whether two entries are duplicates
     * @param <T> entry type
     * @return an unmodifiable newest-first list no longer than {@code limit}
     */
    public static <T> List<T> moveToFront(List<T> entries, T entry, int limit,
            BiPredicate<? super T, ? super T> sameIdentity) {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(sameIdentity, "sameIdentity");
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }

        // Initial capacity is capped at 32 so a very large limit does not preallocate a large
        // array; the list still grows as needed.
        List<T> result = new ArrayList<>(Math.min(limit, 32));
        // The new entry goes first, so any older entry that matches it is dropped as a duplicate
        // by the scan below.
        result.add(entry);
        for (T candidate : entries) {
            // The size check runs before the null check, so entries beyond the cut are never
            // examined and a null there is not rejected.
            if (result.size() == limit) {
                break;
            }
            Objects.requireNonNull(candidate, "history entry");
            boolean duplicate = false;
            // Each candidate is tested against every accepted entry, as test(candidate, accepted);
            // the first accepted occurrence wins.
            for (T accepted : result) {
                if (sameIdentity.test(candidate, accepted)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(candidate);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
