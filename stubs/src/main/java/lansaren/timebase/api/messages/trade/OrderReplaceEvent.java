// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that an order was replaced by a new one.
package lansaren.timebase.api.messages.trade;

public class OrderReplaceEvent extends OrderEvent implements OrderReplaceEventInterface {
    private CharSequence originalOrderId;
    private OrderType orderType;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    @Override
    public boolean hasOriginalOrderId() {
        return originalOrderId != null;
    }

    @Override
    public void setOriginalOrderId(CharSequence value) {
        originalOrderId = value;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(OrderType value) {
        orderType = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        originalOrderId = null;
        orderType = null;
    }

    @Override
    public OrderReplaceEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderReplaceEventInfo) {
            OrderReplaceEventInfo s = (OrderReplaceEventInfo) source;
            originalOrderId = copyText(originalOrderId, s.getOriginalOrderId());
            orderType = s.getOrderType();
        } else {
            originalOrderId = null;
            orderType = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOriginalOrderId()) {
            sb.append(" originalOrderId=").append(originalOrderId);
        }
        if (orderType != null) {
            sb.append(" orderType=").append(orderType);
        }
        return sb;
    }

    @Override
    public OrderReplaceEvent clone() {
        return new OrderReplaceEvent().copyFrom(this);
    }
}
