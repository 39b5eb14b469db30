/*
 * Builds the outbound order lifecycle events for one symbol, exchange and source: new, pending
 * new, reject, trade report, cancel, cancel reject, replace, replace reject and restate. The
 * constructor creates one event object per type and gives each of its id, trader, account and
 * reason fields its own string holder. Each fill method passes that same preallocated object to
 * the matching EventFillerUtil method and returns its result. With it go the fixed symbol and
 * sourceId, usually exchangeId, and a time read from the TimeProvider at the moment of the call.
 * The class creates no event per call; it only reuses the objects built here.
 */
package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal;

import lansaren.quoteflow.utils.EventFillerUtil;
import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderPendingNewEvent;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.TimeProvider;

/**
 * The fill methods share one shape: forward the per-instance values plus the current time to
 * EventFillerUtil. The suppressed inspection concerns that repetition.
 */
@SuppressWarnings("Duplicates")
class TradeEventsEmitter {
    /**
     * There is one reusable event per type, each used only by its own fill method. They are
     * package-private, so other classes in this package can reach them directly.
     */
    OrderTradeReportEvent execution = new OrderTradeReportEvent();
    OrderCancelRejectEvent cancelRejectEvent = new OrderCancelRejectEvent();
    OrderReplaceRejectEvent cancelReplaceRejectEvent = new OrderReplaceRejectEvent();
    OrderRejectEvent orderRejectedEvent = new OrderRejectEvent();
    OrderNewEvent orderNewEvent = new OrderNewEvent();
    OrderReplaceEvent orderReplacedEvent = new OrderReplaceEvent();
    OrderCancelEvent orderCancelledEvent = new OrderCancelEvent();
    OrderRestateEvent orderRestatedEvent = new OrderRestateEvent();
    OrderPendingNewEvent orderPendingNewEvent = new OrderPendingNewEvent();
    /**
     * These values are fixed for the life of the instance. symbol and sourceId go to every fill,
     * and exchangeId goes to all fills except the cancel reject.
     */
    private CharSequence symbol;
    private long exchangeId;
    /**
     * The time is read once per fill call, so each event carries the time of its own fill, not the
     * time of construction.
     */
    private TimeProvider timeProvider;
    private long sourceId;

    /**
     * Stores the per-instance values and prepares every event object once, so the fill methods
     * never have to create holders themselves.
     */
    TradeEventsEmitter(CharSequence symbol, long exchangeId, TimeProvider timeProvider, long sourceId) {
        this.symbol = symbol;
        this.exchangeId = exchangeId;
        this.timeProvider = timeProvider;
        this.sourceId = sourceId;
        // This is the key of the single custom attribute attached to trade reports further down.
        int ORDER_CATEGORY_FIX_TAG = 1115;
        // Each event gets its own BinaryAsciiString per id field, so no two events share a holder.
        // An event only gets the fields set for it here: only cancel and cancel reject get a
        // requestId holder, and only replace and replace reject get an originalOrderId holder.
        orderCancelledEvent.setOrderId(new BinaryAsciiString());
        orderCancelledEvent.setRequestId(new BinaryAsciiString());
        orderCancelledEvent.setEventId(new BinaryAsciiString());
        orderCancelledEvent.setTraderId(new BinaryAsciiString());
        orderCancelledEvent.setAccount(new BinaryAsciiString());
        orderReplacedEvent.setOrderId(new BinaryAsciiString());
        orderReplacedEvent.setEventId(new BinaryAsciiString());
        orderReplacedEvent.setOriginalOrderId(new BinaryAsciiString());
        orderReplacedEvent.setTraderId(new BinaryAsciiString());
        orderReplacedEvent.setAccount(new BinaryAsciiString());
        orderRestatedEvent.setOrderId(new BinaryAsciiString());
        orderRestatedEvent.setEventId(new BinaryAsciiString());
        orderRestatedEvent.setTraderId(new BinaryAsciiString());
        orderRestatedEvent.setAccount(new BinaryAsciiString());
        orderNewEvent.setOrderId(new BinaryAsciiString());
        orderNewEvent.setEventId(new BinaryAsciiString());
        orderNewEvent.setTraderId(new BinaryAsciiString());
        orderNewEvent.setAccount(new BinaryAsciiString());
        orderPendingNewEvent.setOrderId(new BinaryAsciiString());
        orderPendingNewEvent.setEventId(new BinaryAsciiString());
        orderPendingNewEvent.setTraderId(new BinaryAsciiString());
        orderPendingNewEvent.setAccount(new BinaryAsciiString());
        orderRejectedEvent.setOrderId(new BinaryAsciiString());
        // The three reject-type events (order reject, cancel reject, replace reject) receive a
        // MutableString for the free-text reason; no other event gets one.
        orderRejectedEvent.setReason(new MutableString());
        orderRejectedEvent.setEventId(new BinaryAsciiString());
        orderRejectedEvent.setTraderId(new BinaryAsciiString());
        orderRejectedEvent.setAccount(new BinaryAsciiString());
        execution.setOrderId(new BinaryAsciiString());
        execution.setEventId(new BinaryAsciiString());
        // Trade reports additionally get an attribute list and a holder for the counterparty order
        // id.
        execution.setAttributes(new ObjectArrayList());
        execution.setTraderId(new BinaryAsciiString());
        execution.setAccount(new BinaryAsciiString());
        execution.setCounterPartyOrderId(new BinaryAsciiString());
        // The attribute is created and added only here, once. From the first fill on, the
        // execution object already holds it, and nothing in this class adds it again.
        CustomAttribute attribute = new CustomAttribute();
        attribute.setKey(ORDER_CATEGORY_FIX_TAG);
        attribute.setValue("Order");
        execution.getAttributes().add(attribute);
        cancelRejectEvent.setOrderId(new BinaryAsciiString());
        cancelRejectEvent.setReason(new MutableString());
        cancelRejectEvent.setEventId(new BinaryAsciiString());
        cancelRejectEvent.setRequestId(new BinaryAsciiString());
        cancelRejectEvent.setTraderId(new BinaryAsciiString());
        cancelRejectEvent.setAccount(new BinaryAsciiString());
        cancelReplaceRejectEvent.setOrderId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setReason(new MutableString());
        cancelReplaceRejectEvent.setEventId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setOriginalOrderId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setTraderId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setAccount(new BinaryAsciiString());
    }

