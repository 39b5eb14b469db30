/*
 * Keeps one PriceSizeExchangeBook per exchange id, created on first request and reused afterwards.
 */
package lansaren.quoteflow.utils;

import lansaren.util.collections.generated.LongToObjectHashMap;

public class PriceSizeBook {
    //key: exchangeId, value: price book of that exchange
    private LongToObjectHashMap<PriceSizeExchangeBook> exchanges = new LongToObjectHashMap<PriceSizeExchangeBook>();

    /**
     * Never returns null: an unknown exchange id gets an empty book that is stored, so later calls
     * return that same instance.
     */
    public PriceSizeExchangeBook getExchange(long exchangeId) {
        PriceSizeExchangeBook exchangeBook = exchanges.get(exchangeId, null);
        if (exchangeBook == null) {
            exchangeBook = new PriceSizeExchangeBook();
            exchanges.put(exchangeId, exchangeBook);
        }
        return exchangeBook;
    }

}
