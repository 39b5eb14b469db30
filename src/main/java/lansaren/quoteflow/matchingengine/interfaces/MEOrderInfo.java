package lansaren.quoteflow.matchingengine.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;

import rtmath.containers.BinaryAsciiString;

/**
 * Interface abstracting access to the matching engine internal order representation.
 */
public interface MEOrderInfo {

    /**
     * Retrieves current limit price.
     * @return order price
     */
    @Decimal
    long getPrice();

    /**
     * Remaining quantity of the order not executed.
     * @return order quantity
     */
    @Decimal
    long getRemainingQuantity();

    /**
     * Retrieves cumulative quantity of the order, that was executed.
     * @return cumulative quantity
     */
    @Decimal
    long getCumulativeQuantity();

    /**
     * Retrieves average price for this order, calculated on weights of executed quantity.
     * @return average price
     */
    @Decimal
    long getAveragePrice();

    /**
     * Retrieves order side.
     * @return order side
     */
    Side getSide();

    /**
     * Retrieves orderId identifier of the order in the matching engine.
     * @return order identifier
     */
    BinaryAsciiString getOrderId();

    /**
     * Retrieves external orderId identifier of the order, which was provided
     * by client, routed this order.
     * E.g. in case of FIX this is a Tag 11 value.
     * @return external order identifier
     */
    BinaryAsciiString getExternalOrderId();

    /**
     * ID of the origin (i.e. source) of this order.
     * @return origin identifier
     */
    long getSourceId();

    /**
     *
     * Retrieves order type.
     * @return order type
     */
    OrderType getOrderType();

    /**
     *
     * Retrieves order sequence id.
     * @return sequence number
     */
    long getSequenceNo();

    /**
     * Retrieves ID of the order that triggered the matching,
     * which is also present in all related trades.
     *
     * Basically, it is the ID of the order that initiated matching and caused the order
     * affected by this match to become partially filled/filled/etc.
     *
     * If ID is null then the order itself initiated matching
     * and no specific counter party is known.
     *
     * If the ID is not null then it should always point to the opposite side of the market.
     * @return linked to
     */
    BinaryAsciiString getLinkedOrderId();

    /**
     * linking orders.
     *
     * @param order linked order
     * @return true if linked
     */
    boolean linkWithOrder(MEOrderInfo order);
}
