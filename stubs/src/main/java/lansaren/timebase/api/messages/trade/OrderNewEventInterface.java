// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the venue accepted a new order.
package lansaren.timebase.api.messages.trade;

public interface OrderNewEventInterface extends OrderNewEventInfo, OrderEventInterface {
}
