// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that an order was canceled.
package lansaren.timebase.api.messages.trade;

public class OrderCancelEvent extends OrderEvent implements OrderCancelEventInterface {
    private CharSequence requestId;
    private CharSequence reason;
    private CancelType cancelType;

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    @Override
    public boolean hasRequestId() {
        return requestId != null;
    }

    @Override
    public void setRequestId(CharSequence value) {
        requestId = value;
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    @Override
    public boolean hasReason() {
        return reason != null;
    }

    @Override
    public void setReason(CharSequence value) {
        reason = value;
    }

    @Override
    public void nullifyReason() {
        reason = null;
    }

    @Override
    public CancelType getCancelType() {
        return cancelType;
    }

    @Override
    public void setCancelType(CancelType value) {
        cancelType = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        requestId = null;
        reason = null;
        cancelType = null;
    }

    @Override
    public OrderCancelEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderCancelEventInfo) {
            OrderCancelEventInfo s = (OrderCancelEventInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            reason = copyText(reason, s.getReason());
            cancelType = s.getCancelType();
        } else {
            requestId = null;
            reason = null;
            cancelType = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasRequestId()) {
            sb.append(" requestId=").append(requestId);
        }
        if (hasReason()) {
            sb.append(" reason=").append(reason);
        }
        if (cancelType != null) {
            sb.append(" cancelType=").append(cancelType);
        }
        return sb;
    }

    @Override
    public OrderCancelEvent clone() {
        return new OrderCancelEvent().copyFrom(this);
    }
}
