// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request to replace an order by a new one.
package lansaren.timebase.api.messages.trade;

public class OrderReplaceRequest extends OrderEntryRequest implements OrderReplaceRequestInterface {
    private CharSequence originalOrderId;
    private CharSequence externalOrderId;
    private CharSequence correlationOrderId;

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
    public void nullify() {
        super.nullify();
        originalOrderId = null;
        externalOrderId = null;
        correlationOrderId = null;
    }

    @Override
    public OrderReplaceRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderReplaceRequestInfo) {
            OrderReplaceRequestInfo s = (OrderReplaceRequestInfo) source;
            originalOrderId = copyText(originalOrderId, s.getOriginalOrderId());
            externalOrderId = copyText(externalOrderId, s.getExternalOrderId());
            correlationOrderId = copyText(correlationOrderId, s.getCorrelationOrderId());
        } else {
            originalOrderId = null;
            externalOrderId = null;
            correlationOrderId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOriginalOrderId()) {
            sb.append(" originalOrderId=").append(originalOrderId);
        }
        if (hasExternalOrderId()) {
            sb.append(" externalOrderId=").append(externalOrderId);
        }
        if (hasCorrelationOrderId()) {
            sb.append(" correlationOrderId=").append(correlationOrderId);
        }
        return sb;
    }

    @Override
    public OrderReplaceRequest clone() {
        return new OrderReplaceRequest().copyFrom(this);
    }
}
