// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): how a level-three entry changes a quote.
package lansaren.timebase.api.messages;

public enum QuoteUpdateAction {
    CANCEL,
    MODIFY,
    REPLACE
}
