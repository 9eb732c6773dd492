package com.velvelia.miaokatzecore.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Drag, wheel and pointer-capture rules the camera input rests on. */
class CameraInputRulesTest {
    @Test
    void rotateDragStartsPastItsThresholdAndOtherwiseCountsAsAClick() {
        CameraDragGesture drag = new CameraDragGesture();
        drag.begin(10, 10, 4.0);
        assertFalse(drag.move(12, 12), "8 is not past 16");
        assertTrue(drag.move(13, 13));
        // The first delta includes the travel made below the threshold.
        assertEquals(3, drag.deltaX());
        assertFalse(drag.click());
        drag.begin(0, 0, 4.0);
        drag.move(1, 1);
        assertTrue(drag.click());
    }

    @Test
    void wheelStepsZoomExponentiallyWithinTheLimit() {
        CameraSettings.Navigation legacy = CameraSettings.Navigation.builder().build();
        assertEquals(1.21, CameraWheel.factor(240, legacy, true), 1e-9);
        assertEquals(1 / 1.21, CameraWheel.factor(-240, legacy, false), 1e-9);
        CameraSettings.Navigation auto = CameraSettings.Navigation.builder()
                .wheelDeltaUnit(CameraSettings.Navigation.WheelDeltaUnit.AUTO).wheelZoomLimit(2.0).build();
        assertEquals(1.1, CameraWheel.factor(1, auto, true), 1e-9);
        assertEquals(2.0, CameraWheel.factor(50, auto, true), 1e-9);
        assertEquals(Math.pow(1.1, 50 / 120.0), CameraWheel.factor(50, auto, false), 1e-9);
    }

    @Test
    void suppressedButtonsSwallowTheirReleaseAndStaleCapturesAreRefused() {
        CameraPointerState pointer = new CameraPointerState();
        Object world = new Object();
        assertFalse(pointer.capture(0, 1L, 2L, world), "a frame of an older owner epoch");
        assertTrue(pointer.captured());
        assertFalse(pointer.consumeSuppressed(0, true), "a new press clears the bit and passes");
        assertFalse(pointer.captured());
        assertTrue(pointer.capture(1, 2L, 2L, world));
        pointer.cancel();
        assertTrue(pointer.consumeSuppressed(-1, false), "motion while only suppression remains");
        assertTrue(pointer.consumeSuppressed(1, false), "the cancelled button's release");
        assertFalse(pointer.captured());
        pointer.suppress(3);
        pointer.reconcile(button -> false);
        assertFalse(pointer.captured());
    }
}
