// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the current state of an order, sent on request.
package lansaren.timebase.api.messages.trade;

public class OrderStatusEvent extends OrderEvent implements OrderStatusEventInterface {
    private CharSequence originalOrderId;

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
    public void nullify() {
        super.nullify();
        originalOrderId = null;
    }

    @Override
    public OrderStatusEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderStatusEventInfo) {
            OrderStatusEventInfo s = (OrderStatusEventInfo) source;
            originalOrderId = copyText(originalOrderId, s.getOriginalOrderId());
        } else {
            originalOrderId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOriginalOrderId()) {
            sb.append(" originalOrderId=").append(originalOrderId);
        }
        return sb;
    }

    @Override
    public OrderStatusEvent clone() {
        return new OrderStatusEvent().copyFrom(this);
    }
}
