/*
 * Exercises L1Simulator through its public calls: L1 packages set a best bid and ask, trade
 * packages fill resting orders, and new, replace and cancel requests are checked, matched and
 * answered with order events. Events reach the listener only when the simulated clock runs, so
 * each test calls flush, which advances the clock by zero and returns and clears the formatted
 * events. The constructor sets a starting quote of 99 bid and 101 ask, 10 each, for every test.
 * Helpers build packages and requests, and a NaN price means the field is left unset.
 */
package lansaren.quoteflow.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.trading.interfaces.L1SimulatorMode;
import lansaren.quoteflow.trading.interfaces.TradeExecutionMode;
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

import rtmath.containers.ObjObjPair;
import rtmath.containers.SimulatedTimeProvider;

/** Runs L1Simulator as a caller does: L1 data and requests in, events out through the listener. */
class L1SimulatorTest {
    /**
     * Passed as a limit or stop price it leaves that field unset, so two NaNs make a market order
     * and a stop alone makes a stop order.
     */
    private static final double N = Double.NaN;
    /**
     * Starts at 1000; the tests measure expire times and delays against it.
     */
    private final SimulatedTimeProvider clock = new SimulatedTimeProvider(1000);
    private final L1Simulator sim = new L1Simulator("AAPL", clock);
    private final List<String> events = new ArrayList<>();
    /**
     * Timestamps of delivered events, kept in step with events and cleared with them in flush.
     */
    private final List<Long> times = new ArrayList<>();

    L1SimulatorTest() {
        sim.addOnTradeEventListener(e -> { events.add(fmt(e)); times.add(e.getTimeStampMs()); });
        // Every test starts from bid 99x10 and ask 101x10 on exchange 1.
        sim.updateByData(pkg(l1(QuoteSide.BID, 99, 10), l1(QuoteSide.ASK, 101, 10)));
    }

