// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that a cancel request was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRejectEventInterface extends OrderCancelRejectEventInfo, OrderEventInterface {
    void setRequestId(CharSequence value);

    void nullifyRequestId();

    void setReason(CharSequence value);

    void nullifyReason();

    void setVendorRejectCode(int value);

    void nullifyVendorRejectCode();

    void setLansarenRejectCode(int value);

    void nullifyLansarenRejectCode();
}
