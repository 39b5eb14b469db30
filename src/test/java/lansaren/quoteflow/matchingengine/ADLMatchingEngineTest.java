/*
 * Checks ADLMatchingEngine by sending order requests and comparing the exact order events and
 * market data packages it emits with one-line summaries. Request builders, the Tape and the shared
 * clock slot come from QFMatchingEngineTest. Each test sends a batch through send, then drains the
 * Tape, so each assertion sees only that batch's output. Expiry cases move the simulated clock
 * instead of waiting.
 */
package lansaren.quoteflow.matchingengine;

import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.attrs;
import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.cancel;
import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.limit;
import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.order;
import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.pkg;
import static lansaren.quoteflow.matchingengine.QFMatchingEngineTest.replace;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;

import org.junit.jupiter.api.Test;

import rtmath.containers.SimulatedTimeProvider;

class ADLMatchingEngineTest {
    /**
     * Storing the clock in the shared CLOCK slot makes the static builders stamp requests with
     * this instance's time. Initializers run top to bottom, so the clock exists before the engine
     * is built with it.
     */
    private final SimulatedTimeProvider clock = QFMatchingEngineTest.CLOCK[0] = new SimulatedTimeProvider(QFMatchingEngineTest.START);
    private final QFMatchingEngineTest.Tape tape = new QFMatchingEngineTest.Tape();
    private final ADLMatchingEngine engine = tape.attach(new ADLMatchingEngine("AAPL", QFMatchingEngineTest.EX, clock, 99));

    private void send(TradeApiRequestInfo... requests) {
        for (TradeApiRequestInfo r : requests) engine.sendRequest(r);
    }

    @Test
    void ordersOnBothSidesMatchAndMistakesAreRejected() {
        // b1 buys 7 up to 100.5 while the best ask is s2 at 100, so 5 trade at 100 and 2 rest as a
        // bid at 100.5. s1 at 101 is not reached.
        send(limit("s1", Side.SELL, 5, 101, "t1"), order("s2", Side.SELL, 5, 100.0, null, TimeInForce.DAY, "t1"), limit("b1", Side.BUY, 7, 100.5, "t2"));
        assertEquals(List.of("New s1", "New s2", "New b1", "Trade b1 5@100 cum=5 rem=2 t2", "Trade s2 5@100 cum=5 rem=0 t1"), tape.takeEvents());
        assertEquals(List.of("Add s1 ASK 5@101", "Add s2 ASK 5@100", "Trade b1/s2 5@100, Add b1 BID 2@100.5"), tape.takeMd());

        // b1 is still live, so reusing its id is rejected. b2 from t1 would cross t1's own ask s1
        // and is cancelled unfilled.
        send(limit("b1", Side.BUY, 1, 99, "t2"), cancel("nope"), limit("b2", Side.BUY, 2, 101, "t1"));
        assertEquals(List.of("Reject b1: Attempt to send order with existing Id: b1", "CancelReject nope",
                "New b2", "Cancel b2 cum=0 rem=2: Self trading prevention."), tape.takeEvents());

        assertEquals("Snapshot:Add s1 ASK 5@101, Add b1 BID 2@100.5", pkg(engine.getSnapshot()));
        send(order("m1", Side.BUY, 6, null, null, TimeInForce.GOOD_TILL_CANCEL, "t2"));
        assertEquals(List.of("New m1", "Trade m1 5@101 cum=5 rem=1 t2", "Trade s1 5@101 cum=5 rem=0 t1",
                "Cancel m1 cum=5 rem=1: Insufficient volume on the opposite side of the book."), tape.takeEvents());
        assertEquals(List.of("Trade m1/s1 5@101"), tape.takeMd());
    }

