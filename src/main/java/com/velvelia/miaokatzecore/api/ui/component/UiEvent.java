/*
 * Carries one pointer interaction: its type, the hit node, scene coordinates, button and wheel
 * delta, plus a consumed flag that handlers can set. Pointer capture and release are forwarded to
 * the owning scene for the node in currentTarget.
 */
package com.velvelia.miaokatzecore.api.ui.component;

/** Short-lived interaction event. */
public final class UiEvent {
    public enum Type {
        DOWN,
        MOVE,
        UP,
        SCROLL,
        CANCEL
    }

    public final Type type;
    public final UiNode target;
    /**
     * The constructor does not set this field; localX, localY and both capture methods read it, so
     * it must be assigned first.
     */
    public UiNode currentTarget;
    public final double x;
    public final double y;
    public final double wheel;
    public final int button;
    private final UiScene scene;
    private boolean consumed;

    UiEvent(UiScene scene, Type type, UiNode target, double x, double y, int button, double wheel) {
        this.scene = scene;
        this.type = type;
        this.target = target;
        this.x = x;
        this.y = y;
        this.button = button;
        this.wheel = wheel;
    }

    /**
     * Scene x minus the current target's left edge: x 50 over bounds x 20 gives 30.
     */
    public double localX() {
        return x - currentTarget.bounds().x;
    }

    public double localY() {
        return y - currentTarget.bounds().y;
    }

    public void consume() {
        consumed = true;
    }

    public boolean consumed() {
        return consumed;
    }

    /** Captures subsequent pointer events for the pressed button; only effective on DOWN. */
    public void capturePointer() {
        // Does nothing for any other event type.
        if (type == Type.DOWN) {
            scene.capture(currentTarget, button);
        }
    }

    /** Releases a previous pointer capture. */
    public void releasePointer() {
        scene.release(currentTarget);
    }
}
