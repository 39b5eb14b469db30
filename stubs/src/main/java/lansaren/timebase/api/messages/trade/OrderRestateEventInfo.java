// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that the venue changed an order on its own.
package lansaren.timebase.api.messages.trade;

public interface OrderRestateEventInfo extends OrderEventInfo {
    OrderType getOrderType();

    OrderRestateReasonType getExecRestatementReason();
}
