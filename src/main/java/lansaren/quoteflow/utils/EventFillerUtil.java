/*
 * Fills caller-supplied order event objects in place, one method per kind of order outcome, and
 * returns the same object so events can be pooled and refilled. Text ids pass through
 * BinaryArrayUtils.assign, which clears a field when its argument is null, so a refilled event
 * never keeps an id from its previous use. Each method also calls generateNewEventId, which stamps
 * a hex id from one static counter shared by every method, so event ids rise in call order across
 * all event types.
 */
package lansaren.quoteflow.utils;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderEvent;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderPendingNewEvent;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderRestateReasonType;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;

/**
 * Id fields are cast to BinaryAsciiString and reason fields to MutableString, so any event passed
 * in must use those implementations or the cast throws ClassCastException.
 */
public class EventFillerUtil {
    /**
     * Starts at 0 and is never reset, so the first event filled gets id 0, the next gets 1, and so
     * on, whatever their types.
     */
    private static long eventId = 0;

    // writes the next sequential id into the event as hex
    private static void generateNewEventId(OrderEvent event) {
        ((BinaryAsciiString) event.getEventId()).clear().appendFastHex(eventId);
        // The increment comes after the write, so each event carries the counter's value from
        // before the increment.
        ++eventId;
    }

    /**
     * Fills a rejection of a new order: the status is always REJECTED, and the vendor code and the
     * lansaren code are stored side by side with the text reason.
     */
    public static OrderRejectEvent fillOrderRejectEvent(OrderRejectEvent orderRejectedEvent,
                                                        CharSequence symbol,
                                                        long exchangeId,
                                                        CharSequence orderId,
                                                        long timestamp,
                                                        long sourceId,
                                                        long destinationId,
                                                        int vendorReason,
                                                        int lansarenReason,
                                                        CharSequence textReason,
                                                        CharSequence traderId,
                                                        CharSequence accountId) {

        orderRejectedEvent.setExchangeId(exchangeId);
        // A null orderId clears the field rather than leaving the previous fill's value; traderId
        // and accountId below behave the same way.
        BinaryArrayUtils.assign((BinaryAsciiString) orderRejectedEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderRejectedEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderRejectedEvent.getAccount(), accountId);
        orderRejectedEvent.setTimeStampMs(timestamp);
        // The status is fixed here, so a caller cannot report this reject with any other status.
        orderRejectedEvent.setOrderStatus(OrderStatus.REJECTED);
        orderRejectedEvent.setSourceId(sourceId);
        orderRejectedEvent.setDestinationId(destinationId);
        orderRejectedEvent.setVendorRejectCode(vendorReason);
        orderRejectedEvent.setLansarenRejectCode(lansarenReason);
        orderRejectedEvent.setSymbol(symbol);

        ((MutableString) orderRejectedEvent.getReason()).assign(textReason);

        // Stamped after all other fields; the id does not depend on them, so placing this call
        // only affects when the shared counter advances.
        generateNewEventId(orderRejectedEvent);

        return orderRejectedEvent;
    }

