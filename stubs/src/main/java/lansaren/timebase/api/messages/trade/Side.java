// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): side of an order.
package lansaren.timebase.api.messages.trade;

public enum Side {
    BUY,
    SELL,
    SELL_SHORT,
    SELL_SHORT_EXEMPT
}
