// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request for the status of all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public class OrderMassStatusRequest extends TradeApiMessage implements OrderMassStatusRequestInterface {
    private CharSequence account;
    private CharSequence traderId;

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
        account = null;
        traderId = null;
    }

    @Override
    public OrderMassStatusRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderMassStatusRequestInfo) {
            OrderMassStatusRequestInfo s = (OrderMassStatusRequestInfo) source;
            account = copyText(account, s.getAccount());
            traderId = copyText(traderId, s.getTraderId());
        } else {
            account = null;
            traderId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasAccount()) {
            sb.append(" account=").append(account);
        }
        if (hasTraderId()) {
            sb.append(" traderId=").append(traderId);
        }
        return sb;
    }

    @Override
    public OrderMassStatusRequest clone() {
        return new OrderMassStatusRequest().copyFrom(this);
    }
}
