/*
 * Draws a live construction preview for a ModularUI screen, reading a fresh construction snapshot
 * through a supplier on every frame. When the snapshot shows a foundation with at least one chunk,
 * it draws a top-down map where each chunk is a 4x4 grid of cells. Otherwise it draws a side view
 * of three stacked parts, each with a label and three progress bays. The chunk bounds are cached
 * in fields and are reused for as long as the same snapshot object is returned.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.velvelia.gtsr.config.Config;
import com.velvelia.miaokatzecore.client.render.GlScope;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.function.Supplier;

import net.minecraft.util.StatCollector;

final class CriticalConstructionPreview implements IDrawable {

    /**
     * ARGB colors; GRID has a low alpha so the background grid stays faint.
     */
    private static final int BG = 0xFF151C25, GRID = 0x163E6676, FRAME = 0xFF856C42, EMPTY = 0xFF25303C;
    private static final int FOUNDATION = 0xFF647E92, CONCRETE = 0xFF82B49B, CURE = 0xFFD6A36F, ACTIVE = 0xFFFFCE83;

    private final Supplier<CriticalConstructionSnapshot> sample;
    /**
     * Cache key for the bounds below; they are recomputed only when a different snapshot object
     * arrives, compared by reference.
     */
    private CriticalConstructionSnapshot boundsSample;
    private int minX, maxX, minZ, maxZ;

    /**
     * Each call to sample reads the construction field of a newly fetched business snapshot.
     */
    CriticalConstructionPreview(Supplier<CriticalBusinessSnapshot> business) {
        this.sample = () -> business.get().construction;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        try (GlScope ignored = new GlScope()) {
            GuiDraw.drawRect(x, y, width, height, BG);
            // Grid lines every 16 px, starting 12 px in horizontally and 10 px in vertically.
            for (int dx = 12; dx < width; dx += 16) GuiDraw.drawRect(x + dx, y, 1, height, GRID);
            for (int dy = 10; dy < height; dy += 16) GuiDraw.drawRect(x, y + dy, width, 1, GRID);
            // Corner brackets, 12 px wide and 9 px tall, at the top-left and bottom-right.
            GuiDraw.drawRect(x + 3, y + 3, 12, 1, FRAME);
            GuiDraw.drawRect(x + 3, y + 3, 1, 9, FRAME);
            GuiDraw.drawRect(x + width - 15, y + height - 4, 12, 1, FRAME);
            GuiDraw.drawRect(x + width - 4, y + height - 12, 1, 9, FRAME);

            CriticalConstructionSnapshot preview = sample.get();
            // A chunk count of zero falls through to the structure view, which also keeps
            // drawFoundation from reading chunkX(0) on an empty list.
            if (preview.showsFoundation() && preview.chunkCount() > 0) drawFoundation(preview, context, x, y, width, height);
            else drawStructure(preview, x, y, width, height);
        }
    }

    @SideOnly(Side.CLIENT)
    private void drawFoundation(CriticalConstructionSnapshot preview, GuiContext context, int x, int y, int width, int height) {
        if (boundsSample != preview) {
            minX = maxX = preview.chunkX(0);
            minZ = maxZ = preview.chunkZ(0);
            for (int i = 1; i < preview.chunkCount(); i++) {
                minX = Math.min(minX, preview.chunkX(i));
                maxX = Math.max(maxX, preview.chunkX(i));
                minZ = Math.min(minZ, preview.chunkZ(i));
                maxZ = Math.max(maxZ, preview.chunkZ(i));
            }
            boundsSample = preview;
        }

        // Spans are measured in cells, at 4 per chunk; chunk X from -2 to 1 gives (1 + 2 + 1) * 4
        // = 16. The double cast keeps the subtraction from overflowing an int.
        double spanX = ((double) maxX - minX + 1) * 4;
        double spanZ = ((double) maxZ - minZ + 1) * 4;
        // Pixels per cell, with an 8 px margin on each side and 6 px above and below. Taking the
        // smaller ratio keeps cells square: width 136, height 92 and spans 16 by 8 give min(7.5,
        // 10) = 7.5.
        double scale = Math.min((width - 16) / spanX, (height - 12) / spanZ);
        double startX = x + (width - spanX * scale) / 2;
        double startY = y + (height - spanZ * scale) / 2;
        // Phase 3 is fully concrete, phase 2 moves toward concrete as the remaining curing time
        // shrinks, and any other phase stays at the foundation color.
        double visibleConcrete = preview.phase() == 3
                ? 1 : preview.phase() == 2
                ? 1 - CriticalConstructionSnapshot.ratio(preview.curingRemaining(), preview.curingDuration()) : 0;
        int concreteColor = mix(FOUNDATION, CONCRETE, visibleConcrete);
        // Phase 4 overrides this with a blend toward the cure color by overall progress.
        if (preview.phase() == 4) {
            concreteColor = mix(FOUNDATION, CURE, preview.progress());
        }
        int activeColor = ACTIVE;
        // The pulse runs only while the preview is enabled, its reason is 0 and reduced motion is
        // off; otherwise the active color stays steady.
        if (preview.enabled() && preview.reason() == 0 && !Config.criticalUiReducedMotion) {
            // The sine has a period of 40 ticks, so alpha swings between 184 and 239 while the RGB
            // stays that of ACTIVE.
            double pulse = 0.5 + 0.5 * Math.sin(((context.getTick() % 40) + context.getPartialTicks()) * Math.PI / 20.0);
            activeColor = ((int) (184 + 55 * pulse) << 24) | 0xFFCE83;
        }

        for (int chunk = 0; chunk < preview.chunkCount(); chunk++) {
            double chunkX = ((double) preview.chunkX(chunk) - minX) * 4;
            double chunkZ = ((double) preview.chunkZ(chunk) - minZ) * 4;
            float px = (float) (startX + chunkX * scale);
            float py = (float) (startY + chunkZ * scale);
            float pixel = (float) scale;
            // Below 2 px per cell, each chunk becomes one square shaded by its filled fraction, so
            // 8 of 16 cells land halfway between EMPTY and the concrete color.
            if (pixel < 2) {
                float side = pixel * 4;
                GuiDraw.drawRect(px, py, side, side, mix(EMPTY, concreteColor, preview.chunkCells(chunk) / 16.0));
                if (preview.phase() == 1 && chunk == preview.activeChunk()) {
                    outline(px, py, side, side, 1, ACTIVE);
                }
                continue;
            }

            // Cells run row-major, so cell 6 sits at column 2, row 1.
            for (int cell = 0; cell < 16; cell++) {
                int cellX = cell % 4;
                int cellZ = cell / 4;
                float cx = (float) (startX + (chunkX + cellX) * scale);
                float cz = (float) (startY + (chunkZ + cellZ) * scale);
                GuiDraw.drawRect(cx, cz, pixel, pixel, EMPTY);
                // The first chunkCells cells count as filled. In phase 1 the active cell fills
                // from its bottom edge by the ratio of display ticks to cell duration.
                if (cell < preview.chunkCells(chunk)) {
                    GuiDraw.drawRect(cx, cz, pixel, pixel, concreteColor);
                } else if (preview.phase() == 1
                        && chunk == preview.activeChunk() && cell == preview.activeCell()) {
                    float fill = (float) CriticalConstructionSnapshot.ratio(preview.displayCellTicks(), preview.cellDuration());
                    GuiDraw.drawRect(cx, cz + pixel * (1 - fill), pixel, pixel * fill, 0xFFDFAD62);
                }
            }

            // Thin dividers at one, two and three quarters of the chunk.
            for (int line = 1; line < 4; line++) {
                GuiDraw.drawRect(px + pixel * line, py, 0.55F, pixel * 4, 0x90536572);
                GuiDraw.drawRect(px, py + pixel * line, pixel * 4, 0.55F, 0x90536572);
            }
            outline(px, py, pixel * 4, pixel * 4, 1.35F, 0xFFBDD0D9);
            // Only the full-size view uses the pulsing color for the active cell; the compact view
            // above outlines the whole chunk in the steady ACTIVE color.
            if (preview.phase() == 1
                    && chunk == preview.activeChunk() && preview.activeCell() >= 0) {
                outline(px + pixel * (preview.activeCell() % 4), py + pixel * (preview.activeCell() / 4), pixel, pixel, 1, activeColor);
            }
        }
    }

    @SideOnly(Side.CLIENT)
    private static void drawStructure(CriticalConstructionSnapshot preview, int x, int y, int width, int height) {
        // At least 3 px per block, sized to fit 12 blocks across width - 100 and 8 rows in height
        // - 22.
        int block = Math.max(3, Math.min((width - 100) / 12, (height - 22) / 8));
        int stackX = x + (width - 92) / 2;
        int baseY = y + height - 9;
        // Parts sit bottom to top as base 12x2, body 9x4 and equipment 6x2 blocks, each centered
        // on stackX with 5 px gaps between them. Labels go in a column starting 82 px from the
        // right edge.
        drawPart(preview, 0, stackX - block * 6, baseY - block * 2, block, 12, 2, x + width - 82, 0xFF72A8B2);
        drawPart(preview, 1, stackX - block * 9 / 2, baseY - block * 6 - 5, block, 9, 4, x + width - 82, 0xFFC39D62);
        drawPart(preview, 2, stackX - block * 3, baseY - block * 8 - 10, block, 6, 2, x + width - 82, 0xFF91B8DC);
        GuiDraw.drawRect(stackX - block * 6 - 3, baseY + 2, block * 12 + 6, 1, 0xFF72828E);
    }

    @SideOnly(Side.CLIENT)
    private static void drawPart(CriticalConstructionSnapshot preview, int part, int bx, int by, int block, int length, int depth, int rx, int color) {
        // Progress is split across three sections. At 0.5 they receive 1.5, 0.5 and -0.5 before
        // ratio is applied.
        double progress = preview.partProgress(part);
        boolean active = preview.activePart() == part;
        for (int section = 0; section < 3; section++) {
            int left = bx + length * block * section / 3;
            // Every part length used here (12, 9, 6) divides evenly by 3.
            int partLength = length / 3;
            ghostBlocks(left, by, block, partLength, depth, CriticalConstructionSnapshot.ratio(progress * 3 - section, 1), color);
        }
        outline(bx - 2, by - 2, length * block + 3, depth * block + 3, active ? 2 : 1,
                active ? ACTIVE : 0x805D7180);
        // Seams at one and two thirds are painted in the background color to separate the
        // sections.
        for (int line = 1; line < 3; line++) {
            int seam = bx + length * block * line / 3;
            GuiDraw.drawRect(seam - 1, by, 1, depth * block - 1, BG);
        }

        String id = part == 0 ? "base" : part == 1 ? "body" : "equipment";
        int labelY = by + depth * block / 2 - 9;
        // Leader line from the part to its label; its width is clamped to 0 when the label column
        // overlaps the part.
        GuiDraw.drawRect(bx + length * block + 4, labelY + 5, Math.max(0, rx - bx - length * block - 8), 1,
                active ? ACTIVE : 0x805D7180);
        GuiDraw.drawText(StatCollector.func_74838_a("gtsr.critical.view.part." + id), rx, labelY, 0.8F,
                active ? ACTIVE : color, false);
        for (int section = 0; section < 3; section++) {
            double filled = CriticalConstructionSnapshot.ratio(progress * 3 - section, 1);
            // Bays are 16 px wide on a 19 px pitch.
            int bay = rx + section * 19;
            GuiDraw.drawRect(bay, labelY + 12, 16, 4, 0xFF435360);
            GuiDraw.drawRect(bay, labelY + 12, (float) (16 * filled), 4, color);
        }
    }

    @SideOnly(Side.CLIENT)
    private static void ghostBlocks(float left, float top, float block, int length, int depth, double progress, int color) {
        // The fill is counted in blocks and fills rows from the bottom, left to right. Length 4,
        // depth 2 and progress 0.625 give 5: the bottom row is full plus the first block of the
        // top row.
        double amount = CriticalConstructionSnapshot.ratio(progress, 1) * length * depth;
        for (int row = 0; row < depth; row++) {
            for (int column = 0; column < length; column++) {
                float x = left + column * block;
                float y = top + (depth - row - 1) * block;
                // A 1 px gap is left between neighbouring blocks.
                float fill = block - 1;
                GuiDraw.drawRect(x, y, fill, fill, EMPTY);
                outline(x, y, fill, fill, 0.65F, 0xFF526977);
                double local = Math.max(0, Math.min(1, amount - row * length - column));
                // A partly filled block fades in, reaching at most alpha 224.
                if (local > 0) GuiDraw.drawRect(x, y, fill, fill, ((int) (local * 224) << 24) | (color & 0xFFFFFF));
            }
        }
    }

    @SideOnly(Side.CLIENT)
    private static void outline(float x, float y, float width, float height, float thickness, int color) {
        GuiDraw.drawRect(x, y, width, thickness, color);
        GuiDraw.drawRect(x, y + height - thickness, width, thickness, color);
        GuiDraw.drawRect(x, y, thickness, height, color);
        GuiDraw.drawRect(x + width - thickness, y, thickness, height, color);
    }

    // Blends the RGB channels of two colors; the result is always fully opaque.
    private static int mix(int first, int second, double progress) {
        int result = 0xFF000000;
        // Shifts 0, 8 and 16 cover blue, green and red. A halfway blend of 0 and 255 rounds 127.5
        // up to 128.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (first >>> shift) & 255;
            int b = (second >>> shift) & 255;
            result |= (int) Math.round(a + (b - a) * progress) << shift;
        }
        return result;
    }

    @Override
    public boolean canApplyTheme() {
        return false;
    }
}
