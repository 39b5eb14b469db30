// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): which side started a trade.
package lansaren.timebase.api.messages;

public enum AggressorSide {
    BUY,
    SELL
}
