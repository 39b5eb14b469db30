// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that the venue changed an order on its own.
package lansaren.timebase.api.messages.trade;

public interface OrderRestateEventInterface extends OrderRestateEventInfo, OrderEventInterface {
    void setOrderType(OrderType value);

    void setExecRestatementReason(OrderRestateReasonType value);
}
