// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that the current state of an order, sent on request.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();

    boolean hasOriginalOrderId();
}
