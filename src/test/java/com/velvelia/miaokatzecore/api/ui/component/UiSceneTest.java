/*
 * Exercises the retained UI through UiScene: layout of row, column and grid panels, hit testing,
 * pointer capture and event bubbling, wheel scrolling and focus scrolling, keyboard focus and text
 * editing, painting through a recording UiRenderer, and disposal on removal. Nodes are built with
 * UiNode's fluent setters and joined into one tree under the scene, whose ids must be unique.
 * Layout must run before hit testing or rendering.
 */
package com.velvelia.miaokatzecore.api.ui.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.ui.CanvasTransform;

/** Retained UI: layout, hit testing, pointer and key input, scrolling, focus, painting and disposal. */
class UiSceneTest {
    /**
     * Turns each renderer call into a string, so the whole paint sequence can be compared in one
     * assertion.
     */
    static final class Recorder implements UiRenderer {
        final List<String> calls = new ArrayList<>();

        @Override public void fill(UiRect r, int color) { calls.add(String.format("fill %s,%s,%s,%s %08X", r.x, r.y, r.width, r.height, color)); }
        @Override public void text(String text, double x, double y, int color) { calls.add("text " + text + " " + x + "," + y); }
        @Override public void pushClip(UiRect rect) { calls.add("push"); }
        @Override public void popClip() { calls.add("pop"); }
        @Override public void end() { calls.add("end"); }
    }

    @Test
    void layoutPlacesRowColumnAndGridChildren() {
        // A size of -1 leaves that axis automatic, so a has a fixed width of 40 and takes its
        // height from the row.
        UiNode a = UiNode.panel("a").size(40, -1), b = UiNode.panel("b");
        UiNode row = UiNode.panel("row").layout(UiNode.Layout.ROW).gap(5).size(-1, 50)
                .add(a).add(b).add(UiNode.panel("hidden").visible(false)).add(UiNode.panel("c"));
        UiNode g2 = UiNode.panel("g2").size(-1, 40), g4 = UiNode.panel("g4");
        UiNode grid = UiNode.panel("grid").layout(UiNode.Layout.GRID).gridColumns(3).gap(6)
                .add(UiNode.panel("g1")).add(g2).add(UiNode.panel("g3")).add(g4);
        // Padding 10 leaves 300 of width; the row takes y 10 to 60, and with a gap of 4 the grid
        // starts at y 64.
        new UiScene(UiNode.panel("root").layout(UiNode.Layout.COLUMN).padding(10).gap(4).add(row).add(grid)).layout(320, 200);
        assertRect(10, 10, 40, 50, a.bounds());
        assertRect(55, 10, 125, 50, b.bounds()); // automatic children share what is left: (300 - 40 - 2 * 5) / 2
        assertRect(112, 64, 96, 40, g2.bounds()); // cells of (300 - 2 * 6) / 3
        // The grid row is as tall as g2, its tallest cell, so g4 starts at 64 + 40 + 6 = 110.
        assertRect(10, 110, 96, 24, g4.bounds()); // next row below the tallest cell
    }

