// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that a new order was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderRejectEventInfo extends OrderEventInfo {
    CharSequence getReason();

    boolean hasReason();

    int getVendorRejectCode();

    int getLansarenRejectCode();
}
