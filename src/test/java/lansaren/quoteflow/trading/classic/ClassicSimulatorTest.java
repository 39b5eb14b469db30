/*
 * Drives a ClassicSimulator for one symbol on a simulated clock and checks the order events it
 * emits. The constructor subscribes a listener that turns each event into a one-line string and
 * records its timestamp, then seeds a book of bid 99x10 and ask 101x10. Each test sends new,
 * replace and cancel requests, some with delays, and feeds level-one or trade entries. It then
 * calls flush, which lets the clock deliver queued events and returns the strings in delivery
 * order. Prices and quantities in those strings are Decimal64Utils text, so a fill reads like
 * "5@101".
 */
package lansaren.quoteflow.trading.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.trade.*;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rtmath.containers.SimulatedTimeProvider;

/** Runs ClassicSimulator as a caller does: best bid and offer in, events out through the listener. */
class ClassicSimulatorTest {
    /**
     * Marker for an unset limit or stop price; order() leaves a price unset when it gets N, so
     * passing N for both builds an order with no price at all.
     */
    private static final double N = Double.NaN;
    /**
     * Starts at 1000 ms; expire times and request delays in the tests are measured from it, so a
     * delay of 10 sent at 1000 yields an event stamped 1010.
     */
    private final SimulatedTimeProvider clock = new SimulatedTimeProvider(1000);
    private final ClassicSimulator sim = new ClassicSimulator("AAPL", clock);
    /**
     * Shared by the listener of every simulator a test builds; flush copies it and then clears it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Timestamps of delivered events in the same order as events; flush clears it, so a test must
     * read it before calling flush.
     */
    private final List<Long> times = new ArrayList<>();

    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh clock
     * at 1000, a fresh simulator and this seeded book.
     */
    ClassicSimulatorTest() {
        sim.addOnTradeEventListener(e -> { events.add(fmt(e)); times.add(e.getTimeStampMs()); });
        // The package carries only entries, with no symbol or timestamp set.
        sim.updateByMarketData(pkg(l1(QuoteSide.BID, 99, 10), l1(QuoteSide.ASK, 101, 10)));
    }

