/*
 * Exercises Simulator with a full book built from two kinds of market data: exchange A sends L2
 * levels, exchange B sends L3 quotes, and exchange C has no market data except late in one test.
 * Orders sent to the simulator rest in its simulation book beside the market's quotes, reported as
 * user orders by isUserOrder, and are matched against that book. OrderRouterToBestExchange is
 * given requests with exchange 0 and picks the exchange from the book. As in L1SimulatorTest,
 * events reach the listener only when the clock runs, so flush advances it by zero. Helpers build
 * BTC packages and requests, and a NaN price is left unset.
 */
package lansaren.quoteflow.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.trade.*;
import lansaren.timebase.api.messages.universal.*;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.ObjObjPair;
import rtmath.containers.SimulatedTimeProvider;

/**
 * Runs Simulator as a caller does: L2 data for exchange A, L3 data for exchange B, requests
 * (some routed by OrderRouterToBestExchange), events out through the listener.
 */
class SimulatorTest {
    private static final double N = Double.NaN;
    /**
     * Exchange codes packed into a long by AlphanumericUtils; ex prints them back as A, B and C.
     */
    private static final long A = AlphanumericUtils.fromString("NYSE");
    private static final long B = AlphanumericUtils.fromString("ARCA");
    private static final long C = AlphanumericUtils.fromString("BATS");
    /**
     * Reject reason for a Post Only attribute on anything other than a GTC or GTD limit or
     * stop-limit order.
     */
    private static final String POST_ONLY_REJECT =
            "Simulator supports Post Only option only with LIMIT and STOP_LIMIT orders with GOOD_TILL_CANCEL or GOOD_TILL_DATE";
    private static final String EMPTY_SIDE = "Try to send market order to empty side";
    private final SimulatedTimeProvider clock = new SimulatedTimeProvider(1000);
    private final Simulator sim = new Simulator("BTC", clock);
    /**
     * Routes through sim, so its orders land in the same book and reach the same listener.
     */
    private final OrderRouterToBestExchange router = new OrderRouterToBestExchange(sim);
    private final List<String> events = new ArrayList<>();

    SimulatorTest() {
        sim.addOnTradeEventListener(e -> events.add(fmt(e)));
    }

