/*
 * Holds one node of a mutable UI tree: layout settings, text, state flags, callbacks and per-event
 * handlers, with parent links and a shared scene reference. Mutators validate input and call
 * dirty, which notifies the scene. Disabling, hiding or removing a node also makes the scene drop
 * interaction state for it. Removal disposes the whole subtree, and later mutation of a disposed
 * node throws. Focus, hover and press queries are answered by the scene, so they are false while
 * detached.
 */
package com.velvelia.miaokatzecore.api.ui.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Mutable retained-mode component. A node belongs to at most one scene. */
public final class UiNode {
    private static final UiNode[] NO_CHILDREN = new UiNode[0];

    public enum Kind {
        PANEL,
        LABEL,
        VALUE,
        BUTTON,
        TEXT_INPUT,
        TAB
    }

    public enum Layout {
        RECT,
        ROW,
        COLUMN,
        GRID
    }

    public final String id;
    public final Kind kind;

    final List<UiNode> children = new ArrayList<>();
    /**
     * Cached array of children; add and remove set it to null, and stableChildren rebuilds it
     * lazily.
     */
    private UiNode[] childSnapshot = NO_CHILDREN;
    final EnumMap<UiEvent.Type, Consumer<UiEvent>> handlers =
        new EnumMap<UiEvent.Type, Consumer<UiEvent>>(UiEvent.Type.class);

    UiNode parent;
    UiScene scene;
    Layout layout = Layout.RECT;
    double x;
    double y;
    /**
     * -1 means automatic size; dimension accepts it as the only negative value.
     */
    double width = -1.0;
    double height = -1.0;
    double minWidth;
    double minHeight;
    double padding;
    double gap;
    double scrollY;
    double contentHeight;
    int columns = 1;
    int maxLength = 256;
    int caret;
    boolean clipChildren;
    boolean scrollable;
    boolean enabled = true;
    boolean visible = true;
    boolean selected;
    boolean pointerTransparent;
    boolean disposed;
    String text = "";
    UiStyle style;
    UiRect rectangle = new UiRect(0.0, 0.0, 0.0, 0.0);
    /**
     * Starts as the same object as rectangle.
     */
    UiRect clipping = rectangle;
    Runnable click;
    Runnable dispose;
    Consumer<String> change;
    BiConsumer<UiNode, UiRenderer> painter;

