// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request sent to a trading venue.
package lansaren.timebase.api.messages.trade;

public interface TradeApiRequestInfo extends TradeApiMessageInfo {
    TradeApiRequestInfo clone();
}
