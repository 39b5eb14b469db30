// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that an earlier trade report was canceled.
package lansaren.timebase.api.messages.trade;

public class OrderTradeCancelEvent extends OrderEvent implements OrderTradeCancelEventInterface {
    private CharSequence referenceEventId;

    @Override
    public CharSequence getReferenceEventId() {
        return referenceEventId;
    }

    @Override
    public boolean hasReferenceEventId() {
        return referenceEventId != null;
    }

    @Override
    public void setReferenceEventId(CharSequence value) {
        referenceEventId = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        referenceEventId = null;
    }

    @Override
    public OrderTradeCancelEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderTradeCancelEventInfo) {
            OrderTradeCancelEventInfo s = (OrderTradeCancelEventInfo) source;
            referenceEventId = copyText(referenceEventId, s.getReferenceEventId());
        } else {
            referenceEventId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasReferenceEventId()) {
            sb.append(" referenceEventId=").append(referenceEventId);
        }
        return sb;
    }

    @Override
    public OrderTradeCancelEvent clone() {
        return new OrderTradeCancelEvent().copyFrom(this);
    }
}
