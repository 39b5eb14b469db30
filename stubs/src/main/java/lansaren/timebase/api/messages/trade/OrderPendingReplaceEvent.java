// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the venue received a replace request and has not acted on it yet.
package lansaren.timebase.api.messages.trade;

public class OrderPendingReplaceEvent extends OrderEvent implements OrderPendingReplaceEventInterface {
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
    public OrderPendingReplaceEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderPendingReplaceEventInfo) {
            OrderPendingReplaceEventInfo s = (OrderPendingReplaceEventInfo) source;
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
    public OrderPendingReplaceEvent clone() {
        return new OrderPendingReplaceEvent().copyFrom(this);
    }
}
