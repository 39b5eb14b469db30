// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): why an order was restated.
package lansaren.timebase.api.messages.trade;

public enum OrderRestateReasonType {
    MARKET_OR_EXCHANGE_OPTION
}