    /**
     * Fills one execution report: price and size describe this trade, while averagePrice,
     * cumulativeQuantity and remainingQuantity must already be computed by the caller, since
     * nothing is derived here. The status is also taken as passed, unlike the reject fillers.
     */
    public static OrderTradeReportEvent fillOrderTradeReportEvent(OrderTradeReportEvent execution,
                                                                  CharSequence symbol,
                                                                  @Decimal long price,
                                                                  @Decimal long size,
                                                                  @Decimal long averagePrice,
                                                                  @Decimal long cumulativeQuantity,
                                                                  long exchangeId,
                                                                  CharSequence orderId,
                                                                  OrderStatus orderStatus,
                                                                  long timestamp,
                                                                  @Decimal long remainingQuantity,
                                                                  Side side,
                                                                  AggressorIndicator indicator,
                                                                  long sourceId,
                                                                  long destinationId,
                                                                  CharSequence traderId,
                                                                  CharSequence accountId,
                                                                  CharSequence counterPartyOrderId,
                                                                  long counterPartySourceId) {

        execution.setTradePrice(price);
        execution.setAveragePrice(averagePrice);
        execution.setCumulativeQuantity(cumulativeQuantity);
        execution.setExchangeId(exchangeId);
        // The id is taken in the middle of the method; only the order in which calls reach the
        // counter matters, not the order of the fields.
        generateNewEventId(execution);
        execution.setTradeQuantity(size);
        BinaryArrayUtils.assign((BinaryAsciiString) execution.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) execution.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) execution.getAccount(), accountId);
        // A null counterPartyOrderId clears the field, just as with the other ids.
        BinaryArrayUtils.assign((BinaryAsciiString) execution.getCounterPartyOrderId(), counterPartyOrderId);
        execution.setOrderStatus(orderStatus);
        execution.setTimeStampMs(timestamp);
        execution.setRemainingQuantity(remainingQuantity);
        execution.setSide(side);
        execution.setCounterPartySourceId(counterPartySourceId);
        execution.setAggressorSide(indicator);
        execution.setDestinationId(destinationId);
        execution.setSourceId(sourceId);
        execution.setSymbol(symbol);

        return execution;
    }

    /**
     * Fills a rejection of a cancel request: it records the request id and the targeted order id
     * but sets neither the exchange id nor the order status, so those keep whatever values the
     * passed object already held.
     */
    public static OrderCancelRejectEvent fillOrderCancelRejectEvent(OrderCancelRejectEvent cancelRejectEvent,
                                                                    CharSequence symbol,
                                                                    CharSequence requestId,
                                                                    CharSequence orderId,
                                                                    long timestamp,
                                                                    long sourceId,
                                                                    long destinationId,
                                                                    int vendorReason,
                                                                    int lansarenReason,
                                                                    CharSequence textReason,
                                                                    CharSequence traderId,
                                                                    CharSequence accountId) {

        BinaryArrayUtils.assign((BinaryAsciiString) cancelRejectEvent.getRequestId(), requestId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelRejectEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelRejectEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelRejectEvent.getAccount(), accountId);

        cancelRejectEvent.setTimeStampMs(timestamp);
        cancelRejectEvent.setDestinationId(destinationId);
        cancelRejectEvent.setSourceId(sourceId);
        cancelRejectEvent.setVendorRejectCode(vendorReason);
        cancelRejectEvent.setLansarenRejectCode(lansarenReason);
        cancelRejectEvent.setSymbol(symbol);
        ((MutableString) cancelRejectEvent.getReason()).assign(textReason);
        generateNewEventId(cancelRejectEvent);

        return cancelRejectEvent;
    }

    /**
     * Fills a rejection of a cancel-replace, copying both the original order id and the id
     * requested for the replacement.
     */
    public static OrderReplaceRejectEvent fillOrderReplaceRejectEvent(OrderReplaceRejectEvent cancelReplaceRejectEvent,
                                                                      long exchangeId,
                                                                      CharSequence originalId,
                                                                      CharSequence orderId,
                                                                      CharSequence symbol,
                                                                      long timestamp,
                                                                      long sourceId,
                                                                      long destinationId,
                                                                      int vendorReason,
                                                                      int lansarenReason,
                                                                      CharSequence textReason,
                                                                      CharSequence traderId,
                                                                      CharSequence accountId,
                                                                      OrderStatus orderStatus) {

        cancelReplaceRejectEvent.setExchangeId(exchangeId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelReplaceRejectEvent.getOriginalOrderId(), originalId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelReplaceRejectEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelReplaceRejectEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) cancelReplaceRejectEvent.getAccount(), accountId);
        // This value is overwritten by the orderStatus argument further down, so the event ends up
        // carrying the status the caller passes.
        cancelReplaceRejectEvent.setOrderStatus(OrderStatus.REJECTED);
        cancelReplaceRejectEvent.setSymbol(symbol);
        cancelReplaceRejectEvent.setTimeStampMs(timestamp);
        cancelReplaceRejectEvent.setSourceId(sourceId);
        cancelReplaceRejectEvent.setDestinationId(destinationId);
        cancelReplaceRejectEvent.setVendorRejectCode(vendorReason);
        cancelReplaceRejectEvent.setLansarenRejectCode(lansarenReason);
        cancelReplaceRejectEvent.setOrderStatus(orderStatus);
        ((MutableString) cancelReplaceRejectEvent.getReason()).assign(textReason);
        generateNewEventId(cancelReplaceRejectEvent);

        return cancelReplaceRejectEvent;
    }

    /**
     * Fills the acknowledgement of a new order: the status NEW and a cumulative quantity of zero
     * are fixed, so only the remaining quantity comes from the caller, and no price or side is
     * set.
     */
    public static OrderNewEvent fillOrderNewEvent(OrderNewEvent orderNewEvent,
                                                  long exchangeId,
                                                  CharSequence symbol,
                                                  CharSequence orderId,
                                                  long timestamp,
                                                  @Decimal long remainingQuantity,
                                                  long sourceId,
                                                  long destinationId,
                                                  CharSequence traderId,
                                                  CharSequence accountId) {

        orderNewEvent.setExchangeId(exchangeId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderNewEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderNewEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderNewEvent.getAccount(), accountId);
        orderNewEvent.setTimeStampMs(timestamp);
        // Uses the library's Decimal64 constant because quantities are Decimal64 values packed
        // into a long.
        orderNewEvent.setCumulativeQuantity(com.epam.deltix.dfp.Decimal64Utils.ZERO);
        orderNewEvent.setRemainingQuantity(remainingQuantity);
        orderNewEvent.setOrderStatus(OrderStatus.NEW);
        orderNewEvent.setSymbol(symbol);
        orderNewEvent.setSourceId(sourceId);
        orderNewEvent.setDestinationId(destinationId);
        generateNewEventId(orderNewEvent);

        return orderNewEvent;
    }

    /**
     * Sets the same fields as fillOrderNewEvent, with the status PENDING_NEW instead of NEW.
     */
    public static OrderPendingNewEvent fillOrderPendingNewEvent(OrderPendingNewEvent orderPendingNewEvent,
                                                                long exchangeId,
                                                                CharSequence symbol,
                                                                CharSequence orderId,
                                                                long timestamp,
                                                                @Decimal long remainingQuantity,
                                                                long sourceId,
                                                                long destinationId,
                                                                CharSequence traderId,
                                                                CharSequence accountId) {

        orderPendingNewEvent.setExchangeId(exchangeId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderPendingNewEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderPendingNewEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderPendingNewEvent.getAccount(), accountId);
        orderPendingNewEvent.setTimeStampMs(timestamp);
        orderPendingNewEvent.setCumulativeQuantity(com.epam.deltix.dfp.Decimal64Utils.ZERO);
        orderPendingNewEvent.setRemainingQuantity(remainingQuantity);
        orderPendingNewEvent.setOrderStatus(OrderStatus.PENDING_NEW);
        orderPendingNewEvent.setSymbol(symbol);
        orderPendingNewEvent.setSourceId(sourceId);
        orderPendingNewEvent.setDestinationId(destinationId);
        generateNewEventId(orderPendingNewEvent);

        return orderPendingNewEvent;
    }

    /**
     * Fills a restatement of an order's current state; the restatement reason is fixed, and the
     * order status is derived from the quantities rather than passed in.
     */
    public static OrderRestateEvent fillOrderRestateEvent(OrderRestateEvent orderRestateEvent,
                                                          long exchangeId,
                                                          CharSequence symbol,
                                                          CharSequence orderId,
                                                          long timestamp,
                                                          @Decimal long remainingQuantity,
                                                          @Decimal long cumulativeQuantity,
                                                          @Decimal long averagePrice,
                                                          long sourceId,
                                                          long destinationId,
                                                          CharSequence traderId,
                                                          CharSequence accountId,
                                                          OrderType orderType) {

        orderRestateEvent.setExchangeId(exchangeId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderRestateEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderRestateEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderRestateEvent.getAccount(), accountId);
        orderRestateEvent.setTimeStampMs(timestamp);
        // This value is replaced two lines down by cumulativeQuantity, so the caller's value is
        // what remains.
        orderRestateEvent.setCumulativeQuantity(com.epam.deltix.dfp.Decimal64Utils.ZERO);
        orderRestateEvent.setRemainingQuantity(remainingQuantity);
        orderRestateEvent.setCumulativeQuantity(cumulativeQuantity);
        orderRestateEvent.setAveragePrice(averagePrice);
        // Remaining quantity is checked first: zero remaining gives COMPLETELY_FILLED even when
        // cumulative is also zero. Otherwise a positive cumulative gives PARTIALLY_FILLED, and
        // zero or negative gives NEW. For example, remaining 0 with cumulative 5 gives
        // COMPLETELY_FILLED, remaining 3 with cumulative 2 gives PARTIALLY_FILLED, and remaining 5
        // with cumulative 0 gives NEW.
        if (com.epam.deltix.dfp.Decimal64Utils.isZero(remainingQuantity)) {
            orderRestateEvent.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
        } else if (com.epam.deltix.dfp.Decimal64Utils.isGreater(cumulativeQuantity, com.epam.deltix.dfp.Decimal64Utils.ZERO)) {
            orderRestateEvent.setOrderStatus(OrderStatus.PARTIALLY_FILLED);
        } else {
            orderRestateEvent.setOrderStatus(OrderStatus.NEW);
        }
        orderRestateEvent.setSymbol(symbol);
        orderRestateEvent.setExecRestatementReason(OrderRestateReasonType.MARKET_OR_EXCHANGE_OPTION);
        orderRestateEvent.setSourceId(sourceId);
        orderRestateEvent.setDestinationId(destinationId);
        orderRestateEvent.setOrderType(orderType);
        generateNewEventId(orderRestateEvent);

        return orderRestateEvent;
    }

    /**
     * Fills a canceled-order event using the caller's cancel type and quantities. Unlike the
     * reject and new-order fillers, this signature puts destinationId before sourceId, so swapped
     * arguments still compile.
     */
    public static OrderCancelEvent fillOrderCancelEvent(OrderCancelEvent orderCancelledEvent,
                                                        long exchangeId,
                                                        CharSequence orderId,
                                                        long timestamp,
                                                        CancelType cancelType,
                                                        @Decimal long remainingQuantity,
                                                        @Decimal long cumulativeQuantity,
                                                        @Decimal long averagePrice,
                                                        CharSequence symbol,
                                                        long destinationId,
                                                        long sourceId,
                                                        CharSequence requestId,
                                                        CharSequence traderId,
                                                        CharSequence accountId,
                                                        CharSequence reason) {

        orderCancelledEvent.setCancelType(cancelType);
        orderCancelledEvent.setRemainingQuantity(remainingQuantity);
        orderCancelledEvent.setCumulativeQuantity(cumulativeQuantity);
        orderCancelledEvent.setAveragePrice(averagePrice);
        BinaryArrayUtils.assign((BinaryAsciiString) orderCancelledEvent.getRequestId(), requestId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderCancelledEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderCancelledEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderCancelledEvent.getAccount(), accountId);
        orderCancelledEvent.setExchangeId(exchangeId);
        orderCancelledEvent.setTimeStampMs(timestamp);
        // The status is CANCELED whatever the cancel type.
        orderCancelledEvent.setOrderStatus(OrderStatus.CANCELED);
        orderCancelledEvent.setCancelType(cancelType);
        orderCancelledEvent.setDestinationId(destinationId);
        orderCancelledEvent.setSourceId(sourceId);
        orderCancelledEvent.setSymbol(symbol);
        // A null reason calls nullifyReason, so a reused event does not keep the reason from its
        // previous fill.
        if (reason != null) {
            orderCancelledEvent.setReason(reason);
        } else {
            orderCancelledEvent.nullifyReason();
        }
        generateNewEventId(orderCancelledEvent);

        return orderCancelledEvent;
    }

    /**
     * Fills a completed replace: both the new orderId and the originalOrderId it replaced are
     * stored, and destinationId again comes before sourceId in the signature.
     */
    public static OrderReplaceEvent fillOrderReplaceEvent(OrderReplaceEvent orderReplacedEvent,
                                                          long exchangeId,
                                                          @Decimal long remainingQuantity,
                                                          @Decimal long cumulativeQuantity,
                                                          @Decimal long averagePrice,
                                                          long timestamp,
                                                          OrderStatus orderStatus,
                                                          CharSequence orderId,
                                                          CharSequence originalOrderId,
                                                          CharSequence symbol,
                                                          long destinationId,
                                                          long sourceId,
                                                          CharSequence traderId,
                                                          CharSequence accountId,
                                                          OrderType orderType) {

        orderReplacedEvent.setRemainingQuantity(remainingQuantity);
        orderReplacedEvent.setCumulativeQuantity(cumulativeQuantity);
        orderReplacedEvent.setDestinationId(destinationId);
        orderReplacedEvent.setSourceId(sourceId);
        orderReplacedEvent.setAveragePrice(averagePrice);
        orderReplacedEvent.setExchangeId(exchangeId);
        orderReplacedEvent.setTimeStampMs(timestamp);
        // The status is passed through unchanged; unlike the restate filler, nothing here is
        // derived from the quantities.
        orderReplacedEvent.setOrderStatus(orderStatus);
        BinaryArrayUtils.assign((BinaryAsciiString) orderReplacedEvent.getOrderId(), orderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderReplacedEvent.getOriginalOrderId(), originalOrderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderReplacedEvent.getTraderId(), traderId);
        BinaryArrayUtils.assign((BinaryAsciiString) orderReplacedEvent.getAccount(), accountId);
        orderReplacedEvent.setExchangeId(exchangeId);
        orderReplacedEvent.setTimeStampMs(timestamp);
        orderReplacedEvent.setSymbol(symbol);
        orderReplacedEvent.setOrderType(orderType);
        generateNewEventId(orderReplacedEvent);

        return orderReplacedEvent;
    }
}
