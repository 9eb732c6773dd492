/*
 * Turns raw mouse events into camera gestures: HUD clicks, drag to rotate, drag to pan and wheel
 * zoom. A CameraPointerState holds the one captured button and a set of suppressed buttons. event
 * first runs maintain, which cancels gestures on a change of window focus, of field_74319_N, or of
 * session or owner, and frees or restores the native cursor. Suppressed events are then swallowed,
 * a captured button routes moves to rotation, panning or the HUD, and an uncaptured press may
 * start a capture. endTick cancels a capture whose button is up and releases suppressed buttons
 * that are up.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.client.camera.hud.CameraHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Active and suppressed pointer ownership plus the native camera cursor. */
final class CameraInputState {
    /** True when the LWJGLX mouse wrapper is on the classpath. */
    private static final boolean UNIT_WHEEL = CameraInputState.class.getClassLoader()
            .getResource("org/lwjglx/input/Mouse.class") != null;
    private final CameraPointerState pointer = new CameraPointerState();
    private final CameraDragGesture rotation = new CameraDragGesture();
    /**
     * Capture mode: 0 sends every event to the HUD, 1 pans and 2 rotates.
     */
    private int navigating;
    /**
     * Long.MIN_VALUE means no exclusive-keyboard owner has been seen, so a new owner epoch
     * triggers exactly one func_74506_a call.
     */
    private long exclusiveEpoch = Long.MIN_VALUE;
    private int lastX;
    private int lastY;
    private boolean cursorSaved;
    private boolean cursorWasGrabbed;
    private boolean hudHidden;
    private boolean windowActive;

    void maintain(Minecraft mc, CameraSession session, CameraFrame frame) {
        boolean activeWindow = CameraSession.windowActive();
        // On a focus change in a valid session, the gesture is cancelled and every button still
        // held is suppressed, so its later release is swallowed.
        if (windowActive != activeWindow) {
            windowActive = activeWindow;
            if (session.valid(mc)) {
                cancel();
                KeyBinding.func_74506_a();
                if (Mouse.isCreated()) {
                    for (int button = 0; button < Mouse.getButtonCount(); button++) {
                        if (Mouse.isButtonDown(button)) pointer.suppress(button);
                    }
                }
            }
        }
        if (hudHidden != mc.field_71474_y.field_74319_N) {
            hudHidden = mc.field_71474_y.field_74319_N;
            cancel();
        }
        if (session.interactive(mc) && session.settings().input().exclusiveKeyboard()) {
            long epoch = session.owner().epoch;
            if (exclusiveEpoch != epoch) {
                KeyBinding.func_74506_a();
                exclusiveEpoch = epoch;
            }
        } else {
            exclusiveEpoch = Long.MIN_VALUE;
        }
        // Drops a capture when the session stops being interactive, the frame is gone or no longer
        // matches, or the frame's owner epoch or mc.field_71441_e differs from what was captured.
        if (pointer.button() >= 0 && (!session.interactive(mc) || frame == null
                || !session.matches(frame, mc) || !pointer.matches(frame.ownerEpoch(), mc.field_71441_e))) {
            cancel();
        }
        if (session.interactive(mc) && session.settings().input().freeCursor()) {
            // The grab state is recorded only once, so later ticks do not overwrite it with the
            // false caused by ungrabbing here. restoreCursor consumes the record.
            if (!cursorSaved) {
                cursorWasGrabbed = Mouse.isGrabbed();
                cursorSaved = true;
            }
            if (Mouse.isGrabbed()) Mouse.setGrabbed(false);
        } else if (!session.valid(mc) || session.settings() == null
                || !session.settings().input().freeCursor()) restoreCursor(mc);
    }

