/*
 * Matches one symbol's client orders against level-1 market data. Resting limit and stop orders
 * are kept in four heaps and filled when best prices or trade prints reach them, and each outcome
 * is reported as a trade-API event. Requests enter through sendRequest and cancelOrder, or through
 * their delayed forms, which schedule a pooled copy on the time provider; market data enters
 * through updateByData. Each event is filled into a shared template in SimulatorPools, copied into
 * a pooled instance and scheduled at the current time with submitEventWithDelay as handler. A live
 * order sits in a heap, in exchangesForOrders, in ordersExtension and, for GTD, in
 * idToTimeProviderKey, all under one composite key, so any path that adds or removes an order must
 * update them together.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.l2l3converter.LeeReady;
import lansaren.quoteflow.orderbook.OrderBookQuote;
import lansaren.quoteflow.orderbook.OrderBookQuoteInternal;
import lansaren.quoteflow.trading.interfaces.L1SimulatorMode;
import lansaren.quoteflow.trading.interfaces.SimulationOrderGateway;
import lansaren.quoteflow.trading.interfaces.TradeExecutionMode;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderEntryRequest;
import lansaren.timebase.api.messages.trade.OrderEntryRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderEventInterface;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiMessageInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectToLongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.HeapWithDictionary;
import rtmath.containers.MutableString;
import rtmath.containers.ObjObjPair;
import rtmath.containers.UUID;
import rtmath.containers.generated.ObjLongPair;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

public class L1Simulator implements SimulationOrderGateway {

    /**
     * Resting limit orders of each side, ordered by the pool's askComparer or bidComparer and
     * indexed by composite key (order id, then source id in hex, then this simulator's uuid).
     * Matching always looks at the heap top first, and any order can be removed or looked up by
     * key.
     */
    private HeapWithDictionary<OrderBookQuote, BinaryAsciiString> limitOrdersAsk;
    private HeapWithDictionary<OrderBookQuote, BinaryAsciiString> limitOrdersBid;
    /**
     * Pending stop orders, stored on the side whose price triggers them: a buy stop sits in the
     * ask heap with quote side ASK, and a sell stop in the bid heap with quote side BID.
     * execStopOrders compares their stop prices with the matching L1 price.
     */
    private HeapWithDictionary<OrderBookQuote, BinaryAsciiString> stopOrdersAsk;
    private HeapWithDictionary<OrderBookQuote, BinaryAsciiString> stopOrdersBid;
    boolean isCancelReplacedUpdate = false;
    CharSequence simulatorName = "Simulator";
    CharSequence symbol;
    /**
     * Registry of live orders, mapping composite key to exchange id. Its keys decide duplicate
     * rejects, whether a cancel or replace finds its order, and whether updateByData runs matching
     * at all, since matching is skipped while the map is empty.
     */
    HashMap<BinaryAsciiString, Long> exchangesForOrders = new HashMap<>();
    private L1SimulatorExtensionProcessor extensionProcessor = new L1SimulatorExtensionProcessor();
    private ConsumerForSubmitWithDelay submitWithDelay;
    private ConsumerForSubmitEventWithDelay submitEventWithDelay;
    private ConsumerForDeleteGTDOrders deleteGTDOrdersConsumer;
    /**
     * Composite key of a GTD order mapped to the break-point key returned by
     * timeProvider.addBreakPoint. removeOrderFromSimulator uses it to delete the pending expiry
     * once the order is filled, cancelled or replaced.
     */
    ObjectToLongHashMap<BinaryAsciiString> idToTimeProviderKey = new ObjectToLongHashMap<>();
    OrderBookQuoteInternal lastQuote;
    /**
     * Per-order state under the composite key: filled size, average price, target, sender and
     * trader ids, and the client order id reported in fills. Extensions come from
     * ordersExtensionManager and are returned to it by removeOrderFromSimulator, so values must be
     * read before that call.
     */
    HashMap<BinaryAsciiString, OrderExtension> ordersExtension = new HashMap<>();
    private APMemoryManager<OrderExtension> ordersExtensionManager =
            new APMemoryManager<OrderExtension>(new OrderExtensionCreator(this));
    /**
     * Replaced by a random value in the constructor and appended to every composite key, so keys
     * built by different simulator instances do not coincide.
     */
    UUID uuid = new UUID();
    int orderExtensionsKey;
    /**
     * Shared templates and object pools. Every event is built in one of its template objects and
     * then copied, so the templates hold whatever the previous use left in fields that a path does
     * not set.
     */
    SimulatorPools memoryPools;
    /**
     * Listeners that sendEvent calls in registration order.
     */
    ArrayList<Consumer<OrderEventInfo>> onEventConsumers = new ArrayList<>();
    TimeProvider timeProvider;

    /**
     * Last best ask and bid from updateByData. The ask starts at positive infinity and the bid at
     * negative infinity, and an infinite price is treated as an empty side. Market and stop orders
     * toward that side are rejected, and crossing tests skip it.
     */
    @Decimal long l1PriceAsk;
    @Decimal long l1PriceBid;
    @Decimal long l1SizeAsk;
    @Decimal long l1SizeBid;

    /**
     * Scratch pair, refilled with (order type, time in force) before each eligibility test against
     * eligibleOrderParameters.
     */
    ObjObjPair<OrderType, TimeInForce> objObjPairForValidation = new ObjObjPair<>();
    /**
     * Null means no restriction. Otherwise only the listed (order type, time in force) pairs are
     * accepted for new orders and replacements.
     */
    private ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters = null;
    /**
     * CROSS fills a resting or incoming limit only when the opposite price passes strictly through
     * it. TOUCH also fills at an equal price.
     */
    L1SimulatorMode simulatorMode = L1SimulatorMode.CROSS;
    SelfImpact selfImpact = SelfImpact.NO_SELF_IMPACT;
    LogProcessor logger;
    MutableString logBuilder = new MutableString();

    /**
     * Scratch buffer for composite keys, overwritten by almost every request path and by
     * getOrderStatus. A key built here is copied into a new BinaryAsciiString before it is stored
     * in a map or heap, because the next request reuses this buffer.
     */
    BinaryAsciiString tempArray = new BinaryAsciiString();
    PackageHeader headerForUpdate = new PackageHeader();

    BinaryAsciiString bestAskUUID = new BinaryAsciiString();
    BinaryAsciiString bestBidUUID = new BinaryAsciiString();

    /**
     * With OUR_ORDERS_AFTER_MARKET_QUOTE, trade matching first charges the displayed L1 size at
     * our order's price against a print before our orders fill. This places simulated orders
     * behind the visible queue.
     */
    TradeExecutionMode tradesExecutionMode;

    /**
     * Infers the aggressor side of prints that carry none, and is fed every print through
     * processTrade.
     */
    private LeeReady leeReady = new LeeReady();

    private MutableString tempMutableString = new MutableString();
    /**
     * Second scratch key, used during a replace for the key of the new order id.
     */
    private BinaryAsciiString tempArray1 = new BinaryAsciiString();

    /**
     * Lowest severity that log passes on. The default drops INFO messages.
     */
    private Severity minSeverity = Severity.WARNING;

    public CharSequence getSymbol() {
        return symbol;
    }

    public ArrayList<ObjObjPair<OrderType, TimeInForce>> getEligibleOrderParameters() {
        return eligibleOrderParameters;
    }

    public void setEligibleOrderParameters(ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters) {
        this.eligibleOrderParameters = eligibleOrderParameters;
    }

    public void setSimulatorName(CharSequence name) {
        this.simulatorName = name;
    }

    public L1SimulatorMode getSimulatorMode() {
        return simulatorMode;
    }

    public void setSimulatorMode(L1SimulatorMode simulationMode) {
        this.simulatorMode = simulationMode;
    }

    /**
     * Buys rest on the bid, and every sell variant (plain, short, short exempt) rests on the ask.
     * Any other side throws UnsupportedOperationException; on the request paths that exception
     * lands in sendRequest's catch and is logged.
     */
    private QuoteSide orderToQuoteSide(Side orderSide) {
        switch (orderSide) {
            case BUY:
                return QuoteSide.BID;
            case SELL:
                return QuoteSide.ASK;
            case SELL_SHORT:
                return QuoteSide.ASK;
            case SELL_SHORT_EXEMPT:
                return QuoteSide.ASK;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Inverse mapping used when reporting passive fills. An ASK order reports as SELL, so a short
     * sale is reported back as a plain SELL.
     */
    private Side quoteToOrderSide(QuoteSide quoteSide) {
        switch (quoteSide) {
            case BID:
                return Side.BUY;
            case ASK:
                return Side.SELL;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public SelfImpact getSelfImpact() {
        return selfImpact;
    }

    public void setSelfImpact(SelfImpact selfImpactMode) {
        this.selfImpact = selfImpactMode;
    }

    /**
     * Copies execution into newExecution but gives the copy its own pooled CustomAttribute objects
     * rather than sharing execution's list. Both attribute lists are detached before copyFrom, so
     * copyFrom sees no list on either object. If execution has no list, both objects end up
     * without one. Otherwise the target's old attributes go back to stringAttributeManager, and
     * the target's list is refilled with fresh copies. Entries that are not CustomAttribute are
     * left out of the copy.
     */
    void copyTo(OrderTradeReportEvent execution, OrderTradeReportEvent newExecution) {
        ObjectArrayList<CustomAttributeInfo> prev1 = execution.getAttributes();
        ObjectArrayList<CustomAttributeInfo> prev2 = newExecution.getAttributes();
        execution.nullifyAttributes();
        newExecution.nullifyAttributes();
        newExecution.copyFrom(execution);
        if (prev1 == null)
            return;

        // A pooled target may still hold attributes from a previous copy. They are returned to the
        // pool before the list is reused, so repeated copies into recycled events do not pile up
        // attribute objects.
        if (prev2 != null) {
            for (int a = 0; a < prev2.size(); a++) {
                if (prev2.get(a) instanceof CustomAttribute)
                    memoryPools.stringAttributeManager.delete((CustomAttribute) prev2.get(a));
            }
            prev2.clear();
        }

        // A target that had no list gets a new one, so the copy always ends with its own list.
        if (prev2 == null)
            prev2 = new ObjectArrayList<>();

        // Each attribute is copied into a fresh pooled object. Sharing the source objects would
        // let the next execution, which rewrites the template's first attribute, change events
        // already scheduled.
        for (int a = 0; a < prev1.size(); a++) {
            if (prev1.get(a) instanceof CustomAttribute) {
                CustomAttribute prevAttr = (CustomAttribute) prev1.get(a);
                CustomAttribute newAttr = memoryPools.stringAttributeManager.getNew();
                newAttr.copyFrom(prevAttr);
                prev2.add(newAttr);
            }
        }
        // The source's own list was detached only so copyFrom would skip it, and is restored last.
        execution.setAttributes(prev1);
        newExecution.setAttributes(prev2);
    }

    /**
     * An aggressive buy meets the ask. Every other aggressor value, including SELL, maps to BID.
     */
    private QuoteSide getOppositeSide(AggressorSide side) {
        if (side == AggressorSide.BUY)
            return QuoteSide.ASK;
        return QuoteSide.BID;
    }

    /**
     * Any side other than BID, including ASK, maps to BID's opposite in reverse: BID gives ASK,
     * everything else gives BID.
     */
    private QuoteSide getOppositeSide(QuoteSide quoteSide) {
        if (quoteSide == QuoteSide.BID)
            return QuoteSide.ASK;
        return QuoteSide.BID;
    }

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Filtering by minSeverity: INFO passes only when the minimum is INFO, and WARNING is dropped
     * only when the minimum is ERROR. ERROR and any other severity always pass. Without a logger
     * nothing is written.
     */
    void log(Severity severity, Throwable throwable, CharSequence message) {
        if (severity == Severity.INFO && this.minSeverity != Severity.INFO) {
            return;
        }
        if (severity == Severity.WARNING && this.minSeverity == Severity.ERROR) {
            return;
        }

        if (logger != null)
            logger.onLogEvent(this, severity, throwable, message);
    }

    /**
     * Stamps this simulator's symbol on the event and hands it to each listener in registration
     * order. The cast to OrderEventInterface happens before the loop, so the event must implement
     * it. A listener that throws is logged with the symbol and current time, and the remaining
     * listeners still run.
     */
    void sendEvent(OrderEventInfo event) {
        ((OrderEventInterface) event).setSymbol(this.symbol);
        for (int i = 0; i < onEventConsumers.size(); i++) {
            try {
                onEventConsumers.get(i).accept(event);
            } catch (Throwable throwable) {
                LogMessageGenerator.generateLogMessage(
                        logBuilder,
                        this.getSymbol(),
                        Long.MIN_VALUE,
                        timeProvider.getCurrentTime(),
                        null,
                        (short) -1,
                        "error in trading callback");

                log(Severity.ERROR, throwable, logBuilder);
            }
        }
    }

    /**
     * Cancel reject with CancelType.GENERAL, used for validation failures before a cancel reaches
     * processCancelRequest.
     */
    private void sendCancelReject(
            OrderCancelRequestInfo cancelRequest,
            int rejectType,
            int lansarenRejectCode,
            MutableString reason
    ) {
        this.sendCancelReject(cancelRequest, CancelType.GENERAL, rejectType, lansarenRejectCode, reason);
    }

    /**
     * Builds the reject in the shared cancelRejectEvent, with the request's source and destination
     * swapped so the reject returns to the requester, and with a fresh random event id. The
     * template is then copied into a pooled OrderCancelRejectEvent, which is scheduled at the
     * current time. Fields of the template not assigned here keep the values from its previous
     * use.
     */
    void sendCancelReject(
            OrderCancelRequestInfo cancelRequest,
            CancelType cancelType,
            int rejectType,
            int lansarenRejectCode,
            MutableString reason) {
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.cancelRejectEvent.getRequestId(), cancelRequest.getRequestId());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.cancelRejectEvent.getOrderId(), cancelRequest.getOrderId());
        memoryPools.cancelRejectEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.cancelRejectEvent.setDestinationId(cancelRequest.getSourceId());
        memoryPools.cancelRejectEvent.setSourceId(cancelRequest.getDestinationId());
        memoryPools.cancelRejectEvent.setTraderId(cancelRequest.getTraderId());
        memoryPools.cancelRejectEvent.setVendorRejectCode(rejectType);
        memoryPools.cancelRejectEvent.setLansarenRejectCode(lansarenRejectCode);
        ((MutableString) memoryPools.cancelRejectEvent.getReason()).assign(reason);
        this.tempMutableString.assign(UUID.random());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.cancelRejectEvent.getEventId(), tempMutableString);
        OrderCancelRejectEvent tempOrderCancelReject = memoryPools.orderCancelRejectEventManager.getNew();
        tempOrderCancelReject.copyFrom(this.memoryPools.cancelRejectEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderCancelReject,
                submitEventWithDelay,
                0);
    }

    /**
     * Reports a rejected replace using the shared cancelReplaceRejectEvent, addressed back to the
     * requester. The status is taken from getOrderStatus on the original order: NEW or
     * PARTIALLY_FILLED while it is still live, REJECTED if it is unknown or its id is null.
     * getOrderStatus overwrites tempArray, so the caller must not rely on a key in tempArray after
     * this call; every caller returns right after it.
     */
    void sendCancelReplaceReject(OrderReplaceRequestInfo cancelReplaceRequest,
                                         int rejectType,
                                         int lansarenRejectCode,
                                         MutableString reason) {
        this.memoryPools.cancelReplaceRejectEvent.setExchangeId(cancelReplaceRequest.getExchangeId());
        if (cancelReplaceRequest.hasOriginalOrderId()) {
            ((BinaryAsciiString) memoryPools.cancelReplaceRejectEvent.getOriginalOrderId()).assign(cancelReplaceRequest.getOriginalOrderId());
        }

        if (cancelReplaceRequest.hasOrderId()) {
            ((BinaryAsciiString) memoryPools.cancelReplaceRejectEvent.getOrderId()).assign(cancelReplaceRequest.getOrderId());
        }

        // The original order id and source id identify the order whose state is reported. The new
        // order id plays no part in it.
        memoryPools.cancelReplaceRejectEvent.setOrderStatus(
                getOrderStatus(cancelReplaceRequest.getOriginalOrderId(),
                        cancelReplaceRequest.getSourceId()));
        memoryPools.cancelReplaceRejectEvent.setSymbol(this.symbol);
        memoryPools.cancelReplaceRejectEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.cancelReplaceRejectEvent.setDestinationId(cancelReplaceRequest.getSourceId());
        memoryPools.cancelReplaceRejectEvent.setSourceId(cancelReplaceRequest.getDestinationId());
        memoryPools.cancelReplaceRejectEvent.setTraderId(cancelReplaceRequest.getTraderId());
        ((MutableString) memoryPools.cancelReplaceRejectEvent.getReason()).assign(reason);
        this.tempMutableString.assign(UUID.random());

        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.cancelReplaceRejectEvent.getEventId(), tempMutableString);

        OrderReplaceRejectEvent tempOrderCancelReject = this.memoryPools.orderCancelReplaceRejectManager.getNew();
        tempOrderCancelReject.setSourceId(cancelReplaceRequest.getDestinationId());
        tempOrderCancelReject.setDestinationId(cancelReplaceRequest.getSourceId());
        tempOrderCancelReject.setTraderId(cancelReplaceRequest.getTraderId());
        this.tempMutableString.assign(UUID.random());

        BinaryArrayUtils.assign((BinaryAsciiString) tempOrderCancelReject.getEventId(), tempMutableString);
        // Reject codes are set on the template before the copy so that they reach the scheduled
        // event.
        memoryPools.cancelReplaceRejectEvent.setVendorRejectCode(rejectType);
        memoryPools.cancelReplaceRejectEvent.setLansarenRejectCode(lansarenRejectCode);
        tempOrderCancelReject.copyFrom(this.memoryPools.cancelReplaceRejectEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderCancelReject,
                submitEventWithDelay,
                0);
    }

    /**
     * Returns a request object to the pool for its concrete type. OrderReplaceRequest is tested
     * before OrderEntryRequest, and any other OrderEntryRequest is cast to OrderNewRequest, so the
     * order of these tests matters. Objects of any other type are left alone.
     */
    void removeRequestFromPool(TradeApiMessageInfo request) {
        if (request instanceof OrderReplaceRequest)
            memoryPools.cancelReplaceRequestManager.delete((OrderReplaceRequest) request);
        else if (request instanceof OrderEntryRequest)
            memoryPools.newOrderSingleManager.delete((OrderNewRequest) request);
        else if (request instanceof OrderCancelRequest)
            memoryPools.cancelRequestManager.delete((OrderCancelRequest) request);
    }

    /**
     * Returns an event to the pool for its concrete type. Events of types not listed here are not
     * touched.
     */
    void removeEventFromPool(TradeApiMessageInfo event) {
        if (event instanceof OrderTradeReportEvent) {
            memoryPools.orderTradeReportEventManager.delete((OrderTradeReportEvent) event);
        } else if (event instanceof OrderCancelRejectEvent) {
            memoryPools.orderCancelRejectEventManager.delete((OrderCancelRejectEvent) event);
        } else if (event instanceof OrderReplaceRejectEvent) {
            memoryPools.orderCancelReplaceRejectManager.delete((OrderReplaceRejectEvent) event);
        } else if (event instanceof OrderRejectEvent) {
            memoryPools.orderRejectedEventManager.delete((OrderRejectEvent) event);
        } else if (event instanceof OrderNewEvent) {
            memoryPools.orderNewEventManager.delete((OrderNewEvent) event);
        } else if (event instanceof OrderReplaceEvent) {
            memoryPools.orderReplacedEventManager.delete((OrderReplaceEvent) event);
        } else if (event instanceof OrderCancelEvent) {
            memoryPools.orderCancelledEventManager.delete((OrderCancelEvent) event);
        }
    }

    /**
     * Reports a passive fill of a resting order at the order's own price. The traded amount is
     * min(order size, tradedSize), and the average is the size-weighted mix of earlier fills and
     * this one. Example: 100 filled at 10, then 50 at 12, gives (1000 + 600) / 150 ≈ 10.67 and a
     * cumulative 150. The extension's filled size and average then advance to these values. The
     * report is scheduled as a pooled copy of the shared execution template.
     */
    private void sendExecution(OrderBookQuote quote,
                               @Decimal long tradedSize,
                               long timestamp,
                               long originalTimestamp,
                               String category) {
        // The quote's id must have an extension. A quote without one fails on the first field read
        // below, and the caller's catch logs the failure.
        OrderExtension ext = ordersExtension.get(quote.getQuoteId());
        memoryPools.execution.setTradePrice(quote.getPrice());
        // Caps the fill at what the order still has. Callers pass either the full size or the
        // smaller unfilled rest of a print.
        @Decimal long tempCumTradeQuantity = Decimal64Utils.min(quote.getSize(), tradedSize);
        memoryPools.execution.setAveragePrice(Decimal64Utils
                .divide(Decimal64Utils.add(
                        Decimal64Utils.multiply(ext.filledSize, ext.averagePrice),
                        Decimal64Utils.multiply(quote.getPrice(), tempCumTradeQuantity)),
                        Decimal64Utils.add(tempCumTradeQuantity, ext.filledSize)));
        memoryPools.execution.setCumulativeQuantity(Decimal64Utils.add(ext.filledSize, tempCumTradeQuantity));
        memoryPools.execution.setExchangeId(quote.getExchangeId());
        tempMutableString.assign(UUID.random());
        ((BinaryAsciiString) memoryPools.execution.getEventId()).assign(tempMutableString);
        memoryPools.execution.setTradeQuantity(tempCumTradeQuantity);
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.execution.getOrderId(), getUserOrderId(quote));
        // Remaining size is computed from the quote before callers shrink it on a partial fill.
        if (Decimal64Utils.isLessOrEqual(quote.getSize(), tempCumTradeQuantity)) {
            memoryPools.execution.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
        } else {
            memoryPools.execution.setOrderStatus(OrderStatus.PARTIALLY_FILLED);
        }
        memoryPools.execution.setTimeStampMs(originalTimestamp);
        ((CustomAttribute) memoryPools.execution.getAttributes().get(0)).setValue(category);
        memoryPools.execution.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE);
        // Example: a resting order of 30 that trades 10 reports 20 remaining, and one that trades
        // 30 reports 0 and COMPLETELY_FILLED.
        memoryPools.execution.setRemainingQuantity(Decimal64Utils.subtract(quote.getSize(), tempCumTradeQuantity));
        memoryPools.execution.setSide(quoteToOrderSide(quote.getQuoteSide()));
        memoryPools.execution.setTimeStampMs(timestamp);
        memoryPools.execution.setSourceId(ext.targetId);
        memoryPools.execution.setDestinationId(ext.senderId);
        memoryPools.execution.setTraderId(ext.traderId);
        // The extension is updated only after the report is built, so the average and cumulative
        // figures above use the fill state from before this trade.
        ext.filledSize = Decimal64Utils.add(memoryPools.execution.getTradeQuantity(), ext.filledSize);
        ext.averagePrice = memoryPools.execution.getAveragePrice();
        // A fill that uses up the order removes its key, extension and GTD timer, but not its heap
        // entry, so callers pop the heap themselves. It comes after the last use of the extension.
        if (memoryPools.execution.getOrderStatus() == OrderStatus.COMPLETELY_FILLED)
            this.removeOrderFromSimulator(quote.getQuoteId());
        // The pooled copy is scheduled instead of the template, because the next execution
        // rewrites the template.
        OrderTradeReportEvent tempExecution = memoryPools.orderTradeReportEventManager.getNew();
        copyTo(memoryPools.execution, tempExecution);
        this.timeProvider.addBreakPoint(this.timeProvider.getCurrentTime(), tempExecution, this.submitEventWithDelay, 0);
    }

    /**
     * Reports a new or replacing order as cancelled when it cannot work: an FOK or IOC limit that
     * did not cross, or a stop that did not trigger. The caller passes the prior fill state, so a
     * replaced order keeps its cumulative quantity. The message is addressed back to the
     * requester, and reason text is set only for FOK and IOC.
     */
    void sendOrderCancelledEvent(OrderEntryRequestInfo newOrderSingle,
                                         @Decimal long averagePrice,
                                         @Decimal long cumulativeQuantity,
                                         @Decimal long remainingQuantity,
                                         CancelType type) {
        memoryPools.orderCancelledEvent.setCancelType(type);
        memoryPools.orderCancelledEvent.setRemainingQuantity(remainingQuantity);
        memoryPools.orderCancelledEvent.setCumulativeQuantity(cumulativeQuantity);
        // NaN as average price signals that nothing has been filled, as in the other cancel and
        // replace reports.
        if (Decimal64Utils.isGreater(cumulativeQuantity, Decimal64Utils.ZERO))
            memoryPools.orderCancelledEvent.setAveragePrice(averagePrice);
        else memoryPools.orderCancelledEvent.setAveragePrice(Decimal64Utils.NaN);
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderCancelledEvent.getOrderId(), newOrderSingle.getOrderId());
        memoryPools.orderCancelledEvent.setExchangeId(newOrderSingle.getExchangeId());
        memoryPools.orderCancelledEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderCancelledEvent.setOrderStatus(OrderStatus.CANCELED);
        memoryPools.orderCancelledEvent.setCancelType(CancelType.GENERAL);
        memoryPools.orderCancelledEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderCancelledEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderCancelledEvent.setTraderId(newOrderSingle.getTraderId());
        if (newOrderSingle.getTimeInForce() == TimeInForce.FILL_OR_KILL) {
            memoryPools.orderCancelledEvent.setReason("FOK order cannot be completely filled.");
        } else if (newOrderSingle.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
            memoryPools.orderCancelledEvent.setReason("Cancellation of IOC leftover.");
        }
        tempMutableString.assign(UUID.random());
        ((BinaryAsciiString) memoryPools.orderCancelledEvent.getEventId()).assign(tempMutableString);
        OrderCancelEvent tempOrderCancelledEvent = memoryPools.orderCancelledEventManager.getNew();
        tempOrderCancelledEvent.copyFrom(memoryPools.orderCancelledEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderCancelledEvent,
                submitEventWithDelay,
                0);
    }

    public TradeExecutionMode getTradesExecutionMode() {
        return tradesExecutionMode;
    }

    public void setTradesExecutionMode(TradeExecutionMode mode) {
        tradesExecutionMode = mode;
    }

    /**
     * Core constructor. A null pools argument gives this simulator its own SimulatorPools. Ask
     * heaps use askComparer and bid heaps use bidComparer, stop heaps included, so buy stops (ask
     * side) are ordered like ask limits. symbol and timeProvider stay null here and are set by the
     * public constructors; every event path calls timeProvider.
     */
    L1Simulator(SimulatorPools poolsObject) {
        if (poolsObject == null)
            this.memoryPools = new SimulatorPools();
        else
            memoryPools = poolsObject;

        this.limitOrdersAsk = new HeapWithDictionary<>(memoryPools.askComparer);
        this.limitOrdersBid = new HeapWithDictionary<>(memoryPools.bidComparer);
        this.stopOrdersAsk = new HeapWithDictionary<>(memoryPools.askComparer);
        this.stopOrdersBid = new HeapWithDictionary<>(memoryPools.bidComparer);
        this.simulatorMode = L1SimulatorMode.CROSS;
        extensionProcessor.simulator = this;

        // default values
        l1PriceAsk = Decimal64Utils.POSITIVE_INFINITY;
        l1PriceBid = Decimal64Utils.NEGATIVE_INFINITY;
        // The update header gets an empty entry list, so it never holds a null list.
        headerForUpdate.setEntries(new ObjectArrayList<>());
        // The random uuid becomes part of every composite key this instance builds.
        this.uuid = UUID.random();
        this.bestAskUUID.assign((short) 1);
        this.bestBidUUID.assign((short) 2);
        // The three handlers hold a back reference to this simulator, and every addBreakPoint call
        // passes one of them.
        this.submitEventWithDelay = new ConsumerForSubmitEventWithDelay(this);
        this.submitWithDelay = new ConsumerForSubmitWithDelay(this);
        this.deleteGTDOrdersConsumer = new ConsumerForDeleteGTDOrders(this);
    }

    public L1Simulator(CharSequence symbol, TimeProvider timeProvider, SimulatorPools poolsObject) {
        this(poolsObject);
        this.symbol = symbol;
        this.timeProvider = timeProvider;
    }

    /**
     * Uses a pool set private to this simulator.
     */
    public L1Simulator(CharSequence symbol, TimeProvider timeProvider) {
        this(symbol, timeProvider, null);
    }

    /**
     * Reports a rejected new order back to its sender through the shared orderRejectedEvent, with
     * a fresh event id. The copy is scheduled at the current time. The first code goes into the
     * vendor reject code and the second into the lansaren reject code. The order id is copied only
     * when the request has one.
     */
    void rejectNewOrder(OrderNewRequestInfo newOrderSingle,
                        int rejectReason,
                        int lansarenRejectCode,
                        MutableString textReason) {
        this.memoryPools.orderRejectedEvent.setExchangeId(newOrderSingle.getExchangeId());
        if (newOrderSingle.hasOrderId()) {
            BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderRejectedEvent.getOrderId(), newOrderSingle.getOrderId());
        }
        memoryPools.orderRejectedEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderRejectedEvent.setOrderStatus(OrderStatus.REJECTED);
        memoryPools.orderRejectedEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderRejectedEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderRejectedEvent.setTraderId(newOrderSingle.getTraderId());
        ((MutableString) memoryPools.orderRejectedEvent.getReason()).assign(textReason);
        tempMutableString.assign(UUID.random());
        ((BinaryAsciiString) memoryPools.orderRejectedEvent.getEventId()).assign(tempMutableString);
        memoryPools.orderRejectedEvent.setVendorRejectCode(rejectReason);
        memoryPools.orderRejectedEvent.setLansarenRejectCode(lansarenRejectCode);
        OrderRejectEvent tempOrderRejectedEvent = this.memoryPools.orderRejectedEventManager.getNew();
        tempOrderRejectedEvent.copyFrom(memoryPools.orderRejectedEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderRejectedEvent,
                submitEventWithDelay,
                0);
    }

    /**
     * Applies one market data package. An L1 entry replaces the best price and size of its side,
     * fires stops on that side, and fills resting limits on the other side that the new price
     * crosses. A trade entry fills resting orders on the side opposite its aggressor, for as far
     * as the print's price and size reach. Entries are processed in order. An exception stops the
     * rest of the package and is logged.
     */
    public void updateByData(PackageHeaderInfo md) {
        try {
            // Cleared at the start of each package. Every request path sets the flag to true.
            this.extensionProcessor.isLastOrderMy = false;
            headerForUpdate.setPackageType(md.getPackageType());
            headerForUpdate.setTimeStampMs(md.getTimeStampMs());
            headerForUpdate.setNanoTime(md.getNanoTime());
            headerForUpdate.setOriginalTimestamp(md.getOriginalTimestamp());
            for (int a = 0; a < md.getEntries().size(); a++) {
                if (md.getEntries().get(a) instanceof L1EntryInfo) {
                    L1EntryInfo entry = (L1EntryInfo) md.getEntries().get(a);
                    // Any side other than ASK is taken as BID.
                    if (entry.getSide() == QuoteSide.ASK) {
                        this.l1PriceAsk = entry.getPrice();
                        this.l1SizeAsk = entry.getSize();
                    } else {
                        this.l1PriceBid = entry.getPrice();
                        this.l1SizeBid = entry.getSize();
                    }
                    // With no live orders there is nothing to trigger or fill, so only the stored
                    // prices change.
                    if (this.exchangesForOrders.size() > 0) {
                        // Stops on the updated side are fired first, so a stop fill uses the new
                        // price before limit crosses are checked for the same entry.
                        this.execStopOrders(((L1Entry)md.getEntries().get(a)).getSide(),
                                md.getEntries().get(a).getExchangeId());
                        // A new ask can reach resting bids, and a new bid can reach resting asks,
                        // so the heap chosen is the one opposite to the entry's side. oppositeSide
                        // names the side of that heap.
                        QuoteSide oppositeSide = entry.getSide();
                        HeapWithDictionary<OrderBookQuote, BinaryAsciiString> data = this.limitOrdersAsk;
                        if (oppositeSide == QuoteSide.ASK) {
                            oppositeSide = QuoteSide.BID;
                            data = this.limitOrdersBid;
                        } else oppositeSide = QuoteSide.ASK;

                        boolean needBreak;
                        // Fills and pops top orders for as long as the top crosses. A resting ask
                        // fills when the new bid is above it, and a resting bid when the new ask
                        // is below it; in TOUCH mode an equal price also fills. Example: a resting
                        // sell at 100 and a bid moving to 101 fill the whole order at 100. The
                        // loop ends when the heap is empty or its top no longer crosses.
                        do {
                            needBreak = false;
                            if (data.getCount() > 0) {
                                OrderBookQuote topQuote = data.peekValue();
                                if (oppositeSide == QuoteSide.ASK &&
                                        (Decimal64Utils.isGreater(entry.getPrice(), topQuote.getPrice()) ||
                                                Decimal64Utils.isEqual(entry.getPrice(), topQuote.getPrice()) &&
                                                        this.simulatorMode == L1SimulatorMode.TOUCH)) {
                                    // The order's full remaining size is passed, so a quote cross
                                    // always fills completely and sendExecution removes the
                                    // order's bookkeeping.
                                    this.sendExecution(topQuote, topQuote.getSize(),
                                            this.timeProvider.getCurrentTime(),
                                            this.timeProvider.getCurrentTime(), "Quote");
                                    data.pop();
                                    needBreak = true;
                                }
                                if (oppositeSide == QuoteSide.BID &&
                                        (Decimal64Utils.isLess(entry.getPrice(), topQuote.getPrice()) ||
                                                Decimal64Utils.isEqual(entry.getPrice(), topQuote.getPrice()) &&
                                                        this.simulatorMode == L1SimulatorMode.TOUCH)) {
                                    this.sendExecution(topQuote, topQuote.getSize(),
                                            this.timeProvider.getCurrentTime(),
                                            this.timeProvider.getCurrentTime(), "Quote");
                                    data.pop();
                                    needBreak = true;
                                }
                            }
                        } while (needBreak);
                    }
                    // Skips the trade branch, so an L1 entry is never also matched as a print.
                    continue;
                }
                // A print can fill our resting orders on the side it traded against: an aggressive
                // buy reaches resting asks, and an aggressive sell reaches resting bids.
                if (md.getEntries().get(a) instanceof TradeEntryInfo) {
                    TradeEntryInfo trade = (TradeEntryInfo) md.getEntries().get(a);
                    AggressorSide aggressor = trade.getSide();
                    // A print without a side gets its aggressor from leeReadyAlgorithm, using the
                    // print and the current best ask and bid. processTrade then receives every
                    // print, with or without a side.
                    if (!trade.hasSide()) {
                        aggressor = leeReady.leeReadyAlgorithm(trade, l1PriceAsk, l1PriceBid);
                    }
                    leeReady.processTrade(trade);
                    @Decimal long restTradeQuantity = trade.getSize();
                    // Starts with the ask heap and ask L1 values. Only SELL switches to the bids,
                    // so any other aggressor value is handled as a buy.
                    HeapWithDictionary<OrderBookQuote, BinaryAsciiString> data = this.limitOrdersAsk;
                    long tempPriceFromMarket = this.l1PriceAsk;
                    long tempQuantityFromMarket = this.l1SizeAsk;
                    if (aggressor == AggressorSide.SELL) {
                        data = this.limitOrdersBid;
                        tempPriceFromMarket = this.l1PriceBid;
                        tempQuantityFromMarket = this.l1SizeBid;
                    }
                    // Ensures the displayed L1 size is charged against a print at most once.
                    boolean marketHandled = false;
                    while (true) {
                        if (data.getCount() > 0 && Decimal64Utils.isGreater(restTradeQuantity, Decimal64Utils.ZERO)) {
                            OrderBookQuote topQuote = data.peekValue();
                            // Queue position: when the top order sits at the L1 price of its side,
                            // the displayed L1 size is taken to trade first. Example: a print of
                            // 300 against an L1 size of 200 leaves 100 for our orders, while a
                            // print of 150 leaves nothing and ends matching.
                            if (Decimal64Utils.isEqual(topQuote.getPrice(), tempPriceFromMarket) && !marketHandled
                                    && tradesExecutionMode == TradeExecutionMode.OUR_ORDERS_AFTER_MARKET_QUOTE) {
                                marketHandled = true;
                                restTradeQuantity = Decimal64Utils.subtract(restTradeQuantity, tempQuantityFromMarket);
                                if (Decimal64Utils.isLessOrEqual(restTradeQuantity, Decimal64Utils.ZERO)) break;
                            }
                            // An order fills only if the print reached its price: a buy print at
                            // or above a resting ask, or a sell print at or below a resting bid.
                            // The first top order that the print did not reach ends the loop.
                            if (Decimal64Utils.isGreaterOrEqual(trade.getPrice(), topQuote.getPrice()) &&
                                    aggressor == AggressorSide.BUY ||
                                    Decimal64Utils.isLessOrEqual(trade.getPrice(), topQuote.getPrice()) &&
                                            aggressor == AggressorSide.SELL) {
                                this.sendExecution(topQuote,
                                        Decimal64Utils.min(topQuote.getSize(), restTradeQuantity),
                                        this.timeProvider.getCurrentTime(),
                                        this.timeProvider.getCurrentTime(), "Order");
                            } else {
                                break;
                            }
                            // If the print covers the whole order, its size is deducted from the
                            // print, the heap entry is popped and the quote goes back to the pool.
                            // Otherwise the resting size shrinks by what the print had left, and
                            // matching ends. Example: a print of 70 against orders of 50 and 40
                            // fills 50 and pops it, then fills 20 of the second, which keeps 20.
                            if (Decimal64Utils.isGreaterOrEqual(restTradeQuantity, topQuote.getSize())) {
                                restTradeQuantity = Decimal64Utils.subtract(restTradeQuantity, topQuote.getSize());
                                data.pop();
                                this.memoryPools.orderBookPools.getQuoteManager().delete(topQuote);
                            } else {
                                topQuote.setSize(Decimal64Utils.subtract(topQuote.getSize(), restTradeQuantity));
                                restTradeQuantity = Decimal64Utils.ZERO;
                            }
                        } else break;
                    }
                }
            }
        } catch (Throwable throwable) {
            LogMessageGenerator.generateLogMessage(
                    logBuilder,
                    this.getSymbol(),
                    Long.MIN_VALUE,
                    timeProvider.getCurrentTime(),
                    null,
                    (short) -1,
                    "error in update by market data.");
            this.log(Severity.ERROR, throwable, logBuilder);
        }
    }

    /**
     * Removes every record of an order except its heap entry: the pending GTD break point if there
     * is one, the registry entry, and the extension, which goes back to its manager. Callers
     * remove the heap entry themselves, before or after this call. Fields of the extension must be
     * read before this call.
     */
    private void removeOrderFromSimulator(BinaryAsciiString id) {
        // Only GTD orders have a timer key, so other orders skip the break-point deletion.
        if (this.idToTimeProviderKey.containsKey(id)) {
            long key = this.idToTimeProviderKey.remove(id, -1);
            this.timeProvider.deleteBreakPoint(key);
        }
        this.exchangesForOrders.remove(id);
        this.ordersExtensionManager.delete(this.ordersExtension.get(id));
        this.ordersExtension.remove(id);
    }

    /**
     * Returns the client's order id kept in the extension. The quote's own id is the composite
     * key, which is never reported.
     */
    private CharSequence getUserOrderId(OrderBookQuote quote) {
        OrderExtension ext = this.ordersExtension.get(quote.getQuoteId());
        return ext.clientOrderId;
    }

    /**
     * Fires pending stops against the side whose price just changed. Buy stops in the ask heap
     * fire when the ask is at or above their stop price, and sell stops in the bid heap fire when
     * the bid is at or below it. Each fired stop becomes a temporary GTC stop request run as a
     * market order for its stored size, with its prior fills carried over, and its records are
     * then removed. Example: a buy stop at 105 and an ask moving from 104 to 106 fill it at 106.
     */
    private void execStopOrders(QuoteSide currentSide, long exchangeId) {
        HeapWithDictionary<OrderBookQuote, BinaryAsciiString> stopOrders = this.stopOrdersAsk;
        if (currentSide == QuoteSide.BID)
            stopOrders = this.stopOrdersBid;

        if (stopOrders.getCount() == 0)
            return;

        long quotePrice;
        if (currentSide == QuoteSide.ASK) {
            quotePrice = this.l1PriceAsk;
        } else quotePrice = this.l1PriceBid;
        // While the side's price is infinite (empty), nothing fires.
        if (!Decimal64Utils.isInfinity(quotePrice)) {
            if (currentSide == QuoteSide.ASK) {
                while (stopOrders.getCount() > 0) {
                    OrderBookQuote stopOrder = stopOrders.peekValue();
                    if (Decimal64Utils.isLessOrEqual(stopOrder.getPrice(), quotePrice)) {
                        // The request side is rebuilt from the stored quote side: ASK becomes BID,
                        // which becomes BUY, so the order trades in the same direction as the stop
                        // that was placed.
                        OrderNewRequestInterface newStopOrder =
                                memoryPools.requestFactory.createStopOrder(
                                        getUserOrderId(stopOrder),
                                        this.symbol,
                                        stopOrder.getSize(),
                                        quoteToOrderSide(getOppositeSide(stopOrder.getQuoteSide())),
                                        TimeInForce.GOOD_TILL_CANCEL,
                                        stopOrder.getPrice());
                        newStopOrder.setExchangeId(exchangeId);
                        // Routing and trader ids come from the extension so the fill is addressed
                        // like the original order's events.
                        OrderExtension stopOrderExtension = ordersExtension.get(stopOrder.getQuoteId());
                        newStopOrder.setDestinationId(stopOrderExtension.targetId);
                        newStopOrder.setSourceId(stopOrderExtension.senderId);
                        newStopOrder.setTraderId(stopOrderExtension.traderId);
                        this.execMarketOrder(newStopOrder,
                                stopOrder.getSize(),
                                stopOrderExtension.filledSize,
                                stopOrderExtension.averagePrice);
                        // Records are removed after execution because execMarketOrder has already
                        // read the extension's fill state through its arguments.
                        this.removeOrderFromSimulator(stopOrder.getQuoteId());
                        newStopOrder.nullifyTraderId();
                        // The temporary request returns to the factory pool after its trader id is
                        // cleared.
                        this.memoryPools.requestFactory.returnRequestToPool(newStopOrder);
                        stopOrders.pop();
                    } else break;
                }
                return;
            }

            // Bid side: sell stops fire while the bid is at or below the top stop's price. Here
            // the entry is popped before execution, while the ask branch pops after; both read
            // only the quote object and the extension.
            while (stopOrders.getCount() > 0) {
                OrderBookQuote stopOrder = stopOrders.peekValue();
                if (Decimal64Utils.isLessOrEqual(quotePrice, stopOrder.getPrice())) {
                    stopOrders.pop();
                    OrderNewRequestInterface newStopOrder =
                            memoryPools.requestFactory.createStopOrder(
                                    getUserOrderId(stopOrder),
                                    this.symbol,
                                    stopOrder.getSize(),
                                    quoteToOrderSide(getOppositeSide(stopOrder.getQuoteSide())),
                                    TimeInForce.GOOD_TILL_CANCEL,
                                    stopOrder.getPrice());
                    newStopOrder.setExchangeId(exchangeId);
                    OrderExtension stopOrderExtension = ordersExtension.get(stopOrder.getQuoteId());
                    newStopOrder.setDestinationId(stopOrderExtension.targetId);
                    newStopOrder.setSourceId(stopOrderExtension.senderId);
                    newStopOrder.setTraderId(stopOrderExtension.traderId);
                    this.execMarketOrder(newStopOrder,
                            stopOrder.getSize(),
                            stopOrderExtension.filledSize,
                            stopOrderExtension.averagePrice);
                    this.removeOrderFromSimulator(stopOrder.getQuoteId());
                    newStopOrder.nullifyTraderId();
                    this.memoryPools.requestFactory.returnRequestToPool(newStopOrder);
                } else break;
            }
        }
    }

    /**
     * A fresh market order starts with nothing filled and a zero average.
     */
    private void execMarketOrder(OrderEntryRequestInfo newOrderSingle) {
        this.execMarketOrder(newOrderSingle,
                newOrderSingle.getQuantity(),
                Decimal64Utils.ZERO,
                Decimal64Utils.ZERO);
    }

    /**
     * Fills all of startQuantity at once at the best opposite price (the ask for a buy, the bid
     * for a sell), whatever the displayed L1 size. It reports one aggressive, completely filled
     * trade with category Quote. filledSize and averagePrice carry earlier fills into the
     * cumulative figures. Example: 40 filled at 10 and a rest of 60 taken at an ask of 11 give
     * (400 + 660) / 100 = 10.6 with a cumulative 100. A quantity of zero or less produces no
     * event.
     */
    private void execMarketOrder(OrderEntryRequestInfo newOrderSingle,
                                 @Decimal long startQuantity,
                                 @Decimal long filledSize,
                                 @Decimal long averagePrice) {
        if (Decimal64Utils.isLessOrEqual(startQuantity, Decimal64Utils.ZERO))
            return;
        @Decimal long restQuantity = startQuantity;
        @Decimal long tempFilledSize = filledSize;
        @Decimal long tempAveragePrice = averagePrice;
        // A NaN prior average (no fills yet, as the replace path may pass) counts as zero. With a
        // zero prior size it then adds nothing to the average.
        if (Decimal64Utils.isNaN(averagePrice)) {
            tempAveragePrice = Decimal64Utils.ZERO;
        }

        // currentSide is the side the order takes liquidity from: ASK for buys, switched to BID
        // for sells.
        QuoteSide currentSide = QuoteSide.ASK;
        if (orderToQuoteSide(newOrderSingle.getSide()) == QuoteSide.ASK)
            currentSide = QuoteSide.BID;


        @Decimal long tempPriceFromMarket = this.l1PriceAsk;
        if (currentSide == QuoteSide.BID)
            tempPriceFromMarket = this.l1PriceBid;

        if (Decimal64Utils.isGreaterOrEqual(startQuantity, Decimal64Utils.ZERO)) {
            this.memoryPools.execution.setTradePrice(tempPriceFromMarket);
            @Decimal long tempCumTradeQuantity = restQuantity;

            this.memoryPools.execution.setAveragePrice(Decimal64Utils
                    .divide(Decimal64Utils.add(
                            Decimal64Utils.multiply(tempFilledSize, tempAveragePrice),
                            Decimal64Utils.multiply(tempPriceFromMarket, tempCumTradeQuantity)),
                            Decimal64Utils.add(tempCumTradeQuantity, tempFilledSize)));
            this.memoryPools.execution.setCumulativeQuantity(Decimal64Utils.add(tempFilledSize, tempCumTradeQuantity));
            this.memoryPools.execution.setExchangeId(newOrderSingle.getExchangeId());
            tempMutableString.assign(UUID.random());
            BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getEventId(), tempMutableString);
            this.memoryPools.execution.setTradeQuantity(tempCumTradeQuantity);
            BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getOrderId(), newOrderSingle.getOrderId());
            this.memoryPools.execution.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
            // Always zero, because the whole start quantity is traded.
            this.memoryPools.execution.setRemainingQuantity(Decimal64Utils.subtract(startQuantity, tempCumTradeQuantity));
            this.memoryPools.execution.setSide(newOrderSingle.getSide());
            memoryPools.execution.setSourceId(newOrderSingle.getDestinationId());
            memoryPools.execution.setDestinationId(newOrderSingle.getSourceId());
            memoryPools.execution.setTraderId(newOrderSingle.getTraderId());
            ((CustomAttribute) this.memoryPools.execution.getAttributes().get(0)).setValue("Quote");
            this.memoryPools.execution.setTimeStampMs(timeProvider.getCurrentTime());
            this.memoryPools.execution.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
            OrderTradeReportEvent tempExecution = this.memoryPools.orderTradeReportEventManager.getNew();
            copyTo(this.memoryPools.execution, tempExecution);
            timeProvider.addBreakPoint(
                    timeProvider.getCurrentTime(),
                    tempExecution,
                    submitEventWithDelay,
                    0);
        }

        this.memoryPools.tempHeader.clear();
    }

    /**
     * Replaces a live order. After time-in-force and eligibility checks it requires that the
     * original key exists and the new key does not. It then reports the replace and removes the
     * original completely. The new quantity is a total: restQuantity = new quantity − already
     * filled, so replacing an order of 100 with 40 filled by quantity 70 leaves 30 to work. A
     * market replacement executes the rest at once, a stop is stored and may trigger at once, and
     * a limit crosses at once or rests. Prior fill size and average carry over.
     */
    void processCancelReplaceRequest(OrderReplaceRequestInfo cancelReplaceRequest) {
        if (cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL &&
                cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                cancelReplaceRequest.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                cancelReplaceRequest.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
            this.sendCancelReplaceReject(cancelReplaceRequest,
                    0,
                    4,
                    tempMutableString.assign("Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders"));
            return;
        }

        // The replacement's type comes from its price fields: LIMIT wins over STOP, and with
        // neither it is MARKET. This is the same precedence as processNewOrder.
        if (eligibleOrderParameters != null) {
            if (cancelReplaceRequest.hasLimitPrice())
                objObjPairForValidation.setFirst(OrderType.LIMIT);
            else if (cancelReplaceRequest.hasStopPrice())
                objObjPairForValidation.setFirst(OrderType.STOP);
            else objObjPairForValidation.setFirst(OrderType.MARKET);

            objObjPairForValidation.setSecond(cancelReplaceRequest.getTimeInForce());
            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                this.sendCancelReplaceReject(cancelReplaceRequest,
                        2,
                        6,
                        tempMutableString.assign(this.simulatorName).append(" supports only OrderType/TimeInForce parameters from eligible list"));
                return;
            }
        }

        // The old key is built from the original order id, and the new key in tempArray1 from the
        // new order id, both with the requester's source id. A replace can therefore only find
        // orders sent from the same source id.
        this.extensionProcessor.isLastOrderMy = true;
        BinaryArrayUtils.assign(tempArray, cancelReplaceRequest.getOriginalOrderId());
        tempArray.appendFastHex(cancelReplaceRequest.getSourceId());
        tempArray.append(this.uuid);

        BinaryArrayUtils.assign(tempArray1, cancelReplaceRequest.getOrderId());
        tempArray1.appendFastHex(cancelReplaceRequest.getSourceId());
        tempArray1.append(this.uuid);

        // A market replacement needs a price on the side it would trade against. The flag is
        // reported only after the existence checks, so a missing original or a duplicate new id
        // takes precedence.
        boolean marketOrderErr = false;
        if (!cancelReplaceRequest.hasLimitPrice() && !cancelReplaceRequest.hasStopPrice()) {
            if ((orderToQuoteSide(cancelReplaceRequest.getSide()) == QuoteSide.ASK &&
                    Decimal64Utils.isInfinity(l1PriceBid)) ||
                    (orderToQuoteSide(cancelReplaceRequest.getSide()) == QuoteSide.BID &&
                            Decimal64Utils.isInfinity(l1PriceAsk)))
                marketOrderErr = true;
        }

        if (!this.exchangesForOrders.containsKey(tempArray)) {
            this.sendCancelReplaceReject(cancelReplaceRequest,
                    1,
                    11,
                    tempMutableString.assign("Simulator doesn't contain order with OrderId = CancelReplaceRequest.OriginalOrderId and SenderId = CancelReplaceRequest.SenderId"));
            return;
        }
        if (this.exchangesForOrders.containsKey(tempArray1)) {
            this.sendCancelReplaceReject(cancelReplaceRequest,
                    6,
                    10,
                    tempMutableString.assign("Simulator contains order with OrderId = CancelReplaceRequest.OrderId and SenderId = CancelReplaceRequest.SenderId"));
            return;
        }

        if (marketOrderErr) {
            this.sendCancelReplaceReject(cancelReplaceRequest,
                    2,
                    6,
                    tempMutableString.assign("Trying to replace market order to empty side."));
            return;
        }

        // Prior fill state is read here because removeOrderFromSimulator below returns the
        // extension to its pool.
        OrderExtension ext = this.ordersExtension.get(tempArray);
        @Decimal long previousFilledSize = ext.filledSize;
        @Decimal long previousAverage = ext.averagePrice;
        // Remaining is max(new quantity − filled, 0). Example: 70 with 40 filled gives 30, and 30
        // with 40 filled gives 0.
        memoryPools.orderReplacedEvent.setRemainingQuantity(Decimal64Utils.max(Decimal64Utils.subtract(
                cancelReplaceRequest.getQuantity(), ext.filledSize), Decimal64Utils.ZERO));
        memoryPools.orderReplacedEvent.setCumulativeQuantity(ext.filledSize);
        memoryPools.orderReplacedEvent.setSourceId(ext.targetId);
        memoryPools.orderReplacedEvent.setDestinationId(ext.senderId);
        memoryPools.orderReplacedEvent.setTraderId(ext.traderId);
        memoryPools.orderReplacedEvent.setExchangeId(cancelReplaceRequest.getExchangeId());
        memoryPools.orderReplacedEvent.setTimeStampMs(timeProvider.getCurrentTime());
        if (cancelReplaceRequest.hasOrderId())
            BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderReplacedEvent.getOrderId(), cancelReplaceRequest.getOrderId());
        if (cancelReplaceRequest.hasOriginalOrderId())
            BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderReplacedEvent.getOriginalOrderId(), cancelReplaceRequest.getOriginalOrderId());
        this.tempMutableString.assign(UUID.random());

        ((BinaryAsciiString) memoryPools.orderReplacedEvent.getEventId()).assign(tempMutableString);
        // The average is reported only when something has been filled; otherwise it is NaN.
        if (Decimal64Utils.isGreater(ext.filledSize, Decimal64Utils.ZERO))
            memoryPools.orderReplacedEvent.setAveragePrice(ext.averagePrice);
        else memoryPools.orderReplacedEvent.setAveragePrice(Decimal64Utils.NaN);

        memoryPools.tempHeader.setOriginalTimestamp(timeProvider.getCurrentTime());
        // From here on the original order no longer exists in the registries, even if the
        // replacement is later cancelled as FOK or IOC.
        this.removeOrderFromSimulator(tempArray);
        @Decimal long restQuantity = Decimal64Utils.subtract(cancelReplaceRequest.getQuantity(),
                this.memoryPools.orderReplacedEvent.getCumulativeQuantity());

        // The old entry is looked for in the stop heaps first. Otherwise it is removed from
        // both limit heaps, because its side is not checked. This holds for a market
        // replacement too.
        boolean isStopOrder = this.stopOrdersAsk.containsKey(tempArray) || this.stopOrdersBid.containsKey(tempArray);
        if (!isStopOrder) {
            this.limitOrdersAsk.remove(tempArray);
            this.limitOrdersBid.remove(tempArray);
        } else {
            this.stopOrdersAsk.remove(tempArray);
            this.stopOrdersBid.remove(tempArray);
        }

        // tempArray now holds the new key. Later steps store copies of it, so nothing in between
        // may overwrite it.
        if (cancelReplaceRequest.hasLimitPrice() || cancelReplaceRequest.hasStopPrice()) {
            BinaryArrayUtils.assign(tempArray, cancelReplaceRequest.getOrderId());
            tempArray.appendFastHex(cancelReplaceRequest.getSourceId());
            tempArray.append(this.uuid);

            this.isCancelReplacedUpdate = true;
            this.memoryPools.tempHeader.clear();

            // A stop replacement with quantity left is stored like a new stop, with its stop price
            // and the remaining quantity: buy stops in the ask heap, sell stops in the bid heap.
            // With nothing left it is not stored.
            if (Decimal64Utils.isGreater(restQuantity, Decimal64Utils.ZERO) && cancelReplaceRequest.hasStopPrice()) {
                OrderBookQuote stopOrder = this.memoryPools.orderBookPools.getQuoteManager().getNew();
                stopOrder.setPrice(cancelReplaceRequest.getStopPrice());
                stopOrder.setExchangeId(cancelReplaceRequest.getExchangeId());
                if (stopOrder.getQuoteId() == null)
                    stopOrder.setQuoteId(new BinaryAsciiString());
                stopOrder.getQuoteId().assign(tempArray);
                stopOrder.setQuoteSide(getOppositeSide(orderToQuoteSide(cancelReplaceRequest.getSide())));
                stopOrder.setSize(restQuantity);
                if (orderToQuoteSide(cancelReplaceRequest.getSide()) == QuoteSide.ASK)
                    this.stopOrdersBid.add(stopOrder, new BinaryAsciiString().assign(tempArray));
                else this.stopOrdersAsk.add(stopOrder, new BinaryAsciiString().assign(tempArray));
                BinaryAsciiString orderId = new BinaryAsciiString();
                orderId.assign(tempArray);
                this.exchangesForOrders.put(orderId, cancelReplaceRequest.getExchangeId());

                // The new extension starts from the previous fill size and average, so later fills
                // continue the same cumulative figures.
                OrderExtension newOrderExt = ordersExtensionManager.getNew();
                newOrderExt.init(false,
                        false,
                        cancelReplaceRequest.getExpireTime(),
                        previousAverage,
                        previousFilledSize,
                        Decimal64Utils.ZERO,
                        cancelReplaceRequest.getDestinationId(),
                        cancelReplaceRequest.getSourceId(),
                        cancelReplaceRequest.getOrderId(),
                        cancelReplaceRequest.getTraderId(),
                        cancelReplaceRequest.getTimeInForce());
                this.ordersExtension.put(orderId, newOrderExt);
                // A GTD replacement gets a break point at its expire time that carries the client
                // order id and source id. deleteGTDOrder rebuilds the composite key from them. The
                // returned key is stored so that a fill, cancel or replace can delete the timer.
                if (cancelReplaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE) {
                    ObjLongPair<BinaryAsciiString> objectLongPair = memoryPools.objLongPairMemoryManager.getNew();
                    BinaryAsciiString array = memoryPools.binaryArrayManager.getNew();
                    objectLongPair.init(array, cancelReplaceRequest.getSourceId());
                    array.assign(cancelReplaceRequest.getOrderId());
                    long key = timeProvider.addBreakPoint(
                            cancelReplaceRequest.getExpireTime(),
                            objectLongPair,
                            this.deleteGTDOrdersConsumer,
                            0);
                    this.idToTimeProviderKey.put(orderId, key);
                }
            }

            this.memoryPools.tempHeader.clear();
        }

        // With quantity left the REPLACED event is scheduled first, ahead of any fill or cancel
        // that this call produces for the new order.
        if (Decimal64Utils.isGreater(restQuantity, Decimal64Utils.ZERO)) {
            OrderReplaceEvent tempOrderReplacedEvent = this.memoryPools.orderReplacedEventManager.getNew();
            memoryPools.orderReplacedEvent.setOrderStatus(OrderStatus.REPLACED);
            tempOrderReplacedEvent.copyFrom(memoryPools.orderReplacedEvent);
            timeProvider.addBreakPoint(
                    timeProvider.getCurrentTime(),
                    tempOrderReplacedEvent,
                    submitEventWithDelay,
                    0);
            // A market replacement fills its whole rest at the opposite L1 price. The average
            // passed in is NaN when nothing was filled before, which execMarketOrder treats as
            // zero.
            if (!cancelReplaceRequest.hasLimitPrice() && !cancelReplaceRequest.hasStopPrice()) {
                this.execMarketOrder(cancelReplaceRequest,
                        restQuantity, this.memoryPools.orderReplacedEvent.getCumulativeQuantity(),
                        this.memoryPools.orderReplacedEvent.getAveragePrice());
                this.memoryPools.tempHeader.clear();
            }

            // Checks right away whether the current L1 price has already crossed the new stop
            // price. An FOK or IOC stop that does not trigger at once is cancelled, as a new one is.
            if (cancelReplaceRequest.hasStopPrice()) {
                this.execStopOrders(getOppositeSide(orderToQuoteSide(cancelReplaceRequest.getSide())),
                        cancelReplaceRequest.getExchangeId());
                if ((cancelReplaceRequest.getTimeInForce() == TimeInForce.FILL_OR_KILL ||
                        cancelReplaceRequest.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) &&
                        this.exchangesForOrders.containsKey(tempArray)) {
                    this.stopOrdersAsk.remove(tempArray);
                    this.stopOrdersBid.remove(tempArray);
                    this.removeOrderFromSimulator(tempArray);
                    this.sendOrderCancelledEvent(cancelReplaceRequest, previousAverage, previousFilledSize, restQuantity,
                            CancelType.GENERAL);
                    return;
                }
            }
            // Same crossing rule as for new limit orders: a sell below the bid or a buy above the
            // ask, on a known side, fills the whole rest at the opposite L1 price, not at the
            // limit. In TOUCH mode an equal price also fills. Example: a sell limit at 99 with the
            // bid at 100 fills at 100.
            if (cancelReplaceRequest.hasLimitPrice()) {
                QuoteSide side = orderToQuoteSide(cancelReplaceRequest.getSide());
                @Decimal long tempPositionSize = restQuantity;
                boolean alwaysCross = Decimal64Utils.isEqual(cancelReplaceRequest.getLimitPrice(),
                        l1PriceBid) && this.simulatorMode == L1SimulatorMode.TOUCH;
                if (side == QuoteSide.BID) {
                    alwaysCross = Decimal64Utils.isEqual(cancelReplaceRequest.getLimitPrice(),
                            l1PriceAsk) && this.simulatorMode == L1SimulatorMode.TOUCH;
                }
                // && binds tighter than ||, so each side reads as: (opposite side known and limit
                // strictly through it) or alwaysCross.
                if ((side == QuoteSide.ASK && (!Decimal64Utils.isInfinity(l1PriceBid) &&
                        Decimal64Utils.isLess(cancelReplaceRequest.getLimitPrice(), this.l1PriceBid) ||
                        alwaysCross))
                        || (side == QuoteSide.BID && (!Decimal64Utils.isInfinity(l1PriceAsk) &&
                        Decimal64Utils.isGreater(cancelReplaceRequest.getLimitPrice(), this.l1PriceAsk) ||
                        alwaysCross))) {
                    long tempPriceFromMarket = this.l1PriceAsk;
                    if (side == QuoteSide.ASK) {
                        tempPriceFromMarket = this.l1PriceBid;
                    }
                    this.memoryPools.execution.setTradePrice(tempPriceFromMarket);
                    @Decimal long tempCumTradeQuantity = tempPositionSize;
                    // The average includes fills from before the replace. Example: 40 at 10 plus
                    // 30 at 11 gives 730 / 70 ≈ 10.43.
                    this.memoryPools.execution.setAveragePrice(Decimal64Utils
                            .divide(Decimal64Utils.add(
                                    Decimal64Utils.multiply(previousFilledSize, previousAverage),
                                    Decimal64Utils.multiply(tempPriceFromMarket, tempCumTradeQuantity)),
                                    Decimal64Utils.add(tempCumTradeQuantity, previousFilledSize)));
                    this.memoryPools.execution.setCumulativeQuantity(Decimal64Utils.add(previousFilledSize, tempCumTradeQuantity));
                    this.memoryPools.execution.setExchangeId(cancelReplaceRequest.getExchangeId());
                    tempMutableString.assign(UUID.random());

                    BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getEventId(), tempMutableString);
                    this.memoryPools.execution.setTradeQuantity(tempCumTradeQuantity);
                    BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getOrderId(), cancelReplaceRequest.getOrderId());

                    this.memoryPools.execution.setOrderStatus(OrderStatus.COMPLETELY_FILLED);

                    memoryPools.execution.setSourceId(cancelReplaceRequest.getDestinationId());
                    memoryPools.execution.setDestinationId(cancelReplaceRequest.getSourceId());
                    memoryPools.execution.setTraderId(cancelReplaceRequest.getTraderId());

                    this.memoryPools.execution.setRemainingQuantity(Decimal64Utils.subtract(restQuantity, tempCumTradeQuantity));
                    tempPositionSize = Decimal64Utils.subtract(tempPositionSize, tempCumTradeQuantity);
                    this.memoryPools.execution.setSide(cancelReplaceRequest.getSide());
                    ((CustomAttribute) this.memoryPools.execution.getAttributes().get(0)).setValue("Quote");
                    this.memoryPools.execution.setTimeStampMs(timeProvider.getCurrentTime());
                    this.memoryPools.execution.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
                    OrderTradeReportEvent tempExecution = this.memoryPools.orderTradeReportEventManager.getNew();
                    copyTo(this.memoryPools.execution, tempExecution);
                    timeProvider.addBreakPoint(
                            timeProvider.getCurrentTime(),
                            tempExecution,
                            submitEventWithDelay,
                            0);
                    tempArray.assign(cancelReplaceRequest.getOrderId());
                    tempArray.appendFastHex(cancelReplaceRequest.getSourceId());
                    tempArray.append(this.uuid);
                }
                this.memoryPools.tempHeader.clear();

                // After a crossing fill tempPositionSize is zero, so only a limit that did not
                // cross reaches this block. FOK and IOC are cancelled here instead of resting.
                if (Decimal64Utils.isGreater(tempPositionSize, Decimal64Utils.ZERO)) {
                    if (cancelReplaceRequest.getTimeInForce() == TimeInForce.FILL_OR_KILL ||
                            cancelReplaceRequest.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                        this.sendOrderCancelledEvent(cancelReplaceRequest,
                                previousAverage,
                                previousFilledSize,
                                restQuantity,
                                CancelType.GENERAL);
                        return;
                    }
                    BinaryArrayUtils.assign(tempArray1, cancelReplaceRequest.getOrderId());
                    BinaryAsciiString orderId = new BinaryAsciiString();
                    // A separate copy of the new key is stored in the registry and used as heap
                    // key, because tempArray is reused by the next request.
                    orderId.assign(tempArray);
                    this.exchangesForOrders.put(orderId, cancelReplaceRequest.getExchangeId());

                    // The resting quote carries only the remaining quantity. Filled size stays in
                    // the extension.
                    OrderBookQuote quote = this.memoryPools.orderBookPools.getQuoteManager().getNew();
                    quote.setPrice(cancelReplaceRequest.getLimitPrice());
                    quote.setSize(restQuantity);
                    if (quote.getQuoteId() == null)
                        quote.setQuoteId(new BinaryAsciiString());
                    quote.getQuoteId().assign(tempArray);
                    quote.setQuoteSide(orderToQuoteSide(cancelReplaceRequest.getSide()));
                    quote.setExchangeId(cancelReplaceRequest.getExchangeId());

                    if (quote.getQuoteSide() == QuoteSide.ASK)
                        this.limitOrdersAsk.add(quote, orderId);
                    else this.limitOrdersBid.add(quote, orderId);

                    OrderExtension newOrderExt = ordersExtensionManager.getNew();
                    newOrderExt.init(false,
                            false,
                            cancelReplaceRequest.getExpireTime(),
                            previousAverage,
                            previousFilledSize,
                            Decimal64Utils.ZERO,
                            cancelReplaceRequest.getDestinationId(),
                            cancelReplaceRequest.getSourceId(),
                            cancelReplaceRequest.getOrderId(),
                            cancelReplaceRequest.getTraderId(),
                            cancelReplaceRequest.getTimeInForce());
                    this.ordersExtension.put(orderId, newOrderExt);
                    if (cancelReplaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE) {
                        ObjLongPair<BinaryAsciiString> objectLongPair = memoryPools.objLongPairMemoryManager.getNew();
                        BinaryAsciiString array = memoryPools.binaryArrayManager.getNew();
                        objectLongPair.init(array, cancelReplaceRequest.getSourceId());
                        array.assign(cancelReplaceRequest.getOrderId());
                        long key = timeProvider.addBreakPoint(
                                cancelReplaceRequest.getExpireTime(),
                                objectLongPair,
                                this.deleteGTDOrdersConsumer,
                                0);
                        this.idToTimeProviderKey.put(orderId, key);
                    }
                }
            }
        } else {
            // The new quantity does not exceed what is already filled, so nothing is left to work.
            // The replace is reported as COMPLETELY_FILLED with zero remaining, and no new order
            // is created. Example: an order of 100 with 60 filled, replaced with 50, gives a rest
            // of −10 and ends here.
            this.memoryPools.orderReplacedEvent.setRemainingQuantity(Decimal64Utils.ZERO);
            this.memoryPools.orderReplacedEvent.setCumulativeQuantity(previousFilledSize);

            if (Decimal64Utils.isGreater(previousFilledSize, Decimal64Utils.ZERO))
                memoryPools.orderReplacedEvent.setAveragePrice(previousAverage);
            else this.memoryPools.orderReplacedEvent.setAveragePrice(Decimal64Utils.NaN);
            this.memoryPools.orderReplacedEvent.setExchangeId(cancelReplaceRequest.getExchangeId());
            this.memoryPools.orderReplacedEvent.setTimeStampMs(timeProvider.getCurrentTime());
            this.memoryPools.orderReplacedEvent.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
            OrderReplaceEvent tempOrderReplacedEvent = this.memoryPools.orderReplacedEventManager.getNew();
            tempOrderReplacedEvent.copyFrom(this.memoryPools.orderReplacedEvent);
            timeProvider.addBreakPoint(
                    timeProvider.getCurrentTime(),
                    tempOrderReplacedEvent,
                    submitEventWithDelay,
                    0);
        }
    }

    /**
     * Searches only the heaps whose flag is set. If several flags are set, the later search
     * overwrites the result, and stop bid is checked last. With no flag set it returns null.
     */
    private OrderBookQuote getQuote(BinaryAsciiString id,
                                    boolean searchInStopAsk,
                                    boolean searchInStopBid,
                                    boolean searchInLimitAsk,
                                    boolean searchInLimitBid) {
        OrderBookQuote outQuote = null;
        if (searchInLimitAsk)
            outQuote = this.limitOrdersAsk.getValue(id, null);

        if (searchInLimitBid)
            outQuote = this.limitOrdersBid.getValue(id, null);

        if (searchInStopAsk)
            outQuote = this.stopOrdersAsk.getValue(id, null);

        if (searchInStopBid)
            outQuote = this.stopOrdersBid.getValue(id, null);

        return outQuote;
    }

    private void processCancelRequest(OrderCancelRequestInfo cancelRequest) {
        this.processCancelRequest(cancelRequest, CancelType.GENERAL);
    }

    /**
     * Cancels a resting order found by the composite key of the request's order id and source id;
     * an unknown key gets a cancel reject. Remaining size comes from the quote in whichever heap
     * holds it, and fill state from its extension. All records and the heap entry are then
     * removed, and a CANCELED event with the given cancel type is scheduled. Used for client
     * cancels (GENERAL) and GTD expiry (EXPIRED).
     */
    void processCancelRequest(OrderCancelRequestInfo cancelRequest, CancelType cancelType) {
        BinaryArrayUtils.assign(tempArray, cancelRequest.getOrderId());
        tempArray.appendFastHex(cancelRequest.getSourceId());
        tempArray.append(this.uuid);

        // Null means the key is unknown. A found value is later written into the event as its
        // exchange id.
        Long exchangeId = this.exchangesForOrders.getOrDefault(tempArray, null);

        if (exchangeId == null) {
            this.sendCancelReject(cancelRequest,
                    cancelType,
                    1,
                    11,
                    tempMutableString.assign("Simulator don't contains order with OrderId = cancelRequest.OrderId and SenderId = cancelRequest.SourceId"));
        } else {
            // Heap membership is captured before anything is removed, because removal changes it.
            boolean searchInStopAsk = this.stopOrdersAsk.containsKey(tempArray);
            boolean searchInStopBid = this.stopOrdersBid.containsKey(tempArray);
            boolean searchInLimitAsk = this.limitOrdersAsk.containsKey(tempArray);
            boolean searchInLimitBid = this.limitOrdersBid.containsKey(tempArray);

            OrderBookQuote quote =
                    this.getQuote(tempArray, searchInStopAsk, searchInStopBid, searchInLimitAsk, searchInLimitBid);

            // The extension is read before removeOrderFromSimulator returns it to the pool.
            OrderExtension ext = this.ordersExtension.get(quote.getQuoteId());

            memoryPools.orderCancelledEvent.setCancelType(cancelType);
            // The remaining size is the resting quote's current size, which trade matching reduces
            // after partial fills.
            memoryPools.orderCancelledEvent.setRemainingQuantity(quote.getSize());
            memoryPools.orderCancelledEvent.setCumulativeQuantity(ext.filledSize);

            memoryPools.orderCancelledEvent.setSourceId(cancelRequest.getDestinationId());
            memoryPools.orderCancelledEvent.setDestinationId(cancelRequest.getSourceId());
            memoryPools.orderCancelledEvent.setReason(cancelRequest.hasReason() ? cancelRequest.getReason() : "");
            memoryPools.orderCancelledEvent.setTraderId(cancelRequest.getTraderId());
            this.tempMutableString.assign(UUID.random());
            ((BinaryAsciiString) memoryPools.orderCancelledEvent.getEventId()).assign(tempMutableString);

            // NaN average when the order was never filled, as in the other reports.
            if (Decimal64Utils.isGreater(ext.filledSize, Decimal64Utils.ZERO))
                memoryPools.orderCancelledEvent.setAveragePrice(ext.averagePrice);
            else memoryPools.orderCancelledEvent.setAveragePrice(Decimal64Utils.NaN);

            memoryPools.tempHeader.setOriginalTimestamp(timeProvider.getCurrentTime());
            memoryPools.tempHeader.setTimeStampMs(timeProvider.getCurrentTime());

            // Registry records go first and the heap entry after. This works because the flags
            // above already hold where the entry sits.
            this.removeOrderFromSimulator(tempArray);
            if (searchInLimitAsk)
                this.limitOrdersAsk.remove(tempArray);
            if (searchInLimitBid)
                this.limitOrdersBid.remove(tempArray);
            if (searchInStopAsk)
                this.stopOrdersAsk.remove(tempArray);
            if (searchInStopBid)
                this.stopOrdersBid.remove(tempArray);

            this.memoryPools.tempHeader.clear();

            if (cancelRequest.hasRequestId())
                BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderCancelledEvent.getRequestId(), cancelRequest.getRequestId());

            if (cancelRequest.hasOrderId())
                BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderCancelledEvent.getOrderId(), cancelRequest.getOrderId());
            memoryPools.orderCancelledEvent.setExchangeId(exchangeId);
            memoryPools.orderCancelledEvent.setTimeStampMs(timeProvider.getCurrentTime());
            memoryPools.orderCancelledEvent.setOrderStatus(OrderStatus.CANCELED);
            OrderCancelEvent tempOrderCancelledEvent = memoryPools.orderCancelledEventManager.getNew();
            tempOrderCancelledEvent.copyFrom(memoryPools.orderCancelledEvent);
            timeProvider.addBreakPoint(
                    timeProvider.getCurrentTime(),
                    tempOrderCancelledEvent,
                    submitEventWithDelay,
                    0);

        }
    }

    /**
     * Break-point handler for GTD expiry. It rebuilds the composite key from the pair's client
     * order id and source id, takes routing and trader ids from the extension, and runs the cancel
     * path with CancelType.EXPIRED. The temporary request and the pair's string then go back to
     * their pools. If the order no longer has an extension, the lookup yields null, the handler
     * stops at the first field read, and the failure is logged.
     */
    void deleteGTDOrder(ObjLongPair<BinaryAsciiString> id) {
        try {
            // processCancelRequest builds its key from this request's order id and source id, so
            // they must equal the ones the order was registered with.
            OrderCancelRequestInterface cancelRequest = memoryPools.requestFactory.createCancelRequest(id.getFirst(), this.symbol);
            BinaryArrayUtils.assign(tempArray, id.getFirst());
            tempArray.appendFastHex(id.getSecond());
            tempArray.append(this.uuid);
            OrderExtension ext = ordersExtension.get(tempArray);
            cancelRequest.setDestinationId(ext.targetId);
            cancelRequest.setSourceId(ext.senderId);
            cancelRequest.setTraderId(ext.traderId);
            cancelRequest.setReason("Order has been expired.");
            this.processCancelRequest(cancelRequest, CancelType.EXPIRED);
            cancelRequest.nullifyTraderId();
            this.memoryPools.requestFactory.returnRequestToPool(cancelRequest);
            this.memoryPools.binaryArrayManager.delete(id.getFirst());
        } catch (Throwable throwable) {
            LogMessageGenerator.generateLogMessage(
                    logBuilder,
                    this.getSymbol(),
                    Long.MIN_VALUE,
                    timeProvider.getCurrentTime(),
                    null,
                    (short) -1,
                    "error in removing expired GTD order.");

            this.log(Severity.ERROR, throwable, logBuilder);
        }
    }

    /**
     * New market order. It checks eligibility and time in force, rejects a key that matches a
     * resting order and an empty opposite side, reports NEW, then fills the whole quantity at
     * once. It is never added to exchangesForOrders, so a later cancel or replace of it is
     * rejected, and a GTD market order gets no timer.
     */
    private void processMarketOrder(OrderNewRequestInfo newOrderSingle) {
        // Eligibility is checked before time in force here, so a request that fails both gets the
        // eligibility reject.
        if (eligibleOrderParameters != null) {
            objObjPairForValidation.setFirst(OrderType.MARKET);
            objObjPairForValidation.setSecond(newOrderSingle.getTimeInForce());

            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                this.rejectNewOrder(newOrderSingle,
                        0,
                        6,
                        tempMutableString.assign(this.simulatorName).append(" supports only OrderType/TimeInForce parameters from eligible list"));
                return;
            }
        }

        if (newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL &&
                newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                newOrderSingle.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                newOrderSingle.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
            this.rejectNewOrder(newOrderSingle,
                    0,
                    4,
                    tempMutableString.assign("Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders"));
            return;
        }

        BinaryArrayUtils.assign(tempArray, newOrderSingle.getOrderId());
        tempArray.appendFastHex(newOrderSingle.getSourceId());
        tempArray.append(this.uuid);

        if (this.exchangesForOrders.containsKey(tempArray)) {
            this.rejectNewOrder(newOrderSingle,
                    6,
                    10,
                    this.tempMutableString.assign("Simulator contains order with same NewMarketOrder.OrderId and NewMarketOrder.SenderId"));
            return;
        }

        // An empty side means its best price is still infinite, its initial value. A sell needs a
        // bid and a buy needs an ask.
        if ((orderToQuoteSide(newOrderSingle.getSide()) == QuoteSide.ASK &&
                Decimal64Utils.isInfinity(l1PriceBid)) ||
                (orderToQuoteSide(newOrderSingle.getSide()) == QuoteSide.BID &&
                        Decimal64Utils.isInfinity(l1PriceAsk))) {
            this.rejectNewOrder(newOrderSingle,
                    0,
                    6,
                    tempMutableString.assign("Try to send market order to empty side"));
            return;
        }

        //New
        this.memoryPools.orderNewEvent.setExchangeId(newOrderSingle.getExchangeId());

        if (newOrderSingle.hasOrderId())
            BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.orderNewEvent.getOrderId(), newOrderSingle.getOrderId());
        memoryPools.orderNewEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderNewEvent.setCumulativeQuantity(Decimal64Utils.ZERO);
        memoryPools.orderNewEvent.setRemainingQuantity(newOrderSingle.getQuantity());
        memoryPools.orderNewEvent.setOrderStatus(OrderStatus.NEW);
        memoryPools.orderNewEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderNewEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderNewEvent.setTraderId(newOrderSingle.getTraderId());
        this.tempMutableString.assign(UUID.random());
        ((BinaryAsciiString) memoryPools.orderNewEvent.getEventId()).assign(tempMutableString);
        OrderNewEvent tempOrderNewEvent = memoryPools.orderNewEventManager.getNew();
        tempOrderNewEvent.copyFrom(memoryPools.orderNewEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderNewEvent,
                submitEventWithDelay,
                0);

        // NEW is scheduled before the fill, so it comes ahead of the trade report.
        this.execMarketOrder(newOrderSingle);
    }

    /**
     * New limit order. After validation and NEW it fills at once when it is marketable against
     * current L1, taking the whole quantity at the opposite best price, whatever the displayed
     * size. If it does not cross, FOK and IOC are cancelled and the others rest in their side's
     * heap with a fresh extension and, for GTD, an expiry timer. Example: a buy limit at 101 with
     * the ask at 100 fills at 100, and one at 99 rests.
     */
    private void processLimitOrder(OrderNewRequestInfo newOrderSingle) {
        // Time in force is checked before eligibility here, unlike for market and stop orders.
        if (newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL &&
                newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                newOrderSingle.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                newOrderSingle.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
            this.rejectNewOrder(newOrderSingle,
                    0,
                    4,
                    tempMutableString.assign("Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders"));
            return;
        }

        if (eligibleOrderParameters != null) {
            objObjPairForValidation.setFirst(OrderType.LIMIT);
            objObjPairForValidation.setSecond(newOrderSingle.getTimeInForce());

            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                this.rejectNewOrder(newOrderSingle,
                        0,
                        6,
                        tempMutableString.assign(this.simulatorName).append(" supports only OrderType/TimeInForce parameters from eligible list"));
                return;
            }
        }

        this.extensionProcessor.isLastOrderMy = true;
        BinaryArrayUtils.assign(tempArray, newOrderSingle.getOrderId());
        tempArray.appendFastHex(newOrderSingle.getSourceId());
        tempArray.append(this.uuid);

        if (this.exchangesForOrders.containsKey(tempArray)) {
            this.rejectNewOrder(newOrderSingle,
                    6,
                    10,
                    tempMutableString.assign("Simulator contains order with OrderId = NewLimitOrder.OrderId and SenderId = NewLimitOrder.SenderId"));
            return;
        }

        //New
        this.memoryPools.tempHeader.clear();
        this.memoryPools.orderNewEvent.setExchangeId(newOrderSingle.getExchangeId());
        if (newOrderSingle.hasOrderId())
            BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.orderNewEvent.getOrderId(), newOrderSingle.getOrderId());
        memoryPools.orderNewEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderNewEvent.setCumulativeQuantity(Decimal64Utils.ZERO);
        memoryPools.orderNewEvent.setRemainingQuantity(newOrderSingle.getQuantity());
        memoryPools.orderNewEvent.setOrderStatus(OrderStatus.NEW);
        memoryPools.orderNewEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderNewEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderNewEvent.setTraderId(newOrderSingle.getTraderId());
        this.tempMutableString.assign(UUID.random());
        ((BinaryAsciiString) memoryPools.orderNewEvent.getEventId()).assign(tempMutableString);
        OrderNewEvent tempOrderNewEvent = memoryPools.orderNewEventManager.getNew();
        tempOrderNewEvent.copyFrom(memoryPools.orderNewEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderNewEvent,
                submitEventWithDelay,
                0);

        QuoteSide side = orderToQuoteSide(newOrderSingle.getSide());
        @Decimal long tempPositionSize = newOrderSingle.getQuantity();
        if (Decimal64Utils.isGreaterOrEqual(tempPositionSize, Decimal64Utils.ZERO)) {
            boolean alwaysCross = Decimal64Utils.isEqual(newOrderSingle.getLimitPrice(),
                    l1PriceBid) && this.simulatorMode == L1SimulatorMode.TOUCH;
            if (side == QuoteSide.BID) {
                alwaysCross = Decimal64Utils.isEqual(newOrderSingle.getLimitPrice(),
                        l1PriceAsk) && this.simulatorMode == L1SimulatorMode.TOUCH;
            }
            // && binds tighter than ||: each side reads as (opposite side known and limit strictly
            // through it) or an equal price in TOUCH mode.
            if ((side == QuoteSide.ASK && (!Decimal64Utils.isInfinity(l1PriceBid) &&
                    Decimal64Utils.isLess(newOrderSingle.getLimitPrice(), this.l1PriceBid) ||
                    alwaysCross))
                    || (side == QuoteSide.BID && (!Decimal64Utils.isInfinity(l1PriceAsk) &&
                    Decimal64Utils.isGreater(newOrderSingle.getLimitPrice(), this.l1PriceAsk) ||
                    alwaysCross))) {
                long tempPriceFromMarket = this.l1PriceAsk;
                // A new order has no earlier fills, so the average reduces to the market price.
                @Decimal long oldAveragePrice = Decimal64Utils.ZERO;
                @Decimal long oldFilledSize = Decimal64Utils.ZERO;
                if (side == QuoteSide.ASK) {
                    tempPriceFromMarket = this.l1PriceBid;
                }
                this.memoryPools.execution.setTradePrice(tempPriceFromMarket);
                @Decimal long tempCumTradeQuantity = newOrderSingle.getQuantity();
                this.memoryPools.execution.setAveragePrice(Decimal64Utils
                        .divide(Decimal64Utils.add(
                                Decimal64Utils.multiply(oldFilledSize, oldAveragePrice),
                                Decimal64Utils.multiply(tempPriceFromMarket, tempCumTradeQuantity)),
                                Decimal64Utils.add(tempCumTradeQuantity, oldFilledSize)));
                this.memoryPools.execution.setCumulativeQuantity(Decimal64Utils.add(oldFilledSize, tempCumTradeQuantity));
                this.memoryPools.execution.setExchangeId(newOrderSingle.getExchangeId());
                memoryPools.execution.setSourceId(newOrderSingle.getDestinationId());
                memoryPools.execution.setDestinationId(newOrderSingle.getSourceId());
                memoryPools.execution.setTraderId(newOrderSingle.getTraderId());
                tempMutableString.assign(UUID.random());
                BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getEventId(), tempMutableString);
                this.memoryPools.execution.setTradeQuantity(tempCumTradeQuantity);
                BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.execution.getOrderId(), newOrderSingle.getOrderId());
                this.memoryPools.execution.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
                this.memoryPools.execution.setRemainingQuantity(Decimal64Utils.subtract(newOrderSingle.getQuantity(), tempCumTradeQuantity));
                // The whole quantity is filled, so tempPositionSize becomes zero and the order
                // does not rest.
                tempPositionSize = Decimal64Utils.subtract(tempPositionSize, tempCumTradeQuantity);
                this.memoryPools.execution.setSide(newOrderSingle.getSide());
                ((CustomAttribute) this.memoryPools.execution.getAttributes().get(0)).setValue("Quote");
                this.memoryPools.execution.setTimeStampMs(timeProvider.getCurrentTime());
                this.memoryPools.execution.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
                OrderTradeReportEvent tempExecution = this.memoryPools.orderTradeReportEventManager.getNew();
                copyTo(this.memoryPools.execution, tempExecution);
                timeProvider.addBreakPoint(
                        timeProvider.getCurrentTime(),
                        tempExecution,
                        submitEventWithDelay,
                        0);
            }
            this.memoryPools.tempHeader.clear();
        }


        // Only a limit that did not cross reaches here, so FOK and IOC are cancelled with the full
        // quantity remaining and nothing filled.
        if (Decimal64Utils.isGreater(tempPositionSize, Decimal64Utils.ZERO)) {
            if (newOrderSingle.getTimeInForce() == TimeInForce.FILL_OR_KILL ||
                    newOrderSingle.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                this.sendOrderCancelledEvent(newOrderSingle,
                        Decimal64Utils.NaN,
                        Decimal64Utils.ZERO,
                        newOrderSingle.getQuantity(),
                        CancelType.GENERAL);
                return;
            }
            BinaryArrayUtils.assign(tempArray1, newOrderSingle.getOrderId());

            // The stored key is a copy, because tempArray is overwritten by the next request.
            BinaryAsciiString orderId = new BinaryAsciiString();
            orderId.assign(tempArray);

            this.exchangesForOrders.put(orderId, newOrderSingle.getExchangeId());

            // A pooled quote may already own an id buffer. One is created only when missing, and
            // is then overwritten with the key.
            OrderBookQuote quote = this.memoryPools.orderBookPools.getQuoteManager().getNew();
            quote.setPrice(newOrderSingle.getLimitPrice());
            quote.setSize(newOrderSingle.getQuantity());
            if (quote.getQuoteId() == null)
                quote.setQuoteId(new BinaryAsciiString());
            quote.getQuoteId().assign(tempArray);
            quote.setQuoteSide(orderToQuoteSide(newOrderSingle.getSide()));
            quote.setExchangeId(newOrderSingle.getExchangeId());

            if (quote.getQuoteSide() == QuoteSide.ASK)
                this.limitOrdersAsk.add(quote, orderId);
            else this.limitOrdersBid.add(quote, orderId);

            // A fresh extension with zero fills. Fill state and routing ids for later fills and
            // cancels are read from it.
            OrderExtension newOrderExt = ordersExtensionManager.getNew();
            newOrderExt.init(false,
                    false,
                    newOrderSingle.getExpireTime(),
                    Decimal64Utils.ZERO,
                    Decimal64Utils.ZERO,
                    Decimal64Utils.ZERO,
                    newOrderSingle.getDestinationId(),
                    newOrderSingle.getSourceId(),
                    newOrderSingle.getOrderId(),
                    newOrderSingle.getTraderId(),
                    newOrderSingle.getTimeInForce());
            this.ordersExtension.put(orderId, newOrderExt);
            if (newOrderSingle.getTimeInForce() == TimeInForce.GOOD_TILL_DATE) {
                ObjLongPair<BinaryAsciiString> objectLongPair = memoryPools.objLongPairMemoryManager.getNew();
                BinaryAsciiString array = memoryPools.binaryArrayManager.getNew();
                objectLongPair.init(array, newOrderSingle.getSourceId());
                array.assign(newOrderSingle.getOrderId());
                long key = timeProvider.addBreakPoint(
                        newOrderSingle.getExpireTime(),
                        objectLongPair,
                        this.deleteGTDOrdersConsumer,
                        0);
                this.idToTimeProviderKey.put(orderId, key);
            }
        }
    }

    /**
     * New stop order. After validation it is registered, gets an extension and, for GTD, a timer,
     * and is reported NEW. A buy stop with the ask at or above its stop price, or a sell stop with
     * the bid at or below it, executes at once as a market order and is unregistered. Otherwise
     * FOK and IOC are cancelled and the rest wait in the stop heap for execStopOrders. Example: a
     * buy stop at 105 fills at once at an ask of 106, and waits at an ask of 104.
     */
    private void processStopOrder(OrderNewRequestInfo newOrderSingle) {
        this.extensionProcessor.isLastOrderMy = true;
        this.memoryPools.tempHeader.clear();
        if (eligibleOrderParameters != null) {
            objObjPairForValidation.setFirst(OrderType.STOP);
            objObjPairForValidation.setSecond(newOrderSingle.getTimeInForce());

            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                this.rejectNewOrder(newOrderSingle,
                        0,
                        6,
                        tempMutableString.assign(this.simulatorName).append(" supports only OrderType/TimeInForce parameters from eligible list"));
                return;
            }
        }

        if (newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL &&
                newOrderSingle.getTimeInForce() != TimeInForce.GOOD_TILL_DATE &&
                newOrderSingle.getTimeInForce() != TimeInForce.FILL_OR_KILL &&
                newOrderSingle.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
            this.rejectNewOrder(newOrderSingle,
                    0,
                    4,
                    tempMutableString.assign("Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders"));
            return;
        }

        BinaryArrayUtils.assign(tempArray, newOrderSingle.getOrderId());
        tempArray.appendFastHex(newOrderSingle.getSourceId());
        tempArray.append(this.uuid);

        if (this.exchangesForOrders.containsKey(tempArray)) {
            this.rejectNewOrder(newOrderSingle,
                    6,
                    10,
                    tempMutableString.assign("Simulator contains order with OrderId = NewStopOrder.OrderId and SenderId = NewStopOrder.SenderId"));
            return;
        }

        // Checks the side the stop would trade against. While that side has no price a stop could
        // neither trigger nor fill.
        if ((orderToQuoteSide(newOrderSingle.getSide()) == QuoteSide.ASK && Decimal64Utils.isInfinity(l1PriceBid)) ||
                (orderToQuoteSide(newOrderSingle.getSide()) == QuoteSide.BID && Decimal64Utils.isInfinity(l1PriceAsk))) {
            this.rejectNewOrder(newOrderSingle,
                    0,
                    6,
                    tempMutableString.assign("Try to send stop order to empty side."));
            return;
        }

        this.memoryPools.orderNewEvent.setExchangeId(newOrderSingle.getExchangeId());
        if (newOrderSingle.hasOrderId())
            BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.orderNewEvent.getOrderId(), newOrderSingle.getOrderId());
        memoryPools.orderNewEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderNewEvent.setCumulativeQuantity(Decimal64Utils.ZERO);
        memoryPools.orderNewEvent.setRemainingQuantity(newOrderSingle.getQuantity());
        memoryPools.orderNewEvent.setOrderStatus(OrderStatus.NEW);
        memoryPools.orderNewEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderNewEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderNewEvent.setTraderId(newOrderSingle.getTraderId());
        tempMutableString.assign(UUID.random());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderNewEvent.getEventId(), tempMutableString);
        OrderNewEvent tempOrderNewEvent = memoryPools.orderNewEventManager.getNew();
        tempOrderNewEvent.copyFrom(memoryPools.orderNewEvent);
        timeProvider.addBreakPoint(
                timeProvider.getCurrentTime(),
                tempOrderNewEvent,
                submitEventWithDelay,
                0);

        // Registration happens before the trigger test, so the immediate-execution and cancel
        // branches below both undo it.
        BinaryAsciiString orderId = new BinaryAsciiString();
        orderId.assign(tempArray);

        this.exchangesForOrders.put(orderId, newOrderSingle.getExchangeId());

        OrderExtension newOrderExt = ordersExtensionManager.getNew();
        newOrderExt.init(false,
                false,
                newOrderSingle.getExpireTime(),
                Decimal64Utils.ZERO,
                Decimal64Utils.ZERO,
                Decimal64Utils.ZERO,
                newOrderSingle.getDestinationId(),
                newOrderSingle.getSourceId(),
                newOrderSingle.getOrderId(),
                newOrderSingle.getTraderId(),
                newOrderSingle.getTimeInForce());

        this.ordersExtension.put(orderId, newOrderExt);
        if (newOrderSingle.getTimeInForce() == TimeInForce.GOOD_TILL_DATE) {
            ObjLongPair<BinaryAsciiString> objectLongPair = memoryPools.objLongPairMemoryManager.getNew();
            BinaryAsciiString array = memoryPools.binaryArrayManager.getNew();
            objectLongPair.init(array, newOrderSingle.getSourceId());
            array.assign(newOrderSingle.getOrderId());
            long key = timeProvider.addBreakPoint(
                    newOrderSingle.getExpireTime(),
                    objectLongPair,
                    this.deleteGTDOrdersConsumer,
                    0);
            this.idToTimeProviderKey.put(orderId, key);
        }

        // Stops are kept on the side whose price triggers them: a buy stop becomes ASK and a sell
        // stop becomes BID.
        QuoteSide side = orderToQuoteSide(newOrderSingle.getSide());
        if (side == QuoteSide.ASK)
            side = QuoteSide.BID;
        else side = QuoteSide.ASK;

        BinaryArrayUtils.assign(tempArray1, newOrderSingle.getOrderId());
        if (side == QuoteSide.ASK && Decimal64Utils.isGreaterOrEqual(this.l1PriceAsk, newOrderSingle.getStopPrice())) {
            this.execMarketOrder(newOrderSingle);
            // Unregistering also deletes the GTD timer added above, so an executed stop leaves no
            // pending expiry.
            this.removeOrderFromSimulator(orderId);
        } else if (side == QuoteSide.BID && Decimal64Utils.isLessOrEqual(this.l1PriceBid, newOrderSingle.getStopPrice())) {
            this.execMarketOrder(newOrderSingle);
            this.removeOrderFromSimulator(orderId);
        } else {
            if (newOrderSingle.getTimeInForce() == TimeInForce.FILL_OR_KILL ||
                    newOrderSingle.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                this.removeOrderFromSimulator(orderId);
                this.sendOrderCancelledEvent(newOrderSingle,
                        Decimal64Utils.NaN,
                        Decimal64Utils.ZERO,
                        newOrderSingle.getQuantity(),
                        CancelType.GENERAL);
                return;
            }

            OrderBookQuote stopQuote = this.memoryPools.orderBookPools.getQuoteManager().getNew();
            stopQuote.setPrice(newOrderSingle.getStopPrice());
            stopQuote.setExchangeId(newOrderSingle.getExchangeId());
            if (stopQuote.getQuoteId() == null)
                stopQuote.setQuoteId(new BinaryAsciiString());
            stopQuote.getQuoteId().assign(tempArray);
            stopQuote.setQuoteSide(side);
            stopQuote.setSize(newOrderSingle.getQuantity());

            if (side == QuoteSide.ASK)
                this.stopOrdersAsk.add(stopQuote, new BinaryAsciiString().assign(tempArray));
            else this.stopOrdersBid.add(stopQuote, new BinaryAsciiString().assign(tempArray));
        }
    }

    /**
     * The order type comes from which price fields are present. A limit price makes a limit order
     * even when a stop price is also set, a stop price alone makes a stop, and neither makes a
     * market order.
     */
    void processNewOrder(OrderNewRequestInfo newOrderSingle) {
        if (newOrderSingle.hasLimitPrice()) {
            this.processLimitOrder(newOrderSingle);
        } else {
            if (newOrderSingle.hasStopPrice()) {
                this.processStopOrder(newOrderSingle);
            } else this.processMarketOrder(newOrderSingle);
        }
    }

    /**
     * Immediate cancel with fewer checks than sendRequest: only order id and symbol are required,
     * while trader, source and destination ids are not checked. Exceptions are logged together
     * with the request's exchange id.
     */
    @Override
    public void cancelOrder(OrderCancelRequestInfo cancelRequest) {
        try {
            if (!cancelRequest.hasOrderId()) {
                this.sendCancelReject(cancelRequest,
                        99,
                        0,
                        this.tempMutableString.assign("CancelRequest has not field OrderId"));
                return;
            }

            if (!cancelRequest.hasSymbol()) {
                this.sendCancelReject(cancelRequest,
                        99,
                        2,
                        tempMutableString.assign("CancelRequest has not field Symbol"));
                return;
            }

            this.extensionProcessor.isLastOrderMy = true;
            this.processCancelRequest(cancelRequest);
        } catch (Throwable throwable) {
            LogMessageGenerator.generateLogMessage(
                    logBuilder,
                    this.getSymbol(),
                    cancelRequest.getExchangeId(),
                    timeProvider.getCurrentTime(),
                    null,
                    (short) -1,
                    "error in cancelling order.");
            this.log(Severity.ERROR, throwable, logBuilder);
        }
    }

    /**
     * A delayed cancel uses the same scheduling as any delayed request.
     */
    @Override
    public void cancelOrder(OrderCancelRequestInfo cancelRequest, long delayInMs) {
        this.sendRequest(cancelRequest, delayInMs);
    }

    /**
     * Immediate entry point. It checks the required fields of each request type in a fixed order
     * and answers the first missing one with a reject of the matching kind, then dispatches the
     * request. The replace test runs first, then cancel, then new order; a request of any other
     * type is ignored. Exceptions are caught and logged with the current time.
     */
    @Override
    public void sendRequest(TradeApiRequestInfo request) {
        try {
            this.extensionProcessor.isLastOrderMy = true;

            if (request instanceof OrderReplaceRequestInfo) {
                OrderReplaceRequestInfo cancelReplaceRequest = (OrderReplaceRequestInfo) request;

                if (!((OrderReplaceRequestInfo) request).hasTraderId()) {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelReplaceRequest has not field traderId"));
                    return;
                }

                if (!request.hasDestinationId()) {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelReplaceRequest has not field DestinationId"));
                    return;
                }

                if (!request.hasSourceId()) {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelReplaceRequest has not field SourceId"));
                    return;
                }

                // A replace quantity of zero is accepted and only a negative one is rejected.
                // Zero, or any quantity at or below the filled size, ends in the COMPLETELY_FILLED
                // replace report.
                if (!cancelReplaceRequest.hasQuantity() || Decimal64Utils.isLess(cancelReplaceRequest.getQuantity(), Decimal64Utils.ZERO)) {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            1,
                            tempMutableString.assign("CancelReplaceRequest has not field Quantity"));
                    return;
                }

                if (!cancelReplaceRequest.hasSymbol()) {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            2,
                            tempMutableString.assign("CancelReplaceRequest has not field Symbpl"));
                    return;
                }

                // Both ids are needed: the original id finds the live order, and the new id
                // becomes the replacement's key.
                if (cancelReplaceRequest.hasOriginalOrderId() && cancelReplaceRequest.hasOrderId()) {
                    if (!cancelReplaceRequest.hasSide()) {
                        this.sendCancelReplaceReject(cancelReplaceRequest,
                                99,
                                7,
                                tempMutableString.assign("CancelReplaceRequest has not field Side"));
                        return;
                    }

                    if (!cancelReplaceRequest.hasExchangeId()) {
                        this.sendCancelReplaceReject(cancelReplaceRequest,
                                99,
                                0,
                                tempMutableString.assign("CancelReplaceRequest has not field ExchangeId"));
                        return;
                    }

                    // An expire time equal to the current time also counts as expired.
                    if (cancelReplaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE &&
                            cancelReplaceRequest.getExpireTime() <=
                                    this.timeProvider.getCurrentTime()) {
                        this.sendCancelReplaceReject(cancelReplaceRequest,
                                0,
                                4,
                                tempMutableString.assign("You try to send order with incorrect expire time (less than current time)"));
                        return;
                    }

                    // Checked only when assertions are enabled. Without them a different symbol is
                    // processed as if it were this one.
                    assert CharSequenceUtils.equals(this.symbol, request.getSymbol());
                    this.processCancelReplaceRequest(cancelReplaceRequest);
                } else {
                    this.sendCancelReplaceReject(cancelReplaceRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelReplaceRequest has not field OrderId or OriginalOrderId"));
                }
            } else if (request instanceof OrderCancelRequestInfo) {
                OrderCancelRequestInfo cancelRequest = (OrderCancelRequestInfo) request;

                if (!((OrderCancelRequestInfo) request).hasTraderId()) {
                    this.sendCancelReject(cancelRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelRequest has not field traderId"));
                    return;
                }

                if (!request.hasDestinationId()) {
                    this.sendCancelReject(cancelRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelRequest has not field DestinationId"));
                    return;
                }

                if (!request.hasSourceId()) {
                    this.sendCancelReject(cancelRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelRequest has not field SourceId"));
                    return;
                }

                if (!request.hasSymbol()) {
                    this.sendCancelReject(cancelRequest,
                            99,
                            2,
                            tempMutableString.assign("CancelRequest has not field Symbol."));
                    return;
                }

                if (!cancelRequest.hasOrderId()) {
                    this.sendCancelReject(cancelRequest,
                            99,
                            0,
                            tempMutableString.assign("CancelRequest has not field OriginalOrderId"));
                    return;
                }

                assert CharSequenceUtils.equals(this.symbol, request.getSymbol());
                this.processCancelRequest(cancelRequest);
            } else if (request instanceof OrderNewRequestInfo) {

                OrderNewRequestInfo newOrderSingleModel = (OrderNewRequestInfo) request;
                if (!((OrderNewRequestInfo) request).hasTraderId()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            99,
                            0,
                            tempMutableString.assign("NewOrder has not field traderId"));
                    return;
                }

                if (!request.hasDestinationId()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            99,
                            0,
                            this.tempMutableString.assign("NewOrder has not field DestinationId"));
                    return;
                }


                // New orders need a strictly positive quantity, unlike replacements.
                if (!newOrderSingleModel.hasQuantity() || Decimal64Utils.isLessOrEqual(newOrderSingleModel.getQuantity(), Decimal64Utils.ZERO)) {
                    this.rejectNewOrder(newOrderSingleModel,
                            13,
                            1,
                            this.tempMutableString.assign("NewOrder has not (or has negative) field Quantity."));
                    return;
                }

                if (!request.hasSourceId()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            99,
                            0,
                            tempMutableString.assign("NewOrder has not field SourceId"));
                    return;
                }

                if (!newOrderSingleModel.hasSide()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            11,
                            7,
                            this.tempMutableString.assign("NewOrder has not field Side."));
                    return;
                }

                if (!newOrderSingleModel.hasQuantity() || Decimal64Utils.isLessOrEqual(newOrderSingleModel.getQuantity(), Decimal64Utils.ZERO)) {
                    this.rejectNewOrder(newOrderSingleModel,
                            13,
                            1,
                            this.tempMutableString.assign("NewOrder has not field Quantity."));
                    return;
                }

                if (!newOrderSingleModel.hasSymbol()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            1,
                            2,
                            tempMutableString.assign("NewOrder has not field Symbol"));
                    return;
                }

                // The order id is required because it is the first part of the composite key.
                if (!newOrderSingleModel.hasOrderId()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            11,
                            0,
                            this.tempMutableString.assign("NewOrder has not field OrderId"));
                    return;
                }

                if (!newOrderSingleModel.hasExchangeId()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            11,
                            0,
                            this.tempMutableString.assign("NewOrder has not field ExchangeId"));
                    return;
                }

                // A GTD expire time at or before now is rejected, because its expiry break point
                // would already lie in the past.
                if (newOrderSingleModel.getTimeInForce() == TimeInForce.GOOD_TILL_DATE &&
                        newOrderSingleModel.getExpireTime() <=
                                this.timeProvider.getCurrentTime()) {
                    this.rejectNewOrder(newOrderSingleModel,
                            11,
                            4,
                            this.tempMutableString.assign("You try to send order with incorrect expire time (less than current time)"));
                    return;
                }

                assert CharSequenceUtils.equals(this.symbol, request.getSymbol());
                this.processNewOrder(newOrderSingleModel);
            }

        } catch (Throwable throwable) {
            LogMessageGenerator.generateLogMessage(
                    logBuilder,
                    this.getSymbol(),
                    Long.MIN_VALUE,
                    timeProvider.getCurrentTime(),
                    null,
                    (short) -1,
                    "error in sending order.");
            this.log(Severity.ERROR, throwable, logBuilder);
        }
    }

    /**
     * Schedules a pooled copy of the request at now + delayInMs, with submitWithDelay as handler,
     * so the caller may reuse its own object at once. If a pool's getNew throws, a plain new
     * instance is used instead. Cancels, replaces and new orders are checked in that order.
     */
    @Override
    public void sendRequest(TradeApiRequestInfo request, long delayInMs) {
        Object newOrderSingleRequest = null;
        if (request instanceof OrderCancelRequestInfo) {
            OrderCancelRequestInfo cancelRequest = (OrderCancelRequestInfo) request;
            OrderCancelRequest tempRequest;
            try {
                tempRequest = this.memoryPools.cancelRequestManager.getNew();
            } catch (Throwable throwable) {
                tempRequest = new OrderCancelRequest();
            }

            tempRequest.copyFrom(cancelRequest);
            newOrderSingleRequest = tempRequest;
        } else if (request instanceof OrderReplaceRequestInfo) {
            OrderReplaceRequestInfo cancelReplRequest = (OrderReplaceRequestInfo) request;

            OrderReplaceRequest tempRequest;
            try {
                tempRequest = this.memoryPools.cancelReplaceRequestManager.getNew();
            } catch (Throwable throwable) {
                tempRequest = new OrderReplaceRequest();
            }

            tempRequest.copyFrom(cancelReplRequest);
            newOrderSingleRequest = tempRequest;
        } else if (request instanceof OrderNewRequestInfo) {
            OrderNewRequestInfo newOrderSingleRequest1 = (OrderNewRequestInfo) request;

            OrderNewRequest tempRequest;
            try {
                tempRequest = this.memoryPools.newOrderSingleManager.getNew();
            } catch (Throwable throwable) {
                tempRequest = new OrderNewRequest();
            }
            tempRequest.copyFrom(newOrderSingleRequest1);
            newOrderSingleRequest = tempRequest;
        }

        this.timeProvider.addBreakPoint(
                timeProvider.getCurrentTime() + delayInMs,
                newOrderSingleRequest,
                this.submitWithDelay,
                0);
    }

    @Override
    public void addOnTradeEventListener(Consumer<OrderEventInfo> cb) {
        this.onEventConsumers.add(cb);
    }

    @Override
    public void removeOnTradeEventListener(Consumer<OrderEventInfo> cb) {
        // Removes the first listener equal to cb, if there is one.
        this.onEventConsumers.remove(cb);
    }

    /**
     * Drops this simulator's references. It returns no pooled objects and deletes no pending break
     * points, and every other method dereferences fields that are null afterwards.
     */
    @Override
    public void close() throws IOException {
        this.limitOrdersAsk = null;
        this.limitOrdersBid = null;
        this.stopOrdersAsk = null;
        this.stopOrdersBid = null;
        this.symbol = null;
        this.exchangesForOrders = null;
        this.extensionProcessor = null;
        this.submitWithDelay = null;
        this.submitEventWithDelay = null;
        this.deleteGTDOrdersConsumer = null;
        this.idToTimeProviderKey = null;
        this.lastQuote = null;
        this.ordersExtension = null;
        this.uuid = null;
        this.memoryPools = null;
        this.onEventConsumers = null;
        this.logger = null;
        this.logBuilder = null;
        this.tempArray = null;
        this.headerForUpdate = null;
        this.bestAskUUID = null;
        this.bestBidUUID = null;
        this.tempMutableString = null;
        this.tempArray1 = null;
        this.leeReady = null;
    }

    /**
     * Sets the threshold that log applies.
     */
    public void setMinimalSeverityToLog(Severity minimalSeverity) {
        this.minSeverity = minimalSeverity;
    }

    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    /**
     * Status reported in replace rejects for the original order: PARTIALLY_FILLED when it has
     * fills, NEW when it has none, and REJECTED when the id is null, the key is unknown or the
     * extension is missing. The key is built in tempArray, which this call overwrites.
     */
    private OrderStatus getOrderStatus(CharSequence originalOrderId, long senderId) {
        if (originalOrderId == null)
            return OrderStatus.REJECTED;

        BinaryArrayUtils.assign(this.tempArray, originalOrderId);
        this.tempArray.appendFastHex(senderId);
        this.tempArray.append(this.uuid);
        if (this.exchangesForOrders.containsKey(this.tempArray)) {
            OrderExtension extension = ordersExtension.get(this.tempArray);
            if (extension == null)
                return OrderStatus.REJECTED;

            if (Decimal64Utils.isGreater(extension.filledSize, Decimal64Utils.ZERO))
                return OrderStatus.PARTIALLY_FILLED;
            else return OrderStatus.NEW;
        } else return OrderStatus.REJECTED;
    }
}