    public UiNode(String id, Kind kind) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id is required");
        }
        this.id = id;
        this.kind = Objects.requireNonNull(kind, "kind");
        // Label and value nodes let the pointer pass through by default and use the text style.
        this.pointerTransparent = kind == Kind.LABEL || kind == Kind.VALUE;
        this.style = pointerTransparent ? UiStyle.TEXT : UiStyle.DEFAULT;
    }

    public static UiNode panel(String id) {
        return new UiNode(id, Kind.PANEL);
    }

    public static UiNode button(String id, String text, Runnable click) {
        return new UiNode(id, Kind.BUTTON).text(text).onClick(click);
    }

    public static UiNode label(String id, String text) {
        return new UiNode(id, Kind.LABEL).text(text);
    }

    public static UiNode textInput(String id, String text, Consumer<String> change) {
        return new UiNode(id, Kind.TEXT_INPUT).text(text).onChange(change);
    }

    public UiNode parent() {
        return parent;
    }

    public List<UiNode> children() {
        // Read-only view over the live list, so it reflects later adds and removes.
        return Collections.unmodifiableList(children);
    }

    public UiRect bounds() {
        return rectangle;
    }

    public UiRect clip() {
        return clipping;
    }

    public String text() {
        return text;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean visible() {
        return visible;
    }

    public boolean selected() {
        return selected;
    }

    public boolean disposed() {
        return disposed;
    }

    public double scrollY() {
        return scrollY;
    }

    public double maxScrollY() {
        // Content height minus the inner view (height less padding on both sides), never below 0:
        // content 300, height 120 and padding 10 give 200.
        return Math.max(0.0, contentHeight - Math.max(0.0, rectangle.height - padding * 2.0));
    }

    public UiNode add(UiNode child) {
        alive();
        Objects.requireNonNull(child, "child").alive();
        // A node still bound to a scene is rejected even when it has no parent.
        if (child.parent != null || child.scene != null) {
            throw new IllegalArgumentException("Child already attached");
        }
        // Walks up from this node, so adding the tree's own root below one of its descendants is
        // caught.
        for (UiNode ancestor = this; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor == child) {
                throw new IllegalArgumentException("Tree cycle");
            }
        }
        // The scene may reject the child here, before any field changes, leaving the child
        // detached.
        if (scene != null) {
            scene.validateNew(child);
        }
        child.parent = this;
        children.add(child);
        childSnapshot = null;
        // Spreads this node's scene, possibly null, over the child's whole subtree.
        child.attach(scene);
        dirty();
        return this;
    }

    public UiNode remove(UiNode child) {
        alive();
        // Unknown children are ignored; a removed child is disposed and cannot be added again.
        if (children.remove(child)) {
            childSnapshot = null;
            dirty();
            try {
                if (scene != null) {
                    scene.invalidateInteraction(child);
                }
            } finally {
                child.parent = null;
                child.disposeTree();
            }
        }
        return this;
    }

    public UiNode clear() {
        // Iterates over a copy because remove changes the list.
        for (UiNode child : new ArrayList<>(children)) {
            remove(child);
        }
        return this;
    }

    public UiNode bounds(double x, double y, double width, double height) {
        finite(x);
        finite(y);
        dimension(width);
        dimension(height);
        // Marks dirty only when some value actually changes.
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            dirty();
        }
        return this;
    }

    public UiNode size(double width, double height) {
        // Keeps the current position.
        return bounds(x, y, width, height);
    }

    public UiNode layout(Layout value) {
        this.layout = Objects.requireNonNull(value, "layout");
        dirty();
        return this;
    }

    public UiNode padding(double value) {
        this.padding = positive(value);
        dirty();
        return this;
    }

    public UiNode gap(double value) {
        this.gap = positive(value);
        dirty();
        return this;
    }

    public UiNode minSize(double width, double height) {
        this.minWidth = positive(width);
        this.minHeight = positive(height);
        dirty();
        return this;
    }

    public UiNode gridColumns(int count) {
        if (count < 1) {
            throw new IllegalArgumentException("columns must be positive");
        }
        this.columns = count;
        dirty();
        return this;
    }

    public UiNode overflowClip(boolean value) {
        this.clipChildren = value;
        dirty();
        return this;
    }

    public UiNode scrollable(boolean value) {
        this.scrollable = value;
        // Turning scrolling on also turns clipping on; turning it off leaves clipping as it was.
        this.clipChildren |= value;
        dirty();
        return this;
    }

    public UiNode scrollTo(double value) {
        finite(value);
        // Clamps into [0, maxScrollY] using the current content height: with a maximum of 200, 250
        // becomes 200 and -5 becomes 0.
        double next = Math.max(0.0, Math.min(maxScrollY(), value));
        if (scrollY != next) {
            scrollY = next;
            dirty();
        }
        return this;
    }

    public UiNode text(String value) {
        Objects.requireNonNull(value, "text");
        if (!text.equals(value)) {
            text = value;
            // Keeps the caret within the new text.
            caret = Math.min(caret, text.length());
            dirty();
        }
        return this;
    }

    public UiNode maxLength(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("maxLength must be nonnegative");
        }
        // Does not shorten the current text or mark the scene dirty.
        this.maxLength = value;
        return this;
    }

    public UiNode style(UiStyle value) {
        // Changing the style does not mark the scene dirty.
        this.style = Objects.requireNonNull(value, "style");
        return this;
    }

    public UiNode enabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            // Only disabling makes the scene drop interaction state; enabling does not.
            if (!value && scene != null) {
                scene.invalidateInteraction(this);
            }
        }
        return this;
    }

    public UiNode visible(boolean value) {
        if (visible != value) {
            visible = value;
            if (!value && scene != null) {
                scene.invalidateInteraction(this);
            }
            dirty();
        }
        return this;
    }

    public UiNode selected(boolean value) {
        this.selected = value;
        return this;
    }

    public UiNode pointerTransparent(boolean value) {
        this.pointerTransparent = value;
        return this;
    }

    public UiNode onClick(Runnable action) {
        this.click = action;
        return this;
    }

    public UiNode onChange(Consumer<String> action) {
        this.change = action;
        return this;
    }

    public UiNode onDraw(BiConsumer<UiNode, UiRenderer> action) {
        this.painter = action;
        return this;
    }

    public UiNode onDispose(Runnable action) {
        this.dispose = action;
        return this;
    }

    public UiNode on(UiEvent.Type type, Consumer<UiEvent> action) {
        // One handler per event type; a second call replaces the first.
        handlers.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(action, "action"));
        return this;
    }

    public boolean focused() {
        return scene != null && scene.focused() == this;
    }

    public boolean hovered() {
        return scene != null && scene.hovered() == this;
    }

    public boolean pressed() {
        return scene != null && scene.pressed(this);
    }

    boolean focusable() {
        // True only for button, tab and text-input kinds.
        return kind == Kind.BUTTON || kind == Kind.TAB || kind == Kind.TEXT_INPUT;
    }

    boolean interactive() {
        // A node is interactive only if it and every ancestor are visible, enabled and not
        // disposed.
        for (UiNode n = this; n != null; n = n.parent) {
            if (!n.visible || !n.enabled || n.disposed) {
                return false;
            }
        }
        return true;
    }

    void attach(UiScene owner) {
        scene = owner;
        for (UiNode child : children) {
            child.attach(owner);
        }
    }

    UiNode[] stableChildren() {
        // Returns the same array until the next add or remove, so callers can iterate it while the
        // list changes, but they must not write to it.
        if (childSnapshot == null) {
            childSnapshot = children.toArray(NO_CHILDREN);
        }
        return childSnapshot;
    }

    void dirty() {
        // Checking alive here makes every mutator that marks dirty throw on a disposed node.
        alive();
        if (scene != null) {
            scene.markDirty();
        }
    }

    void alive() {
        if (disposed) {
            throw new IllegalStateException("Disposed component: " + id);
        }
    }

    void disposeTree() {
        // Setting disposed first makes repeat calls return at once.
        if (disposed) {
            return;
        }
        disposed = true;
        scene = null;
        RuntimeException failure = null;
        // Children are disposed before this node's own dispose callback. The first failure is kept
        // and later ones are added to it as suppressed; all the work still runs before the first
        // failure is rethrown at the end.
        for (UiNode child : new ArrayList<>(children)) {
            try {
                child.disposeTree();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        children.clear();
        childSnapshot = NO_CHILDREN;
        handlers.clear();
        try {
            if (dispose != null) {
                dispose.run();
            }
        } catch (RuntimeException e) {
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
        // Callbacks are dropped even when disposal failed.
        painter = null;
        click = null;
        change = null;
        dispose = null;
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Despite the name, zero passes; only negative or non-finite values throw.
     */
    static double positive(double value) {
        finite(value);
        if (value < 0.0) {
            throw new IllegalArgumentException("Negative size");
        }
        return value;
    }

    private static void finite(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite coordinate");
        }
    }

    private static void dimension(double value) {
        finite(value);
        if (value < 0.0 && value != -1.0) {
            throw new IllegalArgumentException("Use -1 for automatic size");
        }
    }
}
