// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): the kind of a trade entry.
package lansaren.timebase.api.messages.universal;

public enum TradeType {
    REGULAR_TRADE,
    AUCTION_CLEARING_PRICE,
    CORRECTION,
    CANCELLATION,
    UNKNOWN
}
