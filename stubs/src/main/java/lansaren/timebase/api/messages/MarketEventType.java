// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): the kind of a legacy market event.
package lansaren.timebase.api.messages;

public enum MarketEventType {
    TRADE
}
