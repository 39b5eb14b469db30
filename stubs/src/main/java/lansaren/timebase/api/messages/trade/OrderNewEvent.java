// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the venue accepted a new order.
package lansaren.timebase.api.messages.trade;

public class OrderNewEvent extends OrderEvent implements OrderNewEventInterface {
    @Override
    public OrderNewEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        return this;
    }

    @Override
    public OrderNewEvent clone() {
        return new OrderNewEvent().copyFrom(this);
    }
}
