// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): type of an order.
package lansaren.timebase.api.messages.trade;

public enum OrderType {
    MARKET,
    LIMIT,
    STOP,
    STOP_LIMIT
}
