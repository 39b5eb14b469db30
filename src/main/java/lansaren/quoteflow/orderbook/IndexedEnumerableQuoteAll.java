package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.QuoteEnumerateTypeByHide;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Read-only view over the first count quotes of an ExchangeOrderBook's allQuotes list, in the
 * order of their last change, covering every quote or only unhidden ones. Every mutator throws
 * UnsupportedOperationException.
 */
class IndexedEnumerableQuoteAll extends AbstractCollection<OrderBookQuote> {
    ExchangeOrderBook exchangeOrderBook;
    QuoteEnumerateTypeByHide _type;
    int count;

    public void init(int k, ExchangeOrderBook _exchangeOrderBook, QuoteEnumerateTypeByHide type) {
        count = k;
        exchangeOrderBook = _exchangeOrderBook;
        _type = type;
    }

    @Override
    public Iterator<OrderBookQuote> iterator() {
        EnumeratorQuoteAll enumeratorQuoteAll = new EnumeratorQuoteAll();
        enumeratorQuoteAll.init(exchangeOrderBook, count, _type);
        return enumeratorQuoteAll;
    }

    @Override
    public int size() {
        return count;
    }
}
