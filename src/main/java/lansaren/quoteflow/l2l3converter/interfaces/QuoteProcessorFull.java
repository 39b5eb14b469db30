/*
 * Looks up the processor for one exchange by its id.
 */
package lansaren.quoteflow.l2l3converter.interfaces;

public interface QuoteProcessorFull {
    public QuoteProcessorExchange getExchangeQuoteProcessor(long exchangeId);
}
