// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the venue received a replace request and has not acted on it yet.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingReplaceEventInterface extends OrderPendingReplaceEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence value);
}
