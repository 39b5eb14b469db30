// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): the book side of a quote.
package lansaren.timebase.api.messages;

public enum QuoteSide {
    BID,
    ASK
}
