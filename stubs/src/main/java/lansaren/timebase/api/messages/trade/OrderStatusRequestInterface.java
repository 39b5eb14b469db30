// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request for the status of one order.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusRequestInterface extends OrderStatusRequestInfo, TradeApiRequestInterface {
    void setRequestId(CharSequence value);

    void nullifyRequestId();

    void setOrderId(CharSequence value);

    void nullifyOrderId();

    void setExternalOrderId(CharSequence value);

    void nullifyExternalOrderId();

    void setCorrelationOrderId(CharSequence value);

    void nullifyCorrelationOrderId();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setTraderId(CharSequence value);

    void nullifyTraderId();
}
