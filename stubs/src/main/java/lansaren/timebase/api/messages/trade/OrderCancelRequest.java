// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request to cancel an order.
package lansaren.timebase.api.messages.trade;

public class OrderCancelRequest extends OrderRequest implements OrderCancelRequestInterface {
    private CharSequence requestId;
    private CharSequence externalOrderId;
    private CharSequence correlationOrderId;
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
    public CharSequence getExternalOrderId() {
        return externalOrderId;
    }

    @Override
    public boolean hasExternalOrderId() {
        return externalOrderId != null;
    }

    @Override
    public void setExternalOrderId(CharSequence value) {
        externalOrderId = value;
    }

    @Override
    public CharSequence getCorrelationOrderId() {
        return correlationOrderId;
    }

    @Override
    public boolean hasCorrelationOrderId() {
        return correlationOrderId != null;
    }

    @Override
    public void setCorrelationOrderId(CharSequence value) {
        correlationOrderId = value;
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
        externalOrderId = null;
        correlationOrderId = null;
        reason = null;
    }

    @Override
    public OrderCancelRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderCancelRequestInfo) {
            OrderCancelRequestInfo s = (OrderCancelRequestInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            externalOrderId = copyText(externalOrderId, s.getExternalOrderId());
            correlationOrderId = copyText(correlationOrderId, s.getCorrelationOrderId());
            reason = copyText(reason, s.getReason());
        } else {
            requestId = null;
            externalOrderId = null;
            correlationOrderId = null;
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
        if (hasExternalOrderId()) {
            sb.append(" externalOrderId=").append(externalOrderId);
        }
        if (hasCorrelationOrderId()) {
            sb.append(" correlationOrderId=").append(correlationOrderId);
        }
        if (hasReason()) {
            sb.append(" reason=").append(reason);
        }
        return sb;
    }

    @Override
    public OrderCancelRequest clone() {
        return new OrderCancelRequest().copyFrom(this);
    }
}