    @Test
    void fillOrKillMarketOrdersSeeCancelledAndResizedOrdersGone() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("s2", Side.SELL, 2, 102, "t1"), cancel("s1"));
        tape.takeEvents();
        send(order("f1", Side.BUY, 3, null, null, TimeInForce.FILL_OR_KILL, "t2"));
        // Only s2's 2 is still offered, short of 3, so f1 is cancelled unfilled. Counting the
        // cancelled s1 would give 7 and a fill.
        assertEquals(List.of("New f1", "Cancel f1 cum=0 rem=3: Insufficient volume on the opposite side of the book."), tape.takeEvents());

        send(cancel("s2"), limit("R", Side.SELL, 10, 110, "t5"), attrs(limit("X", Side.SELL, 10, 100, "t5"), 1384, "R"), limit("b1", Side.BUY, 4, 100, "t6"));
        tape.takeEvents();
        send(order("f2", Side.BUY, 14, null, null, TimeInForce.FILL_OR_KILL, "t2"));
        // After b1 takes 4 from X, both X and R have 6, and 12 falls short of 14. Counting R at
        // its original 10 would give 16.
        assertEquals(List.of("New f2", "Cancel f2 cum=0 rem=14: Insufficient volume on the opposite side of the book."), tape.takeEvents());
    }

    @Test
    void relatedOrderShrinksWithFillsAndGoesWithItsOrder() {
        send(limit("R", Side.SELL, 10, 110, "t5"), attrs(limit("X", Side.SELL, 10, 100, "t5"), 1384, "R"));
        tape.takeEvents();
        tape.takeMd();
        send(limit("b1", Side.BUY, 4, 100, "t6"));
        // One fill of 4 on X also reports a trade for R at R's own price 110, leaving both with 6.
        assertEquals(List.of("New b1", "Trade b1 4@100 cum=4 rem=0 t6", "Trade X 4@100 cum=4 rem=6 t5", "Trade R 4@110 cum=4 rem=6 t5"), tape.takeEvents());
        assertEquals(List.of("Trade b1/X 4@100, MODIFY R 6@110"), tape.takeMd());

        send(cancel("X"));
        assertEquals("Cancel R cum=4 rem=6: Cancel related order.", tape.takeEvents().get(1));
        assertEquals(List.of("CANCEL X 6@100, CANCEL R 6@110"), tape.takeMd());

        send(limit("R2", Side.SELL, 10, 110, "t5"), attrs(limit("Y", Side.SELL, 10, 100, "t5"), 1384, "R2"), limit("b2", Side.BUY, 10, 100, "t6"));
        // Index 5 comes after New R2, New Y, New b2 and the two trade reports. Fully filling Y
        // cancels R2 with nothing filled and leaves the book empty.
        assertEquals("Cancel R2 cum=0 rem=10: Cancel related order.", tape.takeEvents().get(5));
        assertEquals("Snapshot:BookResetEntry", pkg(engine.getSnapshot()));
        // A market order from the pooled object of Y has no related order of its own.
        send(limit("R2", Side.SELL, 10, 110, "t5"), order("m1", Side.BUY, 1, null, null, TimeInForce.GOOD_TILL_CANCEL, "t6"));
        assertEquals("Snapshot:Add R2 ASK 9@110", pkg(engine.getSnapshot()));
    }

    @Test
    void triggeredStopLimitIsDeleveragedAgainstRestingStops() {
        send(limit("s1", Side.SELL, 1, 101, "t1"),
             attrs(order("ss1", Side.SELL, 3, 89.0, 90.0, TimeInForce.GOOD_TILL_CANCEL, "t3"), 1383, "95"),
             attrs(order("ss2", Side.SELL, 4, 88.0, 91.0, TimeInForce.GOOD_TILL_CANCEL, "t4"), 1383, "99"));
        tape.takeEvents();
        tape.takeMd();
        // The best ask 101 is at or above the stop 100, so bsl triggers on entry. Its limit 100.5
        // cannot reach s1, so it fills 3 from ss1 and then 2 from ss2, with each resting stop
        // reported first.
        send(order("bsl", Side.BUY, 5, 100.5, 100.0, TimeInForce.GOOD_TILL_CANCEL, "t2"));
        assertEquals(List.of("New bsl", "Trade ss1 3@100.5 cum=3 rem=0 t3", "Trade bsl 3@100.5 cum=3 rem=2 t2",
                "Trade ss2 2@100.5 cum=2 rem=2 t4", "Trade bsl 2@100.5 cum=5 rem=0 t2"), tape.takeEvents());
        assertEquals(List.of("Add bsl BID 5@100.5, Trade bsl/ss1 3@100.5, Trade bsl/ss2 2@100.5"), tape.takeMd());
        // ss1 is fully filled, so its cancel is rejected. ss2 keeps 2 and is cancelled, its reason
        // printed as returned.
        send(cancel("ss1"), cancel("ss2"));
        assertEquals(List.of("CancelReject ss1", "Cancel ss2 cum=2 rem=2: null"), tape.takeEvents());
    }

    @Test
    void triggeredDayStopLimitRestsForTheDayUnderItsTrader() {
        send(limit("s1", Side.SELL, 1, 101, "t1"), order("sl", Side.BUY, 2, 100.5, 102.0, TimeInForce.DAY, "t2"),
             limit("s2", Side.SELL, 1, 103, "t1"), cancel("s1"));
        tape.takeEvents();
        // Index 2 is the cancel's package, because sl's entry published nothing. With s1 gone, the
        // best ask 103 is above the stop 102, so sl rests as a bid at 100.5.
        assertEquals("CANCEL s1 1@101, Add sl BID 2@100.5", tape.takeMd().get(2));
        clock.advance(1000);
        assertEquals(List.of(), tape.takeEvents());
        send(limit("x", Side.SELL, 1, 100.5, "t2"), limit("y", Side.SELL, 1, 100.5, "t1"));
        // x would meet sl, also from t2, and is cancelled. y from t1 fills 1 of sl.
        assertEquals(List.of("New x", "Cancel x cum=0 rem=1: Self trading prevention.", "New y", "Trade y 1@100.5 cum=1 rem=0 t1", "Trade sl 1@100.5 cum=1 rem=1 t2"), tape.takeEvents());
        // sl expires at 86,400,000 ms, the first whole-day boundary after START, and keeps its
        // fill of 1.
        clock.setTime(86_400_000L);
        assertEquals(List.of("Cancel sl cum=1 rem=1: Order has been expired."), tape.takeEvents());
    }

    @Test
    void replaceIntoMarketOrderKeepsEarlierFills() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("b1", Side.BUY, 10, 101, "t2"), limit("s2", Side.SELL, 10, 102, "t1"));
        tape.takeEvents();
        // b2 is a market order for 8 in total. b1's 5 filled carry over, so only 3 more buy at
        // 102. The second replace names an unknown original and is rejected.
        send(replace("b1", "b2", Side.BUY, 8, null, "t2"), replace("zz", "b3", Side.BUY, 8, null, "t2"));
        assertEquals(List.of("Replace b2<-b1 cum=5 rem=3", "Trade b2 3@102 cum=8 rem=0 t2", "Trade s2 3@102 cum=3 rem=7 t1", "ReplaceReject b3"), tape.takeEvents());
    }

    @Test
    void correctedRemainingQuantityCountsForFillOrKill() {
        send(limit("c1", Side.SELL, 5, 105, "t1"));
        // With c1's original 5 counted, the 3-lot would fill. The cancel expected below shows that
        // the fill-or-kill check uses the corrected quantities.
        engine.correctOrder("c1", 7, QFMatchingEngineTest.d(2), QFMatchingEngineTest.d(3), QFMatchingEngineTest.d(105));
        tape.takeEvents();
        send(order("f1", Side.BUY, 3, null, null, TimeInForce.FILL_OR_KILL, "t2"));
        assertEquals(List.of("New f1", "Cancel f1 cum=0 rem=3: Insufficient volume on the opposite side of the book."), tape.takeEvents());
    }
}
