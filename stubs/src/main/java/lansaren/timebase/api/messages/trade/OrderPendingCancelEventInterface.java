// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the venue received a cancel request and has not acted on it yet.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingCancelEventInterface extends OrderPendingCancelEventInfo, OrderEventInterface {
    void setRequestId(CharSequence value);

    void setReason(CharSequence value);
}
