// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that a cancel request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRejectEventInterface extends OrderCancelRejectEventInfo, OrderEventInterface {
    void setRequestId(CharSequence value);

    void setReason(CharSequence value);

    void setVendorRejectCode(int value);

    void setLansarenRejectCode(int value);
}
