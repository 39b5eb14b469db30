// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of an event sent back by a trading venue.
package lansaren.timebase.api.messages.trade;

public interface TradeApiEventInfo extends TradeApiMessageInfo {
    TradeApiEventInfo clone();
}
