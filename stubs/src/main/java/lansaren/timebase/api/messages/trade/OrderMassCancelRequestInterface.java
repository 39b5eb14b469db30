// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request to cancel all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public interface OrderMassCancelRequestInterface extends OrderMassCancelRequestInfo, TradeApiRequestInterface {
    void setRequestId(CharSequence value);

    void nullifyRequestId();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setReason(CharSequence value);

    void nullifyReason();
}
