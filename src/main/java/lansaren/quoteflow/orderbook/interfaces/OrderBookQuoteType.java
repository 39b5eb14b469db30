/*
 * Quote classes returned by getQuoteType: tradeable, indicative or implied.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum OrderBookQuoteType {
    TRADEABLE,
    INDICATIVE,
    IMPLIED
}
