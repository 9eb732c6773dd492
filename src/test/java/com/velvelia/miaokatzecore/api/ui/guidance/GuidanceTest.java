package com.velvelia.miaokatzecore.api.ui.guidance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.ui.component.UiRect;
import com.velvelia.miaokatzecore.api.ui.component.UiRenderer;

/** Caption placement and the guidance overlay drawn through a UiRenderer. */
class GuidanceTest {
    static final class Recorder implements UiRenderer {
        final List<String> calls = new ArrayList<>();

        @Override public void fill(UiRect r, int color) { calls.add(String.format("fill %s,%s,%s,%s %08X", r.x, r.y, r.width, r.height, color)); }
        @Override public void text(String text, double x, double y, int color) { calls.add("text " + text + " " + x + "," + y); }
        @Override public void pushClip(UiRect r) { calls.add("push " + r.x + "," + r.y + "," + r.width + "," + r.height); }
        @Override public void popClip() { calls.add("pop"); }
    }

    static final UiRect ANCHOR = new UiRect(100, 100, 40, 20), VIEWPORT = new UiRect(0, 0, 400, 300);

    static List<String> render(String title, long time, boolean click) {
        Recorder recorder = new Recorder();
        GuidanceRenderer.render(recorder, ANCHOR, VIEWPORT, title, "Some detail", time, click);
        return recorder.calls;
    }

    @Test
    void captionGoesBesideTheAnchorAvoidingReservedAreas() {
        assertRect(148, 95, 80, 30, GuidanceLayout.place(ANCHOR, VIEWPORT, 80, 30));
        assertRect(12, 95, 80, 30, GuidanceLayout.place(ANCHOR, VIEWPORT, 80, 30, new UiRect(150, 80, 100, 60)));
        // Too wide: shrunk to the padded viewport, so the side slots collapse onto the anchor and below wins.
        assertRect(4, 38, 92, 30, GuidanceLayout.place(new UiRect(40, 10, 20, 20), new UiRect(0, 0, 100, 300), 120, 30));
        assertNull(GuidanceLayout.place(ANCHOR, new UiRect(0, 0, 30, 300), 120, 30));
        assertThrows(IllegalArgumentException.class, () -> GuidanceLayout.place(ANCHOR, VIEWPORT, 0, 30));
    }

    @Test
    void overlayDrawsHighlightAndCaptionInsideViewportClip() {
        assertEquals(List.of("push 0.0,0.0,400.0,300.0",
                // the pulse is half way at t = 0: alpha 165 + 45
                "fill 100.0,100.0,40.0,2.0 D2F2CE91", "fill 100.0,118.0,40.0,2.0 D2F2CE91",
                "fill 100.0,102.0,2.0,16.0 D2F2CE91", "fill 138.0,102.0,2.0,16.0 D2F2CE91",
                "push 148.0,93.0,82.0,34.0", "fill 148.0,93.0,82.0,34.0 E634302A",
                "fill 148.0,93.0,82.0,1.0 D2F2CE91", "fill 148.0,93.0,2.0,34.0 D2F2CE91",
                "text Title 155.0,98.0", "text Some detail 155.0,112.0", "pop", "pop"), render("Title", 0, false));
        assertTrue(render("A".repeat(100), 0, false).contains("text " + "A".repeat(33) + "... 155.0,98.0")); // cut to 218 px

        Recorder offscreen = new Recorder();
        GuidanceRenderer.render(offscreen, new UiRect(500, 500, 10, 10), VIEWPORT, "t", "d", 0, true);
        assertEquals(List.of("push 0.0,0.0,400.0,300.0", "pop"), offscreen.calls);

        List<String> early = render("T", 600, true);
        assertTrue(early.contains("fill 99.0,99.0,7.0,1.0 FFF2CE91")); // click corners one pixel out
        assertTrue(early.contains("fill 124.8,111.0,1.0,1.0 FFFFE7B4")); // pointer tip at 62% / 55% of the anchor
        // the pointer's fill rows lie over all its outline rows, the last one included
        assertTrue(early.indexOf("fill 124.8,111.0,1.0,1.0 FFFFE7B4")
            > early.indexOf(early.stream().filter(call -> call.startsWith("fill 123.8,121.0,8.0,2.0 ")).findFirst().get()));
        assertTrue(render("T", 800, true).contains("fill 120.8,107.0,12.0,12.0 70EAB85F")); // pressed
        assertTrue(render("T", 1400, true).stream().noneMatch(call -> call.endsWith("FFF2CE91"))); // corners gone
    }

    static void assertRect(double x, double y, double width, double height, UiRect rect) {
        assertEquals(List.of(x, y, width, height), List.of(rect.x, rect.y, rect.width, rect.height));
    }
}