    @Test
    void pointerPressAndReleaseClickOnlyInsideTheButton() {
        int[] clicks = new int[1];
        List<String> log = new ArrayList<>();
        UiNode button = UiNode.button("ok", "OK", () -> clicks[0]++).bounds(10, 10, 60, 20);
        UiNode off = UiNode.button("off", "Off", () -> clicks[0] += 100).bounds(100, 10, 60, 20).enabled(false);
        // The label is added after the button and covers it, which checks that labels are skipped
        // by hit testing.
        UiNode root = UiNode.panel("root").add(button).add(UiNode.label("tip", "on top").bounds(10, 10, 60, 20)).add(off);
        // localX is relative to the node whose handler runs: 20 - 10 = 10 on the button, 20 on the
        // root.
        root.on(UiEvent.Type.DOWN, e -> log.add("root:" + e.target.id + "@" + e.localX()));
        button.on(UiEvent.Type.DOWN, e -> log.add("button@" + e.localX()));
        UiScene scene = new UiScene(root);
        scene.layout(200, 100);

        assertSame(button, scene.hitTest(20, 15)); // the label lets the pointer through
        assertSame(root, scene.hitTest(120, 15)); // a disabled node is never hit
        assertTrue(scene.pointerDown(20, 15, 0));
        assertTrue(scene.pointerUp(20, 15, 0));
        assertEquals(1, clicks[0]);
        assertEquals(List.of("button@10.0", "root:ok@20.0"), log); // bubbles from target to root

        scene.pointerDown(20, 15, 0);
        // After a press the button holds the pointer, so a move far outside still goes to it and
        // counts as handled.
        assertTrue(scene.pointerMove(150, 80)); // captured
        scene.pointerUp(150, 80, 0);
        button.on(UiEvent.Type.DOWN, UiEvent::consume);
        scene.pointerDown(20, 15, 0);
        scene.pointerUp(20, 15, 0);
        assertEquals(1, clicks[0]); // released outside, then a consumed press: no click
        // The two earlier presses logged two entries each.
        assertEquals(4, log.size()); // the consumed press never reached the root

        scene.transform(new CanvasTransform(0, 0, 10, 0, 2).compose(new CanvasTransform(0, 0, 90, 50, 1)));
        // Hit testing maps the point back through the scene transform, so screen point 140,80
        // still finds the button.
        assertSame(button, scene.hitTest(140, 80));
    }

    @Test
    void wheelScrollsNearestScrollableAncestorAndFocusScrollsIntoView() {
        // Padding 5 on a height of 50 leaves a 40-high viewport for the items.
        UiNode list = UiNode.panel("list").layout(UiNode.Layout.COLUMN).scrollable(true).padding(5).size(-1, 50);
        for (int i = 0; i < 6; i++) list.add(UiNode.button("item" + i, "Item " + i, null).size(-1, 20));
        UiNode root = UiNode.panel("root").layout(UiNode.Layout.COLUMN).scrollable(true).add(list).add(UiNode.panel("filler").size(-1, 300));
        UiScene scene = new UiScene(root);
        scene.layout(200, 200);
        assertEquals(80, list.maxScrollY()); // 6 * 20 of content in a 40 high viewport
        // The wheel delta is capped at the maximum scroll, so 1000 stops at 80.
        assertTrue(scene.scroll(10, 10, 1000));
        assertEquals(80, list.scrollY());
        // The root can also scroll, since its 50 + 300 of content is taller than 200.
        assertTrue(scene.scroll(10, 10, 10));
        assertEquals(10, root.scrollY()); // the list is at its limit and passes the wheel on

        scene.focus(scene.find("item0"));
        // Focusing item0 scrolls back only as far as needed to show it, which here is the top.
        assertEquals(0, list.scrollY()); // scrolled just far enough to show the item
    }

    @Test
    void keyboardMovesFocusAndEditsText() {
        int[] clicks = new int[1];
        List<String> changes = new ArrayList<>();
        UiNode first = UiNode.button("first", "1", () -> clicks[0]++), input = UiNode.textInput("input", "abc", changes::add);
        UiScene scene = new UiScene(UiNode.panel("root").add(first).add(UiNode.button("off", "x", null).enabled(false)).add(input));
        // Tab moves focus forward to the first focusable node.
        scene.keyTyped('\t', 15, false, false);
        assertSame(first, scene.focused());
        // Enter clicks the focused button.
        scene.keyTyped('\r', 28, false, false);
        assertEquals(1, clicks[0]);
        // With the shift flag, tab moves backwards and wraps around from the first node.
        scene.keyTyped('\t', 15, true, false);
        assertSame(input, scene.focused()); // backwards, skipping the disabled button

        scene.focus(input);
        // The caret is at the end, so 'd' gives "abcd", the first change reported.
        scene.keyTyped('d', 32, false, false);
        scene.keyTyped((char) 0, 203, true, false); // shift + left
        assertEquals("d", scene.selectedText());
        // Typing replaces the selected "d", which gives "abcX".
        scene.keyTyped('X', 45, true, false);
        scene.keyTyped((char) 0, 199, false, false); // home, then delete and backspace
        // Delete at the start removes 'a' and gives "bcX".
        scene.keyTyped((char) 0, 211, false, false);
        scene.keyTyped((char) 8, 14, false, false); // nothing before the caret: no change
        assertEquals(List.of("abcd", "abcX", "bcX"), changes);
        // With the last flag set, 'a' selects the whole text, which insertText then replaces.
        scene.keyTyped('a', 30, false, true);
        // The limit applies to input after this point: "1\n23" loses its newline and is cut to
        // "12".
        input.maxLength(2);
        scene.insertText("1\n23");
        assertEquals("12", input.text()); // replaces the selection; control characters dropped, extra input cut
    }

