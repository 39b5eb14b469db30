// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that an earlier trade report was canceled.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCancelEventInfo extends OrderEventInfo {
    CharSequence getReferenceEventId();

    boolean hasReferenceEventId();
}
