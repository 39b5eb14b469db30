/*
 * Declares a factory for trade API requests in native formats: new market, limit and stop orders,
 * a cancel-replace form of each, cancels, status queries and fresh order ids. Quantities and
 * prices marked @Decimal are Decimal64 values packed into a long, not plain integers. Requests
 * built here are meant to go back through returnRequestToPool once the caller has finished with
 * them.
 */
package lansaren.quoteflow.trading.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInterface;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInterface;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;

import rtmath.containers.BinaryAsciiString;

/**
 * Helper to create trading requests in native formats
 *
 */
public interface TradingRequestFactory {

    BinaryAsciiString getNextValidOrderId();

    /**
     * Overload of the id generator that takes an existing BinaryAsciiString; its effect on that
     * argument is left to the implementation.
     */
    BinaryAsciiString getNextValidOrderId(BinaryAsciiString builderToReuse);

    OrderCancelRequestInterface createCancelRequest(
        CharSequence orderId, CharSequence symbol);

    /**
     * A market order carries no price; the limit and stop forms below differ from it only by the
     * trailing price argument.
     */
    OrderNewRequestInterface createMarketOrder(
            CharSequence orderId,
            CharSequence symbol,
            @Decimal long quantity,
            Side side,
            TimeInForce timeInForce
    );

    OrderNewRequestInterface createLimitOrder(
            CharSequence orderId,
            CharSequence symbol,
            @Decimal long quantity,
            Side side,
            TimeInForce timeInForce,
            @Decimal long limitPrice
    );

    OrderNewRequestInterface createStopOrder(
            CharSequence orderId,
            CharSequence symbol,
            @Decimal long quantity,
            Side side,
            TimeInForce timeInForce,
            @Decimal long stopPrice
    );

    /**
     * Each cancel-replace form names both the order being replaced and the id its replacement will
     * use, and newQuantity is the quantity for the replacing order.
     */
    OrderReplaceRequestInterface createCancelReplaceWithMarketOrder(
            CharSequence oldOrderId,
            CharSequence newOrderId,
            CharSequence symbol,
            @Decimal long newQuantity,
            Side side,
            TimeInForce timeInForce
    );

    OrderReplaceRequestInterface createCancelReplaceWithLimitOrder(
            CharSequence oldOrderId,
            CharSequence newOrderId,
            CharSequence symbol,
            @Decimal long newQuantity,
            Side side,
            TimeInForce timeInForce,
            @Decimal long limitPrice
    );

    OrderReplaceRequestInterface createCancelReplaceWithStopOrder(
            CharSequence oldOrderId,
            CharSequence newOrderId,
            CharSequence symbol,
            @Decimal long newQuantity,
            Side side,
            TimeInForce timeInForce,
            @Decimal long stopPrice
    );

    /**
     * Status queries are keyed by a request id, not an order id.
     */
    OrderStatusRequestInterface createOrderStatusRequest(
            CharSequence requestId, CharSequence symbol);


    /***
     * returns this request object back to pool so that it can be reused later
     */
    void returnRequestToPool(TradeApiRequestInfo request);
}
