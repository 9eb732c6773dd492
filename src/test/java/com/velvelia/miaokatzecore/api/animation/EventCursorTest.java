/*
 * Exercises EventCursor, which turns a cue document and a moving play position into per-frame
 * Dispatch results. Each cursor comes from the helpers below: a document holding only
 * CAMERA_IMPULSE cues, plus two EventBudget instances. It is then driven by one start call
 * followed by advance calls whose frame numbers must never go back. A Dispatch lists the delivered
 * occurrences in time order, with ties broken by cue id. It also counts the cues skipped by late
 * policy, by expiry and by budget.
 */
package com.velvelia.miaokatzecore.api.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Cue dispatch: one-shot and loop occurrences, late policies, budgets. */
class EventCursorTest {
    static final AnimationV1.LatePolicy DROP = AnimationV1.LatePolicy.DROP, LATEST = AnimationV1.LatePolicy.LATEST;

    /**
     * Every cue has a null resource, so the documents built below can keep an empty resource set.
     */
    static AnimationV1.Cue cue(String id, long time, AnimationV1.LatePolicy policy, long validFor) {
        return new AnimationV1.Cue(id, time, AnimationV1.CueKind.CAMERA_IMPULSE, policy, validFor, null);
    }

    static AnimationV1.Document doc(long duration, AnimationV1.Cue... cues) {
        return new AnimationV1.Document("test:cues", 0, duration, 0, List.of(), List.of(cues), Collections.emptySet());
    }

    static EventCursor cursor(AnimationV1.Document doc, boolean loop, EventBudget local, EventBudget owner) {
        return new EventCursor(new EpochKey(1, 2, 3), "door", 4, doc, loop, local, owner);
    }

    static EventCursor cursor(AnimationV1.Document doc, boolean loop) {
        // The first EventBudget argument caps deliveries per frame and the second caps them per
        // second, as the budget test shows. At 16 and 1000, no test here except the budget test
        // reaches them.
        return cursor(doc, loop, new EventBudget(16, 1000), new EventBudget(16, 1000));
    }

    static List<String> ids(EventCursor.Dispatch dispatch) {
        List<String> out = new ArrayList<>();
        // Joining the id and the absolute time lets one assertion check order, identity and timing
        // together.
        for (EventCursor.Occurrence o : dispatch.events) out.add(o.cueId + "@" + o.absoluteTimeMs);
        return out;
    }

    @Test
    void oneShotCursorDeliversEachCueOnceAndAppliesLatePolicies() {
        EventCursor cursor = cursor(doc(1000, cue("z-hit", 300, LATEST, 100), cue("open", 0, LATEST, 0),
                cue("m-hit", 300, LATEST, 100)), false);
        // The cue at 0 with a zero window is delivered by start itself, since the position sits
        // exactly on it.
        assertEquals(List.of("open@0"), ids(cursor.start(0, true, 0, 0)));
        // At equal times the cues come out sorted by id, not in document order.
        assertEquals(List.of("m-hit@300", "z-hit@300"), ids(cursor.advance(350, 1, 350)));
        assertEquals(List.of(), ids(cursor.advance(999, 2, 400)));
        assertThrows(IllegalArgumentException.class, () -> cursor.advance(1000, 1, 500)); // frame went back

        EventCursor late = cursor(doc(1000, cue("drop", 100, DROP, 1000), cue("latest", 100, LATEST, 1000),
                cue("stale", 0, LATEST, 50), cue("later", 900, DROP, 0)), false);
        // Joining at 200: "drop" (time 100, DROP) counts as policyDropped. "latest" (time 100,
        // 1000 ms window) still plays, stamped with its own time of 100. "stale" is 200 ms past a
        // 50 ms window and expires, and "later" at 900 is not yet reached. All four count as
        // scanned.
        EventCursor.Dispatch dispatch = late.start(200, false, 0, 0); // joining late
        assertEquals(List.of("latest@100"), ids(dispatch));
        assertEquals(List.of(1, 1, 4), List.of(dispatch.policyDropped, dispatch.expired, dispatch.scanned));
        assertEquals(List.of("later@900"), ids(late.advance(900, 1, 700))); // once playing, DROP cues play on time
    }

    @Test
    void loopCursorCountsOccurrencesAndDropsStaleOnes() {
        EventCursor cursor = cursor(doc(1000, cue("tick", 200, LATEST, 1000),
                cue("once", 900, AnimationV1.LatePolicy.ONCE_IF_CURRENT, 1000), cue("drop", 500, DROP, 10_000)), true);
        cursor.start(0, true, 0, 0);
        assertEquals(List.of("tick@200", "drop@500", "once@900"), ids(cursor.advance(950, 1, 950)));
        // A 1400 ms jump: tick plays its latest occurrence, once belongs to the previous loop, drop spans a loop.
        EventCursor.Dispatch jump = cursor.advance(2350, 2, 2350);
        assertEquals(List.of("tick@2200"), ids(jump));
        // The loop occurrence is the loop index of the delivered time: 2200 lies in 2000..2999,
        // which is loop 2.
        assertEquals(2, jump.events.get(0).loopOccurrence);
        assertEquals(2, jump.policyDropped);

        // seekSilently moves the position to 5000 without dispatching, so nothing between 2350 and
        // 5000 is reported. The tick at 5200 is the next to play.
        cursor.seekSilently(5000);
        assertEquals(List.of(), ids(cursor.advance(5100, 3, 5100)));
        assertEquals(List.of("tick@5200"), ids(cursor.advance(5250, 4, 5250)));
        // A looping cursor refuses a cue placed exactly at the document duration.
        assertThrows(IllegalArgumentException.class, () -> cursor(doc(1000, cue("end", 1000, LATEST, 0)), true));
    }

    @Test
    void budgetsLimitDeliveriesPerFrameAndPerSecond() {
        EventCursor perFrame = cursor(doc(1000, cue("a", 0, LATEST, 0), cue("b", 0, LATEST, 0), cue("c", 0, LATEST, 0)),
                false, new EventBudget(2, 100), new EventBudget(16, 100));
        EventCursor.Dispatch capped = perFrame.start(0, true, 0, 0);
        // The per-frame cap of 2 keeps the first two cues in id order; the third is counted as
        // budgetDropped rather than delivered.
        assertEquals(List.of("a@0", "b@0"), ids(capped));
        assertEquals(1, capped.budgetDropped);

        EventCursor perSecond = cursor(doc(100, cue("beat", 0, LATEST, 100)), true, new EventBudget(5, 2), new EventBudget(5, 100));
        perSecond.start(0, true, 0, 0);
        perSecond.advance(100, 1, 100);
        // The per-second cap of 2 is used up by beat@0 from start and beat@100, so beat@200 is
        // budget-dropped.
        assertEquals(1, perSecond.advance(200, 2, 200).budgetDropped);
        assertEquals(List.of("beat@1000"), ids(perSecond.advance(1000, 3, 1000))); // the entry from t = 0 is 1000 ms old
    }
}
