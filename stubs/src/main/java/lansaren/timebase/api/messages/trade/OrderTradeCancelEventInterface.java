// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that an earlier trade report was canceled.
package lansaren.timebase.api.messages.trade;

public interface OrderTradeCancelEventInterface extends OrderTradeCancelEventInfo, OrderEventInterface {
    void setReferenceEventId(CharSequence value);
}
