// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that a cancel request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRejectEventInfo extends OrderEventInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getReason();

    boolean hasReason();

    int getVendorRejectCode();

    int getLansarenRejectCode();
}
