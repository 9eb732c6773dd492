/*
 * Holds one UiNode tree, lays it out into rectangles and clip regions, paints it through a
 * UiRenderer, and turns screen-space pointer, wheel and key input into events on that tree. Layout
 * is lazy: changes set the dirty flag, and each entry point that reads geometry calls ensureLayout
 * first, so hit tests and painting see current rectangles. Pointer coordinates go through the
 * CanvasTransform into local pixels and are hit-tested to find the hovered node. Events then go
 * from the target up through its ancestors until a handler consumes one. Hover, capture, pressed,
 * focus and the selection anchor are scene-wide state shared by the pointer, keyboard and
 * text-editing methods. After close, layout and render throw and the input methods return false.
 */
package com.velvelia.miaokatzecore.api.ui.component;

import com.velvelia.miaokatzecore.api.ui.CanvasTransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Owns one UI tree and routes screen-space input through an optional canvas transform. */
public final class UiScene implements AutoCloseable {
    private final UiNode root;
    /**
     * Starts as the identity, so screen and local coordinates match until another transform is
     * set.
     */
    private CanvasTransform transform = CanvasTransform.identity();
    /**
     * Width and height are the size of the last layout; pointerX and pointerY are the last pointer
     * position in local pixels, and dispatch copies them into each event.
     */
    private double width, height, pointerX, pointerY;
    /**
     * Dirty starts true so the first layout, render or hit test arranges the tree.
     */
    private boolean dirty = true, closed;
    /**
     * Goes up once for each real arrange pass, not for each call to layout.
     */
    private long layoutRevision;

    /**
     * Hovered is set again on every pointer call; capture receives moves and releases until it is
     * released; pressed marks the node whose release may count as a click.
     */
    private UiNode hovered, focused, capture, pressed;
    /**
     * A captureButton of -1 means nothing is captured. The anchor is the fixed end of the text
     * selection, with the focused node's caret as the other end; it is shared because only one
     * input can be focused.
     */
    private int captureButton = -1, anchor;

    /** Creates a scene from a root node. */
    public UiScene(UiNode root) {
        this.root = Objects.requireNonNull(root, "root");
        root.alive();
        // Rejecting a node that already has a parent or a scene keeps each tree owned by a single
        // scene.
        if (root.parent != null || root.scene != null) throw new IllegalArgumentException("Root already attached");
        // The whole tree is checked before attach, so a duplicate id throws before any node is
        // bound to this scene.
        collectIds(root, new HashSet<>());
        root.attach(this);
    }

    public UiNode root() { return root; }
    public UiNode focused() { return focused; }
    public UiNode hovered() { return hovered; }
    public UiNode captured() { return capture; }
    public boolean closed() { return closed; }
    public long layoutRevision() { return layoutRevision; }
    public CanvasTransform transform() { return transform; }
    public UiScene transform(CanvasTransform value) { transform = Objects.requireNonNull(value, "transform"); return this; }

    public UiNode find(String id) { return find(root, id); }
    /**
     * Depth-first, parent before children; returns the first node whose id matches, or null.
     */
    private static UiNode find(UiNode node, String id) {
        if (node.id.equals(id)) return node;
        for (UiNode child : node.children) {
            UiNode result = find(child, id);
            if (result != null) return result;
        }
        return null;
    }
    /**
     * Collects the current tree's ids and the new subtree's ids into one set, so a clash between
     * them or inside the subtree throws; nothing is kept.
     */
    void validateNew(UiNode child) {
        Set<String> ids = new HashSet<>();
        collectIds(root, ids);
        collectIds(child, ids);
    }
    private static void collectIds(UiNode node, Set<String> ids) {
        if (!ids.add(node.id)) throw new IllegalArgumentException("Duplicate component id: " + node.id);
        for (UiNode child : node.children) collectIds(child, ids);
    }
    void markDirty() { dirty = true; }
    boolean pressed(UiNode node) { return pressed == node; }

    /** Computes layout in local pixels. */
    public void layout(double width, double height) {
        open();
        UiNode.positive(width); UiNode.positive(height);
        // Only a real size change marks the tree dirty, so repeated calls with the same size on a
        // clean tree do nothing.
        if (this.width != width || this.height != height) { this.width = width; this.height = height; dirty = true; }
        ensureLayout();
    }

