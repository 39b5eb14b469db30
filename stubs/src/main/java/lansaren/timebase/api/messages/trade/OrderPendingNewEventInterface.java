// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the venue received a new order and has not accepted it yet.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingNewEventInterface extends OrderPendingNewEventInfo, OrderEventInterface {
}
