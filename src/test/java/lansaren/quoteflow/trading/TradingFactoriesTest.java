/*
 * Tests the pooled request, event and state factories by building messages with them, cloning them
 * and checking that each clone prints the same text as its source yet shares none of its mutable
 * strings. Requests and clones are fed through a matching engine, and its event stream is compared
 * with a fixed sequence. Objects are then returned to the pools, and the next create calls are
 * checked to hand the same instances back with only the newly set fields present. The engine and
 * event list are instance fields, so JUnit gives each test fresh ones.
 */
package lansaren.quoteflow.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.epam.deltix.dfp.Decimal64Utils;

import java.util.ArrayList;
import java.util.List;

import lansaren.quoteflow.matchingengine.QFMatchingEngine;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderRequestInterface;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiMessage;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInterface;
import lansaren.timebase.api.messages.tradestate.OrderInterface;
import lansaren.timebase.api.messages.tradestate.PositionInterface;
import lansaren.util.collections.generated.ObjectArrayList;

import org.junit.jupiter.api.Test;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.SimulatedTimeProvider;

class TradingFactoriesTest {
    /**
     * Exchange code shared by the engine and every request, so requests carry the engine's
     * exchange id.
     */
    private static final long EX = AlphanumericUtils.fromString("NYSE");

    /**
     * Converts a double to the Decimal64 long encoding that all quantities and prices in these
     * messages use.
     */
    private static long d(double v) { return Decimal64Utils.fromDouble(v); }

    /**
     * Renders a message through its own toString(StringBuilder), so equality compares field
     * content rather than identity.
     */
    private static String text(TradeApiMessage m) { return m.toString(new StringBuilder()).toString(); }

    /**
     * Builds a one-element attribute list whose value is a fresh StringBuilder, so a test can
     * append to the source's value later and check that the clone kept the old text.
     */
    private static ObjectArrayList<CustomAttributeInfo> attrs(String value) {
        CustomAttribute a = new CustomAttribute();
        a.setKey(5);
        a.setValue(new StringBuilder(value));
        ObjectArrayList<CustomAttributeInfo> list = new ObjectArrayList<>();
        list.add(a);
        return list;
    }

    private final QFMatchingEngine engine = new QFMatchingEngine("AAPL", EX, new SimulatedTimeProvider(1_000_000L), 99);
    /**
     * Filled by the first test's listener with entries of the form "<event class> <orderId>".
     */
    private final List<String> events = new ArrayList<>();

    @Test
    void requestsFromTheFactoryAreAcceptedByAnEngineOnceTheCallerSetsTheIds() {
        TradingRequestFactory factory = new TradingRequestFactory();
        engine.addOnTradeEventListener(e -> events.add(e.getClass().getSimpleName() + " " + e.getOrderId()));
        // The factory fills only the order fields passed here; source, exchange and trader ids are
        // set in the loop below.
        TradeApiRequestInterface[] requests = {
                factory.createLimitOrder("s1", "AAPL", d(5), Side.SELL, TimeInForce.GOOD_TILL_CANCEL, d(101)),
                factory.createLimitOrder("b1", "AAPL", d(2), Side.BUY, TimeInForce.GOOD_TILL_CANCEL, d(101)),
                factory.createMarketOrder("m1", "AAPL", d(1), Side.BUY, TimeInForce.IMMEDIATE_OR_CANCEL),
                factory.createStopOrder("st", "AAPL", d(1), Side.BUY, TimeInForce.GOOD_TILL_CANCEL, d(110)),
                factory.createCancelReplaceWithLimitOrder("s1", "s1b", "AAPL", d(6), Side.SELL, TimeInForce.GOOD_TILL_CANCEL, d(102)),
                factory.createCancelReplaceWithStopOrder("st", "st2", "AAPL", d(1), Side.BUY, TimeInForce.GOOD_TILL_CANCEL, d(111)),
                factory.createCancelReplaceWithMarketOrder("s1b", "s1c", "AAPL", d(4), Side.SELL, TimeInForce.GOOD_TILL_CANCEL),
                factory.createCancelRequest("st2", "AAPL"),
                factory.createCancelRequest("zz", "AAPL")};
        List<TradeApiRequestInfo> made = new ArrayList<>();
        for (TradeApiRequestInterface r : requests) {
            r.setSourceId(7);
            ((OrderRequestInterface) r).setExchangeId(EX);
            ((OrderRequestInterface) r).setTraderId(made.isEmpty() ? "t1" : "t2");
            // The clone, not the original, goes to the engine, and the text check proves that ids
            // set after creation were copied too.
            TradeApiRequestInfo copy = factory.clone(r);
            assertEquals(text((TradeApiMessage) r), text((TradeApiMessage) copy));
            engine.sendRequest(copy);
            made.add(r);
            made.add(copy);
        }
        // Trace: s1 rests 5 at 101, b1 buys 2 and trades (reports for b1 then s1), m1 buys 1 more
        // from s1, and stop st at 110 only rests. The three replaces follow. The cancel event for
        // s1c comes straight after its market replacement, before either cancel request runs. The
        // request naming st2 cancels it, and unknown zz is rejected.
        assertEquals(List.of("OrderNewEvent s1", "OrderNewEvent b1", "OrderTradeReportEvent b1", "OrderTradeReportEvent s1",
                "OrderNewEvent m1", "OrderTradeReportEvent m1", "OrderTradeReportEvent s1", "OrderNewEvent st",
                "OrderReplaceEvent s1b", "OrderReplaceEvent st2", "OrderReplaceEvent s1c", "OrderCancelEvent s1c",
                "OrderCancelEvent st2", "OrderCancelRejectEvent zz"), events);

        // Both originals and clones go back to the pool.
        for (TradeApiRequestInfo r : made) factory.returnRequestToPool(r);
        OrderNewRequestInterface reused = factory.createMarketOrder("x", "MSFT", d(1), Side.BUY, TimeInForce.DAY);
        // The reused request prints only the fields just set, so no source, exchange, trader or
        // limit price survives from earlier use.
        assertEquals("OrderNewRequest symbol=MSFT orderId=x side=BUY orderType=MARKET timeInForce=DAY quantity=1", text((TradeApiMessage) reused));
    }