    private void ensureLayout() {
        if (!dirty) return;
        // The root gets the whole viewport as both its bounds and its inherited clip.
        arrange(root, new UiRect(0, 0, width, height), new UiRect(0, 0, width, height));
        dirty = false;
        layoutRevision++;
    }

    /**
     * Sets the node's rectangle and clip, then places each visible child inside the padded inner
     * box by layout mode and recurses. Hidden children are skipped, so they keep the rectangles
     * from their last arrange.
     */
    private void arrange(UiNode node, UiRect bounds, UiRect inheritedClip) {
        node.rectangle = bounds;
        node.clipping = inheritedClip.intersect(bounds);
        double iw = Math.max(0, bounds.width - node.padding * 2), ih = Math.max(0, bounds.height - node.padding * 2);
        UiRect inner = new UiRect(bounds.x + node.padding, bounds.y + node.padding, iw, ih);
        // With clipChildren off, children are clipped only by the ancestors' clip, so they may
        // draw outside this node's padding.
        UiRect childClip = node.clipChildren ? inheritedClip.intersect(inner) : inheritedClip;
        List<UiNode> visible = new ArrayList<>();
        for (UiNode child : node.children) if (child.visible) visible.add(child);
        int count = visible.size(), automatic = 0;
        // Starts as the total of the gaps between children; for example, 3 children with gap 4
        // give 8.
        double fixed = Math.max(0, count - 1) * node.gap;
        boolean row = node.layout == UiNode.Layout.ROW;
        if (row || node.layout == UiNode.Layout.COLUMN) for (UiNode child : visible) {
            double size = row ? child.width : child.height;
            // In ROW or COLUMN a negative size along the main axis marks the child as automatic;
            // it shares whatever space the fixed children leave.
            if (size < 0) automatic++;
            else fixed += Math.max(size, row ? child.minWidth : child.minHeight);
        }
        // Example: a ROW with inner width 200, gap 4 and child widths -1, 50, -1 gives fixed = 8 +
        // 50 = 58 and share = (200 - 58) / 2 = 71. The children then sit at x 0, 75 and 129.
        double share = automatic == 0 ? 0 : Math.max(0, ((row ? iw : ih) - fixed) / automatic), cursor = 0, rowTop = 0, rowHeight = 0, extent = 0;
        // Grid cell width, for example (200 - 2 * 4) / 3 = 64 for 3 columns, inner width 200 and
        // gap 4.
        double cellWidth = Math.max(0, (iw - (node.columns - 1) * node.gap) / node.columns);
        for (int i = 0; i < count; i++) {
            UiNode child = visible.get(i);
            // These are the defaults for any other layout mode: the child's own x and y, and an
            // automatic size that fills the inner box from that point.
            double cx = child.x, cy = child.y, cw = child.width < 0 ? Math.max(0, iw - cx) : child.width, ch = child.height < 0 ? Math.max(0, ih - cy) : child.height;
            // The cursor moves by the larger of the width and minWidth, so a minimum size pushes
            // later siblings along.
            if (node.layout == UiNode.Layout.ROW) { cx = cursor; cw = child.width < 0 ? share : child.width; cursor += Math.max(cw, child.minWidth) + node.gap; }
            else if (node.layout == UiNode.Layout.COLUMN) { cy = cursor; ch = child.height < 0 ? share : child.height; cursor += Math.max(ch, child.minHeight) + node.gap; }
            else if (node.layout == UiNode.Layout.GRID) {
                // A new grid row starts every `columns` items and moves down by the tallest item
                // of the previous row plus the gap.
                if (i > 0 && i % node.columns == 0) { rowTop += rowHeight + node.gap; rowHeight = 0; }
                cx = (i % node.columns) * (cellWidth + node.gap); cy = rowTop;
                // An automatic grid height is at least 24 pixels, or minHeight if that is larger.
                cw = child.width < 0 ? cellWidth : child.width; ch = child.height < 0 ? Math.max(24, child.minHeight) : child.height;
                rowHeight = Math.max(rowHeight, Math.max(ch, child.minHeight));
            }
            // Extent is measured before the scroll offset, so it records the content's full height
            // from the top of the inner box.
            cw = Math.max(cw, child.minWidth); ch = Math.max(ch, child.minHeight); extent = Math.max(extent, cy + ch);
            // Scrolling moves children up by scrollY in screen terms; their clip still comes from
            // this node.
            arrange(child, new UiRect(inner.x + cx, inner.y + cy - node.scrollY, cw, ch), childClip);
        }
        node.contentHeight = extent;
        // Non-scrollable nodes are reset to offset 0; scrollable ones are limited to maxScrollY
        // after contentHeight has been updated.
        double clamped = node.scrollable ? Math.min(node.scrollY, node.maxScrollY()) : 0;
        // If the offset had to change, the children were placed with the old one, so the node is
        // arranged again with the limited value.
        if (clamped != node.scrollY) { node.scrollY = clamped; arrange(node, bounds, inheritedClip); }
    }