    /**
     * Fills the shared reject event for a refused order. vendorReason, lansarenReason and
     * textReason are passed through unchanged, together with the fixed symbol, exchange and source
     * and the current time.
     */
    OrderRejectEvent fillOrderRejectEvent(CharSequence orderId,
                                                 long destinationId,
                                                 int vendorReason,
                                                 int lansarenReason,
                                                 CharSequence textReason,
                                                 CharSequence traderId,
                                                 CharSequence accountId) {
        return EventFillerUtil.fillOrderRejectEvent(
                orderRejectedEvent,
                symbol,
                exchangeId,
                orderId,
                timeProvider.getCurrentTime(),
                sourceId,
                destinationId,
                vendorReason,
                lansarenReason,
                textReason,
                traderId,
                accountId);
    }

    /**
     * Reports one execution for orderId, together with the order's averagePrice,
     * cumulativeQuantity and remainingQuantity. The counterparty's order id and source id travel
     * alongside this instance's own sourceId.
     */
    OrderTradeReportEvent fillOrderTradeReportEvent(
            @Decimal long price,
            @Decimal long size,
            @Decimal long averagePrice,
            @Decimal long cumulativeQuantity,
            CharSequence orderId,
            OrderStatus orderStatus,
            @Decimal long remainingQuantity,
            Side side,
            AggressorIndicator indicator,
            long destinationId,
            CharSequence traderId,
            CharSequence accountId,
            CharSequence counterPartyOrderId,
            long counterPartySourceId) {
        // The argument order of the filler differs from method to method; here symbol comes second
        // and exchangeId comes after cumulativeQuantity. Many neighbouring parameters are plain
        // long or @Decimal long, so a swapped pair still compiles. Match positions against
        // EventFillerUtil when editing.
        return EventFillerUtil.fillOrderTradeReportEvent(
                execution,
                symbol,
                price,
                size,
                averagePrice,
                cumulativeQuantity,
                exchangeId,
                orderId,
                orderStatus,
                timeProvider.getCurrentTime(),
                remainingQuantity,
                side,
                indicator,
                sourceId,
                destinationId,
                traderId,
                accountId,
                counterPartyOrderId,
                counterPartySourceId);
    }

    /**
     * Answers a cancel request, named by requestId, that was not applied to orderId. This is the
     * only fill that passes no exchangeId to its filler.
     */
    OrderCancelRejectEvent fillOrderCancelRejectEvent(CharSequence requestId,
                                                             CharSequence orderId,
                                                             long destinationId,
                                                             int vendorReason,
                                                             int lansarenReason,
                                                             CharSequence textReason,
                                                             CharSequence traderId,
                                                             CharSequence accountId) {
        return EventFillerUtil.fillOrderCancelRejectEvent(
                cancelRejectEvent,
                symbol,
                requestId,
                orderId,
                timeProvider.getCurrentTime(),
                sourceId,
                destinationId,
                vendorReason,
                lansarenReason,
                textReason,
                traderId,
                accountId);
    }