    @Test
    void clonedRequestsShareNoStringsWithTheirSource() {
        TradingRequestFactory factory = new TradingRequestFactory();
        OrderNewRequest source = new OrderNewRequest();
        source.setSymbol(new StringBuilder("AAPL"));
        source.setOrderId(new StringBuilder("o1"));
        source.setAttributes(attrs("v"));
        // The cast picks the clone overload for new-order requests.
        OrderNewRequestInterface copy = factory.clone((lansaren.timebase.api.messages.trade.OrderNewRequestInfo) source);
        ((StringBuilder) source.getOrderId()).append("x");
        ((StringBuilder) source.getAttributes().get(0).getValue()).append("x");
        assertEquals("o1", copy.getOrderId().toString());
        assertEquals("v", copy.getAttributes().get(0).getValue().toString());

        factory.returnRequestToPool(copy);
        OrderCancelRequestInterface cancel = factory.createCancelRequest("c1", "AAPL");
        assertEquals("OrderCancelRequest symbol=AAPL orderId=c1", text((TradeApiMessage) cancel));
        // A cancel built from the pool after the return shows no leftover attributes, and a status
        // request survives a clone unchanged.
        assertEquals("OrderStatusRequest symbol=AAPL requestId=r1", text((TradeApiMessage) factory.clone(factory.createOrderStatusRequest("r1", "AAPL"))));
    }

