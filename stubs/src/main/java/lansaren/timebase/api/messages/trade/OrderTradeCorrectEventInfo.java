// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that an earlier trade report was corrected.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCorrectEventInfo extends OrderEventInfo {
    CharSequence getReferenceEventId();

    boolean hasReferenceEventId();
}
