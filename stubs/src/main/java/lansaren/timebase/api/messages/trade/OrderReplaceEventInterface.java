// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that an order was replaced by a new one.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceEventInterface extends OrderReplaceEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence value);

    void setOrderType(OrderType value);
}
