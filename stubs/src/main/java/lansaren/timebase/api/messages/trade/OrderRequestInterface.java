// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request about one order.
package lansaren.timebase.api.messages.trade;

public interface OrderRequestInterface extends OrderRequestInfo, TradeApiRequestInterface {
    void setOrderId(CharSequence value);

    void nullifyOrderId();

    void setExchangeId(long value);

    void nullifyExchangeId();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setClearingAccount(CharSequence value);

    void nullifyClearingAccount();

    void setTraderGroup(CharSequence value);

    void nullifyTraderGroup();
}
