// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request for the status of all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public interface OrderMassStatusRequestInterface extends OrderMassStatusRequestInfo, TradeApiRequestInterface {
    void setAccount(CharSequence value);

    void setTraderId(CharSequence value);
}
