// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that the venue received a cancel request and has not acted on it yet.
package lansaren.timebase.api.messages.trade;

public interface OrderPendingCancelEventInfo extends OrderEventInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getReason();

    boolean hasReason();
}