    /**
     * Answers a rejected replace. originalId and orderId go to the filler in that order, with
     * orderStatus last. Both ids are CharSequence, so swapping them would compile unnoticed.
     */
    OrderReplaceRejectEvent fillOrderReplaceRejectEvent(
            CharSequence originalId,
            CharSequence orderId,
            long destinationId,
            int vendorReason,
            int lansarenReason,
            CharSequence textReason,
            CharSequence traderId,
            CharSequence accountId,
            OrderStatus orderStatus) {
        return EventFillerUtil.fillOrderReplaceRejectEvent(
                cancelReplaceRejectEvent,
                exchangeId,
                originalId,
                orderId,
                symbol,
                timeProvider.getCurrentTime(),
                sourceId,
                destinationId,
                vendorReason,
                lansarenReason,
                textReason,
                traderId,
                accountId,
                orderStatus);
    }

    /**
     * Acknowledges orderId with its remaining quantity. Here the filler takes exchangeId before
     * symbol, the reverse of the order used in fillOrderRejectEvent.
     */
    OrderNewEvent fillOrderNewEvent(
            CharSequence orderId,
            @Decimal long remainingQuantity,
            long destinationId,
            CharSequence traderId,
            CharSequence accountId) {
        return EventFillerUtil.fillOrderNewEvent(
                orderNewEvent,
                exchangeId,
                symbol,
                orderId,
                timeProvider.getCurrentTime(),
                remainingQuantity,
                sourceId,
                destinationId,
                traderId,
                accountId);
    }

    /**
     * Restates orderId with its current remaining quantity, cumulative quantity, average price and
     * orderType, stamped with the time of this call.
     */
    OrderRestateEvent fillOrderRestateEvent(
            CharSequence orderId,
            @Decimal long remainingQuantity,
            @Decimal long cumulativeQuantity,
            @Decimal long averagePrice,
            long destinationId,
            CharSequence traderId,
            CharSequence accountId,
            OrderType orderType) {
        return EventFillerUtil.fillOrderRestateEvent(
                orderRestatedEvent,
                exchangeId,
                symbol,
                orderId,
                timeProvider.getCurrentTime(),
                remainingQuantity,
                cumulativeQuantity,
                averagePrice,
                sourceId,
                destinationId,
                traderId,
                accountId,
                orderType);
    }

    /**
     * Cancel and replace pass destinationId before sourceId, while every other fill passes
     * sourceId first. Both are long, so a swap here would compile. requestId and reason are
     * forwarded as given.
     */
    OrderCancelEvent fillOrderCancelEvent(
            CharSequence orderId,
            CancelType cancelType,
            @Decimal long remainingQuantity,
            @Decimal long cumulativeQuantity,
            @Decimal long averagePrice,
            long destinationId,
            CharSequence requestId,
            CharSequence traderId,
            CharSequence accountId,
            CharSequence reason) {
        return EventFillerUtil.fillOrderCancelEvent(
                orderCancelledEvent,
                exchangeId,
                orderId,
                timeProvider.getCurrentTime(),
                cancelType,
                remainingQuantity,
                cumulativeQuantity,
                averagePrice,
                symbol,
                destinationId,
                sourceId,
                requestId,
                traderId,
                accountId,
                reason);
    }

    /**
     * Reports a completed replace. orderId and originalOrderId are passed in that order together
     * with orderStatus and orderType. Note that the quantities come before the time in this call.
     */
    OrderReplaceEvent fillOrderReplaceEvent(
            @Decimal long remainingQuantity,
            @Decimal long cumulativeQuantity,
            @Decimal long averagePrice,
            OrderStatus orderStatus,
            CharSequence orderId,
            CharSequence originalOrderId,
            long destinationId,
            CharSequence traderId,
            CharSequence accountId,
            OrderType orderType) {
        return EventFillerUtil.fillOrderReplaceEvent(
                orderReplacedEvent,
                exchangeId,
                remainingQuantity,
                cumulativeQuantity,
                averagePrice,
                timeProvider.getCurrentTime(),
                orderStatus,
                orderId,
                originalOrderId,
                symbol,
                destinationId,
                sourceId,
                traderId,
                accountId,
                orderType);
    }

    /**
     * Uses the same arguments as fillOrderNewEvent but fills a separate event object, so the
     * pending-new and new events never share state.
     */
    OrderPendingNewEvent fillOrderPendingNewEvent(
            CharSequence orderId,
            @Decimal long remainingQuantity,
            long destinationId,
            CharSequence traderId, CharSequence accountId) {
        return EventFillerUtil.fillOrderPendingNewEvent(
                orderPendingNewEvent,
                exchangeId,
                symbol,
                orderId,
                timeProvider.getCurrentTime(),
                remainingQuantity,
                sourceId,
                destinationId,
                traderId,
                accountId);
    }
}
