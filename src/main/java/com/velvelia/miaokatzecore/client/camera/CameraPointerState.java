/*
 * Holds one captured button, with the epoch and object it was captured under, plus a 64-bit mask
 * of suppressed buttons, one bit per index from 0 to 63. Indices outside that range are never
 * suppressed. capture, cancel and finish move between captured and free. Suppressed bits clear on
 * a matching event in consumeSuppressed, through releaseSuppressed, or in reconcile once the
 * button is up.
 */
package com.velvelia.miaokatzecore.client.camera;

import java.util.function.IntPredicate;

/** Tracks the captured pointer button and the buttons whose events are suppressed. */
final class CameraPointerState {
    private int button = -1;
    private long epoch;
    private long suppressed;
    private Object world;

    int button() {
        return button;
    }

    boolean captured() {
        return button >= 0 || suppressed != 0;
    }

    boolean matches(long capturedEpoch, Object owner) {
        return epoch == capturedEpoch && world == owner;
    }

    /** Returns false and suppresses the button when the frame's epoch is stale. */
    boolean capture(int pressedButton, long frameEpoch, long currentEpoch, Object owner) {
        if (frameEpoch != currentEpoch) {
            suppress(pressedButton);
            return false;
        }
        button = pressedButton;
        epoch = currentEpoch;
        world = owner;
        return true;
    }

    boolean consumeSuppressed(int eventButton, boolean pressed) {
        // A suppressed button's event clears its bit. A release is reported as consumed, while a
        // press is let through.
        if (eventButton >= 0 && eventButton < Long.SIZE && (suppressed & (1L << eventButton)) != 0L) {
            releaseSuppressed(eventButton);
            return !pressed;
        }
        // With no capture but some suppressed buttons, move events are consumed as well.
        return button < 0 && suppressed != 0L && eventButton < 0;
    }

    void suppress(int pressedButton) {
        if (pressedButton >= 0 && pressedButton < Long.SIZE) suppressed |= 1L << pressedButton;
    }

    void releaseSuppressed(int releasedButton) {
        if (releasedButton >= 0 && releasedButton < Long.SIZE) suppressed &= ~(1L << releasedButton);
    }

    void cancel() {
        // Suppresses the captured button before freeing it. With no capture the button is -1, so
        // the suppress does nothing.
        suppress(button);
        finish();
    }

    void finish() {
        button = -1;
        epoch = 0L;
        world = null;
    }

    void reconcile(IntPredicate physicallyDown) {
        // Visits each set bit, clearing the lowest one each step: the mask 0b1010 visits buttons 1
        // and 3.
        for (long remaining = suppressed; remaining != 0L; remaining &= remaining - 1L) {
            int bit = Long.numberOfTrailingZeros(remaining);
            if (!physicallyDown.test(bit)) releaseSuppressed(bit);
        }
    }
}
