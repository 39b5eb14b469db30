// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request to cancel an order.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRequestInterface extends OrderCancelRequestInfo, OrderRequestInterface {
    void setRequestId(CharSequence value);

    void setExternalOrderId(CharSequence value);

    void setCorrelationOrderId(CharSequence value);

    void setReason(CharSequence value);
}