    @Test
    void jobTradesOrdersAgainstBestBidAndOffer() {
        sim.sendRequest(order("m1", Side.BUY, 5, N, N, TimeInForce.DAY));
        sim.sendRequest(order("a1", Side.SELL, 3, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("b1", Side.BUY, 2, 102, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("r1", Side.BUY, 1, 97, N, TimeInForce.GOOD_TILL_CANCEL));
        // Reusing id a1 while the first a1 still rests is expected to produce a duplicate-id
        // reject and no NEW event.
        sim.sendRequest(order("a1", Side.SELL, 1, 103, N, TimeInForce.GOOD_TILL_CANCEL));
        // Raising the bid to 100.5 meets the resting sell a1; the expected fill is at the order's
        // own limit of 100.5 and is marked passive.
        sim.updateByMarketData(pkg(l1(QuoteSide.BID, 100.5, 10)));
        sim.cancelOrder(cancel("r1"));
        assertEquals(List.of(), events); // delivered only when the clock runs
        // b1 buys with a limit of 102 but fills at the ask of 101, and m1 fills its 5 at the ask
        // as aggressor; events appear in the order the requests were sent.
        assertEquals(List.of("NEW m1", "TRADE m1 5@101 A COMPLETELY_FILLED rem=0 cum=5 avg=101",
                "NEW a1", "NEW b1", "TRADE b1 2@101 A COMPLETELY_FILLED rem=0 cum=2 avg=101", "NEW r1",
                "REJECT a1 Duplicate order id: a1. Classic simulator contains order with such OrderId and SourceId",
                "TRADE a1 3@100.5 P COMPLETELY_FILLED rem=0 cum=3 avg=100.5",
                "CANCEL r1 GENERAL rem=1 cum=0 avg=NaN Cancelled by request."), flush());
        // Orders at one price fill first in, first out.
        for (String id : List.of("p1", "p2", "p3"))
            sim.sendRequest(order(id, Side.BUY, 1, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        // An ask of 100.4 with size 10 covers all three bids; each is expected to fill at its own
        // limit of 100.5, in the order the bids were sent.
        sim.updateByMarketData(pkg(l1(QuoteSide.ASK, 100.4, 10)));
        assertEquals(List.of("NEW p1", "NEW p2", "NEW p3", "TRADE p1 1@100.5 P COMPLETELY_FILLED rem=0 cum=1 avg=100.5",
                "TRADE p2 1@100.5 P COMPLETELY_FILLED rem=0 cum=1 avg=100.5",
                "TRADE p3 1@100.5 P COMPLETELY_FILLED rem=0 cum=1 avg=100.5"), flush());
    }

    @Test
    void stopOrdersTriggerOnTheOppositePriceAndStopLimitsRest() {
        sim.sendRequest(order("sb", Side.BUY, 2, N, 102, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("ss", Side.SELL_SHORT, 1, N, 98, TimeInForce.GOOD_TILL_CANCEL));
        // A sell stop at 100 is already at or above the bid of 99, so it is expected to trigger at
        // once and fill at the bid as aggressor.
        sim.sendRequest(order("si", Side.SELL, 1, N, 100, TimeInForce.GOOD_TILL_CANCEL));
        // The ask of 101 has not reached the stop of 105, so the IOC leftover is expected to be
        // cancelled right after NEW with no trade.
        sim.sendRequest(order("sx", Side.BUY, 1, N, 105, TimeInForce.IMMEDIATE_OR_CANCEL));
        sim.sendRequest(order("sl", Side.BUY, 2, 101.5, 101.8, TimeInForce.GOOD_TILL_CANCEL));
        assertEquals(List.of("NEW sb", "NEW ss", "NEW si", "TRADE si 1@99 A COMPLETELY_FILLED rem=0 cum=1 avg=99",
                "NEW sx", "CANCEL sx EXPIRED rem=1 cum=0 avg=NaN Cancellation of IOC leftover.", "NEW sl"), flush());
        // Ask 102 triggers sb (stop 102) and sl (stop 101.8); sl becomes a limit at 101.5 below
        // the ask, so it is restated and rests. Bid 97.5 falls below ss's stop of 98, and ss fills
        // at 97.5.
        sim.updateByMarketData(pkg(l1(QuoteSide.ASK, 102, 10), l1(QuoteSide.BID, 97.5, 10)));
        assertEquals(List.of("RESTATE sl", "TRADE sb 2@102 A COMPLETELY_FILLED rem=0 cum=2 avg=102",
                "TRADE ss 1@97.5 A COMPLETELY_FILLED rem=0 cum=1 avg=97.5"), flush());
        // The triggered stop-limit rests as a limit order that can still be cancelled.
        sim.cancelOrder(cancel("sl"));
        // An ask of 101 would cross sl's limit of 101.5, yet only the cancel event is expected, so
        // the cancel sent before this update takes effect first.
        sim.updateByMarketData(pkg(l1(QuoteSide.ASK, 101, 10)));
        assertEquals(List.of("CANCEL sl GENERAL rem=2 cum=0 avg=NaN Cancelled by request."), flush());
    }

    @Test
    void timeInForceRulesAndRejects() {
        OrderNewRequest gtd = order("g1", Side.BUY, 2, 98, N, TimeInForce.GOOD_TILL_DATE);
        gtd.setExpireTime(5000);
        sim.sendRequest(gtd);
        gtd.setOrderId("g2");
        // An expire time of 1000, equal to the clock, is expected to be rejected.
        gtd.setExpireTime(1000);
        sim.sendRequest(gtd);
        sim.sendRequest(order("d1", Side.BUY, 2, 98, N, TimeInForce.DAY));
        // The IOC buy at 98 and the FOK sell at 100 cannot meet the 99/101 book; both are expected
        // to be cancelled with the same IOC-leftover reason.
        sim.sendRequest(order("i1", Side.BUY, 1, 98, N, TimeInForce.IMMEDIATE_OR_CANCEL));
        sim.sendRequest(order("f1", Side.SELL, 1, 100, N, TimeInForce.FILL_OR_KILL));
        // A null time in force is expected to be rejected rather than treated as a default.
        OrderNewRequest noTif = order("x1", Side.BUY, 1, 98, N, null);
        sim.sendRequest(noTif);
        assertEquals(List.of("NEW g1",
                "REJECT g2 You try to send order with incorrect expire time (less than current time)",
                "NEW d1", "NEW i1", "CANCEL i1 EXPIRED rem=1 cum=0 avg=NaN Cancellation of IOC leftover.",
                "NEW f1", "CANCEL f1 EXPIRED rem=1 cum=0 avg=NaN Cancellation of IOC leftover.",
                "REJECT x1 Classic simulator supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"),
                flush());
        // A cancel event that held the String reason of an IOC leftover is reused here.
        sim.cancelOrder(cancel("g1"));
        // Once g1 is cancelled its id is free again, so a new DAY order with the same id is
        // accepted.
        sim.sendRequest(order("g1", Side.BUY, 2, 98, N, TimeInForce.DAY));
        assertEquals(List.of("CANCEL g1 GENERAL rem=2 cum=0 avg=NaN Cancelled by request.", "NEW g1"), flush());
        // 86_400_000 ms is 24 hours from time zero; one millisecond earlier, no DAY order is
        // expected to expire.
        clock.setTime(86_399_999L);
        assertEquals(List.of(), flush());
        clock.setTime(86_400_000L);
        // setTime alone delivered both expiries, each stamped with the boundary time; d1 and the
        // re-sent g1 are the only DAY orders still resting.
        assertEquals(List.of(86_400_000L, 86_400_000L), times);
        assertEquals(List.of("CANCEL d1 EXPIRED rem=2 cum=0 avg=NaN Order has been expired.",
                "CANCEL g1 EXPIRED rem=2 cum=0 avg=NaN Order has been expired."), flush());
    }

    @Test
    void replaceAndCancelWithAndWithoutDelay() {
        sim.sendRequest(order("q1", Side.BUY, 2, 98, N, TimeInForce.GOOD_TILL_CANCEL));
        // Delays are added to the clock at send time: the replace is due at 1010 and the cancel at
        // 1020, so at 1009 only NEW q1 has been delivered.
        sim.sendRequest(replace("q1", "q2", Side.BUY, 3, 98.5, TimeInForce.GOOD_TILL_CANCEL), 10);
        sim.cancelOrder(cancel("q2"), 20);
        clock.setTime(1009);
        assertEquals(List.of("NEW q1"), flush());
        clock.setTime(1020);
        assertEquals(List.of(1010L, 1020L), times);
        assertEquals(List.of("REPLACED q2 REPLACED rem=3 cum=0 avg=NaN",
                "CANCEL q2 GENERAL rem=3 cum=0 avg=NaN Cancelled by request."), flush());

        sim.sendRequest(order("q3", Side.SELL, 4, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        // The new sell limit of 98 is below the bid of 99, so q4 is expected to fill all 6 at once
        // at 99 as aggressor.
        sim.sendRequest(replace("q3", "q4", Side.SELL, 6, 98, TimeInForce.GOOD_TILL_CANCEL));
        // q1 no longer exists after it was replaced by q2, so a replace naming q1 as the original
        // is expected to be rejected.
        sim.sendRequest(replace("q1", "q5", Side.SELL, 6, 98, TimeInForce.GOOD_TILL_CANCEL));
        assertEquals(List.of("NEW q3", "REPLACED q4 REPLACED rem=6 cum=0 avg=NaN",
                "TRADE q4 6@99 A COMPLETELY_FILLED rem=0 cum=6 avg=99", "REPLACE_REJECT q5 Unknown order Id: q1"), flush());
    }

    @Test
    void lastTradePriceStandsInForAMissingSide() {
        // No book was seeded here, and this listener records no timestamps.
        ClassicSimulator bare = new ClassicSimulator("AAPL", clock);
        bare.addOnTradeEventListener(e -> events.add(fmt(e)));
        bare.sendRequest(order("m1", Side.BUY, 1, N, N, TimeInForce.GOOD_TILL_CANCEL));
        bare.sendRequest(order("b1", Side.BUY, 1, 100, N, TimeInForce.GOOD_TILL_CANCEL));
        // A trade at 99.5 is at or below b1's limit of 100, so b1 is expected to fill at its own
        // limit as the passive side.
        bare.updateByMarketData(pkg(trade(99.5, 1, AggressorSide.SELL)));
        assertEquals(List.of("REJECT m1 Attempt to send market order to empty side", "NEW b1",
                "TRADE b1 1@100 P COMPLETELY_FILLED rem=0 cum=1 avg=100"), flush());
    }

    private List<String> flush() {
        // Advancing by zero delivers events that are due at the current time; the first test shows
        // that none are delivered before this call.
        clock.advance(0);
        List<String> out = new ArrayList<>(events);
        events.clear();
        times.clear();
        return out;
    }

    private static long d(double v) {
        return Decimal64Utils.fromDouble(v);
    }

    private static String s(long v) {
        return Decimal64Utils.toString(v);
    }

    /**
     * Builds an incremental update with no symbol or timestamp set.
     */
    private static PackageHeader pkg(BaseEntryInfo... entries) {
        PackageHeader p = new PackageHeader();
        p.setPackageType(PackageType.INCREMENTAL_UPDATE);
        ObjectArrayList<BaseEntryInfo> list = new ObjectArrayList<>();
        for (BaseEntryInfo e : entries)
            list.add(e);
        p.setEntries(list);
        return p;
    }

    private static L1Entry l1(QuoteSide side, double price, double size) {
        L1Entry e = new L1Entry();
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    private static TradeEntry trade(double price, double size, AggressorSide side) {
        TradeEntry e = new TradeEntry();
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setSide(side);
        return e;
    }

    /**
     * The simulator's duplicate check names OrderId and SourceId; every request shares source 7,
     * so a reused id always collides.
     */
    private static <T extends OrderRequest> T ids(T r, String id) {
        r.setOrderId(id);
        r.setSymbol("AAPL");
        r.setSourceId(7);
        r.setDestinationId(9);
        r.setTraderId("T");
        r.setExchangeId(1);
        return r;
    }

    /**
     * A NaN price is left unset, so the four mixes give orders with no price, limit only, stop
     * only, or stop-limit; no order type is set.
     */
    private static OrderNewRequest order(String id, Side side, double qty, double limit, double stop, TimeInForce tif) {
        OrderNewRequest r = ids(new OrderNewRequest(), id);
        r.setSide(side);
        r.setQuantity(d(qty));
        if (!Double.isNaN(limit))
            r.setLimitPrice(d(limit));
        if (!Double.isNaN(stop))
            r.setStopPrice(d(stop));
        r.setTimeInForce(tif);
        return r;
    }

    /**
     * Unlike order(), this always sets type LIMIT and a limit price.
     */
    private static OrderReplaceRequest replace(String orig, String id, Side side, double qty, double limit, TimeInForce tif) {
        OrderReplaceRequest r = ids(new OrderReplaceRequest(), id);
        r.setOriginalOrderId(orig);
        r.setSide(side);
        r.setQuantity(d(qty));
        r.setLimitPrice(d(limit));
        r.setOrderType(OrderType.LIMIT);
        r.setTimeInForce(tif);
        return r;
    }

    private static OrderCancelRequest cancel(String id) {
        return ids(new OrderCancelRequest(), id);
    }

    /**
     * A fill with no prior fills leaves the average price as NaN, which s prints as "NaN"; any
     * other event type prints its class name, so it still shows in a failing assert.
     */
    private static String fmt(OrderEventInfo e) {
        String totals = " rem=" + s(e.getRemainingQuantity()) + " cum=" + s(e.getCumulativeQuantity())
                + " avg=" + s(e.getAveragePrice());
        if (e instanceof OrderTradeReportEvent) {
            OrderTradeReportEvent t = (OrderTradeReportEvent) e;
            return "TRADE " + e.getOrderId() + " " + s(t.getTradeQuantity()) + "@" + s(t.getTradePrice())
                    + (t.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ? " A " : " P ")
                    + e.getOrderStatus() + totals;
        }
        if (e instanceof OrderCancelEvent)
            return "CANCEL " + e.getOrderId() + " " + ((OrderCancelEvent) e).getCancelType() + totals + " "
                    + ((OrderCancelEvent) e).getReason();
        if (e instanceof OrderRejectEvent)
            return "REJECT " + e.getOrderId() + " " + ((OrderRejectEvent) e).getReason();
        if (e instanceof OrderReplaceEvent)
            return "REPLACED " + e.getOrderId() + " " + e.getOrderStatus() + totals;
        if (e instanceof OrderNewEvent)
            return "NEW " + e.getOrderId();
        if (e instanceof OrderRestateEvent)
            return "RESTATE " + e.getOrderId();
        if (e instanceof OrderReplaceRejectEvent)
            return "REPLACE_REJECT " + e.getOrderId() + " " + ((OrderReplaceRejectEvent) e).getReason();
        return e.getClass().getSimpleName() + " " + e.getOrderId();
    }
}
