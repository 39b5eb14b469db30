// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that an order was canceled.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelEventInterface extends OrderCancelEventInfo, OrderEventInterface {
    void setRequestId(CharSequence value);

    void setReason(CharSequence value);

    void nullifyReason();

    void setCancelType(CancelType value);
}