    @Test
    void jobTradesOrdersAgainstL1QuotesAndTrades() {
        // The market buy of 5 takes the ask at 101 as aggressor; the two limits that follow rest
        // inside the spread.
        sim.sendRequest(order("m1", Side.BUY, 5, N, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("a1", Side.SELL, 3, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("b1", Side.BUY, 4, 99.5, N, TimeInForce.GOOD_TILL_CANCEL));
        // Reuses the live id a1, so it is rejected.
        sim.sendRequest(order("a1", Side.SELL, 1, 102, N, TimeInForce.GOOD_TILL_CANCEL));
        // A buy trade at 101 goes through a1's 100.5 and fills 1 of its 3 passively at a1's own
        // price.
        sim.updateByData(pkg(trade(101, 1, AggressorSide.BUY)));
        // The ask falls to 99.25, under b1's 99.5, so b1 fills all 4 at its limit, not at the
        // quote.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 99.25, 10)));
        sim.cancelOrder(cancel("a1"));
        assertEquals(List.of(), events); // delivered only when the clock runs
        assertEquals(List.of("NEW m1", "TRADE m1 5@101 A COMPLETELY_FILLED rem=0 cum=5 avg=101",
                "NEW a1", "NEW b1", "REJECT a1 Simulator contains order with OrderId = NewLimitOrder.OrderId and SenderId = NewLimitOrder.SenderId",
                "TRADE a1 1@100.5 P PARTIALLY_FILLED rem=2 cum=1 avg=100.5",
                "TRADE b1 4@99.5 P COMPLETELY_FILLED rem=0 cum=4 avg=99.5",
                "CANCEL a1 GENERAL rem=2 cum=1 avg=100.5 "), flush());
    }

    @Test
    void tradesFillRestingOrdersAtOrThroughTheirPriceAfterMarketSizeInThatMode() {
        sim.sendRequest(order("a1", Side.SELL, 3, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("b1", Side.BUY, 4, 99.5, N, TimeInForce.GOOD_TILL_CANCEL));
        flush();
        // Neither trade reaches a resting price: the buy trade at 100 is under a1's 100.5, and the
        // sell trade at 100 is over b1's 99.5.
        sim.updateByData(pkg(trade(100, 5, AggressorSide.BUY), trade(100, 5, AggressorSide.SELL)));
        assertEquals(List.of(), flush());
        // The sell trade of 10 at 99 fills all 4 of b1, priced at b1's 99.5.
        sim.updateByData(pkg(trade(100.5, 1, AggressorSide.BUY), trade(99, 10, AggressorSide.SELL)));
        assertEquals(List.of("TRADE a1 1@100.5 P PARTIALLY_FILLED rem=2 cum=1 avg=100.5",
                "TRADE b1 4@99.5 P COMPLETELY_FILLED rem=0 cum=4 avg=99.5"), flush());

        // The displayed 6 at our price trade first, so a trade of 7 leaves 1 for us.
        sim.setTradesExecutionMode(TradeExecutionMode.OUR_ORDERS_AFTER_MARKET_QUOTE);
        // The quote shows 6 at a1's price in the same package, so of the trade of 7 only 7 - 6 = 1
        // goes to a1.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 100.5, 6), trade(100.5, 7, AggressorSide.BUY)));
        assertEquals(List.of("TRADE a1 1@100.5 P PARTIALLY_FILLED rem=1 cum=2 avg=100.5"), flush());
        sim.setTradesExecutionMode(TradeExecutionMode.OUR_ORDERS_BEFORE_MARKET_QUOTE);
        // With our orders ahead of the market, the whole trade of 1 fills a1's last 1.
        sim.updateByData(pkg(trade(100.5, 1, AggressorSide.BUY)));
        assertEquals(List.of("TRADE a1 1@100.5 P COMPLETELY_FILLED rem=0 cum=3 avg=100.5"), flush());
        // Orders at one price fill first in, first out.
        for (String id : List.of("p1", "p2", "p3"))
            sim.sendRequest(order(id, Side.SELL, 1, 102, N, TimeInForce.GOOD_TILL_CANCEL));
        // A trade of 2 fills p1 and p2 in the order they were sent; p3 keeps resting.
        sim.updateByData(pkg(trade(102, 2, AggressorSide.BUY)));
        assertEquals(List.of("NEW p1", "NEW p2", "NEW p3", "TRADE p1 1@102 P COMPLETELY_FILLED rem=0 cum=1 avg=102",
                "TRADE p2 1@102 P COMPLETELY_FILLED rem=0 cum=1 avg=102"), flush());
    }

    @Test
    void quotesFillLimitOrdersByCrossOrTouchMode() {
        sim.sendRequest(order("b1", Side.BUY, 1, 101, N, TimeInForce.GOOD_TILL_CANCEL));
        // In the starting mode an ask equal to the buy limit of 101 does not fill it; the ask of
        // 100.5 under it does, at the order's 101.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 101, 10)));
        assertEquals(List.of("NEW b1"), flush());
        sim.updateByData(pkg(l1(QuoteSide.ASK, 100.5, 10)));
        assertEquals(List.of("TRADE b1 1@101 P COMPLETELY_FILLED rem=0 cum=1 avg=101"), flush());

        sim.setSimulatorMode(L1SimulatorMode.TOUCH);
        // In TOUCH mode the ask already at 100.5 fills b2 on arrival, as aggressor.
        sim.sendRequest(order("b2", Side.BUY, 2, 100.5, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("a1", Side.SELL, 1, 100, N, TimeInForce.GOOD_TILL_CANCEL));
        // The bid rising to a1's 100 touches it and fills it passively at 100.
        sim.updateByData(pkg(l1(QuoteSide.BID, 100, 10)));
        assertEquals(List.of("NEW b2", "TRADE b2 2@100.5 A COMPLETELY_FILLED rem=0 cum=2 avg=100.5",
                "NEW a1", "TRADE a1 1@100 P COMPLETELY_FILLED rem=0 cum=1 avg=100"), flush());
    }

    @Test
    void stopOrdersFireWhenTheirSideReachesTheStop() {
        // Buy stops watch the ask and sell stops the bid: sb at 102 and ss at 98 are not reached
        // by 101 and 99, so they rest.
        sim.sendRequest(order("sb", Side.BUY, 2, N, 102, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("ss", Side.SELL_SHORT, 3, N, 98, TimeInForce.GOOD_TILL_CANCEL));
        // si's stop of 100 is already at or above the bid of 99, so it fires on arrival and sells
        // at 99.
        sim.sendRequest(order("si", Side.SELL, 1, N, 100, TimeInForce.GOOD_TILL_CANCEL));
        // sx's stop of 103 is not reached, and as an IOC it is cancelled at once.
        sim.sendRequest(order("sx", Side.BUY, 1, N, 103, TimeInForce.IMMEDIATE_OR_CANCEL));
        assertEquals(List.of("NEW sb", "NEW ss", "NEW si", "TRADE si 1@99 A COMPLETELY_FILLED rem=0 cum=1 avg=99",
                "NEW sx", "CANCEL sx GENERAL rem=1 cum=0 avg=NaN Cancellation of IOC leftover."), flush());
        // 101.5 and 98.5 still miss both stops.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 101.5, 10), l1(QuoteSide.BID, 98.5, 10)));
        assertEquals(List.of(), flush());
        // The ask reaching 102 fires sb at 102, and the bid at 97.5, under 98, fires ss at 97.5,
        // both as aggressors.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 102, 10), l1(QuoteSide.BID, 97.5, 10)));
        assertEquals(List.of("TRADE sb 2@102 A COMPLETELY_FILLED rem=0 cum=2 avg=102",
                "TRADE ss 3@97.5 A COMPLETELY_FILLED rem=0 cum=3 avg=97.5"), flush());
        // A replace into an IOC stop that does not trigger is cancelled too.
        sim.sendRequest(order("k4", Side.BUY, 3, 97, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(replace("k4", "k5", Side.BUY, 3, N, 103, TimeInForce.IMMEDIATE_OR_CANCEL));
        // The later ask of 104 makes no trade, which shows k5 was already gone.
        sim.updateByData(pkg(l1(QuoteSide.ASK, 104, 10)));
        assertEquals(List.of("NEW k4", "REPLACED k5 REPLACED rem=3 cum=0 avg=NaN",
                "CANCEL k5 GENERAL rem=3 cum=0 avg=NaN Cancellation of IOC leftover."), flush());
    }

    @Test
    void timeInForceRulesAndRejects() {
        OrderNewRequest gtd = order("g1", Side.BUY, 2, 98, N, TimeInForce.GOOD_TILL_DATE);
        gtd.setExpireTime(5000);
        sim.sendRequest(gtd);
        // Reuses the request object just sent; g1 still expires at 5000 below.
        gtd.setOrderId("g2");
        // An expire time equal to the clock's 1000 is already refused.
        gtd.setExpireTime(1000);
        sim.sendRequest(gtd);
        // The ask of 101 is above the limit of 100, so the FOK cannot fill and is cancelled after
        // its NEW.
        sim.sendRequest(order("f1", Side.BUY, 2, 100, N, TimeInForce.FILL_OR_KILL));
        sim.sendRequest(order("d1", Side.BUY, 2, 98, N, TimeInForce.DAY));
        // A quantity of zero gets the same reject as a missing or negative one.
        sim.sendRequest(order("z1", Side.BUY, 0, 98, N, TimeInForce.GOOD_TILL_CANCEL));
        assertEquals(List.of("NEW g1",
                "REJECT g2 You try to send order with incorrect expire time (less than current time)",
                "NEW f1", "CANCEL f1 GENERAL rem=2 cum=0 avg=NaN FOK order cannot be completely filled.",
                "REJECT d1 Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders",
                "REJECT z1 NewOrder has not (or has negative) field Quantity."), flush());
        // One tick before the expire time nothing happens.
        clock.setTime(4999);
        assertEquals(List.of(), flush());
        clock.setTime(5000);
        // Setting the clock delivers the expiry directly, stamped 5000, without a flush.
        assertEquals(List.of(5000L), times);
        // g1 has already expired, so its cancel is rejected.
        sim.cancelOrder(cancel("g1"));
        assertEquals(List.of("CANCEL g1 EXPIRED rem=2 cum=0 avg=NaN Order has been expired.", "CANCEL_REJECT g1"), flush());
    }

    @Test
    void cancelWithoutReasonCarriesNoEarlierReason() {
        sim.sendRequest(order("i1", Side.BUY, 1, 98, N, TimeInForce.IMMEDIATE_OR_CANCEL));
        sim.sendRequest(order("r1", Side.BUY, 1, 97, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.cancelOrder(cancel("r1"));
        // Index 3 is r1's cancel, after NEW i1, i1's IOC cancel with its reason, and NEW r1; its
        // reason is empty, not i1's.
        assertEquals("CANCEL r1 GENERAL rem=1 cum=0 avg=NaN ", flush().get(3));
    }

    @Test
    void replaceCarriesFillsAndLeavesNoOldOrderBehind() {
        List<String> got = new ArrayList<>();
        partlyFilledBid("b1");
        // The replace keeps the 2 filled at 100, so rem is 10 - 2 = 8; at 102 it crosses the ask
        // of 101, and the average becomes (2*100 + 8*101) / 10 = 100.8.
        sim.sendRequest(replace("b1", "b2", Side.BUY, 10, 102, N, TimeInForce.GOOD_TILL_CANCEL));
        got.addAll(flush());
        partlyFilledBid("c1");
        // As an FOK at 99.5 the 8 left cannot fill, so the replaced order is cancelled, still
        // showing its 2 filled at 100.
        sim.sendRequest(replace("c1", "c2", Side.BUY, 10, 99.5, N, TimeInForce.FILL_OR_KILL));
        got.addAll(flush());
        partlyFilledBid("e1");
        // A new quantity of 2, equal to what is already filled, ends the order as
        // COMPLETELY_FILLED with the replace.
        sim.sendRequest(replace("e1", "e2", Side.BUY, 2, 99.5, N, TimeInForce.GOOD_TILL_CANCEL));
        // No order zz exists, so the replace is rejected under the new id.
        sim.sendRequest(replace("zz", "z2", Side.BUY, 3, 99.5, N, TimeInForce.GOOD_TILL_CANCEL));
        got.addAll(flush());
        assertEquals(List.of("REPLACED b2 REPLACED rem=8 cum=2 avg=100",
                "TRADE b2 8@101 A COMPLETELY_FILLED rem=0 cum=10 avg=100.8",
                "REPLACED c2 REPLACED rem=8 cum=2 avg=100",
                "CANCEL c2 GENERAL rem=8 cum=2 avg=100 FOK order cannot be completely filled.",
                "REPLACED e2 COMPLETELY_FILLED rem=0 cum=2 avg=100",
                "REPLACE_REJECT z2"), got);

        // A resting order replaced by a market order must leave nothing that later trades.
        sim.sendRequest(order("a1", Side.SELL, 3, 102, N, TimeInForce.GOOD_TILL_CANCEL));
        // Both prices NaN make the replacement a market sell, which takes the bid at 99; get(2)
        // skips NEW a1 and REPLACED a2.
        sim.sendRequest(replace("a1", "a2", Side.SELL, 3, N, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("a3", Side.SELL, 1, 104, N, TimeInForce.GOOD_TILL_CANCEL));
        assertEquals("TRADE a2 3@99 A COMPLETELY_FILLED rem=0 cum=3 avg=99", flush().get(2));
        // A buy trade at 105 also goes through 102, so any leftover of a1 at 102 would have filled
        // here too.
        sim.updateByData(pkg(trade(105, 5, AggressorSide.BUY)));
        assertEquals(List.of("TRADE a3 1@104 P COMPLETELY_FILLED rem=0 cum=1 avg=104"), flush());
    }

    /** A buy of 10 at 100 with 2 filled by a trade; its events are dropped. */
    private void partlyFilledBid(String id) {
        // The sell trade of 2 at 100 fills 2 of the 10 at the limit.
        sim.sendRequest(order(id, Side.BUY, 10, 100, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.updateByData(pkg(trade(100, 2, AggressorSide.SELL)));
        flush();
    }

    @Test
    void delayedRequestsRunLaterAndEligibleListFiltersOrders() {
        // Delays are added to the clock's 1000, so the three requests run at 1100, 1150 and 1200.
        sim.sendRequest(order("d1", Side.BUY, 1, 98, N, TimeInForce.GOOD_TILL_CANCEL), 100);
        sim.sendRequest(replace("d1", "d2", Side.BUY, 2, 97, N, TimeInForce.GOOD_TILL_CANCEL), 150);
        sim.cancelOrder(cancel("d2"), 200);
        clock.setTime(1099);
        assertEquals(List.of(), flush());
        clock.setTime(1200);
        // Read straight from events, since setting the clock delivered them.
        assertEquals(List.of("NEW d1", "REPLACED d2 REPLACED rem=2 cum=0 avg=NaN", "CANCEL d2 GENERAL rem=2 cum=0 avg=NaN "), events);
        assertEquals(List.of(1100L, 1150L, 1200L), times);
        flush();

        ArrayList<ObjObjPair<OrderType, TimeInForce>> eligible = new ArrayList<>();
        eligible.add(new ObjObjPair<>());
        eligible.get(0).setFirst(OrderType.LIMIT);
        eligible.get(0).setSecond(TimeInForce.GOOD_TILL_CANCEL);
        // From here on only LIMIT with GOOD_TILL_CANCEL is allowed.
        sim.setEligibleOrderParameters(eligible);
        sim.sendRequest(order("l1", Side.BUY, 1, 98, N, TimeInForce.GOOD_TILL_CANCEL));
        sim.sendRequest(order("l2", Side.BUY, 1, 98, N, TimeInForce.IMMEDIATE_OR_CANCEL));
        // A stop price with no limit makes a stop order, which the list refuses just as it refuses
        // the IOC limit.
        sim.sendRequest(order("s1", Side.BUY, 1, N, 102, TimeInForce.GOOD_TILL_CANCEL));
        String refused = "Simulator supports only OrderType/TimeInForce parameters from eligible list";
        assertEquals(List.of("NEW l1", "REJECT l2 " + refused, "REJECT s1 " + refused), flush());
    }

    private List<String> flush() {
        // A zero step still runs whatever is due at the current time, which is how queued events
        // reach the listener.
        clock.advance(0);
        List<String> out = new ArrayList<>(events);
        events.clear();
        times.clear();
        return out;
    }

    static long d(double v) {
        // Prices and sizes go into requests and entries as Decimal64 values held in a long.
        return Decimal64Utils.fromDouble(v);
    }

    static String s(long v) {
        // Used for printing, so whole numbers show without a fraction and an unset average shows
        // as NaN.
        return Decimal64Utils.toString(v);
    }

    static PackageHeader pkg(BaseEntryInfo... entries) {
        // Every package here is an incremental update with no symbol set.
        PackageHeader p = new PackageHeader();
        p.setPackageType(PackageType.INCREMENTAL_UPDATE);
        ObjectArrayList<BaseEntryInfo> list = new ObjectArrayList<>();
        for (BaseEntryInfo e : entries)
            list.add(e);
        p.setEntries(list);
        return p;
    }

    static L1Entry l1(QuoteSide side, double price, double size) {
        L1Entry e = new L1Entry();
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        // All L1 data and trades use exchange 1, the same exchange the requests name.
        e.setExchangeId(1);
        return e;
    }

    static TradeEntry trade(double price, double size, AggressorSide side) {
        TradeEntry e = new TradeEntry();
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setSide(side);
        e.setExchangeId(1);
        return e;
    }

    /**
     * Fills the fields shared by new and replace requests; a NaN limit or stop leaves that price
     * unset.
     */
    static <T extends OrderEntryRequest> T entry(T r, String id, Side side, double qty, double limit, double stop, TimeInForce tif) {
        r.setOrderId(id);
        r.setSide(side);
        r.setQuantity(d(qty));
        if (!Double.isNaN(limit))
            r.setLimitPrice(d(limit));
        if (!Double.isNaN(stop))
            r.setStopPrice(d(stop));
        r.setTimeInForce(tif);
        return ids(r);
    }

    static <T extends OrderRequest> T ids(T r) {
        r.setSymbol("AAPL");
        r.setSourceId(7);
        r.setDestinationId(9);
        r.setTraderId("T");
        r.setExchangeId(1);
        return r;
    }

    static OrderNewRequest order(String id, Side side, double qty, double limit, double stop, TimeInForce tif) {
        return entry(new OrderNewRequest(), id, side, qty, limit, stop, tif);
    }

    static OrderReplaceRequest replace(String orig, String id, Side side, double qty, double limit, double stop, TimeInForce tif) {
        OrderReplaceRequest r = entry(new OrderReplaceRequest(), id, side, qty, limit, stop, tif);
        r.setOriginalOrderId(orig);
        return r;
    }

    static OrderCancelRequest cancel(String id) {
        OrderCancelRequest r = ids(new OrderCancelRequest());
        r.setOrderId(id);
        return r;
    }

    /**
     * Formats an event as its kind, the order id and that kind's details, so a whole run can be
     * compared as a list of strings.
     */
    static String fmt(OrderEventInfo e) {
        // Remaining, cumulative and average quantities, appended to the kinds that carry them.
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
        if (e instanceof OrderCancelRejectEvent)
            return "CANCEL_REJECT " + e.getOrderId();
        if (e instanceof OrderReplaceRejectEvent)
            return "REPLACE_REJECT " + e.getOrderId();
        // Any other kind falls back to its class name and order id.
        return e.getClass().getSimpleName() + " " + e.getOrderId();
    }
}