    /** Renders the layout in paint order. */
    public void render(UiRenderer renderer) {
        open(); ensureLayout(); Objects.requireNonNull(renderer, "renderer");
        // end runs in the finally even if a painter throws, so begin and end always come in pairs.
        renderer.begin(transform);
        try { paint(root, renderer, true); } finally { renderer.end(); }
    }

    /**
     * Paints the parent before its children, so children and later siblings draw on top. Enabled
     * state is inherited, so a disabled ancestor greys out its whole subtree.
     */
    private void paint(UiNode node, UiRenderer renderer, boolean ancestorsEnabled) {
        if (!node.visible || node.disposed) return;
        boolean enabled = ancestorsEnabled && node.enabled;
        // An empty clip skips only this node's own drawing. Children are still visited because
        // their clip comes from the inherited clip, not from this node's.
        if (!node.clipping.empty()) {
            renderer.pushClip(node.clipping);
            try {
                UiStyle.Paint paint = node.style.resolve(enabled, hovered == node, pressed == node, node.selected);
                UiRect rect = node.rectangle;
                // The top byte of an ARGB paint is its alpha; a fully transparent color is not
                // filled.
                if ((paint.background >>> 24) != 0) renderer.fill(rect, paint.background);
                if ((paint.border >>> 24) != 0 && rect.width > 0 && rect.height > 0) {
                    // The border is one pixel thick, or thinner when the rectangle is smaller than
                    // one pixel.
                    double edge = Math.min(1, Math.min(rect.width, rect.height));
                    renderer.fill(new UiRect(rect.x, rect.y, rect.width, edge), paint.border);
                    renderer.fill(new UiRect(rect.x, rect.bottom() - edge, rect.width, edge), paint.border);
                    renderer.fill(new UiRect(rect.x, rect.y, edge, rect.height), paint.border);
                    renderer.fill(new UiRect(rect.right() - edge, rect.y, edge, rect.height), paint.border);
                }
                paintText(node, renderer, paint, rect);
                if (node.painter != null) node.painter.accept(node, renderer);
            } finally { renderer.popClip(); }
        }
        for (UiNode child : node.stableChildren()) paint(child, renderer, enabled);
    }

    private void paintText(UiNode node, UiRenderer renderer, UiStyle.Paint paint, UiRect rect) {
        // Text inputs are drawn even when empty, so the caret still shows.
        if (node.text.isEmpty() && node.kind != UiNode.Kind.TEXT_INPUT) return;
        boolean center = node.kind == UiNode.Kind.BUTTON || node.kind == UiNode.Kind.TAB;
        // Buttons and tabs centre their text with at least a 3-pixel inset; for example, width 100
        // and text 40 give x + 30. Other kinds start 4 pixels in.
        double tx = center ? rect.x + Math.max(3, (rect.width - renderer.textWidth(node.text)) / 2.0) : rect.x + 4;
        double ty = rect.y + Math.max(2, (rect.height - renderer.textHeight()) / 2.0);
        if (node.kind == UiNode.Kind.TEXT_INPUT && focused == node) {
            clampSelection(node); double caretWidth = renderer.textWidth(node.text.substring(0, node.caret));
            // Scrolls the text left once the caret passes the box width minus 10; for example,
            // width 110 with a caret at 120 moves the text 20 pixels left.
            tx -= Math.max(0, caretWidth - Math.max(0, rect.width - 10));
            // A selection exists only when the anchor and the caret differ; it is filled between
            // their measured offsets.
            if (anchor != node.caret) {
                double left = renderer.textWidth(node.text.substring(0, Math.min(anchor, node.caret)));
                double right = renderer.textWidth(node.text.substring(0, Math.max(anchor, node.caret)));
                renderer.fill(new UiRect(tx + left, ty, right - left, renderer.textHeight()), 0x805A9BAF);
            }
            renderer.fill(new UiRect(tx + caretWidth, ty, 1, renderer.textHeight()), paint.text);
        }
        renderer.text(node.text, tx, ty, paint.text);
    }

