// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that a replace request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRejectEventInterface extends OrderReplaceRejectEventInfo, OrderEventInterface {
    void setOriginalOrderId(CharSequence value);

    void nullifyOriginalOrderId();

    void setReason(CharSequence value);

    void nullifyReason();

    void setVendorRejectCode(int value);

    void nullifyVendorRejectCode();

    void setLansarenRejectCode(int value);

    void nullifyLansarenRejectCode();
}
