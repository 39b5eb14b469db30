// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that a replace request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRejectEventInfo extends OrderEventInfo {
    CharSequence getOriginalOrderId();

    boolean hasOriginalOrderId();

    CharSequence getReason();

    boolean hasReason();

    int getVendorRejectCode();

    int getLansarenRejectCode();
}