    /** Hit-tests screen-space pixels through the canvas transform. */
    public UiNode hitTest(double screenX, double screenY) {
        if (closed) return null;
        ensureLayout();
        return hit(root, transform.toLocalX(screenX), transform.toLocalY(screenY));
    }

    /**
     * Checks children from last to first, so the child painted on top wins. A node that is not
     * interactive hides its whole subtree from hits.
     */
    private UiNode hit(UiNode node, double x, double y) {
        if (!node.interactive()) return null;
        for (int i = node.children.size() - 1; i >= 0; i--) { UiNode result = hit(node.children.get(i), x, y); if (result != null) return result; }
        // Tests the clip and not the rectangle, so parts that are scrolled or clipped out cannot
        // be hit. A pointer-transparent node lets its children be hit but never matches itself.
        return !node.pointerTransparent && node.clipping.contains(x, y) ? node : null;
    }

    /** Handles a pointer press and captures it until release. */
    public boolean pointerDown(double screenX, double screenY, int button) {
        if (closed) return false;
        updatePointer(screenX, screenY);
        // While any capture is held, another press only updates hover and is reported as handled.
        if (capture != null) return true;
        UiNode target = hovered;
        // A press moves focus to the target, or clears focus when the target is missing or cannot
        // take focus.
        focus(target != null && target.focusable() ? target : null);
        if (target == null) return false;
        UiEvent event = dispatch(UiEvent.Type.DOWN, target, button, 0);
        // If no handler consumed the press, only button 0 on a focusable target starts a capture.
        if (!event.consumed() && target.interactive() && button == 0 && target.focusable()) {
            // Text inputs are captured but never marked pressed, so a release on them never runs a
            // click.
            if (target.kind != UiNode.Kind.TEXT_INPUT) pressed = target;
            capture(target, button);
            event.consume();
        }
        return event.consumed() || capture != null;
    }

    public boolean pointerMove(double screenX, double screenY) {
        if (closed) return false;
        updatePointer(screenX, screenY);
        UiNode target = capture != null ? capture : hovered;
        // Reports handled when a handler consumes the move or a capture is active, even if the
        // handler ignored the move.
        return target != null && (dispatch(UiEvent.Type.MOVE, target, captureButton, 0).consumed() || capture != null);
    }

    /** Releases captured input. A click activates only if still inside the source. */
    public boolean pointerUp(double screenX, double screenY, int button) {
        if (closed) return false;
        updatePointer(screenX, screenY);
        // Releasing a button other than the captured one is swallowed, and the capture stays.
        if (capture != null && captureButton != button) return true;
        UiNode target = capture != null ? capture : hovered;
        boolean hadCapture = capture != null;
        UiNode clicked = pressed;
        // Pressed is cleared before dispatch, so UP handlers and painting no longer see the node
        // as pressed.
        pressed = null;
        boolean consumed;
        try {
            consumed = target != null && dispatch(UiEvent.Type.UP, target, button, 0).consumed();
            // A click runs only if the pressed node is still under the pointer when button 0 is
            // released.
            if (clicked != null && clicked.interactive() && hovered == clicked && button == 0) {
                if (clicked.click != null) clicked.click.run();
                consumed = true;
            }
        } finally { capture = null; captureButton = -1; }
        return consumed || hadCapture;
    }

    /** Applies wheel input to the hovered scrollable ancestor chain. */
    public boolean scroll(double screenX, double screenY, double delta) {
        if (closed) return false;
        if (!Double.isFinite(delta)) throw new IllegalArgumentException("Invalid scroll delta");
        updatePointer(screenX, screenY);
        if (hovered == null) return false;
        UiEvent event = dispatch(UiEvent.Type.SCROLL, hovered, -1, delta);
        if (event.consumed()) return true;
        // Walks up from the hovered node. The first scrollable node whose offset actually changes
        // takes the wheel; one already at its limit passes it on to the next.
        for (UiNode node = hovered; node != null; node = node.parent) if (node.scrollable) {
            double old = node.scrollY; node.scrollTo(old + delta);
            if (old != node.scrollY) return true;
        }
        return false;
    }

