// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request sent to a trading venue.
package lansaren.timebase.api.messages.trade;

public interface TradeApiRequestInterface extends TradeApiRequestInfo, TradeApiMessageInterface {
}
