// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request about one order.
package lansaren.timebase.api.messages.trade;

public interface OrderRequestInterface extends OrderRequestInfo, TradeApiRequestInterface {
    void setOrderId(CharSequence value);

    void setExchangeId(long value);

    void setAccount(CharSequence value);

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setClearingAccount(CharSequence value);

    void setTraderGroup(CharSequence value);
}
