/*
 * Builds order requests, turns the engine's callbacks into one-line strings and uses them to check
 * QFMatchingEngine's matching, time-in-force, stop, replace, self-trade and post-only behaviour.
 * The static helpers give every order request the same symbol, exchange id, source id and account.
 * They take the timestamp from whichever test instance last stored its clock in CLOCK. A Tape
 * attached to the engine collects event and market data summaries; tests drain it after each
 * batch, so each assertion compares only the output of the requests just sent. Expiry is exercised
 * by moving the simulated clock, after which due cancels appear with no request sent.
 */
package lansaren.quoteflow.matchingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.epam.deltix.dfp.Decimal64Utils;

import java.util.ArrayList;
import java.util.List;

import lansaren.quoteflow.matchingengine.interfaces.MatchingEngine;
import lansaren.quoteflow.matchingengine.interfaces.SelfTradingMode;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderEntryRequest;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.IntegerArrayList;
import lansaren.util.collections.generated.ObjectArrayList;

import org.junit.jupiter.api.Test;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.SimulatedTimeProvider;

class QFMatchingEngineTest {
    static final long EX = AlphanumericUtils.fromString("NYSE");
    static final long START = 1_000_000L;
    /**
     * This slot is static and shared with ADLMatchingEngineTest. Each test instance stores its
     * clock here when constructed, and fill reads it; while it is empty, requests carry START.
     */
    static final SimulatedTimeProvider[] CLOCK = new SimulatedTimeProvider[1];

    /** Order events and market data packages, each summarised as one line when delivered. */
    static class Tape {
        final List<String> events = new ArrayList<>();
        final List<String> md = new ArrayList<>();

        <E extends MatchingEngine> E attach(E engine) {
            // The listeners are added before any request is sent, so the Tape records everything
            // the engine emits after attach.
            engine.addOnTradeEventListener(e -> events.add(event(e)));
            engine.addOnMarketDataListener(p -> md.add(pkg(p)));
            return engine;
        }

        /**
         * Copying before clearing hands the caller a list that later events cannot change, and
         * leaves the next take holding only newer output.
         */
        List<String> takeEvents() { List<String> r = new ArrayList<>(events); events.clear(); return r; }
        List<String> takeMd() { List<String> r = new ArrayList<>(md); md.clear(); return r; }
    }

    static String n(long decimal) { return Decimal64Utils.toString(decimal); }

    /**
     * Trade, cancel, replace and reject events each get their own format, with quantities and
     * prices printed through n.
     */
    static String event(OrderEventInfo e) {
        String id = String.valueOf(e.getOrderId());
        if (e instanceof OrderTradeReportEvent) {
            OrderTradeReportEvent t = (OrderTradeReportEvent) e;
            return "Trade " + id + " " + n(t.getTradeQuantity()) + "@" + n(t.getTradePrice()) + " cum=" + n(t.getCumulativeQuantity())
                    + " rem=" + n(t.getRemainingQuantity()) + " " + t.getTraderId();
        }
        if (e instanceof OrderCancelEvent)
            return "Cancel " + id + " cum=" + n(e.getCumulativeQuantity()) + " rem=" + n(e.getRemainingQuantity()) + ": " + ((OrderCancelEvent) e).getReason();
        if (e instanceof OrderReplaceEvent)
            return "Replace " + id + "<-" + ((OrderReplaceEvent) e).getOriginalOrderId() + " cum=" + n(e.getCumulativeQuantity()) + " rem=" + n(e.getRemainingQuantity());
        if (e instanceof OrderRejectEvent)
            return "Reject " + id + ": " + ((OrderRejectEvent) e).getReason();
        // Any other event is labelled by its class name minus "Order" and "Event", so
        // OrderRestateEvent prints as "Restate".
        return e.getClass().getSimpleName().replace("Order", "").replace("Event", "") + " " + id;
    }

    /** Internal quote ids are the client id plus 8 random characters and the source id 7 in hex. */
    static String q(CharSequence quoteId) { return quoteId.toString().substring(0, quoteId.length() - 9); }

