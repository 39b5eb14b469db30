// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request for the status of one order.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusRequestInterface extends OrderStatusRequestInfo, TradeApiRequestInterface {
    void setRequestId(CharSequence value);

    void setOrderId(CharSequence value);

    void setExternalOrderId(CharSequence value);

    void setCorrelationOrderId(CharSequence value);

    void setAccount(CharSequence value);

    void setTraderId(CharSequence value);
}
