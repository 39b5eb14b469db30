// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that a replace request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRejectEventInterface extends OrderReplaceRejectEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence value);

    void setReason(CharSequence value);

    void setVendorRejectCode(int value);

    void setLansarenRejectCode(int value);
}
