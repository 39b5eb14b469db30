// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that an earlier trade report was corrected.
package lansaren.timebase.api.messages.trade;

public class OrderTradeCorrectEvent extends OrderEvent implements OrderTradeCorrectEventInterface {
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
    public OrderTradeCorrectEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderTradeCorrectEventInfo) {
            OrderTradeCorrectEventInfo s = (OrderTradeCorrectEventInfo) source;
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
    public OrderTradeCorrectEvent clone() {
        return new OrderTradeCorrectEvent().copyFrom(this);
    }
}
