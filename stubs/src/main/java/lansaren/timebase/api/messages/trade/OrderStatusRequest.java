// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request for the status of one order.
package lansaren.timebase.api.messages.trade;

public class OrderStatusRequest extends TradeApiMessage implements OrderStatusRequestInterface {
    private CharSequence requestId;
    private CharSequence orderId;
    private CharSequence externalOrderId;
    private CharSequence correlationOrderId;
    private CharSequence account;
    private CharSequence traderId;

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
    public CharSequence getOrderId() {
        return orderId;
    }

    @Override
    public boolean hasOrderId() {
        return orderId != null;
    }

    @Override
    public void setOrderId(CharSequence value) {
        orderId = value;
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
    public CharSequence getAccount() {
        return account;
    }

    @Override
    public boolean hasAccount() {
        return account != null;
    }

    @Override
    public void setAccount(CharSequence value) {
        account = value;
    }

    @Override
    public CharSequence getTraderId() {
        return traderId;
    }

    @Override
    public boolean hasTraderId() {
        return traderId != null;
    }

    @Override
    public void setTraderId(CharSequence value) {
        traderId = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        requestId = null;
        orderId = null;
        externalOrderId = null;
        correlationOrderId = null;
        account = null;
        traderId = null;
    }

    @Override
    public OrderStatusRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderStatusRequestInfo) {
            OrderStatusRequestInfo s = (OrderStatusRequestInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            orderId = copyText(orderId, s.getOrderId());
            externalOrderId = copyText(externalOrderId, s.getExternalOrderId());
            correlationOrderId = copyText(correlationOrderId, s.getCorrelationOrderId());
            account = copyText(account, s.getAccount());
            traderId = copyText(traderId, s.getTraderId());
        } else {
            requestId = null;
            orderId = null;
            externalOrderId = null;
            correlationOrderId = null;
            account = null;
            traderId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasRequestId()) {
            sb.append(" requestId=").append(requestId);
        }
        if (hasOrderId()) {
            sb.append(" orderId=").append(orderId);
        }
        if (hasExternalOrderId()) {
            sb.append(" externalOrderId=").append(externalOrderId);
        }
        if (hasCorrelationOrderId()) {
            sb.append(" correlationOrderId=").append(correlationOrderId);
        }
        if (hasAccount()) {
            sb.append(" account=").append(account);
        }
        if (hasTraderId()) {
            sb.append(" traderId=").append(traderId);
        }
        return sb;
    }

    @Override
    public OrderStatusRequest clone() {
        return new OrderStatusRequest().copyFrom(this);
    }
}
