// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request to cancel an order.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRequestInterface extends OrderCancelRequestInfo, OrderRequestInterface {
    void setRequestId(CharSequence value);

    void nullifyRequestId();

    void setExternalOrderId(CharSequence value);

    void nullifyExternalOrderId();

    void setCorrelationOrderId(CharSequence value);

    void nullifyCorrelationOrderId();

    void setReason(CharSequence value);

    void nullifyReason();
}
