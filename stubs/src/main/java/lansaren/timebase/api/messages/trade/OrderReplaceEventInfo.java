// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that an order was replaced by a new one.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();

    boolean hasOriginalOrderId();

    OrderType getOrderType();
}
