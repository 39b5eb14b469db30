// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the current state of an order, sent on request.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusEventInterface extends OrderStatusEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence value);
}
