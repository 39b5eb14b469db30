package lansaren.quoteflow.orderbook.interfaces;

import java.util.Collection;

/**
 * Allows to look at the order book quotes and it's internal state
 */
public interface OrderBookDebug
{
    /**
     * All below statistics can be correct only if order book fully constructed.
     * After Exchange unhidden order book could have incorrect statistics value... 
     */

    long getTotalInsertCount();
    long getTotalDeleteCount();
    long getTotalUpdateCount();

    /**
     * Failed operations are counted apart from the totals above, per operation kind.
     */
    long getFailedInsertCount();
    long getFailedUpdateCount();
    long getFailedDeleteCount();
    long getSnapshotsCount();

    int getAllQuotesCount();

    /**
     * Counts index containers rather than quotes, so it differs from getAllQuotesCount.
     */
    int getContainersInMainIndexCount();

    /**
     * hidedState selected quotes:
     *  UNHIDDEN - quotes that are unhidden and belong to 
     *      unhidden exchange, and can be used to compose OB
     *  ALL - all quotes
     * @return Collection of quotes ordered by adding time (from old to new)
     */
    Collection<OrderBookQuote> getAllQuotesByTime(QuoteEnumerateTypeByHide hidedState);
}