    /**
     * Entries are joined with ", " in package order, and each quote id is trimmed by q, so a quote
     * of client order b1 prints as b1.
     */
    static String pkg(PackageHeaderInfo p) {
        // Only vendor snapshots get the "Snapshot:" prefix; incremental packages print their
        // entries bare.
        StringBuilder sb = new StringBuilder(p.getPackageType() == PackageType.VENDOR_SNAPSHOT ? "Snapshot:" : "");
        for (int i = 0; i < p.getEntries().size(); i++) {
            BaseEntryInfo e = p.getEntries().get(i);
            sb.append(i == 0 ? "" : ", ");
            if (e instanceof L3EntryNewInfo) {
                L3EntryNewInfo a = (L3EntryNewInfo) e;
                sb.append("Add ").append(q(a.getQuoteId())).append(' ').append(a.getSide()).append(' ').append(n(a.getSize())).append('@').append(n(a.getPrice()));
            } else if (e instanceof L3EntryUpdateInfo) {
                L3EntryUpdateInfo u = (L3EntryUpdateInfo) e;
                // The update action prints in its own string form, which gives the CANCEL and
                // MODIFY labels in the expected lists.
                sb.append(u.getAction()).append(' ').append(q(u.getQuoteId())).append(' ').append(n(u.getSize())).append('@').append(n(u.getPrice()));
            } else if (e instanceof TradeEntryInfo) {
                TradeEntryInfo t = (TradeEntryInfo) e;
                sb.append("Trade ").append(q(t.getBuyerOrderId())).append('/').append(q(t.getSellerOrderId())).append(' ').append(n(t.getSize())).append('@').append(n(t.getPrice()));
            } else {
                // Other entries print their class name, which is how an empty book's snapshot
                // reads as BookResetEntry.
                sb.append(e.getClass().getSimpleName());
            }
        }
        return sb.toString();
    }

    static long d(double v) { return Decimal64Utils.fromDouble(v); }

    /**
     * Every builder below goes through this: it sets the common fields on the given request and
     * returns that same object.
     */
    static <R extends OrderEntryRequest> R fill(R r, String id, Side side, double qty, Double limit, Double stop, TimeInForce tif, String trader) {
        r.setSymbol("AAPL"); r.setExchangeId(EX); r.setOrderId(id); r.setSide(side); r.setQuantity(d(qty));
        if (limit != null) r.setLimitPrice(d(limit));
        if (stop != null) r.setStopPrice(d(stop));
        // The order type follows from which prices are given. Stop and limit make STOP_LIMIT, stop
        // alone STOP, limit alone LIMIT, and neither MARKET.
        r.setOrderType(stop != null ? (limit != null ? OrderType.STOP_LIMIT : OrderType.STOP) : limit != null ? OrderType.LIMIT : OrderType.MARKET);
        r.setTimeInForce(tif); r.setTraderId(trader); r.setSourceId(7); r.setAccount("acc");
        // The time is read when the request is built, so a request built before a clock move keeps
        // the earlier time.
        r.setTimeStampMs(CLOCK[0] == null ? START : CLOCK[0].getCurrentTime());
        return r;
    }

    static OrderNewRequest limit(String id, Side side, double qty, double price, String trader) {
        return fill(new OrderNewRequest(), id, side, qty, price, null, TimeInForce.GOOD_TILL_CANCEL, trader);
    }

    static OrderNewRequest order(String id, Side side, double qty, Double limit, Double stop, TimeInForce tif, String trader) {
        return fill(new OrderNewRequest(), id, side, qty, limit, stop, tif, trader);
    }

    static OrderReplaceRequest replace(String orig, String id, Side side, double qty, Double limit, String trader) {
        // Replaces always go in as GOOD_TILL_CANCEL with no stop, so a null limit makes a MARKET
        // replacement.
        OrderReplaceRequest r = fill(new OrderReplaceRequest(), id, side, qty, limit, null, TimeInForce.GOOD_TILL_CANCEL, trader);
        r.setOriginalOrderId(orig);
        return r;
    }

