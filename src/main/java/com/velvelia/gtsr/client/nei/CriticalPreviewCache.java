/*
 * Keeps block-render data for a set of packed block positions, in a world that must implement
 * CriticalPreviewWorld. prepare splits the positions into segments per render pass, separating
 * runs of blocks whose material id starts with "v2_" (own) from other blocks. append then draws
 * each segment: own segments are captured once into a TessellatorSlice and replayed on later
 * calls, and other segments are rendered directly every time. forEachTile narrows a position set
 * to those with tile entities. All cached state is dropped when the world's preview revision
 * changes, when a GUI opens or the texture atlas is restitched, or when another instance becomes
 * the active one.
 */
package com.velvelia.gtsr.client.nei;

import com.gtnewhorizon.gtnhlib.util.CoordinatePacker;
import com.velvelia.gtsr.common.critical.CriticalMaterials;
import com.velvelia.miaokatzecore.client.render.TessellatorSlice;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.MinecraftForge;

public final class CriticalPreviewCache {
    /**
     * prepare reports overflow and keeps no segments once more than this many segments form.
     */
    private static final int MAX_SEGMENTS = 256;

    /**
     * Larger collections are neither segmented by prepare nor filtered and cached by forEachTile.
     */
    private static final int MAX_POSITIONS = 2_000_000;

    /**
     * Budget on vertex ints retained across all captured slices of this instance.
     */
    private static final int MAX_VERTEX_INTS = 8 * 1024 * 1024;

    /**
     * Only the instance held here keeps cached data; constructing or refreshing another one
     * invalidates it, and the weak reference does not keep it alive.
     */
    private static WeakReference<CriticalPreviewCache> active = new WeakReference<CriticalPreviewCache>(null);

    private static boolean registered;

    /**
     * Raised by Lifecycle on each GUI open or atlas stitch; refresh compares each instance's
     * generation with it.
     */
    private static long lifecycleGeneration;

    private final World world;

    /**
     * Long.MIN_VALUE here and in generation means nothing has been refreshed since the last
     * invalidate.
     */
    private long revision = Long.MIN_VALUE;

    private long generation = Long.MIN_VALUE;

    private final List<Segment> segments = new ArrayList<Segment>();

    /** Filtered positions reused by forEachTile until the next invalidation or a different set. */
    private LongArrayList tiles;

    /** The set that tiles was built from, compared by identity. */
    private LongSet tileSource;

    /**
     * The collection the current segments came from, compared by identity so repeat calls with the
     * same object reuse the result.
     */
    private LongCollection collection;

    /**
     * Sum of retainedInts over every slice currently stored in a segment.
     */
    private int retainedInts;

    private boolean overflow;

