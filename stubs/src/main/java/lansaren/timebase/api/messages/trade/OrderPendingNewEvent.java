// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the venue received a new order and has not accepted it yet.
package lansaren.timebase.api.messages.trade;

public class OrderPendingNewEvent extends OrderEvent implements OrderPendingNewEventInterface {
    @Override
    public OrderPendingNewEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        return this;
    }

    @Override
    public OrderPendingNewEvent clone() {
        return new OrderPendingNewEvent().copyFrom(this);
    }
}
