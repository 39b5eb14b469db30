/*
 * Simulates order handling for one symbol against level-1 market prices. Requests for new, replace
 * and cancel orders are validated, then routed by type: market orders fill or are cancelled at
 * once, while limit and stop orders can rest in price-time heaps backed by one id map. Each
 * updateByMarketData call refreshes the quotes, then works the stop heaps and the limit heaps from
 * the head until an order does not qualify. Every outgoing event is taken from a pool, scheduled
 * on the TimeProvider at the current time, and returned to its pool by sendEvent after the
 * listeners have seen it. DAY and GOOD_TILL_DATE orders also get an expiry breakpoint on the time
 * provider, whose index returnOrderToPool deletes when the order leaves early.
 */
package lansaren.quoteflow.trading.classic;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.trading.interfaces.SimulationOrderGateway;
import lansaren.quoteflow.utils.EventFillerUtil;
import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderEventInterface;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderRequestInfo;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInterface;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.HeapWithDictionary;
import rtmath.containers.MutableString;
import rtmath.containers.ObjToObjHashMap;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

public class ClassicSimulator implements SimulationOrderGateway {

    /**
     * 86,400,000 ms. Used to round the current time up to the next whole-day boundary for DAY
     * orders.
     */
    private static final long MILLISECOND_IN_DAY = 24L * 3600L * 1000L;

    // General info
    private String simulatorName = "Classic simulator";
    /**
     * Requests whose symbol differs from this value are rejected. Every event is stamped with it.
     */
    private CharSequence symbol;
    /**
     * Copied onto every event in sendEvent. CUSTOM holds until setInstrumentType is called.
     */
    private InstrumentType instrumentType = InstrumentType.CUSTOM;

    // Request and event sending
    private ConsumerForRequestSending sendRequestWithDelay;
    /**
     * These consumers are bound to this simulator in the constructor. They are handed to the time
     * provider as callbacks for delayed requests, scheduled events and order expiry.
     */
    private ConsumerForEventSending sendEventWithDelay;
    /**
     * Target of the expiry breakpoints that DAY and GOOD_TILL_DATE orders register in the process
     * methods and in processReplaceRequest.
     */
    private GTDConsumer expiredConsumer;
    /**
     * sendEventToListeners reads this list by index, so listeners are called in the order they
     * were added.
     */
    private List<Consumer<OrderEventInfo>> onEventConsumers = new ArrayList<Consumer<OrderEventInfo>>();

    // Logging
    private LogProcessor logger = null;
    /**
     * Gates logging in log(). Each INFO trace of requests and events is only built when this
     * equals INFO.
     */
    private Severity minSeverity = Severity.WARNING;
    /**
     * Scratch buffer that LogMessageGenerator fills when a listener throws. Its content lasts only
     * until the next error.
     */
    private MutableString logString = new MutableString();

    // Temp
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Shared buffer for reject reasons and log text. Each use overwrites it, so a reason passed on
     * holds its text only until the next assign.
     */
    private MutableString tempString = new MutableString();
    /**
     * Holds the map key of the order being handled: the client order id with the source id
     * appended in hex. Orders with the same client id but different sources therefore stay
     * distinct.
     */
    private BinaryAsciiString tempId = new BinaryAsciiString();
    /**
     * Second key buffer, kept apart from tempId so that replace handling can look up the original
     * order without overwriting the key of the new order.
     */
    private BinaryAsciiString tempOriginalId = new BinaryAsciiString();

    private TimeProvider timeProvider;
    /**
     * Latest quotes from updateByMarketData. getOppositePrice(side) supplies the price that
     * decides stop triggers, executability and aggressive fill prices.
     */
    private L1Prices l1Prices = new L1Prices();

    // Order book comparators
    private final Comparator<SimOrderInfo> askComparator = new Comparator<SimOrderInfo>() {
        @Override
        public int compare(SimOrderInfo firstOrder, SimOrderInfo secondOrder) {
            // Stop orders compare by stop price in reverse. The higher stop comes first, which is
            // the sell stop that the falling opposite price reaches first.
            if (firstOrder.getOrderType() == OrderType.STOP ||
                    firstOrder.getOrderType() == OrderType.STOP_LIMIT) {
                int priceCompare = Decimal64Utils.compareTo(secondOrder.getStopPrice(), firstOrder.getStopPrice());
                return priceCompare != 0 ? priceCompare :
                        Long.compare(firstOrder.getSequence(), secondOrder.getSequence());
            } else {
                // Limit asks sort by ascending price, so the lowest ask heads the heap. Equal
                // prices fall back to the lower sequence number.
                int priceCompare = Decimal64Utils.compareTo(firstOrder.getPrice(), secondOrder.getPrice());
                return priceCompare != 0 ? priceCompare :
                        Long.compare(firstOrder.getSequence(), secondOrder.getSequence());
            }
        }
    };

    /**
     * Mirror of askComparator. Only the first order's type picks the branch, which holds because
     * every heap stores only limit orders or only stop orders.
     */
    private final Comparator<SimOrderInfo> bidComparator = new Comparator<SimOrderInfo>() {
        @Override
        public int compare(SimOrderInfo firstOrder, SimOrderInfo secondOrder) {
            // Buy stops sort by ascending stop price. The lowest stop is the first that a rising
            // opposite price reaches.
            if (firstOrder.getOrderType() == OrderType.STOP ||
                    firstOrder.getOrderType() == OrderType.STOP_LIMIT) {
                int priceCompare = Decimal64Utils.compareTo(firstOrder.getStopPrice(), secondOrder.getStopPrice());
                return priceCompare != 0 ? priceCompare :
                        Long.compare(firstOrder.getSequence(), secondOrder.getSequence());
            } else {
                // Limit bids sort by descending price, so the best bid comes first. Ties go to the
                // earlier sequence.
                int priceCompare = Decimal64Utils.compareTo(secondOrder.getPrice(), firstOrder.getPrice());
                return priceCompare != 0 ? priceCompare :
                        Long.compare(firstOrder.getSequence(), secondOrder.getSequence());
            }
        }
    };

    /**
     * Resting limit orders, one heap per side, keyed by the order's map key so that removeOrder
     * can take an order out of the middle by id.
     */
    private HeapWithDictionary<SimOrder, BinaryAsciiString> limitOrdersAsk =
            new HeapWithDictionary<SimOrder, BinaryAsciiString>(askComparator);
    private HeapWithDictionary<SimOrder, BinaryAsciiString> limitOrdersBid =
            new HeapWithDictionary<SimOrder, BinaryAsciiString>(bidComparator);

    //stop orders fields
    private HeapWithDictionary<SimOrder, BinaryAsciiString> stopOrdersBid =
            new HeapWithDictionary<SimOrder, BinaryAsciiString>(bidComparator);
    /**
     * Resting stop orders. Buy stops go in the bid heap and all other sides in the ask heap, so
     * each head is the stop nearest to triggering.
     */
    private HeapWithDictionary<SimOrder, BinaryAsciiString> stopOrdersAsk =
            new HeapWithDictionary<SimOrder, BinaryAsciiString>(askComparator);


    /**
     * Every live resting order, keyed by client id plus hex source id. A missing key yields null,
     * which the duplicate and unknown-id checks rely on.
     */
    private ObjToObjHashMap<BinaryAsciiString, SimOrder> orders =
            new ObjToObjHashMap<>(null);

    /**
     * Pools for requests, events and orders. Objects obtained here must go back through the
     * returnXToPool methods.
     */
    private final ClassicSimulatorPools simulatorPools = new ClassicSimulatorPools();