    public CriticalPreviewCache(World world) {
        this.world = world;
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Lifecycle());
            registered = true;
        }
        CriticalPreviewCache previous = active.get();
        if (previous != null) previous.invalidate();
        active = new WeakReference<CriticalPreviewCache>(this);
    }

    /**
     * tileSource is left as it is, but tiles being null makes forEachTile rebuild.
     */
    public void invalidate() {
        revision = Long.MIN_VALUE;
        generation = Long.MIN_VALUE;
        collection = null;
        segments.clear();
        tiles = null;
        retainedInts = 0;
        overflow = false;
    }

    /**
     * Takes the active slot, then discards everything if the world revision or the lifecycle
     * generation moved; invalidate runs before storing the new values because it resets both.
     */
    private void refresh() {
        CriticalPreviewCache previous = active.get();
        if (previous != this) {
            if (previous != null) previous.invalidate();
            active = new WeakReference<CriticalPreviewCache>(this);
        }
        long current = ((CriticalPreviewWorld) world).gtsr$previewRevision();
        if (revision == current && generation == lifecycleGeneration) return;
        invalidate();
        revision = current;
        generation = lifecycleGeneration;
    }

    /**
     * Returns false when a cap is exceeded. For positions O,O,X,O (O own, rendering in pass 0)
     * pass 0 yields segments [O,O],[X],[O]. Non-own blocks go into both passes, and render filters
     * them per pass.
     */
    public boolean prepare(LongCollection positions) {
        refresh();
        if (collection == positions) return !overflow;
        collection = positions;
        segments.clear();
        retainedInts = 0;
        overflow = false;
        if (positions.size() > MAX_POSITIONS) {
            overflow = true;
            return false;
        }
        for (int pass = 0; pass < 2; pass++) {
            // Reset each pass, so no segment spans two passes.
            Segment tail = null;
            LongIterator iterator = positions.iterator();
            while (iterator.hasNext()) {
                long position = iterator.nextLong();
                Block block = block(position);
                boolean own = block instanceof CriticalMaterials.MaterialBlock material
                    && material.materialId.startsWith("v2_");
                if (own && !block.canRenderInPass(pass)) continue;
                if (tail == null || tail.own != own) {
                    tail = new Segment(pass, own);
                    segments.add(tail);
                    // collection stays set, so a repeat call with the same object returns false
                    // without redoing the work.
                    if (segments.size() > MAX_SEGMENTS) {
                        segments.clear();
                        overflow = true;
                        return false;
                    }
                }
                tail.positions.add(position);
            }
        }
        return true;
    }

    /**
     * Call after prepare. Segments that are not own, had a capture rejected, face a changed world
     * revision, or meet a tessellator that CriticalPreviewTessellatorSupport refuses are rendered
     * directly.
     */
    public void append(Tessellator tessellator, RenderBlocks renderer, boolean allFaces) {
        // Snapshot of the revision; if the world changes during the loop, the remaining segments
        // render directly instead of capturing.
        long renderRevision = revision;
        for (Segment segment : segments) {
            if (!segment.own || segment.captureRejected
                || renderRevision != ((CriticalPreviewWorld) world).gtsr$previewRevision()
                || !CriticalPreviewTessellatorSupport.allows(tessellator)) {
                render(segment, renderer, allFaces);
                continue;
            }
            setup(renderer, allFaces);
            // A failed replay falls through, releases the old slice from the budget and
            // recaptures.
            if (segment.slice != null && segment.slice.replay(tessellator)) continue;
            if (segment.slice != null) {
                retainedInts -= segment.slice.retainedInts();
                segment.slice = null;
            }
            TessellatorSlice captured = TessellatorSlice.capture(
                tessellator,
                () -> render(segment, renderer, allFaces));
            // Comparing against the remaining budget avoids adding two ints. With 8,000,000
            // retained out of 8,388,608, a capture of 500,000 is rejected.
            if (captured == null || captured.retainedInts() > MAX_VERTEX_INTS - retainedInts) {
                // From now on this segment renders directly until the segments are rebuilt.
                segment.captureRejected = true;
                continue;
            }
            segment.slice = captured;
            retainedInts += captured.retainedInts();
        }
    }

    /**
     * Passes every position unfiltered when over MAX_POSITIONS. Otherwise it passes the positions
     * with a tile entity, plus the last iterated position if it had none: A(tile),B(none) gives
     * A,B; A(none),B(tile) gives B; an empty set gives nothing.
     */
    public void forEachTile(LongSet positions, LongConsumer consumer) {
        refresh();
        if (positions.size() > MAX_POSITIONS) {
            LongIterator it = positions.iterator();
            while (it.hasNext()) consumer.accept(it.nextLong());
            return;
        }
        // Built from the set passed and reused while the same set is passed until invalidation.
        if (tiles == null || tileSource != positions) {
            tiles = new LongArrayList();
            tileSource = positions;
            LongIterator it = positions.iterator();
            long last = 0;
            boolean lastWasEmpty = false;
            while (it.hasNext()) {
                long position = it.nextLong();
                last = position;
                TileEntity tile = world.func_147438_o(
                    CoordinatePacker.unpackX(position),
                    CoordinatePacker.unpackY(position),
                    CoordinatePacker.unpackZ(position));
                lastWasEmpty = tile == null;
                if (!lastWasEmpty) tiles.add(position);
            }
            if (lastWasEmpty) tiles.add(last);
        }
        LongListIterator it = tiles.iterator();
        while (it.hasNext()) consumer.accept(it.nextLong());
    }

    /**
     * Re-reads each block, so a block now different from the one seen in prepare is checked again
     * against this pass.
     */
    private void render(Segment segment, RenderBlocks renderer, boolean allFaces) {
        LongListIterator iterator = segment.positions.iterator();
        while (iterator.hasNext()) {
            long position = iterator.nextLong();
            Block block = block(position);
            if (block == Blocks.field_150350_a || !block.canRenderInPass(segment.pass)) continue;
            setup(renderer, allFaces);
            renderer.func_147805_b(
                block,
                CoordinatePacker.unpackX(position),
                CoordinatePacker.unpackY(position),
                CoordinatePacker.unpackZ(position));
        }
    }

    private Block block(long position) {
        return world.func_147439_a(
            CoordinatePacker.unpackX(position),
            CoordinatePacker.unpackY(position),
            CoordinatePacker.unpackZ(position));
    }

    /**
     * Points the renderer at this world and applies allFaces; render calls it before every block.
     */
    private void setup(RenderBlocks renderer, boolean allFaces) {
        renderer.field_147845_a = world;
        renderer.func_147782_a(0, 0, 0, 1, 1, 1);
        renderer.field_147837_f = allFaces;
    }

    /**
     * One run of positions for a single pass that share the own flag; slice and captureRejected
     * are used only for own segments.
     */
    private static final class Segment {
        private final int pass;
        private final boolean own;
        private final LongArrayList positions = new LongArrayList();
        private TessellatorSlice slice;
        private boolean captureRejected;

        private Segment(int pass, boolean own) {
            this.pass = pass;
            this.own = own;
        }
    }

    /**
     * Registered once, by the first constructor call.
     */
    public static final class Lifecycle {
        @SubscribeEvent
        public void guiChanged(GuiOpenEvent event) {
            invalidateAll();
        }

        @SubscribeEvent
        public void atlasChanged(TextureStitchEvent.Post event) {
            invalidateAll();
        }

        /**
         * Raising the generation makes every instance rebuild on its next refresh; the active one
         * is also cleared at once.
         */
        private static void invalidateAll() {
            ++lifecycleGeneration;
            CriticalPreviewCache cache = active.get();
            if (cache != null) cache.invalidate();
        }
    }
}