    boolean event(Minecraft mc, CameraSession session, CameraFrame frame,
            CameraSettings settings) {
        int eventButton = Mouse.getEventButton();
        boolean pressed = Mouse.getEventButtonState();
        int eventX = Mouse.getEventX();
        int eventY = Mouse.getEventY();
        int wheel = Mouse.getEventDWheel();
        maintain(mc, session, frame);
        // A suppressed button's release, or a move while only suppressed buttons remain, is
        // consumed here and never reaches the camera.
        if (pointer.consumeSuppressed(eventButton, pressed)) return true;
        if (!session.interactive(mc) || frame == null || settings == null
                || !session.matches(frame, mc)) return false;
        CameraControls controls = session.controls();
        if (pointer.button() >= 0) {
            int capturedButton = pointer.button();
            // Other buttons pressed during a capture are suppressed so that their releases are
            // swallowed as well.
            if (eventButton >= 0 && eventButton != capturedButton && pressed) {
                pointer.suppress(eventButton);
            }
            if (navigating != 0) {
                if (eventButton < 0) {
                    if (navigating == 2) {
                        if (rotation.move(eventX, eventY)) {
                            rotate(frame, settings.navigation(), controls,
                                    rotation.deltaX(), rotation.deltaY());
                        }
                    } else {
                        // Converts pixel motion into world units along the frame basis, negated so
                        // the view follows the cursor. With halfWidth 10 and displayWidth 200, a
                        // 20 px move right gives dx = -2*20*10/200 = -2.0 along the right axis.
                        double dx = -2.0 * (eventX - lastX) * frame.projection().halfWidth()
                                / frame.displayWidth();
                        double dy = -2.0 * (eventY - lastY) * frame.projection().halfHeight()
                                / frame.displayHeight();
                        controls.panWorld(
                                dx * frame.basis().rightX() + dy * frame.basis().upX(),
                                dx * frame.basis().rightY() + dy * frame.basis().upY(),
                                dx * frame.basis().rightZ() + dy * frame.basis().upZ());
                    }
                }
            } else {
                CameraHud.pointer(frame, settings, controls, eventX, eventY, eventButton, pressed, wheel);
            }
            lastX = eventX;
            lastY = eventY;
            // Releasing the captured button ends the gesture. Other buttons' events stay inside
            // the capture.
            if (eventButton == capturedButton && !pressed) {
                if (navigating == 2) {
                    // Apply the final release position before the click callback runs.
                    if (rotation.move(eventX, eventY) && (rotation.deltaX() != 0 || rotation.deltaY() != 0)) {
                        rotate(frame, settings.navigation(), controls, rotation.deltaX(), rotation.deltaY());
                    }
                }
                boolean click = navigating == 2 && rotation.click();
                // The owner is read before finish, and the click callback fires only if that owner
                // is still active and the session is still interactive.
                WorldCameras.Entry clickOwner = session.owner();
                pointer.releaseSuppressed(capturedButton);
                finish();
                if (click && clickOwner.active() && session.interactive(mc)) {
                    clickOwner.source.rotationClick(capturedButton, eventX, eventY);
                }
            }
            return true;
        }
        // With nothing captured the HUD gets the first chance, and a press it accepts captures the
        // button in mode 0.
        boolean hit = CameraHud.pointer(frame, settings, controls, eventX, eventY, eventButton, pressed, wheel);
        if (hit) {
            if (eventButton >= 0 && pressed) capture(session, frame, mc, eventButton, 0, eventX, eventY);
            return true;
        }
        CameraSettings.Navigation navigation = settings.navigation();
        // Rotation starts only on the configured button, with the optional Control exclusion and
        // modifier key satisfied, and only if at least one enabled axis is supported by the
        // controls.
        if (pressed && eventButton >= 0 && eventButton == navigation.rotateButton()
                && (!navigation.rotateExcludesControl() || !controlDown())
                && (navigation.rotateKey() == 0 || Keyboard.isKeyDown(navigation.rotateKey()))
                && ((navigation.yaw() && controls.supports(CameraControl.YAW))
                || (navigation.pitch() && controls.supports(CameraControl.PITCH)))) {
            capture(session, frame, mc, eventButton, 2, eventX, eventY);
            return true;
        }
        if (eventButton >= 0 && eventButton == navigation.panButton() && pressed
                && (!navigation.panExcludesControl() || !controlDown())
                && settings.navigation().pan() && controls.supports(CameraControl.PAN)) {
            capture(session, frame, mc, eventButton, 1, eventX, eventY);
            return true;
        }
        if (wheel != 0 && settings.navigation().zoom()
                && controls.supports(CameraControl.ZOOM)
                && wheelZoom(navigation.wheelZoom())) {
            // Current scale is scaledWidth over the projection width. For example, 400 / (2*50) =
            // 4, and a wheel factor of 1.25 gives a target of 5 before clamping to minScale and
            // maxScale, so zoom receives 1.25.
            double current = frame.scaledWidth() / (2.0 * frame.projection().halfWidth());
            double target = Math.max(settings.navigation().minScale(),
                    Math.min(settings.navigation().maxScale(),
                            current * CameraWheel.factor(wheel, navigation, UNIT_WHEEL)));
            controls.zoom(target / current);
            return true;
        }
        return false;
    }

