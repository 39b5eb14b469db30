// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that a new order was rejected.
package lansaren.timebase.api.messages.trade;

public interface OrderRejectEventInterface extends OrderRejectEventInfo, OrderEventInterface {
    void setReason(CharSequence value);

    void setVendorRejectCode(int value);

    void setLansarenRejectCode(int value);
}
