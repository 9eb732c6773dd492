/*
 * Wraps a string that has passed the id pattern; the only constructor is private, so every
 * instance comes from parse, and equality and hashing go by the exact text.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.util.regex.Pattern;

/** Namespaced resource id, namespace:path in lowercase; the path may contain '/', the namespace may not. */
public final class ResourceId {
    /**
     * Exactly one colon, since neither part allows ':', and both parts need at least one
     * character: "a:b/c" passes, while "A:b", ":b" and "a:" are rejected.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String text;

    private ResourceId(String text) {
        this.text = text;
    }

    public static ResourceId parse(String text) {
        // matches() requires the whole text to fit the pattern, not just a prefix of it.
        if (text == null || !ID.matcher(text).matches()) {
            throw new IllegalArgumentException("Invalid resource id: " + text);
        }
        return new ResourceId(text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceId && text.equals(((ResourceId) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
