// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request to cancel all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public class OrderMassCancelRequest extends TradeApiMessage implements OrderMassCancelRequestInterface {
    private CharSequence requestId;
    private CharSequence account;
    private CharSequence traderId;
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
        account = null;
        traderId = null;
        reason = null;
    }

    @Override
    public OrderMassCancelRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderMassCancelRequestInfo) {
            OrderMassCancelRequestInfo s = (OrderMassCancelRequestInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            account = copyText(account, s.getAccount());
            traderId = copyText(traderId, s.getTraderId());
            reason = copyText(reason, s.getReason());
        } else {
            requestId = null;
            account = null;
            traderId = null;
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
        if (hasAccount()) {
            sb.append(" account=").append(account);
        }
        if (hasTraderId()) {
            sb.append(" traderId=").append(traderId);
        }
        if (hasReason()) {
            sb.append(" reason=").append(reason);
        }
        return sb;
    }

    @Override
    public OrderMassCancelRequest clone() {
        return new OrderMassCancelRequest().copyFrom(this);
    }
}