    @Test
    void jobRoutesOrdersAndTradesThemAgainstTheFullBookOfTwoExchanges() {
        // A's L2 book: asks 101x5 and 102x10, bid 99x5.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.ASK, 0, 101, 5), l2(A, QuoteSide.ASK, 1, 102, 10),
                l2(A, QuoteSide.BID, 0, 99, 5)));
        // B's L3 book: asks 100.5x3 and 103x10, bid 99.5x4.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "a1", QuoteSide.ASK, 100.5, 3), l3(B, "a2", QuoteSide.ASK, 103, 10),
                l3(B, "b1", QuoteSide.BID, 99.5, 4)));
        OrderNewRequest m1 = order("m1", Side.BUY, 5, N, N, TimeInForce.GOOD_TILL_CANCEL, 0);
        // B has the lower ask, 100.5, so m1 goes there and then walks B's own asks, 3 at 100.5 and
        // 2 at 103, never A's 101, which gives (3*100.5 + 2*103) / 5 = 101.5.
        router.sendRequest(m1);
        // The router leaves the caller's request at exchange 0; the chosen exchange shows only in
        // the events.
        assertEquals(0, m1.getExchangeId());
        // B's bid of 99.5 beats A's 99, so l1 goes to B, where its 100 rests above the bid.
        router.sendRequest(order("l1", Side.SELL, 2, 100, N, TimeInForce.GOOD_TILL_CANCEL, 0));
        // B's new bid of 100.2 crosses l1's 100 and fills 1 passively at l1's price.
        sim.updateByData(pkg(l3(B, "b2", QuoteSide.BID, 100.2, 1)));
        // A's best ask of 101 is below the stop of 102, so s1 rests.
        sim.sendRequest(order("s1", Side.BUY, 1, N, 102, TimeInForce.GOOD_TILL_CANCEL, A));
        // Deleting A's level at 101 leaves 102 as A's best ask, which fires s1 and fills it there.
        sim.updateByData(pkg(l2u(A, QuoteSide.ASK, 0, 101, 5, BookUpdateAction.DELETE)));
        // The replace keeps l1's fill of 1, so 3 - 1 = 2 remain.
        sim.sendRequest(replace("l1", "l1b", Side.SELL, 3, 100.5, N, B));
        sim.sendRequest(cancel("l1b"));
        assertEquals(List.of(), events); // delivered only when the clock runs
        assertEquals(List.of("NEW m1 B", "TRADE m1 B 3@100.5 A PARTIALLY_FILLED rem=2 cum=3 avg=100.5",
                "TRADE m1 B 2@103 A COMPLETELY_FILLED rem=0 cum=5 avg=101.5",
                "NEW l1 B", "TRADE l1 B 1@100 P PARTIALLY_FILLED rem=1 cum=1 avg=100",
                "NEW s1 A", "TRADE s1 A 1@102 A COMPLETELY_FILLED rem=0 cum=1 avg=102",
                "REPLACED l1b B REPLACED rem=2 cum=1 avg=100", "CANCEL l1b B GENERAL rem=2 cum=1 avg=100 "), flush());
    }

    @Test
    void pessimisticFillsQuoteByQuoteAndOptimisticFillsAllAtTheFirstQuote() {
        // B only: asks 101x2 and 102x3, bid 99x5.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "a1", QuoteSide.ASK, 101, 2), l3(B, "a2", QuoteSide.ASK, 102, 3),
                l3(B, "b1", QuoteSide.BID, 99, 5)));
        // In the starting mode m1 takes quote by quote: 2 at 101, then 2 at 102, average 101.5.
        sim.sendRequest(order("m1", Side.BUY, 4, N, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // What m1 took from the market's quotes is not there again for m2.
        sim.sendRequest(order("m2", Side.BUY, 2, N, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // r1 rests at 100; the new asks of 99.5 and 100 are 1 each, so r1 fills 2 at its own 100
        // and keeps 1 open.
        sim.sendRequest(order("r1", Side.BUY, 3, 100, N, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.updateByData(pkg(l3(B, "a3", QuoteSide.ASK, 99.5, 1), l3(B, "a4", QuoteSide.ASK, 100, 1)));
        sim.updateByData(pkg(l3u(B, "b1", QuoteSide.BID, 99, 6, QuoteUpdateAction.MODIFY)));
        assertEquals(List.of("NEW m1 B", "TRADE m1 B 2@101 A PARTIALLY_FILLED rem=2 cum=2 avg=101",
                "TRADE m1 B 2@102 A COMPLETELY_FILLED rem=0 cum=4 avg=101.5",
                "NEW m2 B", "TRADE m2 B 1@102 A PARTIALLY_FILLED rem=1 cum=1 avg=102",
                "CANCEL m2 B GENERAL rem=1 cum=1 avg=102 Cancellation of market order leftover.",
                "NEW r1 B", "TRADE r1 B 2@100 P PARTIALLY_FILLED rem=1 cum=2 avg=100"), flush());

        // The events show r1 completing its last 1 at 100 before f1 is even sent.
        sim.setExecutionMode(ExecutionMode.OPTIMISTIC);
        sim.updateByData(pkg(l3u(B, "b1", QuoteSide.BID, 99, 5, QuoteUpdateAction.MODIFY)));
        // The quotes within 100 are used up for PESSIMISTIC, not for OPTIMISTIC, so the FOK fills.
        sim.sendRequest(order("f1", Side.BUY, 50, 100, N, TimeInForce.FILL_OR_KILL, B));
        sim.sendRequest(order("r2", Side.SELL, 7, 104, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // A bid of 1 at 104 fills all 7 of r2 at its 104 in this mode.
        sim.updateByData(pkg(l3(B, "b2", QuoteSide.BID, 104, 1)));
        assertEquals(List.of("TRADE r1 B 1@100 P COMPLETELY_FILLED rem=0 cum=3 avg=100",
                "NEW f1 B", "TRADE f1 B 50@99.5 A COMPLETELY_FILLED rem=0 cum=50 avg=99.5",
                "NEW r2 B", "TRADE r2 B 7@104 P COMPLETELY_FILLED rem=0 cum=7 avg=104"), flush());
    }

    @Test
    void selfImpactDecidesWhetherTheUsersOwnQuotesMatchAndRoute() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.BID, 0, 99, 5), l2(A, QuoteSide.ASK, 0, 101, 5)));
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 99.5, 5), l3(B, "a1", QuoteSide.ASK, 102, 5)));
        // mine rests on A at 100, above A's bid of 99 and B's 99.5, so the book's best bid is a
        // user order; onC rests on C, which has no market quotes.
        sim.sendRequest(order("mine", Side.BUY, 2, 100, N, TimeInForce.GOOD_TILL_CANCEL, A));
        sim.sendRequest(order("onC", Side.BUY, 1, 99.8, N, TimeInForce.GOOD_TILL_CANCEL, C));
        flush();
        OrderBookQuote best = sim.getSimulationBook().getAllQuotes(QuoteSide.BID).getObjectAt(0);
        assertTrue(sim.isUserOrder(best));

        // Without self impact the router passes over mine and onC: B's 99.5 is the best market
        // bid, and n1 sells there.
        router.sendRequest(order("n1", Side.SELL, 1, 90, N, TimeInForce.IMMEDIATE_OR_CANCEL, 0));
        // C's only bid is the user's onC, which does not count here, so the market sell finds an
        // empty side.
        sim.sendRequest(order("n2", Side.SELL, 1, N, N, TimeInForce.GOOD_TILL_CANCEL, C));
        sim.sendRequest(order("n3", Side.SELL, 1, 90, N, TimeInForce.IMMEDIATE_OR_CANCEL, A)); // passes over "mine"
        assertEquals(List.of("NEW n1 B", "TRADE n1 B 1@99.5 A COMPLETELY_FILLED rem=0 cum=1 avg=99.5",
                "REJECT n2 " + EMPTY_SIDE, "NEW n3 A", "TRADE n3 A 1@99 A COMPLETELY_FILLED rem=0 cum=1 avg=99"), flush());

        // Now user orders count: the router picks A for mine's 100, s1 fills against mine, which
        // reports its own passive fill, and s2 meets onC the same way.
        sim.setSelfImpact(SelfImpact.SELF_IMPACT);
        router.sendRequest(order("s1", Side.SELL, 1, 90, N, TimeInForce.IMMEDIATE_OR_CANCEL, 0));
        sim.sendRequest(order("s2", Side.SELL, 1, N, N, TimeInForce.GOOD_TILL_CANCEL, C));
        assertEquals(List.of("NEW s1 A", "TRADE s1 A 1@100 A COMPLETELY_FILLED rem=0 cum=1 avg=100",
                "TRADE mine A 1@100 P PARTIALLY_FILLED rem=1 cum=1 avg=100",
                "NEW s2 C", "TRADE s2 C 1@99.8 A COMPLETELY_FILLED rem=0 cum=1 avg=99.8",
                "TRADE onC C 1@99.8 P COMPLETELY_FILLED rem=0 cum=1 avg=99.8"), flush());
    }

    @Test
    void eachStopModeTriggersByItsOwnPriceAndTheStopFillsAgainstTheBook() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 99, 5), l3(B, "a1", QuoteSide.ASK, 101, 5)));
        // In the starting stop mode a buy stop fires on the ask, so neither the trade at 102 nor
        // the new bid of 100 fires o1.
        sim.sendRequest(order("o1", Side.BUY, 1, N, 101.5, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.sendRequest(order("c1", Side.BUY, 2, N, 101.2, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.cancelOrder(cancel("c1")); // and it does not fire below
        sim.updateByData(pkg(trade(B, 102), l3(B, "b2", QuoteSide.BID, 100, 1)));
        assertEquals(List.of("NEW o1 B", "NEW c1 B", "CANCEL c1 B GENERAL rem=2 cum=0 avg=NaN "), flush());
        // The ask moves to 101.5, reaching o1's stop, and o1 buys there.
        sim.updateByData(pkg(l3u(B, "a1", QuoteSide.ASK, 101, 5, QuoteUpdateAction.CANCEL), l3(B, "a2", QuoteSide.ASK, 101.5, 5)));
        assertEquals(List.of("TRADE o1 B 1@101.5 A COMPLETELY_FILLED rem=0 cum=1 avg=101.5"), flush());

        // In this mode a buy stop fires on the bid: the bid reaching 100.5 fires o2, which still
        // buys at the ask of 101.5.
        sim.setStopOrdersExecutionMode(StopOrdersExecutionMode.EXECUTE_BY_SAME_SIDE_PRICE);
        sim.sendRequest(order("o2", Side.BUY, 1, N, 100.5, TimeInForce.GOOD_TILL_CANCEL, B));
        assertEquals(List.of("NEW o2 B"), flush());
        sim.updateByData(pkg(l3(B, "b3", QuoteSide.BID, 100.5, 1)));
        assertEquals(List.of("TRADE o2 B 1@101.5 A COMPLETELY_FILLED rem=0 cum=1 avg=101.5"), flush());

        sim.setStopOrdersExecutionMode(StopOrdersExecutionMode.EXECUTE_BY_TRADE_PRICE);
        // Only trades on the order's exchange fire it now: B's bid of 99 and a trade at 99 on A
        // leave o3 alone, while B's trade at 99.4, under 99.5, fires it against B's best bid of
        // 100.5.
        sim.sendRequest(order("o3", Side.SELL, 1, N, 99.5, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.updateByData(pkg(l3(B, "b4", QuoteSide.BID, 99, 1), trade(A, 99)));
        assertEquals(List.of("NEW o3 B"), flush());
        sim.updateByData(pkg(trade(B, 99.4)));
        assertEquals(List.of("TRADE o3 B 1@100.5 A COMPLETELY_FILLED rem=0 cum=1 avg=100.5"), flush());

        sim.setStopOrdersExecutionMode(StopOrdersExecutionMode.EXECUTE_BY_SAME_SIDE_OR_TRADE_PRICE);
        // B's trade at 103 fires o4 against the ask of 101.5.
        sim.sendRequest(order("o4", Side.BUY, 1, N, 103, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.updateByData(pkg(trade(B, 103)));
        // A stop the market has already reached fires at once; an FOK stop that has not is cancelled.
        sim.sendRequest(order("o5", Side.SELL, 1, N, 102, TimeInForce.GOOD_TILL_CANCEL, B));
        // 90 is not reached, so the FOK stop is cancelled once accepted.
        sim.sendRequest(order("o6", Side.SELL, 1, N, 90, TimeInForce.FILL_OR_KILL, B));
        assertEquals(List.of("NEW o4 B", "TRADE o4 B 1@101.5 A COMPLETELY_FILLED rem=0 cum=1 avg=101.5",
                "NEW o5 B", "TRADE o5 B 1@100 A COMPLETELY_FILLED rem=0 cum=1 avg=100",
                "NEW o6 B", "CANCEL o6 B GENERAL rem=1 cum=0 avg=NaN FOK order cannot be completely filled."), flush());
    }

    @Test
    void postOnlyOrdersNeverTakeAndStopLimitsRestAtTheirLimit() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 99, 5), l3(B, "a1", QuoteSide.ASK, 101, 5)));
        // p1 at 101 would meet the ask of 101, so it is accepted and then cancelled; p2 at 100
        // rests.
        sim.sendRequest(postOnly(order("p1", Side.BUY, 1, 101, N, TimeInForce.GOOD_TILL_CANCEL, B)));
        sim.sendRequest(postOnly(order("p2", Side.BUY, 1, 100, N, TimeInForce.GOOD_TILL_CANCEL, B)));
        // Post Only on a market order or an IOC limit is rejected outright.
        sim.sendRequest(postOnly(order("p3", Side.BUY, 1, N, N, TimeInForce.GOOD_TILL_CANCEL, B)));
        sim.sendRequest(postOnly(order("p4", Side.BUY, 1, 100, N, TimeInForce.IMMEDIATE_OR_CANCEL, B)));
        // p5 is a stop-limit with stop 101.5 and limit 102 and rests as a stop; sl is a plain
        // stop-limit with stop 102 and limit 101.8.
        sim.sendRequest(postOnly(order("p5", Side.BUY, 1, 102, 101.5, TimeInForce.GOOD_TILL_CANCEL, B)));
        sim.sendRequest(order("sl", Side.BUY, 2, 101.8, 102, TimeInForce.GOOD_TILL_CANCEL, B));
        assertEquals(List.of("NEW p1 B",
                "CANCEL p1 B GENERAL rem=1 cum=0 avg=NaN Post Only order cannot be put in if it can be immediate executed",
                "NEW p2 B", "REJECT p3 " + POST_ONLY_REJECT, "REJECT p4 " + POST_ONLY_REJECT, "NEW p5 B", "NEW sl B"), flush());
        // The ask of 101.5 fires p5, whose limit of 102 would then take it, so the Post Only
        // cancel follows; sl's stop of 102 is not reached.
        sim.updateByData(pkg(l3u(B, "a1", QuoteSide.ASK, 101, 5, QuoteUpdateAction.CANCEL), l3(B, "a2", QuoteSide.ASK, 101.5, 5)));
        assertEquals(List.of("CANCEL p5 B GENERAL rem=1 cum=0 avg=NaN Post Only order cannot be put in if it can be immediate executed"),
                flush());
        // The ask of 102 fires sl, but its limit of 101.8 is under that ask, so it rests as a bid
        // without any event.
        sim.updateByData(pkg(l3u(B, "a2", QuoteSide.ASK, 101.5, 5, QuoteUpdateAction.CANCEL), l3(B, "a3", QuoteSide.ASK, 102, 5)));
        assertEquals(List.of(), flush());
        OrderBookQuote best = sim.getSimulationBook().getAllQuotes(QuoteSide.BID).getObjectAt(0);
        assertEquals("101.8 2 true", s(best.getPrice()) + " " + s(best.getSize()) + " " + sim.isUserOrder(best));
        // An ask of 1 at 101.7 crosses the resting 101.8 and fills 1 of 2 at sl's price.
        sim.updateByData(pkg(l3(B, "a4", QuoteSide.ASK, 101.7, 1)));
        assertEquals(List.of("TRADE sl B 1@101.8 P PARTIALLY_FILLED rem=1 cum=1 avg=101.8"), flush());
        // The Post Only attribute goes into the user's quote only, not into a market quote created after it.
        sim.sendRequest(postOnly(order("p6", Side.BUY, 1, 98.5, N, TimeInForce.GOOD_TILL_CANCEL, B)));
        sim.updateByData(pkg(l3(B, "b2", QuoteSide.BID, 98, 1)));
        var bidQuotes = sim.getSimulationBook().getAllQuotes(QuoteSide.BID);
        // The last bid is the market's 98 with an empty attribute list in extension 0; the one
        // before it is p6 with its single attribute.
        assertEquals("98 0", s(bidQuotes.getObjectAt(bidQuotes.size() - 1).getPrice()) + " "
                + ((OrderExtension) bidQuotes.getObjectAt(bidQuotes.size() - 1).getExtension(0)).attributes.size());
        assertEquals(1, ((OrderExtension) bidQuotes.getObjectAt(bidQuotes.size() - 2).getExtension(0)).attributes.size());
    }

    @Test
    void requestsAreCheckedAsL1SimulatorChecksThem() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 99, 5), l3(B, "a1", QuoteSide.ASK, 101, 5)));
        sim.sendRequest(order("r1", Side.BUY, 1, 98, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // Same id and sender as the live r1, so it is rejected.
        sim.sendRequest(order("r1", Side.BUY, 1, 97, N, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.sendRequest(order("r2", Side.BUY, 1, 98, N, TimeInForce.DAY, B));
        // C has no asks, so a buy stop there is rejected.
        sim.sendRequest(order("r4", Side.BUY, 1, N, 105, TimeInForce.GOOD_TILL_CANCEL, C));
        sim.cancelOrder(cancel("nope"));
        sim.sendRequest(replace("nope", "x", Side.BUY, 1, 98, N, B));
        // The new id r1 is still held by the order being replaced, so this is refused too.
        sim.sendRequest(replace("r1", "r1", Side.BUY, 1, 98, N, B));
        // Both prices NaN make a market sell, and C has no bids.
        sim.sendRequest(replace("r1", "r1b", Side.SELL, 1, N, N, C));
        ArrayList<ObjObjPair<OrderType, TimeInForce>> eligible = new ArrayList<>();
        ObjObjPair<OrderType, TimeInForce> limitGtc = new ObjObjPair<>();
        limitGtc.setFirst(OrderType.LIMIT);
        limitGtc.setSecond(TimeInForce.GOOD_TILL_CANCEL);
        eligible.add(limitGtc);
        sim.setEligibleOrderParameters(eligible);
        // Limit and stop both set make a stop-limit, which the list of LIMIT with GOOD_TILL_CANCEL
        // refuses.
        sim.sendRequest(order("e1", Side.BUY, 1, 98, 105, TimeInForce.GOOD_TILL_CANCEL, B));
        sim.sendRequest(order("e2", Side.BUY, 1, 98, N, TimeInForce.GOOD_TILL_CANCEL, B));
        assertEquals(List.of("NEW r1 B",
                "REJECT r1 Simulator contains order with OrderId = NewOrder.OrderId and SenderId = NewOrder.SenderId",
                "REJECT r2 Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders",
                "REJECT r4 Try to send stop order to empty side.",
                "CANCEL_REJECT nope Simulator don't contains order with OrderId = cancelRequest.OrderId and SenderId = cancelRequest.SourceId",
                "REPLACE_REJECT x Simulator doesn't contain order with OrderId = CancelReplaceRequest.OriginalOrderId and SenderId = CancelReplaceRequest.SenderId",
                "REPLACE_REJECT r1 Simulator contains order with OrderId = CancelReplaceRequest.OrderId and SenderId = CancelReplaceRequest.SenderId",
                "REPLACE_REJECT r1b Trying to replace market order to empty side.",
                "REJECT e1 Simulator supports only OrderType/TimeInForce parameters from eligible list", "NEW e2 B"), flush());
    }

    @Test
    void timeInForceDelaysAndReplacesKeepTheOrdersFills() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 99, 5), l3(B, "a1", QuoteSide.ASK, 101, 2),
                l3(B, "a2", QuoteSide.ASK, 102, 2)));
        // B offers 2 at 101 and 2 at 102, 4 in all, under the FOK's 5, so it is cancelled; the IOC
        // then takes the 2 at 101 and cancels its last 1.
        sim.sendRequest(order("f1", Side.BUY, 5, 102, N, TimeInForce.FILL_OR_KILL, B));
        sim.sendRequest(order("i1", Side.BUY, 3, 101, N, TimeInForce.IMMEDIATE_OR_CANCEL, B));
        OrderNewRequest gtd = order("g1", Side.SELL, 1, 110, N, TimeInForce.GOOD_TILL_DATE, B);
        gtd.setExpireTime(1100);
        // Delayed by 50, g1 arrives at 1050 and expires at 1100.
        sim.sendRequest(gtd, 50);
        OrderNewRequest gtd2 = order("g2", Side.SELL, 1, 111, N, TimeInForce.GOOD_TILL_DATE, B);
        gtd2.setExpireTime(1100);
        sim.sendRequest(gtd2);
        // The cancel runs at 1010, before g2's expiry at 1100.
        sim.cancelOrder(cancel("g2"), 10);
        assertEquals(List.of("NEW f1 B", "CANCEL f1 B GENERAL rem=5 cum=0 avg=NaN FOK order cannot be completely filled.",
                "NEW i1 B", "TRADE i1 B 2@101 A PARTIALLY_FILLED rem=1 cum=2 avg=101",
                "CANCEL i1 B GENERAL rem=1 cum=2 avg=101 Cancellation of IOC leftover.", "NEW g2 B"), flush());
        // The clock goes to 1050, delivering the delayed cancel of g2 and then the delayed g1.
        clock.advance(50);
        assertEquals(List.of("CANCEL g2 B GENERAL rem=1 cum=0 avg=NaN ", "NEW g1 B"), flush());
        sim.sendRequest(order("g2", Side.SELL, 1, 111, N, TimeInForce.GOOD_TILL_CANCEL, B)); // the old g2's timer is gone
        // At 1150 g1 is past its expiry of 1100, while the new g2, being GTC, has none.
        clock.advance(100);
        assertEquals(List.of("NEW g2 B", "CANCEL g1 B EXPIRED rem=1 cum=0 avg=NaN Order has been expired."), flush());

        // A replace keeps the fills: a larger one rests the difference, one no larger than them ends the order.
        sim.sendRequest(order("r1", Side.BUY, 3, 100, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // A new ask of 1 at 100 fills 1 of r1 at 100.
        sim.updateByData(pkg(l3(B, "a3", QuoteSide.ASK, 100, 1)));
        // Quantity 4 with 1 filled leaves 3; at 102 it takes B's 2 asks at 102, so cum is 3 and
        // the average is (100 + 2*102) / 3 = 101.333...
        sim.sendRequest(replace("r1", "r2", Side.BUY, 4, 102, N, B));
        // A quantity of 3 equals the 3 filled, so the replace ends the order and the cancel of r3
        // finds nothing.
        sim.sendRequest(replace("r2", "r3", Side.BUY, 3, 90, N, B));
        sim.cancelOrder(cancel("r3"));
        assertEquals(List.of("NEW r1 B", "TRADE r1 B 1@100 P PARTIALLY_FILLED rem=2 cum=1 avg=100",
                "REPLACED r2 B REPLACED rem=3 cum=1 avg=100", "TRADE r2 B 2@102 A PARTIALLY_FILLED rem=1 cum=3 avg=101.3333333333333",
                "REPLACED r3 B COMPLETELY_FILLED rem=0 cum=3 avg=101.3333333333333",
                "CANCEL_REJECT r3 Simulator don't contains order with OrderId = cancelRequest.OrderId and SenderId = cancelRequest.SourceId"),
                flush());
        // A replace into a stop is taken with its side empty, and the stop, once fired, carries the fills.
        sim.sendRequest(order("u1", Side.SELL, 2, 99.5, N, TimeInForce.GOOD_TILL_CANCEL, C));
        sim.updateByData(pkg(l3(C, "c1", QuoteSide.BID, 100, 1)));
        // After c1 is cancelled C has no bids, yet the replace into a sell stop below is accepted,
        // unlike a new stop to an empty side.
        sim.updateByData(pkg(l3u(C, "c1", QuoteSide.BID, 100, 1, QuoteUpdateAction.CANCEL)));
        sim.sendRequest(replace("u1", "u2", Side.SELL, 2, N, 98, C));
        // C's new bid of 97 is under the stop of 98, so u2 sells its 1 there, averaging (99.5 +
        // 97) / 2 = 98.25.
        sim.updateByData(pkg(l3(C, "c2", QuoteSide.BID, 97, 5)));
        assertEquals(List.of("NEW u1 C", "TRADE u1 C 1@99.5 P PARTIALLY_FILLED rem=1 cum=1 avg=99.5",
                "REPLACED u2 C REPLACED rem=1 cum=1 avg=99.5", "TRADE u2 C 1@97 A COMPLETELY_FILLED rem=0 cum=2 avg=98.25"), flush());
    }

    @Test
    void marketDataKeepsTheUsersQuotesOutOfLevelsSnapshotsAndResets() {
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.BID, 0, 99, 5), l2(A, QuoteSide.BID, 1, 98, 5)));
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b1", QuoteSide.BID, 97, 5)));
        sim.sendRequest(order("ua", Side.BUY, 1, 100, N, TimeInForce.GOOD_TILL_CANCEL, A));
        sim.sendRequest(order("ub", Side.BUY, 1, 96, N, TimeInForce.GOOD_TILL_CANCEL, B));
        // Level 0 is still the market's best level, not the user's quote above it.
        sim.updateByData(pkg(l2u(A, QuoteSide.BID, 0, 99, 7, BookUpdateAction.UPDATE), l2(A, QuoteSide.BID, 2, 97.5, 1)));
        assertEquals("100x1* 99x7 98x5 97.5x1 | 97x5 96x1*", bids(A) + " | " + bids(B));
        // Deleting level 1 removes the 98, not the user's quote.
        sim.updateByData(pkg(l2u(A, QuoteSide.BID, 1, 98, 5, BookUpdateAction.DELETE)));
        assertEquals("100x1* 99x7 97.5x1", bids(A));
        // Each snapshot replaces its exchange's market quotes and keeps the user's.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.BID, 0, 95, 2)));
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l3(B, "b2", QuoteSide.BID, 95.5, 3)));
        assertEquals("100x1* 95x2 | 96x1* 95.5x3", bids(A) + " | " + bids(B));
        // A reset that names one side leaves the other side's levels.
        BookResetEntry askReset = new BookResetEntry();
        askReset.setExchangeId(A);
        askReset.setModelType(DataModelType.LEVEL_TWO);
        askReset.setSide(QuoteSide.ASK);
        sim.updateByData(pkg(askReset));
        assertEquals("100x1* 95x2", bids(A));
        BookResetEntry reset = new BookResetEntry();
        reset.setExchangeId(A);
        reset.setModelType(DataModelType.LEVEL_TWO);
        sim.updateByData(pkg(reset));
        assertEquals("100x1*", bids(A));
        // An L3 reset clears the market's quotes of its exchange, not the user's.
        BookResetEntry l3Reset = new BookResetEntry();
        l3Reset.setExchangeId(B);
        l3Reset.setModelType(DataModelType.LEVEL_THREE);
        // b2 is cleared, and b3 is added after the reset in the same package.
        sim.updateByData(pkg(l3Reset, l3(B, "b3", QuoteSide.BID, 94, 1)));
        assertEquals("96x1* 94x1", bids(B));
        // One package with A's L2 levels and B's L3 reset and quote: B stays an L3 exchange.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.BID, 0, 97, 1), l3Reset, l3(B, "b4", QuoteSide.BID, 93, 2)));
        sim.updateByData(pkg(l2u(B, QuoteSide.BID, 3, 90, 1, BookUpdateAction.DELETE))); // dropped: B has no levels
        sim.updateByData(pkg(l3(B, "b5", QuoteSide.BID, 92, 1)));
        assertEquals("100x1* 97x1 | 96x1* 93x2 92x1", bids(A) + " | " + bids(B));
        // A snapshot replaces the market's quotes of each exchange it lists, L3 ones too.
        sim.updateByData(pkg(PackageType.VENDOR_SNAPSHOT, l2(A, QuoteSide.BID, 0, 97, 1), l3(B, "b6", QuoteSide.BID, 91, 2)));
        assertEquals("100x1* 97x1 | 96x1* 91x2", bids(A) + " | " + bids(B));
        // Both user orders outlived every reset and snapshot, so their cancels succeed.
        sim.cancelOrder(cancel("ua"));
        sim.cancelOrder(cancel("ub"));
        assertEquals(List.of("NEW ua A", "NEW ub B", "CANCEL ua A GENERAL rem=1 cum=0 avg=NaN ",
                "CANCEL ub B GENERAL rem=1 cum=0 avg=NaN "), flush());
    }

    /**
     * Lists one exchange's bids in book order, best first, as price x size, with * marking user
     * orders.
     */
    private String bids(long exchange) {
        StringBuilder sb = new StringBuilder();
        var quotes = sim.getSimulationBook().getAllQuotes(QuoteSide.BID);
        for (int i = 0; i < quotes.size(); i++) {
            OrderBookQuote q = quotes.getObjectAt(i);
            if (q.getExchangeId() == exchange)
                sb.append(sb.length() > 0 ? " " : "").append(s(q.getPrice())).append('x').append(s(q.getSize()))
                        .append(sim.isUserOrder(q) ? "*" : "");
        }
        return sb.toString();
    }

    private List<String> flush() {
        // Delivers queued events by running the clock at its current time.
        clock.advance(0);
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    static long d(double v) {
        return Decimal64Utils.fromDouble(v);
    }

    static String s(long v) {
        return Decimal64Utils.toString(v);
    }

    static String ex(long id) {
        // Any id other than A, B or C prints as a number.
        return id == A ? "A" : id == B ? "B" : id == C ? "C" : String.valueOf(id);
    }

    static PackageHeader pkg(BaseEntryInfo... entries) {
        // Data defaults to an incremental update.
        return pkg(PackageType.INCREMENTAL_UPDATE, entries);
    }

    static PackageHeader pkg(PackageType type, BaseEntryInfo... entries) {
        PackageHeader p = new PackageHeader();
        // Matches the simulator's symbol.
        p.setSymbol("BTC");
        p.setPackageType(type);
        ObjectArrayList<BaseEntryInfo> list = new ObjectArrayList<>();
        for (BaseEntryInfo e : entries)
            list.add(e);
        p.setEntries(list);
        return p;
    }

    static L2EntryNew l2(long exchange, QuoteSide side, int level, double price, double size) {
        L2EntryNew e = new L2EntryNew();
        e.setExchangeId(exchange);
        e.setSide(side);
        e.setLevel((short) level);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    static L2EntryUpdate l2u(long exchange, QuoteSide side, int level, double price, double size, BookUpdateAction action) {
        L2EntryUpdate e = new L2EntryUpdate();
        e.setExchangeId(exchange);
        e.setSide(side);
        e.setLevel((short) level);
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setAction(action);
        return e;
    }

    static L3EntryNew l3(long exchange, String id, QuoteSide side, double price, double size) {
        L3EntryNew e = new L3EntryNew();
        e.setExchangeId(exchange);
        e.setQuoteId(id);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setInsertType(InsertType.ADD_BACK);
        return e;
    }

    static L3EntryUpdate l3u(long exchange, String id, QuoteSide side, double price, double size, QuoteUpdateAction action) {
        L3EntryUpdate e = new L3EntryUpdate();
        e.setExchangeId(exchange);
        e.setQuoteId(id);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setAction(action);
        return e;
    }

    static TradeEntry trade(long exchange, double price) {
        TradeEntry e = new TradeEntry();
        e.setExchangeId(exchange);
        e.setPrice(d(price));
        // Every trade is 1 with a buy aggressor; only exchange and price vary, which is all the
        // stop tests use.
        e.setSize(d(1));
        e.setSide(AggressorSide.BUY);
        return e;
    }

    /**
     * Sets everything but time in force; a NaN limit or stop is left unset, so the pair decides
     * market, limit, stop or stop-limit.
     */
    static <T extends OrderEntryRequest> T entry(T r, String id, Side side, double qty, double limit, double stop, long exchange) {
        r.setOrderId(id);
        r.setSymbol("BTC");
        r.setSide(side);
        r.setQuantity(d(qty));
        if (!Double.isNaN(limit))
            r.setLimitPrice(d(limit));
        if (!Double.isNaN(stop))
            r.setStopPrice(d(stop));
        // Exchange 0 is what the router is given to choose from.
        r.setExchangeId(exchange);
        r.setSourceId(7);
        r.setDestinationId(9);
        r.setTraderId("T");
        return r;
    }

    static OrderNewRequest order(String id, Side side, double qty, double limit, double stop, TimeInForce tif, long exchange) {
        OrderNewRequest r = entry(new OrderNewRequest(), id, side, qty, limit, stop, exchange);
        r.setTimeInForce(tif);
        return r;
    }

    static OrderReplaceRequest replace(String orig, String id, Side side, double qty, double limit, double stop, long exchange) {
        OrderReplaceRequest r = entry(new OrderReplaceRequest(), id, side, qty, limit, stop, exchange);
        r.setOriginalOrderId(orig);
        // Every replace here is GTC.
        r.setTimeInForce(TimeInForce.GOOD_TILL_CANCEL);
        return r;
    }

    static OrderCancelRequest cancel(String id) {
        // No exchange id is set; the cancels in these tests still find their orders by id and
        // sender.
        OrderCancelRequest r = new OrderCancelRequest();
        r.setOrderId(id);
        r.setSymbol("BTC");
        r.setSourceId(7);
        r.setDestinationId(9);
        r.setTraderId("T");
        return r;
    }

    static <T extends OrderEntryRequest> T postOnly(T r) {
        CustomAttribute attribute = new CustomAttribute();
        // The key and value the simulator reads as Post Only, as the rejects and cancels in the
        // post-only test show.
        attribute.setKey(18);
        attribute.setValue("6");
        ObjectArrayList<CustomAttributeInfo> attributes = new ObjectArrayList<>();
        attributes.add(attribute);
        // Replaces the request's attribute list with this one entry.
        r.setAttributes(attributes);
        return r;
    }

    static String fmt(OrderEventInfo e) {
        // Same layout as L1SimulatorTest's, plus the exchange letter and the reasons of all
        // rejects.
        String totals = " rem=" + s(e.getRemainingQuantity()) + " cum=" + s(e.getCumulativeQuantity()) + " avg=" + s(e.getAveragePrice());
        if (e instanceof OrderNewEventInfo)
            return "NEW " + e.getOrderId() + " " + ex(e.getExchangeId());
        if (e instanceof OrderTradeReportEventInfo) {
            OrderTradeReportEventInfo t = (OrderTradeReportEventInfo) e;
            return "TRADE " + e.getOrderId() + " " + ex(e.getExchangeId()) + " " + s(t.getTradeQuantity()) + "@" + s(t.getTradePrice())
                    + (t.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ? " A " : " P ") + e.getOrderStatus() + totals;
        }
        if (e instanceof OrderCancelEventInfo)
            return "CANCEL " + e.getOrderId() + " " + ex(e.getExchangeId()) + " " + ((OrderCancelEventInfo) e).getCancelType() + totals
                    + " " + ((OrderCancelEventInfo) e).getReason();
        if (e instanceof OrderReplaceEventInfo)
            return "REPLACED " + e.getOrderId() + " " + ex(e.getExchangeId()) + " " + e.getOrderStatus() + totals;
        if (e instanceof OrderRejectEventInfo)
            return "REJECT " + e.getOrderId() + " " + ((OrderRejectEventInfo) e).getReason();
        if (e instanceof OrderCancelRejectEventInfo)
            return "CANCEL_REJECT " + e.getOrderId() + " " + ((OrderCancelRejectEventInfo) e).getReason();
        if (e instanceof OrderReplaceRejectEventInfo)
            return "REPLACE_REJECT " + e.getOrderId() + " " + ((OrderReplaceRejectEventInfo) e).getReason();
        return e.getClass().getSimpleName();
    }
}
