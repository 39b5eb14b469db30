/*
 * Filter for getAllQuotesByTime: only unhidden quotes on unhidden exchanges, or all quotes.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum QuoteEnumerateTypeByHide {
    UNHIDDEN,
    ALL
}
