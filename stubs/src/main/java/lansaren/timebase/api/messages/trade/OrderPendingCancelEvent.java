// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the venue received a cancel request and has not acted on it yet.
package lansaren.timebase.api.messages.trade;

public class OrderPendingCancelEvent extends OrderEvent implements OrderPendingCancelEventInterface {
    private CharSequence requestId;
    private CharSequence reason;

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
    public void nullify() {
        super.nullify();
        requestId = null;
        reason = null;
    }

    @Override
    public OrderPendingCancelEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderPendingCancelEventInfo) {
            OrderPendingCancelEventInfo s = (OrderPendingCancelEventInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            reason = copyText(reason, s.getReason());
        } else {
            requestId = null;
            reason = null;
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
        return sb;
    }

    @Override
    public OrderPendingCancelEvent clone() {
        return new OrderPendingCancelEvent().copyFrom(this);
    }
}
