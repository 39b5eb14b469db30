// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request about one order.
package lansaren.timebase.api.messages.trade;

/**
 * Unset values: null for objects, Long.MIN_VALUE for the exchange id.
 */
public abstract class OrderRequest extends TradeApiMessage implements OrderRequestInterface {
    private CharSequence orderId;
    private long exchangeId = Long.MIN_VALUE;
    private CharSequence account;
    private CharSequence traderId;
    private CharSequence clearingAccount;
    private CharSequence traderGroup;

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
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public boolean hasExchangeId() {
        return exchangeId != Long.MIN_VALUE;
    }

    @Override
    public void setExchangeId(long value) {
        exchangeId = value;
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
    public void nullifyTraderId() {
        traderId = null;
    }

    @Override
    public CharSequence getClearingAccount() {
        return clearingAccount;
    }

    @Override
    public boolean hasClearingAccount() {
        return clearingAccount != null;
    }

    @Override
    public void setClearingAccount(CharSequence value) {
        clearingAccount = value;
    }

    @Override
    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    @Override
    public boolean hasTraderGroup() {
        return traderGroup != null;
    }

    @Override
    public void setTraderGroup(CharSequence value) {
        traderGroup = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        orderId = null;
        exchangeId = Long.MIN_VALUE;
        account = null;
        traderId = null;
        clearingAccount = null;
        traderGroup = null;
    }

    @Override
    public OrderRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderRequestInfo) {
            OrderRequestInfo s = (OrderRequestInfo) source;
            orderId = copyText(orderId, s.getOrderId());
            exchangeId = s.getExchangeId();
            account = copyText(account, s.getAccount());
            traderId = copyText(traderId, s.getTraderId());
            clearingAccount = copyText(clearingAccount, s.getClearingAccount());
            traderGroup = copyText(traderGroup, s.getTraderGroup());
        } else {
            orderId = null;
            exchangeId = Long.MIN_VALUE;
            account = null;
            traderId = null;
            clearingAccount = null;
            traderGroup = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOrderId()) {
            sb.append(" orderId=").append(orderId);
        }
        if (hasExchangeId()) {
            sb.append(" exchangeId=").append(exchangeId);
        }
        if (hasAccount()) {
            sb.append(" account=").append(account);
        }
        if (hasTraderId()) {
            sb.append(" traderId=").append(traderId);
        }
        if (hasClearingAccount()) {
            sb.append(" clearingAccount=").append(clearingAccount);
        }
        if (hasTraderGroup()) {
            sb.append(" traderGroup=").append(traderGroup);
        }
        return sb;
    }

    @Override
    public abstract OrderRequest clone();
}
