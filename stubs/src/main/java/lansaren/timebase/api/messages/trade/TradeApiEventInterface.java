// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of an event sent back by a trading venue.
package lansaren.timebase.api.messages.trade;

public interface TradeApiEventInterface extends TradeApiEventInfo, TradeApiMessageInterface {
}