    private void updatePointer(double screenX, double screenY) {
        // Layout runs first so the hit test uses current geometry.
        ensureLayout(); pointerX = transform.toLocalX(screenX); pointerY = transform.toLocalY(screenY);
        hovered = hit(root, pointerX, pointerY);
    }

    /**
     * The route is built before any handler runs, so a handler that changes the tree does not
     * change this event's path. Disposed nodes are skipped, but the event still goes on to their
     * ancestors.
     */
    private UiEvent dispatch(UiEvent.Type type, UiNode target, int button, double wheel) {
        UiEvent event = new UiEvent(this, type, target, pointerX, pointerY, button, wheel);
        List<UiNode> path = new ArrayList<>();
        for (UiNode node = target; node != null; node = node.parent) path.add(node);
        for (UiNode node : path) {
            if (node.disposed) continue;
            event.currentTarget = node;
            Consumer<UiEvent> handler = node.handlers.get(type);
            if (handler != null) handler.accept(event);
            if (event.consumed()) break;
        }
        return event;
    }

    void capture(UiNode node, int button) {
        // Ignored for nodes of another scene, for nodes that are not interactive, or while a
        // different node holds the capture.
        if (node.scene == this && node.interactive() && (capture == null || capture == node)) { capture = node; captureButton = button; }
    }
    void release(UiNode node) { if (capture == node) { capture = null; captureButton = -1; pressed = null; } }

    public void focus(UiNode node) {
        if (closed) return;
        // A request for a foreign, non-interactive or non-focusable node is ignored and focus
        // stays as it is; null clears focus.
        if (node != null && (node.scene != this || !node.interactive() || !node.focusable())) return;
        focused = node;
        if (node != null) {
            // Focusing puts the caret at the end with an empty selection.
            node.caret = node.text.length(); anchor = node.caret; ensureLayout();
            for (UiNode parent = node.parent; parent != null; parent = parent.parent) if (parent.scrollable) {
                double top = parent.rectangle.y + parent.padding, bottom = parent.rectangle.bottom() - parent.padding;
                // Example: with a visible top of 100 and a node at y 80, delta is -20 and the
                // parent scrolls up 20. Layout runs after each change so outer ancestors see the
                // moved rectangle.
                double delta = node.rectangle.y < top ? node.rectangle.y - top : node.rectangle.bottom() > bottom ? node.rectangle.bottom() - bottom : 0;
                if (delta != 0) { parent.scrollTo(parent.scrollY + delta); ensureLayout(); }
            }
        }
    }
    public void blur() {
        // Focus and hover are cleared even if a CANCEL handler throws.
        try { cancelCapture(); } finally { focused = null; hovered = null; }
    }
    /** Cancels captured input without clearing keyboard focus. */
    public void cancelCapture() {
        UiNode old = capture; int oldButton = captureButton;
        capture = null; captureButton = -1; pressed = null;
        // CANCEL is sent after the state is cleared, so its handlers see no capture and no pressed
        // node.
        if (old != null) dispatch(UiEvent.Type.CANCEL, old, oldButton, 0);
    }
    /**
     * Used when a subtree leaves the scene, so that no capture, focus or hover still points into
     * it.
     */
    void invalidateInteraction(UiNode subtree) {
        try { if (inside(capture, subtree)) cancelCapture(); }
        finally {
            if (inside(focused, subtree)) focused = null;
            if (inside(hovered, subtree)) hovered = null;
        }
    }
    /**
     * Counts the subtree root itself as inside; null is never inside.
     */
    private static boolean inside(UiNode node, UiNode subtree) { for (; node != null; node = node.parent) if (node == subtree) return true; return false; }

