// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that an order was canceled.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelEventInfo extends OrderEventInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getReason();

    boolean hasReason();

    CancelType getCancelType();
}
