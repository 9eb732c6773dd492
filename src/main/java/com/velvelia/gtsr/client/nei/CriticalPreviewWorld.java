/*
 * Methods CriticalPreviewCache casts its world to; a changed revision discards cached state.
 */
package com.velvelia.gtsr.client.nei;

public interface CriticalPreviewWorld {
    void gtsr$markCriticalPreview();

    boolean gtsr$isCriticalPreview();

    long gtsr$previewRevision();
}
