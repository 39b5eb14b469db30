// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): state of an order reported by an event.
package lansaren.timebase.api.messages.trade;

public enum OrderStatus {
    PENDING_NEW,
    NEW,
    REJECTED,
    PARTIALLY_FILLED,
    COMPLETELY_FILLED,
    CANCELED,
    REPLACED
}
