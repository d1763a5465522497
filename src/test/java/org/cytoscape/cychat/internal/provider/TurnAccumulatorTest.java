/*
 * Feeds a TurnAccumulator two tool calls, usage from two rounds and two served-model values, then
 * reads the LoopResult from toResult. It checks trace renumbering, collected code, summed tokens
 * and which model name is kept.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;
import org.junit.jupiter.api.Test;

class TurnAccumulatorTest {
    private static RunPythonTraceEvent event(String code) {
        // The dispatcher numbers each call's events from 0.
        return new RunPythonTraceEvent(0, 1L, "s", code, "{}", true, null, 5L);
    }

    @Test
    void traceEventsAreNumberedByTheirPlaceInTheTurn() {
        TurnAccumulator turn = new TurnAccumulator();
        // Each call passes its successful code and its trace events. Both events carry index 0, as
        // the dispatcher would give them.
        turn.recordToolCall(List.of(), List.of("a"), List.of(event("a")));
        turn.recordToolCall(List.of(), List.of("b"), List.of(event("b")));
        turn.recordLlmCall(10);
        turn.addUsage(100, 20);
        // Usage accumulates: 100 + 50 prompt tokens and 20 + 5 completion tokens.
        turn.addUsage(50, 5);
        turn.recordServedModel("m-1");
        // An empty model name does not replace the one already recorded.
        turn.recordServedModel("");

        LoopResult r = turn.toResult("done");
        // The indexes are rewritten to 0 and 1 by position across the turn.
        assertEquals(List.of(0, 1), r.traceEvents.stream().map(e -> e.index).toList());
        assertEquals(List.of("a", "b"), r.successfulPythonCode);
        assertEquals(150, r.promptTokens);
        assertEquals(25, r.completionTokens);
        assertEquals("m-1", r.servedModel);
    }
}