    /**
     * The three consumers need this instance, so they can only be built here, after the fields
     * they reach are set.
     */
    public ClassicSimulator(CharSequence symbol, TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
        this.symbol = symbol;
        sendRequestWithDelay = new ConsumerForRequestSending(this);
        sendEventWithDelay = new ConsumerForEventSending(this);
        expiredConsumer = new GTDConsumer(this);
    }

    /**
     * The quotes must be updated first, because every later check reads l1Prices. Stops are worked
     * before resting limits. Each loop stops at the first head order that does not trigger or
     * execute.
     */
    public void updateByMarketData(PackageHeaderInfo packageHeader) {
        l1Prices.update(packageHeader);
        execStopOrders(Side.BUY);
        execStopOrders(Side.SELL);
        execLimitOrders(Side.SELL);
        execLimitOrders(Side.BUY);
    }

    //region Work with events&requests

    private void sendCancelRequestReject(OrderCancelRequestInfo cancelRequest, int vendorRejectCode,
                                         int lansarenRejectCode, MutableString reason) {
        // Fills a pooled cancel-reject event from the cancel request, echoing its request id,
        // order id, source, destination, trader and account.
        OrderCancelRejectEvent cancelRejectEvent = simulatorPools.cancelRejectEventsPool.getNew();
        initEvent(cancelRejectEvent);
        EventFillerUtil.fillOrderCancelRejectEvent(cancelRejectEvent, symbol, cancelRequest.getRequestId(),
                cancelRequest.getOrderId(), timeProvider.getCurrentTime(), cancelRequest.getDestinationId(),
                cancelRequest.getSourceId(), vendorRejectCode, lansarenRejectCode, reason, cancelRequest.getTraderId(),
                cancelRequest.getAccount());
        // Outgoing events are all scheduled this way: a breakpoint at the current time with delay
        // 0 and sendEventWithDelay as consumer. They are not passed to sendEvent directly.
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelRejectEvent, sendEventWithDelay, 0);
    }

    /**
     * Reports REJECTED when there is no original id or no live order under the composite key.
     * Otherwise it returns the live order's status, so the replace-reject event carries it. This
     * overwrites tempOriginalId.
     */
    private OrderStatus getOrderStatus(CharSequence originalOrderId, long sourceId) {
        if (originalOrderId == null) {
            return OrderStatus.REJECTED;
        }
        tempOriginalId.assign(originalOrderId);
        tempOriginalId.appendFastHex(sourceId);
        SimOrder order = orders.get(tempOriginalId);
        if (order == null) {
            return OrderStatus.REJECTED;
        }
        return order.getOrderStatus();
    }

    private void sendCancelReplaceRequestReject(OrderReplaceRequestInfo cancelRequest,
                                                int vendorRejectCode, int lansarenRejectCode, MutableString reason) {
        // The reject echoes the original and new ids. The order status comes from getOrderStatus
        // for the original order.
        OrderReplaceRejectEvent cancelReplaceRejectEvent = simulatorPools.replaceRejectEventsPool.getNew();
        initEvent(cancelReplaceRejectEvent);
        EventFillerUtil.fillOrderReplaceRejectEvent(cancelReplaceRejectEvent, cancelRequest.getExchangeId(),
                cancelRequest.getOriginalOrderId(), cancelRequest.getOrderId(), symbol,
                timeProvider.getCurrentTime(), cancelRequest.getDestinationId(), cancelRequest.getSourceId(),
                vendorRejectCode, lansarenRejectCode, reason, cancelRequest.getTraderId(),
                cancelRequest.getAccount(), getOrderStatus(cancelRequest.getOriginalOrderId(),
                        cancelRequest.getSourceId()));
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelReplaceRejectEvent, sendEventWithDelay, 0);
    }

    private void sendNewRequestReject(OrderNewRequestInfo newRequest, int vendorRejectCode, int lansarenRejectCode,
                                      MutableString reason) {
        // Reject for a new order. It uses the request's exchange id and order id, plus the given
        // codes and reason.
        OrderRejectEvent orderRejectEvent = simulatorPools.rejectEventsPool.getNew();
        initEvent(orderRejectEvent);
        EventFillerUtil.fillOrderRejectEvent(orderRejectEvent, symbol, newRequest.getExchangeId(),
                newRequest.getOrderId(), timeProvider.getCurrentTime(), newRequest.getDestinationId(),
                newRequest.getSourceId(), vendorRejectCode, lansarenRejectCode, reason, newRequest.getTraderId(),
                newRequest.getAccount());
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), orderRejectEvent, sendEventWithDelay, 0);
    }

    private void sendReject(OrderRequestInfo orderRequest, int vendorRejectCode,
                            int lansarenRejectCode, MutableString reason) {
        // Chooses the reject event by the runtime type of the request. A request matching none of
        // the three types produces no event.
        if (orderRequest instanceof OrderCancelRequestInfo) {
            sendCancelRequestReject((OrderCancelRequestInfo) orderRequest, vendorRejectCode, lansarenRejectCode, reason);
        } else if (orderRequest instanceof OrderReplaceRequestInfo) {
            sendCancelReplaceRequestReject((OrderReplaceRequestInfo) orderRequest, vendorRejectCode,
                    lansarenRejectCode, reason);
        } else if (orderRequest instanceof OrderNewRequestInfo) {
            sendNewRequestReject((OrderNewRequestInfo) orderRequest, vendorRejectCode, lansarenRejectCode,
                    reason);
        }
    }

    /**
     * These checks run in order and the first failure sends its reject and returns false. A
     * request without a symbol therefore never reaches the order-id check.
     */
    private boolean validateOrderRequest(OrderRequestInfo orderRequest) {
        if (!orderRequest.hasSymbol()) {
            sendReject(orderRequest, 99, 2, tempString.assign(
                    "Request has no symbol specified"));
            return false;
        }
        if (!orderRequest.hasOrderId()) {
            sendReject(orderRequest, 11, 0, tempString.assign(
                    "Request has no orderId specified"));
            return false;
        }
        // Only requests for this simulator's own symbol are accepted. The comparison is by
        // character content.
        if (!CharSequenceUtils.equals(symbol, orderRequest.getSymbol())) {
            sendReject(orderRequest, 99, 2, tempString.assign(
                    "Request has symbol not equal to simulator symbol"));
            return false;
        }
        return true;
    }

    /**
     * Cancels need only the common checks. Whether the order exists is decided later in
     * processCancelRequest.
     */
    private boolean validateCancelRequest(OrderCancelRequestInfo orderCancelRequest) {
        if (!validateOrderRequest(orderCancelRequest)) {
            return false;
        }
        return true;
    }

    /**
     * Adds side, quantity and time-in-force checks to the common ones, and stops at the first
     * failure.
     */
    private boolean validateOrderNewRequest(OrderNewRequestInfo orderNewRequest) {
        if (!validateOrderRequest(orderNewRequest)) {
            return false;
        }
        if (!orderNewRequest.hasSide()) {
            sendNewRequestReject(orderNewRequest, 11, 7,
                    tempString.assign("Order has no side specified"));
            return false;
        }
        // The quantity must be present and strictly positive. For example, 0 is rejected and 0.5
        // passes.
        if (!orderNewRequest.hasQuantity() || Decimal64Utils.isLessOrEqual(orderNewRequest.getQuantity(), Decimal64Utils.ZERO)) {
            sendNewRequestReject(orderNewRequest, 13, 1,
                    tempString.assign("Order has no (or has negative) quantity specified"));
            return false;
        }
        // Only these five time-in-force values are accepted. Anything else, including an unset
        // value, is rejected.
        if (orderNewRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                orderNewRequest.getTimeInForce() != TimeInForce.DAY &&
                orderNewRequest.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                orderNewRequest.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL &&
                orderNewRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL) {
            sendNewRequestReject(orderNewRequest, 99, 4,
                    tempString.assign("Classic simulator supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE" +
                            " and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }
        // A GOOD_TILL_DATE expiry must lie strictly after the current time. An expiry equal to now
        // is rejected.
        if (orderNewRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE &&
                orderNewRequest.getExpireTime() <= timeProvider.getCurrentTime()) {
            sendNewRequestReject(orderNewRequest, 11, 4,
                    tempString.assign("You try to send order with incorrect expire time (less than current time)"));
            return false;
        }
        return true;
    }

    /**
     * Replace requests use sendReject, which routes them to the replace-reject event. The quantity
     * check runs before the originalOrderId check.
     */
    private boolean validateOrderReplaceRequest(OrderReplaceRequestInfo replaceRequest) {
        if (!validateOrderRequest(replaceRequest)) {
            return false;
        }
        if (!replaceRequest.hasQuantity() || Decimal64Utils.isLessOrEqual(replaceRequest.getQuantity(), Decimal64Utils.ZERO)) {
            sendReject(replaceRequest, 99, 1,
                    tempString.assign("CancelReplaceRequest has no (or has negative) quantity specified"));
            return false;
        }
        // Without an original id there is nothing to replace. The lookup in processReplaceRequest
        // would have no key to build.
        if (!replaceRequest.hasOriginalOrderId()) {
            sendReject(replaceRequest, 99, 0,
                    tempString.assign("CancelReplaceRequest has no originalOrderId specified"));
            return false;
        }
        if (!replaceRequest.hasSide()) {
            sendReject(replaceRequest, 99, 7,
                    tempString.assign("CancelReplaceRequest has no side specified"));
            return false;
        }
        if (replaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                replaceRequest.getTimeInForce() != TimeInForce.DAY &&
                replaceRequest.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                replaceRequest.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL &&
                replaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL) {
            sendReject(replaceRequest, 99, 4,
                    tempString.assign("Classic simulator supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and" +
                            " IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }
        if (replaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE &&
                replaceRequest.getExpireTime() <= timeProvider.getCurrentTime()) {
            sendReject(replaceRequest, 0, 4,
                    tempString.assign("You try to send order with incorrect expire time (less than current time)"));
            return false;
        }
        return true;
    }

    /**
     * Publishes one scheduled event. The finally block returns the event to its pool even if
     * logging or a listener fails, so listeners must not keep the event object after accept
     * returns.
     */
    void sendEvent(OrderEventInterface eventInfo) {
        try {
            // The instrument type is set here, not when the event is filled, so events scheduled
            // before a setInstrumentType call still carry the current type.
            eventInfo.setInstrumentType(instrumentType);
            // The event text is only built when INFO is enabled. logBuilder is cleared afterwards
            // because it is reused for the next message.
            if (minSeverity == Severity.INFO) {
                log(Severity.INFO, null, tempString.assign(simulatorName)
                        .append(" send next event: ").append(eventInfo.toString(logBuilder)));
                logBuilder.setLength(0);
            }
            sendEventToListeners(eventInfo);
        } finally {
            returnEventToPool(eventInfo);
        }
    }
    //endregion

    //region Trades execution

    private void sendEventToListeners(OrderEventInfo event) {
        // Each listener runs in its own try block. One that throws is logged at ERROR, and the
        // remaining listeners still receive the event.
        for (int i = 0; i < onEventConsumers.size(); i++) {
            try {
                onEventConsumers.get(i).accept(event);
            } catch (Throwable ex) {
                LogMessageGenerator.generateLogMessage(logString, symbol, Long.MIN_VALUE, timeProvider.getCurrentTime(),
                        null, (short) -1, "error in trading callback");
                log(Severity.ERROR, ex, logString);
            }
        }
    }

    /**
     * A buy stop triggers when the opposite price is at or above its stop, and any other side when
     * it is at or below. For example, a buy stop at 100 triggers at 101 and a sell stop at 100
     * triggers at 99. A NaN price never triggers.
     */
    private boolean isStopTriggered(SimOrder stopOrder) {
        boolean isTriggered = false;
        long oppositePrice = l1Prices.getOppositePrice(stopOrder.getSide());
        if (stopOrder.getSide() == Side.BUY && !Decimal64Utils.isNaN(oppositePrice) &&
                Decimal64Utils.isGreaterOrEqual(oppositePrice, stopOrder.getStopPrice())) {
            isTriggered = true;
        } else if (stopOrder.getSide() != Side.BUY && !Decimal64Utils.isNaN(oppositePrice) &&
                Decimal64Utils.isLessOrEqual(oppositePrice, stopOrder.getStopPrice())) {
            isTriggered = true;
        }
        return isTriggered;
    }

    /**
     * Handles both a stop checked on arrival and one popped from a stop heap. Triggered stops are
     * converted and executed at once. Untriggered IOC and FOK stops are cancelled, and the rest go
     * to the stop heap.
     */
    private void processStopOrder(SimOrder order) {
        boolean isTriggered = isStopTriggered(order);
        if (isTriggered) {
            // Removed before processing, so that a stop-limit rest added back by addOrder keeps
            // its map entry.
            orders.remove(order.getOrderId());
            if (order.getOrderType() == OrderType.STOP_LIMIT) {
                // A triggered stop-limit first sends a restate event with its quantities. It then
                // becomes a LIMIT order and is handled as an aggressive limit, so it may fill, be
                // cancelled as IOC or FOK, or rest in the limit heap.
                OrderRestateEvent restateEvent = simulatorPools.restatesPool.getNew();
                initEvent(restateEvent);
                EventFillerUtil.fillOrderRestateEvent(restateEvent, order.getExchangeId(), symbol,
                        order.getClientOrderId(), timeProvider.getCurrentTime(), order.getRemainingQuantity(),
                        order.getCumulativeQuantity(), order.getAveragePrice(), order.getDestinationId(), order.getSourceId()
                        , order.getTraderId(), order.getAccountId(), OrderType.STOP_LIMIT);
                timeProvider.addBreakPoint(timeProvider.getCurrentTime(), restateEvent, sendEventWithDelay, 0);
                order.setOrderType(OrderType.LIMIT);
                processLimitOrder(order, true);
            } else {
                //stop order
                order.setOrderType(OrderType.MARKET);
                // A plain stop has been turned into a market order, so it fills against the
                // opposite price or its leftover is cancelled. It never rests.
                processMarketOrder(order);
            }
        } else {
            // An IOC or FOK stop cannot wait for its trigger, so it is cancelled as EXPIRED with
            // its current quantities and returned to the pool.
            if (order.getTimeInForce() == TimeInForce.FILL_OR_KILL || order.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                OrderCancelEvent cancelEvent = simulatorPools.cancelEventsPool.getNew();
                initEvent(cancelEvent);
                EventFillerUtil.fillOrderCancelEvent(cancelEvent, order.getExchangeId(), order.getClientOrderId(),
                        timeProvider.getCurrentTime(), CancelType.EXPIRED, order.getRemainingQuantity(),
                        order.getCumulativeQuantity(), order.getAveragePrice(), symbol, order.getSourceId(),
                        order.getDestinationId(), null, order.getTraderId(), order.getAccountId(),
                        "Cancellation of IOC leftover.");
                timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelEvent, sendEventWithDelay, 0);
                returnOrderToPool(order);
            } else {
                // Only here does an untriggered stop enter the id map and a stop heap.
                addOrder(order);
            }
        }
    }

    /**
     * Entry for new requests that carry a stop price. An acknowledgement is scheduled before the
     * order is built, so the acknowledgement precedes any trade or cancel for the order.
     */
    private void processStopOrder(OrderNewRequestInfo orderNewRequest) {
        // Builds the composite key. tempId is also passed to init as the order's id, so it must
        // hold the key until then.
        tempId.assign(orderNewRequest.getOrderId());
        tempId.appendFastHex(orderNewRequest.getSourceId());
        // A live order with the same client id and source is rejected as a duplicate, and no order
        // is created.
        if (orders.containsKey(tempId)) {
            sendNewRequestReject(orderNewRequest, 6, 10,
                    tempString.assign("Duplicate Order Id. ").append(simulatorName)
                            .append(" contains order with such OrderId and SourceId"));
            return;
        }
        OrderNewEvent newEvent = simulatorPools.newEventsPool.getNew();
        initEvent(newEvent);
        EventFillerUtil.fillOrderNewEvent(newEvent, orderNewRequest.getExchangeId(), symbol, orderNewRequest.getOrderId(),
                timeProvider.getCurrentTime(), orderNewRequest.getQuantity(), orderNewRequest.getDestinationId(),
                orderNewRequest.getSourceId(), orderNewRequest.getTraderId(), orderNewRequest.getAccount());
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), newEvent, sendEventWithDelay, 0);
        SimOrder order = simulatorPools.ordersPool.getNew();
        // A limit price alongside the stop makes a STOP_LIMIT order. Without one it is a plain
        // STOP, which turns into a market order on trigger.
        OrderType orderType = orderNewRequest.hasLimitPrice() ? OrderType.STOP_LIMIT : OrderType.STOP;
        // The average price starts as NaN because nothing has filled yet.
        order.init(orderNewRequest.getLimitPrice(), orderNewRequest.getStopPrice(), Decimal64Utils.NaN,
                orderNewRequest.getQuantity(), orderNewRequest.getSide(),
                orderNewRequest.getOrderId(), tempId, orderNewRequest.getTraderId(),
                orderNewRequest.getSourceId(), orderNewRequest.getDestinationId(), orderNewRequest.getExchangeId(),
                orderNewRequest.getSequence(), orderType, orderNewRequest.getTimeInForce());

        // For GOOD_TILL_DATE the request's expiry is used unchanged. DAY replaces it just below.
        long expireTime = orderNewRequest.getExpireTime();
        if (orderNewRequest.getTimeInForce() == TimeInForce.DAY) {
            // Rounds up to the next multiple of a day. At 129,600,000 ms (1.5 days) it gives
            // (216,000,000 / 86,400,000) = 2, then 2 × 86,400,000 = 172,800,000. A time exactly on
            // a boundary moves a full day ahead.
            expireTime = ((timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY) * MILLISECOND_IN_DAY;
        }
        if (orderNewRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE
                || orderNewRequest.getTimeInForce() == TimeInForce.DAY) {
            // The returned breakpoint index is kept on the order so that returnOrderToPool can
            // delete the expiry if the order leaves earlier.
            order.GTDIndexInTimeProvider = timeProvider.addBreakPoint(expireTime, order, expiredConsumer, 0);
        }

        // The expiry is registered before the order is processed, so an order that fills or is
        // cancelled at once also deletes its breakpoint when it returns to the pool.
        processStopOrder(order);
    }

    /**
     * With isAggressive true the order is new or just triggered. Unfilled IOC and FOK orders are
     * cancelled, other unfilled orders rest, and filled ones are pooled. With false it is a
     * resting order, which is dropped from the map once filled; the heap pop is left to
     * execLimitOrders.
     */
    private void processLimitOrder(SimOrder order, boolean isAggressive) {
        execOrder(order, isAggressive);
        if (isAggressive) {
            if (order.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL ||
                    order.getTimeInForce() == TimeInForce.FILL_OR_KILL) {
                // FOK is handled exactly like IOC here. Whatever execOrder did not fill is
                // cancelled as EXPIRED, and the order never rests.
                if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                    OrderCancelEvent cancelEvent = simulatorPools.cancelEventsPool.getNew();
                    initEvent(cancelEvent);
                    EventFillerUtil.fillOrderCancelEvent(cancelEvent, order.getExchangeId(), order.getClientOrderId(),
                            timeProvider.getCurrentTime(), CancelType.EXPIRED, order.getRemainingQuantity(),
                            order.getCumulativeQuantity(), order.getAveragePrice(), symbol, order.getSourceId(),
                            order.getDestinationId(), null, order.getTraderId(), order.getAccountId(), "Cancellation of IOC leftover.");
                    timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelEvent, sendEventWithDelay, 0);
                    returnOrderToPool(order);
                    return;
                }
            }
            // A remaining unfilled order enters the map and the limit heap for its side. A filled
            // one only releases its pool slot and any expiry breakpoint.
            if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                addOrder(order);
            } else {
                returnOrderToPool(order);
            }
        } else {
            // A passive order still waiting stays in both the map and the heap untouched.
            if (order.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                orders.remove(order.getOrderId());
                returnOrderToPool(order);
            }
        }
    }

    /**
     * Entry for new requests with a limit price and no stop price. It runs the same duplicate
     * check, acknowledgement and expiry setup as the stop entry before matching aggressively.
     */
    private void processLimitOrder(OrderNewRequestInfo orderNewRequest) {
        tempId.assign(orderNewRequest.getOrderId());
        tempId.appendFastHex(orderNewRequest.getSourceId());
        if (orders.containsKey(tempId)) {
            sendReject(orderNewRequest, 6, 10,
                    tempString.assign("Duplicate order id: ").append(orderNewRequest.getOrderId())
                            .append(". ").append(simulatorName).append(" contains order with such OrderId and SourceId"));
            return;
        }
        OrderNewEvent newEvent = simulatorPools.newEventsPool.getNew();
        initEvent(newEvent);
        EventFillerUtil.fillOrderNewEvent(newEvent, orderNewRequest.getExchangeId(), symbol, orderNewRequest.getOrderId(),
                timeProvider.getCurrentTime(), orderNewRequest.getQuantity(), orderNewRequest.getDestinationId(),
                orderNewRequest.getSourceId(), orderNewRequest.getTraderId(), orderNewRequest.getAccount());
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), newEvent, sendEventWithDelay, 0);
        SimOrder order = simulatorPools.ordersPool.getNew();
        // This init overload takes no stop or average price, unlike the stop and replace paths.
        order.init(orderNewRequest.getLimitPrice(), orderNewRequest.getQuantity(), orderNewRequest.getSide(),
                orderNewRequest.getOrderId(), tempId, orderNewRequest.getTraderId(),
                orderNewRequest.getSourceId(), orderNewRequest.getDestinationId(), orderNewRequest.getExchangeId(),
                orderNewRequest.getSequence(), OrderType.LIMIT, orderNewRequest.getTimeInForce());

        long expireTime = orderNewRequest.getExpireTime();
        if (orderNewRequest.getTimeInForce() == TimeInForce.DAY) {
            expireTime = ((timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY) * MILLISECOND_IN_DAY;
        }
        if (orderNewRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE
                || orderNewRequest.getTimeInForce() == TimeInForce.DAY) {
            order.GTDIndexInTimeProvider = timeProvider.addBreakPoint(expireTime, order, expiredConsumer, 0);
        }

        // The expiry breakpoint is already registered, so an order that fills at once releases it
        // in returnOrderToPool.
        processLimitOrder(order, true);
    }

    /**
     * Uses the current opposite-side quote as the market price.
     */
    private boolean isExecutable(SimOrderInfo simOrder) {
        long marketPrice = l1Prices.getOppositePrice(simOrder.getSide());
        return isExecutable(marketPrice, simOrder);
    }

    /**
     * A buy executes when the market price is at or below its limit, a sell when it is at or
     * above. For example, a buy limit at 100 executes against 99.5 but not against 100.5.
     */
    private boolean isExecutable(@Decimal long price, SimOrderInfo simOrder) {
        if (simOrder.getSide() == Side.BUY) {
            return Decimal64Utils.isLessOrEqual(price, simOrder.getPrice());
        } else {
            return Decimal64Utils.isGreaterOrEqual(price, simOrder.getPrice());
        }
    }

    /**
     * Fills the whole remaining quantity in one trade or does nothing. There are no partial fills:
     * remaining goes to zero and cumulative grows by the full amount. It returns whether a trade
     * was produced.
     */
    private boolean execOrder(SimOrder simOrder, boolean isAggressive) {
        // The quote is read before the executability check so that an aggressive fill uses the
        // same price the check saw.
        long marketPrice = l1Prices.getOppositePrice(simOrder.getSide());
        if (!isExecutable(simOrder)) {
            return false;
        }

        // The traded amount is all that remains. For example, remaining 7 and cumulative 3 become
        // remaining 0 and cumulative 10.
        long tradeQty = simOrder.getRemainingQuantity();
        long remainingQty = Decimal64Utils.subtract(simOrder.getRemainingQuantity(), tradeQty);
        long cumQty = Decimal64Utils.add(simOrder.getCumulativeQuantity(), tradeQty);
        // An aggressive order trades at the opposite quote, and a resting order at its own limit.
        // A bid at 101 hit by an ask of 100 fills at 100 when aggressive and at 101 when passive.
        long executionPrice = isAggressive ? marketPrice : simOrder.getPrice();

        OrderTradeReportEvent tradeEvent = simulatorPools.tradesPool.getNew();
        initEvent(tradeEvent);

        simOrder.setCumulativeQuantity(cumQty);
        simOrder.setRemainingQuantity(remainingQty);
        // The average price is overwritten with this one execution price. This matches the
        // single-trade fill above.
        simOrder.setAveragePrice(executionPrice);

        // The aggressor flag follows the same flag that chose the price.
        AggressorIndicator aggressorIndicator = isAggressive ? AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR :
                AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE;

        EventFillerUtil.fillOrderTradeReportEvent(tradeEvent, symbol, executionPrice, tradeQty, executionPrice,
                cumQty, simOrder.getExchangeId(), simOrder.getClientOrderId(), simOrder.getOrderStatus(),
                timeProvider.getCurrentTime(), remainingQty, simOrder.getSide(), aggressorIndicator,
                simOrder.getDestinationId(), simOrder.getSourceId(), simOrder.getTraderId(),
                simOrder.getAccountId(), null, Long.MIN_VALUE);
        // The trade report reads the order's status and quantities after they were updated above.
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), tradeEvent, sendEventWithDelay, 0);
        return true;
    }

    /**
     * Entry for new requests with neither a stop nor a limit price. It adds an empty-book check to
     * the duplicate check before acknowledging.
     */
    private void processMarketOrder(OrderNewRequestInfo orderNewRequest) {
        tempId.assign(orderNewRequest.getOrderId());
        tempId.appendFastHex(orderNewRequest.getSourceId());
        if (orders.containsKey(tempId)) {
            sendNewRequestReject(orderNewRequest, 6, 10,
                    tempString.assign("Duplicate Order Id. ").append(simulatorName)
                            .append(" contains order with such OrderId and SourceId"));
            return;
        }

        // With no opposite quote (NaN) a market order is rejected at once and never acknowledged.
        if (Decimal64Utils.isNaN(l1Prices.getOppositePrice(orderNewRequest.getSide()))) {
            sendNewRequestReject(orderNewRequest, 99, 6,
                    tempString.assign("Attempt to send market order to empty side"));
            return;
        }

        OrderNewEvent newEvent = simulatorPools.newEventsPool.getNew();
        initEvent(newEvent);
        EventFillerUtil.fillOrderNewEvent(newEvent, orderNewRequest.getExchangeId(), symbol, orderNewRequest.getOrderId(),
                timeProvider.getCurrentTime(), orderNewRequest.getQuantity(), orderNewRequest.getDestinationId(),
                orderNewRequest.getSourceId(), orderNewRequest.getTraderId(), orderNewRequest.getAccount());
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), newEvent, sendEventWithDelay, 0);

        SimOrder order = simulatorPools.ordersPool.getNew();
        // Market orders get no expiry breakpoint, because they never rest.
        order.init(orderNewRequest.getQuantity(), orderNewRequest.getSide(),
                orderNewRequest.getOrderId(), tempId, orderNewRequest.getTraderId(), orderNewRequest.getSourceId(),
                orderNewRequest.getDestinationId(),
                orderNewRequest.getExchangeId(), orderNewRequest.getSequence(),
                OrderType.MARKET, orderNewRequest.getTimeInForce());

        // Hands the fresh order to the shared market path, which always returns it to the pool.
        processMarketOrder(order);
    }

    /**
     * Shared by new market orders, triggered stops and replaces without prices. Any leftover is
     * cancelled and the order is always pooled, so it is never entered in the map or a heap.
     */
    private void processMarketOrder(SimOrder order) {
        // An infinite limit makes isExecutable pass for any finite opposite price. Buy uses
        // positive infinity and sell uses negative infinity.
        @Decimal long price = order.getSide() == Side.BUY ? Decimal64Utils.POSITIVE_INFINITY :
                Decimal64Utils.NEGATIVE_INFINITY;
        order.setPrice(price);
        execOrder(order, true);
        // If no trade happened, for example because the quote is missing, a cancel with the full
        // remaining quantity is sent.
        if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
            OrderCancelEvent cancelEvent = simulatorPools.cancelEventsPool.getNew();
            initEvent(cancelEvent);
            EventFillerUtil.fillOrderCancelEvent(cancelEvent, order.getExchangeId(), order.getClientOrderId(),
                    timeProvider.getCurrentTime(), CancelType.EXPIRED, order.getRemainingQuantity(),
                    order.getCumulativeQuantity(), order.getAveragePrice(), symbol, order.getSourceId(),
                    order.getDestinationId(), null, order.getTraderId(), order.getAccountId(), "Cancellation of IOC leftover.");
            timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelEvent, sendEventWithDelay, 0);
        }
        // Returns the order to the pool in every case, which also deletes an expiry breakpoint
        // carried over from a replaced order.
        returnOrderToPool(order);
    }

    /**
     * A stop price takes priority. A request with both stop and limit prices becomes a STOP_LIMIT
     * order, one with only a limit becomes a LIMIT order, and one with neither becomes a market
     * order.
     */
    private void processNewRequest(OrderNewRequestInfo orderNewRequest) {
        if (orderNewRequest.hasStopPrice()) {
            processStopOrder(orderNewRequest);
        } else if (orderNewRequest.hasLimitPrice()) {
            processLimitOrder(orderNewRequest);
        } else {
            processMarketOrder(orderNewRequest);
        }
    }

    /**
     * Replacing removes the original order and creates a new one under the new id. It carries over
     * the cumulative quantity and average price, then routes the new order the same way as a new
     * request.
     */
    private void processReplaceRequest(OrderReplaceRequestInfo replaceRequest) {
        tempId.assign(replaceRequest.getOrderId());
        tempId.appendFastHex(replaceRequest.getSourceId());
        // The new id must not belong to a live order from the same source.
        if (orders.containsKey(tempId)) {
            sendReject(replaceRequest, 6, 10,
                    tempString.assign("Attempt to send order with existing Id: ").append(replaceRequest.getOrderId()));
            return;
        }
        // The original order is looked up under its own composite key in tempOriginalId, which
        // leaves the new key in tempId intact for newOrder.init.
        tempOriginalId.assign(replaceRequest.getOriginalOrderId());
        tempOriginalId.appendFastHex(replaceRequest.getSourceId());
        SimOrder originalOrder = orders.get(tempOriginalId);
        if (originalOrder == null) {
            sendReject(replaceRequest, 1, 0,
                    tempString.assign("Unknown order Id: ").append(replaceRequest.getOriginalOrderId()));
            return;
        }

        // The original leaves the map and its heap before the replace event is scheduled.
        SimOrder removedOrder = removeOrder(tempOriginalId);

        // The new quantity is a total that includes what has already filled. For example, an
        // original with cumulative 4 replaced to 6 leaves 2. Replaced to 4 it leaves 0.
        @Decimal long remainingQuantity = Decimal64Utils.subtract(replaceRequest.getQuantity(), removedOrder.getCumulativeQuantity());
        // When nothing would remain, the replace is reported as COMPLETELY_FILLED with zero leaves
        // and no new order is created.
        if (Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
            OrderReplaceEvent replaceEvent = simulatorPools.replaceEventsPool.getNew();
            initEvent(replaceEvent);
            EventFillerUtil.fillOrderReplaceEvent(replaceEvent, replaceRequest.getExchangeId(),
                    Decimal64Utils.ZERO, removedOrder.getCumulativeQuantity(), removedOrder.getAveragePrice(),
                    timeProvider.getCurrentTime(), OrderStatus.COMPLETELY_FILLED, replaceRequest.getOrderId(),
                    replaceRequest.getOriginalOrderId(), symbol, replaceRequest.getSourceId(), replaceRequest.getDestinationId(),
                    replaceRequest.getTraderId(), replaceRequest.getAccount(), replaceRequest.getOrderType());
            timeProvider.addBreakPoint(timeProvider.getCurrentTime(), replaceEvent, sendEventWithDelay, 0);
            returnOrderToPool(removedOrder);
            return;
        }
        // Otherwise the replace is reported as REPLACED with the computed leaves. This event is
        // scheduled before any trade the new order may produce.
        OrderReplaceEvent replaceEvent = simulatorPools.replaceEventsPool.getNew();
        initEvent(replaceEvent);
        EventFillerUtil.fillOrderReplaceEvent(replaceEvent, replaceRequest.getExchangeId(),
                remainingQuantity, removedOrder.getCumulativeQuantity(), removedOrder.getAveragePrice(),
                timeProvider.getCurrentTime(), OrderStatus.REPLACED, replaceRequest.getOrderId(),
                replaceRequest.getOriginalOrderId(), symbol, replaceRequest.getSourceId(), replaceRequest.getDestinationId(),
                replaceRequest.getTraderId(), replaceRequest.getAccount(), replaceRequest.getOrderType());
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), replaceEvent, sendEventWithDelay, 0);

        // The new order inherits the original's average price and cumulative quantity. All other
        // fields come from the request.
        SimOrder newOrder = simulatorPools.ordersPool.getNew();
        newOrder.init(replaceRequest.getLimitPrice(),
                replaceRequest.getStopPrice(),
                removedOrder.getAveragePrice(),
                remainingQuantity,
                removedOrder.getCumulativeQuantity(),
                replaceRequest.getSide(),
                replaceRequest.getOrderId(),
                tempId,
                replaceRequest.getTraderId(),
                replaceRequest.getSourceId(),
                replaceRequest.getDestinationId(),
                replaceRequest.getExchangeId(),
                replaceRequest.getSequence(),
                replaceRequest.getOrderType(),
                replaceRequest.getTimeInForce());
        // Released only after init has read the original's fields. The pool return also deletes
        // the original's expiry breakpoint.
        returnOrderToPool(removedOrder);

        long expireTime = replaceRequest.getExpireTime();
        if (replaceRequest.getTimeInForce() == TimeInForce.DAY) {
            expireTime = ((timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY) * MILLISECOND_IN_DAY;
        }
        if (replaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE
                || replaceRequest.getTimeInForce() == TimeInForce.DAY) {
            // Expiry is computed afresh from the replace request. The original's breakpoint was
            // removed when it went back to the pool.
            newOrder.GTDIndexInTimeProvider = timeProvider.addBreakPoint(expireTime, newOrder, expiredConsumer, 0);
        }

        // Same routing as processNewRequest. The new order is already in neither the map nor a
        // heap, so each path may add it.
        if (replaceRequest.hasStopPrice()) {
            processStopOrder(newOrder);
        } else if (replaceRequest.hasLimitPrice()) {
            processLimitOrder(newOrder, true);
        } else {
            processMarketOrder(newOrder);
        }
    }

    /**
     * Requests from clients are cancelled with the GENERAL cancel type.
     */
    private void processCancelRequest(OrderCancelRequestInfo cancelRequest) {
        processCancelRequest(cancelRequest, CancelType.GENERAL);
    }

    /**
     * Removes a live order, reports its final quantities and releases it. Request id, source and
     * destination in the event come from the cancel request, not from the order.
     */
    private void processCancelRequest(OrderCancelRequestInfo cancelRequestInfo, CancelType cancelType) {
        tempId.assign(cancelRequestInfo.getOrderId());
        tempId.appendFastHex(cancelRequestInfo.getSourceId());
        // An unknown key sends a cancel reject. This covers orders that have filled, expired or
        // already been cancelled.
        if (!orders.containsKey(tempId)) {
            sendReject(cancelRequestInfo, 1, 0,
                    tempString.assign("Unknown order Id: ").append(cancelRequestInfo.getOrderId()));
            return;
        }
        // removeOrder takes the order out of its heap and the map before the cancel event is
        // built.
        SimOrder order = removeOrder(tempId);

        // The request's reason is used if present, otherwise a fixed text.
        CharSequence reason = cancelRequestInfo.hasReason() ? cancelRequestInfo.getReason() : "Cancelled by request.";

        OrderCancelEvent cancelEvent = simulatorPools.cancelEventsPool.getNew();
        initEvent(cancelEvent);

        // A pooled event may hold a String reason from another cancel path, so a StringBuilder is
        // installed when needed. The builder is cleared because pooled events keep text from
        // earlier use.
        if (!(cancelEvent.getReason() instanceof StringBuilder)) cancelEvent.setReason(new StringBuilder());
        StringBuilder eventReason = (StringBuilder) cancelEvent.getReason();
        eventReason.setLength(0);
        eventReason.append(reason);

        // The cancel reports the order's remaining and cumulative quantities at the moment of
        // removal.
        EventFillerUtil.fillOrderCancelEvent(cancelEvent, order.getExchangeId(), order.getClientOrderId(),
                timeProvider.getCurrentTime(), cancelType, order.getRemainingQuantity(),
                order.getCumulativeQuantity(), order.getAveragePrice(), symbol, cancelRequestInfo.getSourceId(),
                cancelRequestInfo.getDestinationId(), cancelRequestInfo.getRequestId(), order.getTraderId()
                , order.getAccountId(), eventReason);
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelEvent, sendEventWithDelay, 0);

        // Returning the order also deletes its expiry breakpoint, if it has one.
        returnOrderToPool(order);
    }

    /**
     * Buy side uses stopOrdersBid and sell side uses stopOrdersAsk. Both are ordered so that the
     * head is the stop nearest to triggering.
     */
    private void execStopOrders(Side side) {
        HeapWithDictionary<SimOrder, BinaryAsciiString> orders = stopOrdersBid;
        if (side == Side.SELL) {
            orders = stopOrdersAsk;
        }
        // Once the head does not trigger, no later stop on that side can trigger either, given the
        // heap order, so the loop returns.
        while (!orders.isEmpty()) {
            SimOrder stopOrder = orders.peekValue();
            if (!isStopTriggered(stopOrder)) {
                return;
            }
            // The head is processed while still in the heap and popped afterwards.
            // processStopOrder has already removed it from the map.
            processStopOrder(stopOrder);
            orders.pop();
        }
    }

    /**
     * Works resting limits from the best price. It stops at the first order that the current
     * opposite quote cannot execute.
     */
    private void execLimitOrders(Side side) {
        HeapWithDictionary<SimOrder, BinaryAsciiString> orders = limitOrdersBid;
        if (side == Side.SELL) {
            orders = limitOrdersAsk;
        }
        while (!orders.isEmpty()) {
            SimOrder limitOrder = orders.peekValue();
            if (!isExecutable(limitOrder)) {
                return;
            }
            // Executes passively at the order's own limit price. The pop afterwards takes the
            // order off the heap.
            processLimitOrder(limitOrder, false);
            orders.pop();
        }
    }

    //endregion

    //region Interface implementation

    @Override
    public void sendRequest(TradeApiRequestInfo request) {
        // The request text is built only when INFO logging is on. logBuilder is cleared for reuse.
        if (minSeverity == Severity.INFO) {
            log(Severity.INFO, null, tempString.assign("You send to ").append(simulatorName)
                    .append(" next request: ").append(request.toString(logBuilder)));
            logBuilder.setLength(0);
        }
        // Caller-owned requests are processed at once and not returned to a pool.
        sendRequest(request, false);
    }

    /**
     * Dispatches by request type: validate first, and process only if valid. Other request types
     * are ignored. With isNeedToReturnToPool set, the request is handed back to its pool in every
     * case, including rejects.
     */
    public void sendRequest(TradeApiRequestInfo request, boolean isNeedToReturnToPool) {
        try {
            if (request instanceof OrderNewRequestInfo) {
                OrderNewRequestInfo newRequestInfo = (OrderNewRequestInfo) request;
                if (!validateOrderNewRequest(newRequestInfo)) {
                    return;
                }
                processNewRequest(newRequestInfo);
            } else {
                if (request instanceof OrderReplaceRequestInfo) {
                    OrderReplaceRequestInfo replaceRequestInfo = (OrderReplaceRequestInfo) request;
                    if (!validateOrderReplaceRequest(replaceRequestInfo)) {
                        return;
                    }
                    processReplaceRequest(replaceRequestInfo);
                } else {
                    if (request instanceof OrderCancelRequestInfo) {
                        OrderCancelRequestInfo cancelRequestInfo = (OrderCancelRequestInfo) request;
                        if (!validateCancelRequest(cancelRequestInfo)) {
                            return;
                        }
                        processCancelRequest(cancelRequestInfo);
                    }
                }
            }
        } finally {
            // Runs after early returns on failed validation too, so pooled copies are always
            // released.
            if (isNeedToReturnToPool) {
                returnRequestToPool(request);
            }
        }
    }

    /**
     * Cancels an order whose expiry time was reached, with CancelType.EXPIRED, and takes it off
     * the books.
     */
    void onOrderExpired(SimOrder order) {
        OrderCancelEvent cancelEvent = simulatorPools.cancelEventsPool.getNew();
        initEvent(cancelEvent);
        EventFillerUtil.fillOrderCancelEvent(cancelEvent, order.getExchangeId(), order.getClientOrderId(),
                timeProvider.getCurrentTime(), CancelType.EXPIRED, order.getRemainingQuantity(),
                order.getCumulativeQuantity(), order.getAveragePrice(), symbol, order.getSourceId(),
                order.getDestinationId(), "CancelGTD", order.getTraderId(), order.getAccountId(), "Order has been expired.");
        timeProvider.addBreakPoint(timeProvider.getCurrentTime(), cancelEvent, sendEventWithDelay, 0);
        // The order is removed from its heap and the map after the cancel is scheduled.
        removeOrder(order.getOrderId());
        // The breakpoint index is cleared before the order is pooled, so returnOrderToPool does
        // not try to delete this breakpoint.
        order.GTDIndexInTimeProvider = -1;
        returnOrderToPool(order);
    }

    /**
     * A consumer added twice is called twice per event.
     */
    @Override
    public void addOnTradeEventListener(Consumer<OrderEventInfo> consumer) {
        onEventConsumers.add(consumer);
    }

    @Override
    public void removeOnTradeEventListener(Consumer<OrderEventInfo> consumer) {
        // Removes the first matching entry from the list.
        onEventConsumers.remove(consumer);
    }

    /**
     * Same validation and handling as a cancel through sendRequest, but without the INFO trace or
     * pool return.
     */
    @Override
    public void cancelOrder(OrderCancelRequestInfo cancelRequest) {
        if (!validateCancelRequest(cancelRequest)) {
            return;
        }
        processCancelRequest(cancelRequest);
    }

    /**
     * Delegates to the delayed sendRequest, so the cancel runs when its breakpoint fires.
     */
    @Override
    public void cancelOrder(OrderCancelRequestInfo cancelRequest, long delay) {
        sendRequest(cancelRequest, delay);
    }

    /**
     * Schedules a request for later handling at current time plus delay. The request is copied
     * into a pooled object, so the caller may reuse its own instance at once. Unsupported request
     * types are dropped without notice.
     */
    @Override
    public void sendRequest(TradeApiRequestInfo request, long delay) {
        Object o = null;
        if (request instanceof OrderCancelRequestInfo) {
            // copyFrom fills the pooled request from the caller's object. sendRequest with
            // isNeedToReturnToPool set is the form that hands such pooled copies back.
            o = simulatorPools.cancelRequestsPool.getNew().copyFrom(request);
        } else if (request instanceof OrderReplaceRequestInfo) {
            o = simulatorPools.replaceRequestsPool.getNew().copyFrom(request);
        } else if (request instanceof OrderNewRequestInfo) {
            o = simulatorPools.newRequestsPool.getNew().copyFrom(request);
        }
        // Nothing is scheduled when the request matched none of the three types.
        if (o != null) {
            timeProvider.addBreakPoint(timeProvider.getCurrentTime() + delay, o, sendRequestWithDelay, 0);
        }
    }

    /**
     * Drops every reference, including the books, pools and time provider. After this, the methods
     * here dereference null fields.
     */
    @Override
    public void close() throws IOException {
        logger = null;
        logString = null;
        tempString = null;
        logBuilder = null;
        simulatorName = null;
        symbol = null;
        instrumentType = null;
        sendRequestWithDelay = null;
        sendEventWithDelay = null;
        onEventConsumers = null;
        minSeverity = null;
        tempId = null;
        tempOriginalId = null;
        timeProvider = null;
        // The pool fields are cleared one by one because simulatorPools itself is final.
        simulatorPools.cancelRequestsPool = null;
        simulatorPools.replaceRequestsPool = null;
        simulatorPools.newRequestsPool = null;
        simulatorPools.cancelRejectEventsPool = null;
        simulatorPools.rejectEventsPool = null;
        simulatorPools.replaceRejectEventsPool = null;
        simulatorPools.newEventsPool = null;
        simulatorPools.cancelEventsPool = null;
        simulatorPools.tradesPool = null;
        simulatorPools.restatesPool = null;
        simulatorPools.replaceEventsPool = null;
        l1Prices = null;
        limitOrdersAsk = null;
        limitOrdersBid = null;
        stopOrdersBid = null;
        stopOrdersAsk = null;
        orders = null;
        simulatorPools.ordersPool = null;
        expiredConsumer = null;
    }
    //endregion

    //region Setters, getters, etc.

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Only INFO, WARNING and ERROR are examined by log(). Setting INFO also turns on the request
     * and event traces.
     */
    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    /**
     * Applies to events sent from now on, including ones already scheduled.
     */
    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    /**
     * Makes sure each id, reason and reference field of a pooled event holds a mutable object
     * before it is filled. Fields already set are kept, so allocation happens only when an event
     * instance is first used.
     */
    private void initEvent(OrderEventInterface orderEvent) {
        if (!orderEvent.hasEventId()) {
            orderEvent.setEventId(new BinaryAsciiString());
        }
        if (!orderEvent.hasOrderId()) {
            orderEvent.setOrderId(new BinaryAsciiString());
        }
        if (!orderEvent.hasTraderId()) {
            orderEvent.setTraderId(new BinaryAsciiString());
        }
        if (!orderEvent.hasAccount()) {
            orderEvent.setAccount(new BinaryAsciiString());
        }
        // Cancel events get a StringBuilder reason, while reject, cancel-reject and replace-reject
        // events get a MutableString.
        if (orderEvent instanceof OrderCancelEventInterface) {
            if (!((OrderCancelEventInterface) orderEvent).hasRequestId()) {
                ((OrderCancelEventInterface) orderEvent).setRequestId(new BinaryAsciiString());
            }
            if (!((OrderCancelEventInterface) orderEvent).hasReason()) {
                ((OrderCancelEventInterface) orderEvent).setReason(new StringBuilder());
            }
        }
        if (orderEvent instanceof OrderReplaceEventInterface) {
            if (!((OrderReplaceEventInterface) orderEvent).hasOriginalOrderId()) {
                ((OrderReplaceEventInterface) orderEvent).setOriginalOrderId(new BinaryAsciiString());
            }
        }
        if (orderEvent instanceof OrderRejectEventInterface) {
            if (!((OrderRejectEventInterface) orderEvent).hasReason()) {
                ((OrderRejectEventInterface) orderEvent).setReason(new MutableString());
            }
        }
        if (orderEvent instanceof OrderTradeReportEventInterface) {
            if (!((OrderTradeReportEventInterface) orderEvent).hasCounterPartyOrderId()) {
                ((OrderTradeReportEventInterface) orderEvent).setCounterPartyOrderId(new BinaryAsciiString());
            }
        }
        if (orderEvent instanceof OrderCancelRejectEventInterface) {
            if (!((OrderCancelRejectEventInterface) orderEvent).hasRequestId()) {
                ((OrderCancelRejectEventInterface) orderEvent).setRequestId(new BinaryAsciiString());
            }
            if (!((OrderCancelRejectEventInterface) orderEvent).hasReason()) {
                ((OrderCancelRejectEventInterface) orderEvent).setReason(new MutableString());
            }
        }
        if (orderEvent instanceof OrderReplaceRejectEventInterface) {
            if (!((OrderReplaceRejectEventInterface) orderEvent).hasReason()) {
                ((OrderReplaceRejectEventInterface) orderEvent).setReason(new MutableString());
            }
            if (!((OrderReplaceRejectEventInterface) orderEvent).hasOriginalOrderId()) {
                ((OrderReplaceRejectEventInterface) orderEvent).setOriginalOrderId(new BinaryAsciiString());
            }
        }
    }

    /**
     * Takes the order out of the heap matching its type and side, then out of the map. MARKET
     * orders are only in the map. It returns null without changes for an unknown key.
     */
    private SimOrder removeOrder(BinaryAsciiString orderId) {
        SimOrder simOrder = orders.get(orderId);
        if (simOrder != null) {
            if (simOrder.getOrderType() == OrderType.LIMIT) {
                if (simOrder.getSide() == Side.BUY) {
                    limitOrdersBid.remove(orderId);
                } else {
                    limitOrdersAsk.remove(orderId);
                }
            } else if (simOrder.getOrderType() == OrderType.STOP_LIMIT ||
                    simOrder.getOrderType() == OrderType.STOP) {
                if (simOrder.getSide() == Side.BUY) {
                    stopOrdersBid.remove(orderId);
                } else {
                    stopOrdersAsk.remove(orderId);
                }
            }
            // The map entry is removed last, after the order was read to choose the heap.
            orders.remove(orderId);
        }
        return simOrder;
    }

    /**
     * Registers the order in the map, then in the heap for its side and type. An order of another
     * type is added to the map only.
     */
    private void addOrder(SimOrder order) {
        orders.set(order.getOrderId(), order);
        if (order.getSide() == Side.BUY) {
            if (order.getOrderType() == OrderType.LIMIT) {
                limitOrdersBid.add(order, order.getOrderId());
            } else if (order.getOrderType() == OrderType.STOP ||
                    order.getOrderType() == OrderType.STOP_LIMIT) {
                stopOrdersBid.add(order, order.getOrderId());
            }
        } else {
            if (order.getOrderType() == OrderType.LIMIT) {
                limitOrdersAsk.add(order, order.getOrderId());
            } else if (order.getOrderType() == OrderType.STOP ||
                    order.getOrderType() == OrderType.STOP_LIMIT) {
                stopOrdersAsk.add(order, order.getOrderId());
            }
        }
    }

    /**
     * Matches on the concrete pooled request classes rather than the Info interfaces, so only
     * objects created by the pools are handed back.
     */
    private void returnRequestToPool(TradeApiRequestInfo request) {
        if (request instanceof OrderReplaceRequest) {
            simulatorPools.replaceRequestsPool.delete((OrderReplaceRequest) request);
        } else if (request instanceof OrderCancelRequest) {
            simulatorPools.cancelRequestsPool.delete((OrderCancelRequest) request);
        } else if (request instanceof OrderNewRequest) {
            simulatorPools.newRequestsPool.delete((OrderNewRequest) request);
        }
    }

    /**
     * Each event class goes back to its own pool. An event of any other type is left alone.
     */
    private void returnEventToPool(OrderEventInfo eventInfo) {
        if (eventInfo instanceof OrderCancelRejectEvent) {
            simulatorPools.cancelRejectEventsPool.delete((OrderCancelRejectEvent) eventInfo);
        } else if (eventInfo instanceof OrderRejectEvent) {
            simulatorPools.rejectEventsPool.delete((OrderRejectEvent) eventInfo);
        } else if (eventInfo instanceof OrderReplaceRejectEvent) {
            simulatorPools.replaceRejectEventsPool.delete((OrderReplaceRejectEvent) eventInfo);
        } else if (eventInfo instanceof OrderNewEvent) {
            simulatorPools.newEventsPool.delete((OrderNewEvent) eventInfo);
        } else if (eventInfo instanceof OrderTradeReportEvent) {
            simulatorPools.tradesPool.delete((OrderTradeReportEvent) eventInfo);
        } else if (eventInfo instanceof OrderRestateEvent) {
            simulatorPools.restatesPool.delete((OrderRestateEvent) eventInfo);
        } else if (eventInfo instanceof OrderCancelEvent) {
            simulatorPools.cancelEventsPool.delete((OrderCancelEvent) eventInfo);
        } else if (eventInfo instanceof OrderReplaceEvent) {
            simulatorPools.replaceEventsPool.delete((OrderReplaceEvent) eventInfo);
        }
    }

    /**
     * A live expiry breakpoint is deleted first, so that it cannot later fire for an order object
     * that the pool has handed out again.
     */
    private void returnOrderToPool(SimOrder order) {
        if (order.GTDIndexInTimeProvider != -1) {
            timeProvider.deleteBreakPoint(order.GTDIndexInTimeProvider);
        }
        simulatorPools.ordersPool.delete(order);
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    /**
     * INFO passes only when minSeverity is INFO. WARNING is dropped only when minSeverity is
     * ERROR. ERROR and other levels always pass. Nothing is written when no logger is set.
     */
    private void log(Severity severity, Throwable throwable, CharSequence logString) {
        if (severity == Severity.INFO && minSeverity != Severity.INFO) {
            return;
        }
        // With minSeverity set to INFO or WARNING, warnings are logged.
        if (severity == Severity.WARNING && minSeverity == Severity.ERROR) {
            return;
        }

        if (logger != null) {
            logger.onLogEvent(this, severity, throwable, logString);
        }
    }
    //endregion

}
