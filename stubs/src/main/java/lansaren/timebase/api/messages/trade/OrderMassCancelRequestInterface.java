// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request to cancel all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public interface OrderMassCancelRequestInterface extends OrderMassCancelRequestInfo, TradeApiRequestInterface {
    void setRequestId(CharSequence value);

    void setAccount(CharSequence value);

    void setTraderId(CharSequence value);

    void setReason(CharSequence value);
}
