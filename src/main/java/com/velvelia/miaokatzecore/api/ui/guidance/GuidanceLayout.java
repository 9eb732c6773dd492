package com.velvelia.miaokatzecore.api.ui.guidance;

import com.velvelia.miaokatzecore.api.ui.component.UiRect;

import java.util.Objects;

/**
 * Small screen-space layout solver for tutorial/guidance text cards.
 */
public final class GuidanceLayout {
    private GuidanceLayout() {
    }

    /**
     * Places a caption near the highlighted anchor while staying inside the viewport and away from
     * caller-supplied reserved rectangles. Candidate positions are evaluated to the right, left,
     * below, above, and then at deterministic fallback corners; the one closest to the anchor wins.
     *
     * Returns null when the caption does not fit into the viewport or cannot be placed without
     * overlapping the anchor or reserved rectangles.
     */
    public static UiRect place(UiRect anchor, UiRect viewport, double captionWidth, double captionHeight, UiRect... reserved) {
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(viewport, "viewport");
        // Rejects NaN, infinite, zero and negative sizes. Only the width may later be shrunk to
        // fit.
        if (!Double.isFinite(captionWidth) || !Double.isFinite(captionHeight) || captionWidth <= 0 || captionHeight <= 0) {
            throw new IllegalArgumentException("Invalid caption size");
        }

        final double margin = 8;
        final double padding = 4;
        final double minimumWidth = 24;
        double left = viewport.x + padding;
        double top = viewport.y + padding;
        double right = viewport.right() - padding;
        double bottom = viewport.bottom() - padding;
        // Width shrinks to the padded viewport but height never does. A 100-wide viewport leaves
        // 92, so a 120-wide caption becomes 92. Narrower than 24 or too tall yields null.
        double width = Math.min(captionWidth, right - left);
        if (width < minimumWidth || bottom - top < captionHeight) return null;

        double[][] candidates = {
            {anchor.right() + margin, anchor.y + (anchor.height - captionHeight) / 2},
            {anchor.x - width - margin, anchor.y + (anchor.height - captionHeight) / 2},
            {anchor.x, anchor.bottom() + margin},
            {anchor.x, anchor.y - captionHeight - margin},
            {left, top},
            {right - width, top},
            {left, bottom - captionHeight},
            {right - width, bottom - captionHeight}
        };

        UiRect best = null;
        double bestGap = Double.POSITIVE_INFINITY;
        for (double[] candidate : candidates) {
            // Clamping can push a side candidate back onto the anchor; the overlap test below then
            // rejects it.
            double x = Math.max(left, Math.min(right - width, candidate[0]));
            double y = Math.max(top, Math.min(bottom - captionHeight, candidate[1]));
            UiRect placed = new UiRect(x, y, width, captionHeight);
            if (overlaps(placed, anchor, 3)) continue;

            boolean blocked = false;
            if (reserved != null) {
                for (UiRect rect : reserved) {
                    if (rect != null && overlaps(placed, rect, 3)) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (blocked) continue;

            // Squared distance between nearest edges: a right placement with margin 8 gives dx 8,
            // dy 0, gap 64. Strict < keeps the earlier candidate on ties, so list order breaks
            // ties.
            double dx = Math.max(0, Math.max(anchor.x - placed.right(), placed.x - anchor.right()));
            double dy = Math.max(0, Math.max(anchor.y - placed.bottom(), placed.y - anchor.bottom()));
            double gap = dx * dx + dy * dy;
            if (gap < bestGap) {
                bestGap = gap;
                best = placed;
            }
        }
        return best;
    }

    /**
     * Rectangles closer than exclusiveGap count as overlapping; exactly that far apart does not.
     */
    private static boolean overlaps(UiRect first, UiRect second, double exclusiveGap) {
        return first.x < second.right() + exclusiveGap
            && first.right() > second.x - exclusiveGap
            && first.y < second.bottom() + exclusiveGap
            && first.bottom() > second.y - exclusiveGap;
    }
}
