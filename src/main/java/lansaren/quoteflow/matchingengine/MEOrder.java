/*
 * Mutable, pooled order record that the matching engine exposes through MEOrderInfo. initOrder
 * overwrites identity, quantities, flags and attributes, so a recycled instance can be set up
 * without new allocation. Status is not stored; it is computed from remaining and cumulative
 * quantities. Two orders with the same linkage type can be paired by writing each other's external
 * id into linkedOrderId.
 */
package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.matchingengine.interfaces.MEOrderInfo;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.BinaryAsciiString;

class MEOrder implements MEOrderInfo{
    @Decimal long price;
    @Decimal long secondaryPrice;
    @Decimal long remainingQuantity;
    @Decimal long cumulativeQuantity;
    @Decimal long averagePrice;
    @Decimal long averageOpenPrice;
    @Decimal long reservedBalance;
    Side side;
    /**
     * String buffers are allocated once and refilled in place by BinaryArrayUtils.assign, so each
     * pooled order keeps its own buffers across reuse.
     */
    BinaryAsciiString clientOrderId = new BinaryAsciiString();
    BinaryAsciiString orderId = new BinaryAsciiString();
    BinaryAsciiString relatedOrderId = new BinaryAsciiString();
    BinaryAsciiString traderId = new BinaryAsciiString();
    BinaryAsciiString accountId = new BinaryAsciiString();
    boolean isPostOnly;
    long sourceId;
    OrderType orderType;
    long orderNumber;
    boolean isGTD;
    /**
     * initOrder sets both indexes to -1.
     */
    long GTDIndexInTimeProvider;
    long waitingIndexInTimeProvider;
    long expireTime;
    BinaryAsciiString linkedOrderId = new BinaryAsciiString();
    LinkageType linkageType = LinkageType.NO_LINKAGE;
    TimeInForce timeInForce;
    ObjectArrayList<CustomAttributeInfo> attributes = new ObjectArrayList<>();

    /**
     * Remaining quantity is checked first. Remaining 0 with cumulative 5 gives COMPLETELY_FILLED;
     * remaining 5 with cumulative 0 gives NEW; remaining 3 with cumulative 2 gives
     * PARTIALLY_FILLED. A negative remaining also counts as completely filled.
     */
    OrderStatus getOrderStatus(){
        if (Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO))
            return OrderStatus.COMPLETELY_FILLED;
        if (Decimal64Utils.isZero(cumulativeQuantity))
            return OrderStatus.NEW;
        return OrderStatus.PARTIALLY_FILLED;
    }

    /**
     * Returns this, so taking an order from the pool and setting it up fit in one expression. The
     * quantity becomes remainingQuantity and cumulativeQuantity restarts at zero.
     */
    MEOrder initOrder(@Decimal long price,
                      @Decimal long quantity,
                      Side side,
                      CharSequence clientOrderId,
                      CharSequence orderId,
                      CharSequence traderId,
                      CharSequence accountId,
                      long sourceId,
                      OrderType orderType,
                      long orderNumber,
                      long expireTime){
        this.price = price;
        remainingQuantity = quantity;
        cumulativeQuantity = Decimal64Utils.ZERO;
        // Starts at positive infinity until a caller assigns a real balance.
        reservedBalance = Decimal64Utils.POSITIVE_INFINITY;
        this.side = side;
        BinaryArrayUtils.assign(this.clientOrderId, clientOrderId);
        BinaryArrayUtils.assign(this.orderId, orderId);
        BinaryArrayUtils.assign(this.traderId, traderId);
        BinaryArrayUtils.assign(this.accountId, accountId);
        // An empty linked id is what lets linkWithOrder accept a new link for this order.
        BinaryArrayUtils.assign(this.linkedOrderId, "");
        this.sourceId = sourceId;
        this.orderType = orderType;
        this.orderNumber = orderNumber;
        this.expireTime = expireTime;
        isGTD = false;
        GTDIndexInTimeProvider = -1;
        waitingIndexInTimeProvider = -1;
        isPostOnly = false;
        linkageType = LinkageType.NO_LINKAGE;
        attributes.clear();
        return this;
    }

    @Decimal
    @Override
    public long getPrice() {
        return price;
    }

    @Decimal
    @Override
    public long getRemainingQuantity() {
        return remainingQuantity;
    }

    @Decimal
    @Override
    public long getCumulativeQuantity() {
        return cumulativeQuantity;
    }

    @Decimal
    @Override
    public long getAveragePrice() {
        return averagePrice;
    }

    @Override
    public Side getSide(){
        return side;
    }

    /**
     * getOrderId returns clientOrderId, while getExternalOrderId returns the orderId field.
     */
    @Override
    public BinaryAsciiString getOrderId() {
        return clientOrderId;
    }

    @Override
    public BinaryAsciiString getExternalOrderId() {
        return orderId;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    /**
     * orderNumber serves as the sequence number both comparators use to break price ties.
     */
    @Override
    public long getSequenceNo() {
        return orderNumber;
    }

    @Override
    public BinaryAsciiString getLinkedOrderId() {
        return linkedOrderId;
    }

    /**
     * Links only when this order has no link yet and both orders share a linkageType; each then
     * stores the other's external id. For example, A and B both at NO_LINKAGE with A unlinked: A
     * gets B's id, B gets A's id, and the call returns true, while a second call on A returns
     * false. Only this order's link is checked. The cast throws for any MEOrderInfo that is not an
     * MEOrder.
     */
    @Override
    public boolean linkWithOrder(MEOrderInfo other){
        MEOrder otherOrder = (MEOrder)other;
        if (linkedOrderId.length() == 0 && otherOrder.linkageType == linkageType){
            BinaryArrayUtils.assign(otherOrder.linkedOrderId, getExternalOrderId());
            BinaryArrayUtils.assign(linkedOrderId, otherOrder.getExternalOrderId());
            return true;
        }
        return false;
    }

}
