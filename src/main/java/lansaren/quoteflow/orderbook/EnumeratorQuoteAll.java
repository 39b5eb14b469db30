package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.QuoteEnumerateTypeByHide;

import java.util.Iterator;

/**
 * Cursor over the book's allQuotes list, covering either every quote or only unhidden ones, as
 * _type selects.
 */
class EnumeratorQuoteAll implements Iterator<OrderBookQuote> {
    ExchangeOrderBook exchangeOrderBook;
    QuoteEnumerateTypeByHide _type;
    int index;
    int count;
    int keyInAllQuotes;

    @Override
    public boolean hasNext() {
        // No lookahead: this reports true until count quotes have been yielded, so count must not
        // exceed the number of quotes of the chosen type.
        if (index == count - 1)
            return false;
        else
            return true;
    }

    @Override
    public OrderBookQuote next() {
        moveNext();
        return getCurrent();
    }

    public int getCount() {
        return count;
    }

    public OrderBookQuote getCurrent() {

        return exchangeOrderBook.allQuotes.getElementByKey(keyInAllQuotes);
    }

    boolean moveNext() {
        if (index == count - 1)
            return false;
        if (index == -1) {
            // UNHIDDEN starts from the book's stored key of the first unhidden quote; the loop
            // below still skips hidden ones.
            if (_type == QuoteEnumerateTypeByHide.UNHIDDEN)
                keyInAllQuotes = exchangeOrderBook.keyInAllQuotesOfFirstUnhiden;
            else
                keyInAllQuotes = exchangeOrderBook.allQuotes.getFirstKey();
        }
        else
            keyInAllQuotes = exchangeOrderBook.allQuotes.next(keyInAllQuotes);
        if (_type == QuoteEnumerateTypeByHide.UNHIDDEN) {
            // This loop has no end-of-list check and relies on count.
            while (exchangeOrderBook.allQuotes.getElementByKey(keyInAllQuotes).getIsHidden())
                keyInAllQuotes = exchangeOrderBook.allQuotes.next(keyInAllQuotes);
        }
        index++;
        return true;
    }

    boolean movePrev() {
        // index 0 is the first quote, so there is nothing before it.
        if (index == 0)
            return false;
        keyInAllQuotes = exchangeOrderBook.allQuotes.prev(keyInAllQuotes);
        if (_type == QuoteEnumerateTypeByHide.UNHIDDEN) {
            while (exchangeOrderBook.allQuotes.getElementByKey(keyInAllQuotes).isHidden)
                keyInAllQuotes = exchangeOrderBook.allQuotes.prev(keyInAllQuotes);
        }
        index--;
        return true;
    }

    public void init(ExchangeOrderBook _exchangeOrderBook, int k, QuoteEnumerateTypeByHide type) {
        exchangeOrderBook = _exchangeOrderBook;
        count = k;
        _type = type;
        reset();
    }

    public void reset() {
        index = -1;
        keyInAllQuotes = -1;
    }
}