    @Test
    void eventFactoryClonesEveryEngineEventAndHandsCleanEventsOut() {
        TradingEventFactory factory = new TradingEventFactory();
        List<OrderEventInfo> clones = new ArrayList<>();
        List<String> delivered = new ArrayList<>();
        // Clones each event while it is being dispatched and checks that the clone is a distinct
        // object.
        engine.addOnTradeEventListener(e -> {
            delivered.add(text((TradeApiMessage) e));
            OrderEventInfo c = factory.clone(e);
            assertNotSame(e, c);
            clones.add(c);
        });
        // s1 sells 3 at 101, b1 buys 3 at 102 and crosses it, then a third order reuses id s1.
        String[][] orders = {{"s1", "SELL", "101"}, {"b1", "BUY", "102"}, {"s1", "SELL", "101"}};
        for (String[] o : orders) {
            OrderNewRequest r = new OrderNewRequest();
            r.setSymbol("AAPL"); r.setExchangeId(EX); r.setSourceId(7); r.setTraderId(o[0]); r.setAccount("acc");
            r.setOrderId(o[0]); r.setSide(Side.valueOf(o[1])); r.setQuantity(d(3)); r.setLimitPrice(d(Double.parseDouble(o[2])));
            r.setTimeInForce(TimeInForce.GOOD_TILL_CANCEL);
            r.setAttributes(attrs("a"));
            engine.sendRequest(r);
        }
        List<String> cloned = new ArrayList<>();
        for (OrderEventInfo c : clones) cloned.add(text((TradeApiMessage) c));
        // The texts are compared after all sends, so the clones still match what listeners saw at
        // delivery.
        assertEquals(delivered, cloned);
        assertEquals(5, clones.size());
        for (OrderEventInfo c : clones) factory.returnEventToPool(c);

        OrderTradeReportEvent trade = factory.createOrderTradeReportEvent("MSFT", "o9", "e9");
        // After all clones are returned, the trade report at index 3 is handed back rather than a
        // new object.
        assertSame(clones.get(3), trade);
        // The reused object prints only symbol, orderId and eventId, so fields from the engine
        // event were cleared.
        assertEquals("OrderTradeReportEvent symbol=MSFT orderId=o9 eventId=e9", text(trade));
        assertEquals("OrderCancelRejectEvent symbol=MSFT orderId=o1 requestId=r1", text(factory.createOrderCancelRejectEvent("MSFT", "o1", "r1")));
        assertEquals("OrderReplaceEvent symbol=MSFT orderId=o2 originalOrderId=o1", text(factory.createOrderReplaceEvent("MSFT", "o1", "o2")));
        assertEquals("OrderReplaceRejectEvent symbol=MSFT orderId=o2 originalOrderId=o1", text(factory.createOrderReplaceRejectEvent("MSFT", "o1", "o2")));
        assertEquals("OrderPendingReplaceEvent symbol=MSFT orderId=o2 originalOrderId=o1", text(factory.createPendingReplaceEvent("MSFT", "o1", "o2")));
        for (TradeApiMessage e : new TradeApiMessage[]{factory.createOrderNewEvent("MSFT", "o1"), factory.createOrderPendingNewEvent("MSFT", "o1"),
                factory.createOrderRejectedEvent("MSFT", "o1"), factory.createOrderCancelledEvent("MSFT", "o1"),
                factory.createPendingCancelEvent("MSFT", "o1"), factory.createOrderStatusEvent("MSFT", "o1")}) {
            // Each of these event types prints just symbol and orderId, and its clone prints the
            // same.
            assertEquals(e.getClass().getSimpleName() + " symbol=MSFT orderId=o1", text(e));
            assertEquals(text(e), text((TradeApiMessage) factory.clone((OrderEventInfo) e)));
        }
    }

    @Test
    void stateFactoryCreatesClonesAndReturnsOrdersAndPositions() {
        TradingStateFactory factory = new TradingStateFactory();
        OrderInterface order = factory.createOrder("o1", "AAPL", d(3), Side.BUY, TimeInForce.DAY);
        order.setTraderId(new StringBuilder("t1"));
        order.setAttributes(attrs("v"));
        // The copy must hold its own trader id and attribute strings, since the source's builders
        // are appended to next.
        OrderInterface copy = factory.clone(order);
        ((StringBuilder) order.getTraderId()).append("x");
        ((StringBuilder) order.getAttributes().get(0).getValue()).append("x");
        assertEquals("AAPL o1 BUY DAY 3 t1 v", copy.getSymbol() + " " + copy.getOrderId() + " " + copy.getSide() + " " + copy.getTimeInForce()
                + " " + Decimal64Utils.toString(copy.getQuantity()) + " " + copy.getTraderId() + " " + copy.getAttributes().get(0).getValue());

        factory.returnStateToPool(copy);
        OrderInterface next = factory.createOrder("o2", "MSFT", d(1), Side.SELL, TimeInForce.GOOD_TILL_CANCEL);
        // The returned order is handed out again with traderId and attributes cleared.
        assertSame(copy, next);
        assertFalse(next.hasTraderId() || next.hasAttributes());
        assertEquals("MSFT o2", next.getSymbol() + " " + next.getOrderId());

        PositionInterface position = factory.createPosition("AAPL", "acc", d(5));
        position.setTraderId(new StringBuilder("t1"));
        PositionInterface positionCopy = factory.clone(position);
        assertEquals("AAPL t1 acc 5", positionCopy.getSymbol() + " " + positionCopy.getTraderId() + " "
                + positionCopy.getAccount() + " " + Decimal64Utils.toString(positionCopy.getSize()));
        factory.returnStateToPool(positionCopy);
        // Positions are pooled the same way, and the reused one has its traderId cleared.
        assertSame(positionCopy, factory.createPosition("MSFT", "acc", d(1)));
        assertFalse(positionCopy.hasTraderId());
        // Objects that are neither orders nor positions are rejected when returned to this pool.
        assertThrows(IllegalArgumentException.class, () -> factory.returnStateToPool(new OrderNewRequest()));
    }
}