    public boolean keyTyped(char character, int key, boolean shift, boolean control) {
        if (closed) return false;
        // Key code 1 clears focus and capture, and reports handled only if either was set.
        if (key == 1) { boolean handled = capture != null || focused != null; blur(); return handled; }
        // Key code 15 moves focus forward, or backward with shift.
        if (key == 15) { traverseFocus(shift); return true; }
        UiNode node = focused;
        if (node == null || !node.interactive()) return false;
        if (node.kind != UiNode.Kind.TEXT_INPUT) {
            // On focused nodes that are not text inputs, key codes 28, 57 and 156 run the click
            // action.
            if (key == 28 || key == 57 || key == 156) { if (node.click != null) node.click.run(); return true; }
            return false;
        }
        clampSelection(node);
        // Control with key code 30 selects all text: the anchor goes to 0 and the caret to the
        // end.
        if (control && key == 30) { anchor = 0; node.caret = node.text.length(); return true; }
        // Codes 203 and 205 move the caret one character, 199 and 207 jump to either end, and
        // these fall through to the anchor update. Codes 14 and 211 widen an empty selection by
        // one character back or forward, then delete it.
        if (key == 203) node.caret = Math.max(0, node.caret - 1);
        else if (key == 205) node.caret = Math.min(node.text.length(), node.caret + 1);
        else if (key == 199) node.caret = 0;
        else if (key == 207) node.caret = node.text.length();
        else if (key == 14 || key == 211) { if (anchor == node.caret) { if (key == 14) anchor = Math.max(0, node.caret - 1); else anchor = Math.min(node.text.length(), node.caret + 1); } insertText(""); return true; }
        else if (key == 28 || key == 156) { focused = null; return true; }
        else if (character >= 32 && character != 127 && !control) { insertText(String.valueOf(character)); return true; }
        else return control || key == 200 || key == 208;
        // Without shift the selection collapses to the caret; with shift the anchor stays and the
        // selection grows.
        if (!shift) anchor = node.caret;
        return true;
    }

    /** Returns the selected text, or an empty string when no text input is focused. */
    public String selectedText() {
        UiNode node = focused;
        if (node == null || node.kind != UiNode.Kind.TEXT_INPUT) return "";
        clampSelection(node);
        // The order of anchor and caret does not matter; the smaller one is the start.
        return node.text.substring(Math.min(anchor, node.caret), Math.max(anchor, node.caret));
    }

    /** Inserts text into the focused input and fires its change listener on mutation. */
    public boolean insertText(String value) {
        Objects.requireNonNull(value, "text");
        UiNode node = focused;
        if (closed || node == null || node.kind != UiNode.Kind.TEXT_INPUT || !node.interactive()) return false;
        clampSelection(node);
        // Any selected range is replaced by the inserted text.
        int start = Math.min(anchor, node.caret), end = Math.max(anchor, node.caret);
        // The room is maxLength minus what remains after removing the selection; for example,
        // maxLength 10, 8 characters and 2 selected give room 4.
        StringBuilder clean = new StringBuilder(); int room = Math.max(0, node.maxLength - (node.text.length() - (end - start)));
        // Control characters are dropped, and the input is cut short once the room is used up.
        for (int i = 0; i < value.length() && clean.length() < room; i++) { char c = value.charAt(i); if (c >= 32 && c != 127) clean.append(c); }
        String next = node.text.substring(0, start) + clean + node.text.substring(end);
        node.caret = start + clean.length(); anchor = node.caret;
        // The change listener and the relayout fire only when the text really differs.
        if (!next.equals(node.text)) { node.text = next; markDirty(); if (node.change != null) node.change.accept(next); }
        return true;
    }
    /**
     * Keeps caret and anchor within the current text length, so the substring calls that use them
     * stay in range.
     */
    private void clampSelection(UiNode node) { node.caret = Math.min(node.caret, node.text.length()); anchor = Math.min(anchor, node.text.length()); }
    /**
     * The order lists focusable nodes depth-first, parent first, and leaves out subtrees that are
     * not interactive.
     */
    private void traverseFocus(boolean reverse) {
        List<UiNode> order = new ArrayList<>(); focusOrder(root, order);
        if (order.isEmpty()) { focused = null; return; }
        int index = order.indexOf(focused);
        // Adding size - 1 modulo size steps back one place with wrap-around; for example, with 3
        // nodes at index 0 in reverse, (0 + 2) % 3 = 2.
        if (index < 0) focus(order.get(reverse ? order.size() - 1 : 0));
        else focus(order.get((index + (reverse ? order.size() - 1 : 1)) % order.size()));
    }
    private void focusOrder(UiNode node, List<UiNode> result) { if (!node.interactive()) return; if (node.focusable()) result.add(node); for (UiNode child : node.children) focusOrder(child, result); }
    private void open() { if (closed) throw new IllegalStateException("Scene is closed"); }
    /**
     * Only the first call does anything. The tree is disposed in the finally even if a CANCEL
     * handler throws during blur.
     */
    @Override public void close() { if (closed) return; closed = true; try { blur(); } finally { root.disposeTree(); } }
}