    @Test
    void paintResolvesStateStylesAndBalancesClips() {
        // Each paint sets background, border and text colours; the five paints make it visible
        // which state a node resolved to.
        UiStyle style = new UiStyle(paint(1), paint(2), paint(3), paint(4), paint(5));
        UiNode group = UiNode.panel("group").bounds(0, 0, 20, 20).style(new UiStyle(new UiStyle.Paint(0, 0xFF000009, 0)))
                .add(UiNode.button("inner", "", null).bounds(0, 0, 10, 10).style(style));
        UiScene scene = new UiScene(UiNode.panel("root").style(new UiStyle(new UiStyle.Paint(0, 0, 0))).add(group)
                .add(UiNode.button("chosen", "", null).bounds(30, 0, 10, 10).style(style).selected(true))
                .add(UiNode.label("tip", "hi").bounds(50, 0, 40, 20)));
        // Disabling the group after the tree is built also changes the state of its child at paint
        // time.
        group.enabled(false);
        Recorder recorder = new Recorder();
        scene.layout(100, 100);
        scene.render(recorder);
        // Every node paints inside its own push and pop clip pair, and one end call closes the
        // frame.
        assertEquals(List.of("push", "pop",
                "push", "fill 0.0,0.0,20.0,1.0 FF000009", "fill 0.0,19.0,20.0,1.0 FF000009",
                "fill 0.0,0.0,1.0,20.0 FF000009", "fill 19.0,0.0,1.0,20.0 FF000009", "pop",
                "push", "fill 0.0,0.0,10.0,10.0 FF000005", "pop", // disabled through its parent
                "push", "fill 30.0,0.0,10.0,10.0 FF000004", "pop",
                "push", "text hi 54.0,5.5", "pop", "end"), recorder.calls);
    }

    @Test
    void treeRulesAndDisposal() {
        UiNode root = UiNode.panel("root"), child = UiNode.button("child", "c", null), leaf = UiNode.panel("leaf");
        List<String> disposed = new ArrayList<>();
        // The leaf's callback throws after logging, which checks that the others still run.
        child.add(leaf.onDispose(() -> { disposed.add("leaf"); throw new IllegalStateException("leaf"); })).onDispose(() -> disposed.add("child"));
        UiScene scene = new UiScene(root.add(child));
        // The leaf is already in the scene, so a second node with id "leaf" is refused.
        assertThrows(IllegalArgumentException.class, () -> root.add(UiNode.panel("leaf"))); // ids are unique per scene

        scene.focus(child);
        // Removal disposes the subtree children first, runs every callback, then rethrows the
        // failure and clears focus from the removed node.
        assertThrows(IllegalStateException.class, () -> root.remove(child));
        assertEquals(List.of("leaf", "child"), disposed); // a failing callback does not stop the others
        assertNull(scene.focused());
        assertThrows(IllegalStateException.class, () -> root.add(child)); // removed nodes are disposed
    }

    static UiStyle.Paint paint(int background) {
        // Adds full alpha, so the test can pass small numbers as background colours.
        return new UiStyle.Paint(0xFF000000 | background, 0, 0);
    }

    static void assertRect(double x, double y, double width, double height, UiRect rect) {
        // Compares all four values as one list, so a failure shows the whole rectangle.
        assertEquals(List.of(x, y, width, height), List.of(rect.x, rect.y, rect.width, rect.height));
    }
}