    /**
     * DIRECT always zooms, and DIRECT_EXCEPT_ALT zooms unless an Alt key is down. Any other policy
     * requires a Control key.
     */
    private static boolean wheelZoom(CameraSettings.Navigation.WheelZoom policy) {
        switch (policy) {
            case DIRECT:
                return true;
            case DIRECT_EXCEPT_ALT:
                return !Keyboard.isKeyDown(Keyboard.KEY_LMENU)
                        && !Keyboard.isKeyDown(Keyboard.KEY_RMENU);
            default:
                return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)
                        || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        }
    }

    private static boolean controlDown() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    private static void rotate(CameraFrame frame, CameraSettings.Navigation navigation, CameraControls controls,
            int dx, int dy) {
        // The per-pixel rate is rescaled from scaled to display pixels. Pitch is clamped as an
        // absolute angle and then passed as a delta: at 30 degrees with a 0.5 rate, dy 300 would
        // give -120, which clamps to minPitch -80 for a delta of -110.
        double sensitivity = navigation.rotationDegreesPerPixel() * frame.scaledWidth()
                / frame.displayWidth();
        double yaw = navigation.yaw() && controls.supports(CameraControl.YAW)
                ? dx * sensitivity : 0.0;
        double pitch = 0.0;
        if (navigation.pitch() && controls.supports(CameraControl.PITCH)) {
            double current = frame.pose().pitchDegrees();
            pitch = Math.max(navigation.minPitch(),
                    Math.min(navigation.maxPitch(), current - dy * sensitivity)) - current;
        }
        controls.rotate(yaw, pitch);
    }

    private void capture(CameraSession session, CameraFrame frame, Minecraft mc, int pressedButton,
            int mode, int x, int y) {
        // A press that cannot capture, because the session is not interactive or the frame's epoch
        // is stale, is suppressed so its release is swallowed too.
        if (!session.interactive(mc)) {
            pointer.suppress(pressedButton);
            return;
        }
        if (!pointer.capture(pressedButton, frame.ownerEpoch(), session.owner().epoch, mc.field_71441_e)) return;
        navigating = mode;
        if (mode == 2) {
            // The click threshold is converted from scaled units into display pixels, the space
            // that the event coordinates use.
            rotation.begin(x, y, session.settings().navigation().rotationClickThreshold()
                    * frame.displayWidth() / frame.scaledWidth());
        }
        lastX = x;
        lastY = y;
    }

    boolean captured() {
        return pointer.captured();
    }

    /** Ends the pointer gesture without interrupting the preview's lifetime. */
    void cancel() {
        pointer.cancel();
        finish();
        CameraHud.cancel();
    }

    private void finish() {
        pointer.finish();
        navigating = 0;
    }

    void endTick() {
        // Cancel a capture whose button is no longer physically held.
        if (pointer.button() >= 0 && !Mouse.isButtonDown(pointer.button())) cancel();
        // Suppressed bits for buttons no longer physically held are cleared, so a release missed
        // during lost focus cannot keep a button blocked.
        pointer.reconcile(Mouse::isButtonDown);
    }

    // Regrabs the mouse if it was grabbed before the camera freed it.
    void restoreCursor(Minecraft mc) {
        // Acts once per saved state. The mouse is regrabbed only if it was grabbed before and
        // field_71462_r is null, field_71415_G is set, field_71441_e exists and the window is
        // active.
        if (!cursorSaved) return;
        cursorSaved = false;
        if (cursorWasGrabbed && mc.field_71462_r == null && mc.field_71415_G
                && mc.field_71441_e != null && CameraSession.windowActive()) {
            mc.field_71417_B.func_74372_a();
        }
    }
}