    static OrderCancelRequest cancel(String id) {
        OrderCancelRequest r = new OrderCancelRequest();
        // Cancels always come from trader t1 and carry a request id derived from the order id.
        r.setSymbol("AAPL"); r.setExchangeId(EX); r.setOrderId(id); r.setSourceId(7); r.setRequestId("rq-" + id); r.setTraderId("t1");
        return r;
    }

    /**
     * more holds further pairs, alternating Integer keys and String values. An odd length throws
     * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
     */
    static <R extends OrderEntryRequest> R attrs(R r, int key, String value, Object... more) {
        ObjectArrayList<CustomAttributeInfo> list = new ObjectArrayList<>();
        list.add(attr(key, value));
        for (int i = 0; i < more.length; i += 2) list.add(attr((Integer) more[i], (String) more[i + 1]));
        // The new list takes the place of any attributes the request already had.
        r.setAttributes(list);
        return r;
    }

    static CustomAttribute attr(int key, String value) { CustomAttribute a = new CustomAttribute(); a.setKey(key); a.setValue(value); return a; }

    /**
     * Builds an incremental package holding one best-ask entry, size 1 on exchange EX, to feed
     * processBBOData.
     */
    static ExtendedPackageHeader bbo(double ask) {
        ExtendedPackageHeader p = new ExtendedPackageHeader();
        p.setSymbol("AAPL");
        p.setPackageType(PackageType.INCREMENTAL_UPDATE);
        PackageHeaderFillerUtil.addL1Entry(p, EX, d(ask), d(1), QuoteSide.ASK);
        return p;
    }

    private final SimulatedTimeProvider clock = CLOCK[0] = new SimulatedTimeProvider(START);
    private final Tape tape = new Tape();
    private final QFMatchingEngine engine = tape.attach(new QFMatchingEngine("AAPL", EX, clock, 99));

    private void send(lansaren.timebase.api.messages.trade.TradeApiRequestInfo... requests) {
        for (lansaren.timebase.api.messages.trade.TradeApiRequestInfo r : requests) engine.sendRequest(r);
    }

    @Test
    void ordersOnBothSidesMatchByPriceThenTimeAndReportEventsAndL3() {
        // s2 and s3 share the price 100, so s2, sent first, must fill first.
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("s2", Side.SELL, 5, 100, "t1"), limit("s3", Side.SELL, 5, 100, "t1"));
        tape.takeEvents();
        assertEquals(List.of("Add s1 ASK 5@101", "Add s2 ASK 5@100", "Add s3 ASK 5@100"), tape.takeMd());

        // b1 for 7 up to 100.5 takes all 5 of s2 and 2 of s3, both at the resting price 100,
        // leaving s3 with 3.
        send(limit("b1", Side.BUY, 7, 100.5, "t2"));
        assertEquals(List.of("New b1", "Trade b1 5@100 cum=5 rem=2 t2", "Trade s2 5@100 cum=5 rem=0 t1",
                "Trade b1 2@100 cum=7 rem=0 t2", "Trade s3 2@100 cum=2 rem=3 t1"), tape.takeEvents());
        assertEquals(List.of("Trade b1/s2 5@100, Trade b1/s3 2@100"), tape.takeMd());

        // s1 is still resting, so its id is rejected. b2 at 99 is below every ask and rests.
        send(limit("s1", Side.SELL, 1, 105, "t1"), cancel("nope"), limit("b2", Side.BUY, 4, 99, "t2"));
        assertEquals(List.of("Reject s1: Attempt to send order with existing Id: s1", "CancelReject nope", "New b2"), tape.takeEvents());

