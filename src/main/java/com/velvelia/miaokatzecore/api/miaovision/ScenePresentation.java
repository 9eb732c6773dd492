package com.velvelia.miaokatzecore.api.miaovision;

/** Per-body visibility and opacity; by default every body is visible and fully opaque. */
public interface ScenePresentation {
    /**
     * Shared instance that keeps every default.
     */
    ScenePresentation VISIBLE = new ScenePresentation() { };

    default boolean visible(String bodyId) { return true; }

    default float opacity(String bodyId) { return 1.0f; }
}