        // The market order for 10 takes s3's 3 at 100 and s1's 5 at 101, and its last 2 are
        // cancelled. b2 is then cancelled by request.
        send(order("m1", Side.BUY, 10, null, null, TimeInForce.DAY, "t2"), cancel("b2"));
        assertEquals(List.of("New m1", "Trade m1 3@100 cum=3 rem=7 t2", "Trade s3 3@100 cum=5 rem=0 t1",
                "Trade m1 5@101 cum=8 rem=2 t2", "Trade s1 5@101 cum=5 rem=0 t1",
                "Cancel m1 cum=8 rem=2: Insufficient volume on the opposite side of the book.", "Cancel b2 cum=0 rem=4: Cancelled by request."), tape.takeEvents());
        assertEquals(List.of("Add b2 BID 4@99", "Trade m1/s3 3@100, Trade m1/s1 5@101", "CANCEL b2 4@99"), tape.takeMd());
        assertEquals("Snapshot:BookResetEntry", pkg(engine.getSnapshot()));
    }

    @Test
    void snapshotEntriesAreNotSentAgainWithLaterUpdates() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("b1", Side.BUY, 5, 99, "t2"));
        tape.takeMd();
        assertEquals("Snapshot:Add s1 ASK 5@101, Add b1 BID 5@99", pkg(engine.getSnapshot()));
        // The external quote and the cancel both come after the snapshot, yet the only package
        // expected afterwards is the cancel itself.
        engine.processBBOData(bbo(104));
        send(cancel("s1"));
        assertEquals(List.of("CANCEL s1 5@101"), tape.takeMd());
    }

    @Test
    void eachTimeInForceEndsAsItShould() {
        send(limit("s1", Side.SELL, 4, 101, "t1"), limit("s2", Side.SELL, 5, 102, "t1"));
        tape.takeEvents();
        // 4 are offered at 101 and 5 at 102, so f1 for 10 cannot complete and is cancelled
        // unfilled. i1 takes s1's 4 and drops 2, and f2 takes 3 of s2's 5.
        send(order("f1", Side.BUY, 10, 102.0, null, TimeInForce.FILL_OR_KILL, "t2"),
             order("i1", Side.BUY, 6, 101.0, null, TimeInForce.IMMEDIATE_OR_CANCEL, "t2"),
             order("f2", Side.BUY, 3, null, null, TimeInForce.FILL_OR_KILL, "t2"));
        assertEquals(List.of("New f1", "Cancel f1 cum=0 rem=10: FOK order cannot be completely filled.",
                "New i1", "Trade i1 4@101 cum=4 rem=2 t2", "Trade s1 4@101 cum=4 rem=0 t1", "Cancel i1 cum=4 rem=2: Cancellation of IOC leftover.",
                "New f2", "Trade f2 3@102 cum=3 rem=0 t2", "Trade s2 3@102 cum=3 rem=2 t1"), tape.takeEvents());

        OrderNewRequest gtd = order("g1", Side.SELL, 1, 110.0, null, TimeInForce.GOOD_TILL_DATE, "t1");
        gtd.setExpireTime(START + 5000);
        OrderNewRequest late = order("g2", Side.SELL, 1, 110.0, null, TimeInForce.GOOD_TILL_DATE, "t1");
        // An expire time equal to the current time, START, is rejected like an earlier one.
        late.setExpireTime(START);
        OrderNewRequest gtdStop = order("g3", Side.BUY, 1, null, 120.0, TimeInForce.GOOD_TILL_DATE, "t1");
        gtdStop.setExpireTime(START + 3000);
        send(gtd, late, gtdStop, order("d1", Side.SELL, 1, 111.0, null, TimeInForce.DAY, "t1"));
        assertEquals(List.of("New g1", "Reject g2: You try to send order with incorrect expire time (less than current time)", "New g3", "New d1"), tape.takeEvents());
        tape.takeMd();
        // At START+4000 only g3, due at START+3000, has expired. g1 goes exactly when the clock
        // reaches START+5000.
        clock.advance(4000);
        assertEquals(List.of("Cancel g3 cum=0 rem=1: Order has been expired."), tape.takeEvents());
        clock.advance(1000);
        assertEquals(List.of("Cancel g1 cum=0 rem=1: Order has been expired."), tape.takeEvents());
        // Only g1 had a book entry; the stop g3 expired without any market data.
        assertEquals(List.of("CANCEL g1 1@110"), tape.takeMd());
        // One millisecond before the day boundary 86,400,000 ms nothing happens; at the boundary
        // d1 is cancelled.
        clock.setTime(86_400_000L - 1);
        assertEquals(List.of(), tape.takeEvents());
        clock.advance(1);
        assertEquals(List.of("Cancel d1 cum=0 rem=1: Order has been expired."), tape.takeEvents());

        // A DAY order rested during replay keeps its next-day expiry when replay ends.
        engine.startProcessingHistoricalEvents();
        send(order("d2", Side.SELL, 1, 111.0, null, TimeInForce.DAY, "t1"));
        engine.stopProcessingHistoricalEvents();
        assertEquals(List.of(), tape.takeEvents());
        // d2 entered at 86,400,000 ms, so its expiry falls on the next boundary, 172,800,000 ms.
        clock.setTime(2 * 86_400_000L);
        assertEquals(List.of("Cancel d2 cum=0 rem=1: Order has been expired."), tape.takeEvents());
    }

    @Test
    void stopsTriggerOnTheBookAndTriggeredStopLimitsKeepTheirOwner() {
        IntegerArrayList copied = new IntegerArrayList();
        copied.add(5000);
        // Key 5000 is listed as copied. The listener below records the first attribute value of
        // each restated order.
        engine.setCopiedAttributesId(copied);
        List<String> restated = new ArrayList<>();
        engine.addOnTradeEventListener(e -> { if (e instanceof OrderRestateEvent) restated.add(e.getOrderId() + " " + e.getAttributes().get(0).getValue()); });
        send(limit("s1", Side.SELL, 5, 101, "t1"));
        // The best ask 101 is already at or above sl1's stop 100.5, so sl1 triggers on entry and
        // buys 2 from s1. That is why s1 later reports cum=2.
        send(order("sl1", Side.BUY, 2, 102.0, 100.5, TimeInForce.GOOD_TILL_CANCEL, "t2"));
        send(attrs(order("sl2", Side.BUY, 2, 101.5, 102.0, TimeInForce.GOOD_TILL_CANCEL, "t2"), 5000, "x"),
             order("st1", Side.BUY, 1, null, 103.0, TimeInForce.GOOD_TILL_CANCEL, "t2"),
             limit("s2", Side.SELL, 4, 103, "t1"));
        tape.takeEvents();
        tape.takeMd();
        // Cancelling s1 lifts the best ask to s2's 103, which triggers sl2 (stop 102) and st1
        // (stop 103). sl2's limit 101.5 cannot cross, so it rests with a restate event carrying x,
        // while st1 buys 1 at 103.
        send(cancel("s1"));
        assertEquals(List.of("Cancel s1 cum=2 rem=3: Cancelled by request.", "Restate sl2",
                "Trade st1 1@103 cum=1 rem=0 t2", "Trade s2 1@103 cum=1 rem=3 t1"), tape.takeEvents());
        assertEquals(List.of("CANCEL s1 3@101, Add sl2 BID 2@101.5, Trade st1/s2 1@103"), tape.takeMd());
        assertEquals(List.of("sl2 x"), restated);

        // The re-entered limit order still belongs to its trader: t2 cannot trade with it, t1 can.
        send(order("x", Side.SELL, 1, 101.5, null, TimeInForce.IMMEDIATE_OR_CANCEL, "t2"), order("y", Side.SELL, 1, 101.5, null, TimeInForce.GOOD_TILL_CANCEL, "t1"));
        assertEquals(List.of("New x", "Cancel x cum=0 rem=1: Cancellation of IOC leftover.",
                "New y", "Trade y 1@101.5 cum=1 rem=0 t1", "Trade sl2 1@101.5 cum=1 rem=1 t2"), tape.takeEvents());
    }

    @Test
    void linkedStopLimitTriggeredOnEntryRestsUnderItsOwnId() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), attrs(limit("A", Side.BUY, 5, 99, "t2"), 1385, "3"));
        // B's stop 100.5 is below the best ask 101, so B triggers on entry. B carries attribute
        // 583 naming A.
        send(attrs(order("B", Side.BUY, 5, 100.0, 100.5, TimeInForce.GOOD_TILL_CANCEL, "t2"), 1385, "3", 583, "A"));
        tape.takeEvents();
        // Index 2 is B's package, and B rests as a bid at 100 under its own id.
        assertEquals("Add B BID 5@100", tape.takeMd().get(2));
        send(cancel("B"));
        assertEquals(List.of("Cancel B cum=0 rem=5: Cancelled by request."), tape.takeEvents());
        // Cancelling B leaves A resting.
        assertEquals("Snapshot:Add s1 ASK 5@101, Add A BID 5@99", pkg(engine.getSnapshot()));
    }

    @Test
    void replaceKeepsFillsAndRejectsBadIds() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("b1", Side.BUY, 10, 101, "t2"), limit("s2", Side.SELL, 10, 102, "t1"), limit("b9", Side.BUY, 1, 90, "t2"));
        tape.takeEvents();
        // b9 is already live and zz is no order, so both replaces are rejected.
        send(replace("b1", "b9", Side.BUY, 8, 101.0, "t2"), replace("zz", "b3", Side.BUY, 8, 101.0, "t2"));
        assertEquals(List.of("ReplaceReject b9", "ReplaceReject b3"), tape.takeEvents());

        send(replace("b1", "b2", Side.BUY, 8, null, "t2"));
        // b1 had 5 filled against s1. The market replacement for 8 keeps those, so only 3 more buy
        // at 102.
        assertEquals(List.of("Replace b2<-b1 cum=5 rem=3", "Trade b2 3@102 cum=8 rem=0 t2", "Trade s2 3@102 cum=3 rem=7 t1"), tape.takeEvents());
        send(replace("b9", "b10", Side.BUY, 3, 95.0, "t2"), cancel("b9"));
        assertEquals(List.of("Replace b10<-b9 cum=0 rem=3", "CancelReject b9"), tape.takeEvents());
    }

    @Test
    void externalBestOfferTriggersStopsAndTheirMarketDataIsSent() {
        engine.setUseExternalFeedForStopOrders(true);
        // st's stop 105 is above the book's best ask 101, so the book alone cannot trigger it.
        send(limit("s1", Side.SELL, 5, 101, "t1"), order("st", Side.BUY, 2, null, 105.0, TimeInForce.GOOD_TILL_CANCEL, "t2"));
        tape.takeEvents();
        tape.takeMd();
        engine.processBBOData(bbo(104));
        assertEquals(List.of(), tape.takeEvents());
        // The external ask reaching 105 triggers st, which fills at the book's price 101, not the
        // external 105.
        engine.processBBOData(bbo(105));
        assertEquals(List.of("Trade st 2@101 cum=2 rem=0 t2", "Trade s1 2@101 cum=2 rem=3 t1"), tape.takeEvents());
        assertEquals(List.of("Trade st/s1 2@101"), tape.takeMd());
    }

    @Test
    void selfTradePreventionStopsAtTheTradersOwnOrder() {
        send(limit("s1", Side.SELL, 5, 101, "t1"), limit("s2", Side.SELL, 5, 102, "t2"));
        tape.takeEvents();
        // Both buys from t1 first meet t1's own s1 at 101 and stop there, never reaching t2's s2
        // at 102.
        send(limit("b1", Side.BUY, 3, 102, "t1"), order("b2", Side.BUY, 3, 102.0, null, TimeInForce.IMMEDIATE_OR_CANCEL, "t1"));
        assertEquals(List.of("New b1", "Cancel b1 cum=0 rem=3: Self trading prevention.",
                "New b2", "Cancel b2 cum=0 rem=3: Cancellation of IOC leftover."), tape.takeEvents());

        // With t1 listed for the other mode, t1's b3 may trade against t1's own s1.
        engine.setUsersWithOtherSelfTradingMode(new ArrayList<>(List.of("t1")));
        send(limit("b3", Side.BUY, 1, 101, "t1"));
        assertEquals("Trade b3 1@101 cum=1 rem=0 t1", tape.takeEvents().get(1));

        engine.setSelfTradingMode(SelfTradingMode.NO_PREVENT_SELF_TRADING);
        // After the global switch, listed t1 is prevented again, while t2's b5 trades with s1.
        // s1's cum of 2 includes b3's earlier fill.
        send(limit("b4", Side.BUY, 1, 101, "t1"), limit("b5", Side.BUY, 1, 102, "t2"));
        assertEquals(List.of("New b4", "Cancel b4 cum=0 rem=1: Self trading prevention.", "New b5", "Trade b5 1@101 cum=1 rem=0 t2", "Trade s1 1@101 cum=2 rem=3 t1"), tape.takeEvents());
    }

    @Test
    void postOnlyRestsOnlyWhenItDoesNotCross() {
        send(limit("s1", Side.SELL, 5, 101, "t1"));
        tape.takeEvents();
        tape.takeMd();
        // p1 at 101 would meet s1 and is cancelled, and p2 at 100 rests. p3 uses the same
        // attribute with IOC and is rejected.
        send(attrs(limit("p1", Side.BUY, 1, 101, "t3"), 18, "6"), attrs(limit("p2", Side.BUY, 1, 100, "t3"), 18, "6"),
             attrs(order("p3", Side.BUY, 1, 100.0, null, TimeInForce.IMMEDIATE_OR_CANCEL, "t3"), 18, "6"));
        assertEquals(List.of("New p1", "Cancel p1 cum=0 rem=1: Post Only order cannot be put in if it can be immediate executed", "New p2",
                "Reject p3: QFMatchingEngine supports Post Only option only with DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE"), tape.takeEvents());
        assertEquals(List.of("Add p2 BID 1@100"), tape.takeMd());
    }

    @Test
    void expiredWaitingFirstLegIsCancelledAndPooledOnce() {
        // Z carries attribute 583 naming Y, and both carry attribute 1385.
        send(attrs(limit("Y", Side.BUY, 1, 90, "t1"), 1385, "100"), attrs(limit("Z", Side.SELL, 1, 120, "t1"), 1385, "100", 583, "Y"));
        tape.takeEvents();
        // After 600,000 ms Y expires, and Z is cancelled with it.
        clock.advance(600_000);
        assertEquals(List.of("Cancel Y cum=0 rem=1: Order has been expired.", "Cancel Z cum=0 rem=1: Cancel related order."), tape.takeEvents());
        send(limit("p1", Side.BUY, 1, 80, "t2"), limit("p2", Side.BUY, 1, 81, "t2"));
        // The snapshot holds exactly the two new bids, higher price first, with nothing left of Y
        // or Z.
        assertEquals("Snapshot:Add p2 BID 1@81, Add p1 BID 1@80", pkg(engine.getSnapshot()));
    }

    @Test
    void correctedRemainingQuantityCountsForFillOrKill() {
        engine.startProcessingHistoricalEvents();
        send(limit("h1", Side.SELL, 5, 105, "t1"));
        // The correction is made during replay, and afterwards one normal buy takes 1 at 105.
        engine.correctOrder("h1", 7, d(4), d(1), d(105));
        engine.stopProcessingHistoricalEvents();
        send(limit("b1", Side.BUY, 1, 105, "t2"));
        tape.takeEvents();
        send(order("f1", Side.BUY, 4, null, null, TimeInForce.FILL_OR_KILL, "t2"));
        // With the original 5, 4 would remain after b1 and f1 would fill. The cancel shows that
        // the fill-or-kill check sees the corrected quantity.
        assertEquals(List.of("New f1", "Cancel f1 cum=0 rem=4: Insufficient volume on the opposite side of the book."), tape.takeEvents());
    }
}
