/*
 * Presents the first count quotes of one side of an ExchangeOrderBook as a read-only collection,
 * reading them through enumerators instead of storing them. init must be called before use: it
 * fixes the count and side and resets the cursor that getObjectAt moves step by step. Change
 * detection matches quotes against the side's last changed price and, at exactly that price,
 * against the time of the last change, which tells individual quotes at one level apart. iterator
 * draws enumerators from a pool on the book keyed by the book's timer, and every mutating
 * Collection method throws UnsupportedOperationException.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;

import java.util.Collection;
import java.util.Iterator;

import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.LongObjPair;

class IndexedEnumerableQuote implements OrderBookList<OrderBookQuote> {
    ExchangeOrderBook exchangeOrderBook;

    /**
     * Enumerator most recently returned by iterator; init leaves it untouched because iterator
     * re-initialises whichever pooled instance it hands out.
     */
    EnumeratorQuote enumeratorQuote = new EnumeratorQuote();
    EnumeratorQuote enumeratorForIndexing = new EnumeratorQuote();

    int count;
    /**
     * Position of enumeratorForIndexing as a quote index; -1 means it sits before the first quote.
     */
    int lastIndex;
    /**
     * When set, change checks use the book's side-wide changed flag instead of scanning the listed
     * quotes; init clears it.
     */
    boolean isAll;
    boolean _isAsk;

    public IndexedEnumerableQuote() {
    }

    public boolean getIsChanged() {
        if (isAll)
        {
            if (_isAsk)
                return exchangeOrderBook.isAskChanged;
            else
                return exchangeOrderBook.isBidChanged;
        }
        else
        {
            return getChangesStartWith() != -1;
        }
    }
    /**
     * On the ask side, returns the first index whose price is above the last changed ask price, or
     * equal to it with max(timeOfLastUpdateWithoutDecrease, timeOfLastDecrease) at or after
     * timeOfLastChangeAsk. Example: with a last change at price 100 and time 50, quotes at 100
     * (time 40), 100 (time 55) and 101 give 1, because the first 100 quote predates the change.
     * The bid side mirrors this with lower prices.
     */
    public int getChangesStartWith() {
        if (_isAsk)
        {
            for (int i = 0; i < count; i++) {
                // Each element is cast to OrderBookQuoteInternal, so the enumerator must yield
                // that type; && binds tighter than ||, so the time test applies only at an equal
                // price.
                if (Decimal64Utils.isGreater(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeAsk) ||
                        Decimal64Utils.isEqual(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeAsk) &&
                                Math.max(((OrderBookQuoteInternal) getObjectAt(i)).timeOfLastUpdateWithoutDecrease, ((OrderBookQuoteInternal) getObjectAt(i)).timeOfLastDecrease) >= exchangeOrderBook.timeOfLastChangeAsk) {
                    return i;
                }
            }
            // With no match, isAll reports count, one past the last index, when the side's changed
            // flag is set, and -1 when it is not.
            if (isAll)
            {
                if (!exchangeOrderBook.isAskChanged)
                    return  -1;
                else
                    return count;
            }
            else
                return -1;
        }
        else
        {
            for (int i = 0; i < count; i++) {
                if (Decimal64Utils.isLess(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeBid) ||
                        Decimal64Utils.isEqual(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeBid) &&
                                Math.max(((OrderBookQuoteInternal) getObjectAt(i)).timeOfLastUpdateWithoutDecrease, ((OrderBookQuoteInternal) getObjectAt(i)).timeOfLastDecrease) >= exchangeOrderBook.timeOfLastChangeBid) {
                    return i;
                }
            }
            if (isAll)
            {
                if (!exchangeOrderBook.isBidChanged)
                    return  -1;
                else
                    return count;
            }
            else
                return -1;
        }

    }

    /**
     * Compares element by element through getObjectAt on both lists; as an overload of
     * Object.equals, it is chosen only when the argument's static type is an OrderBookList.
     */
    public boolean equals(OrderBookList<OrderBookQuote> other)
    {
        if (count != other.size())
            return false;
        for (int i = 0; i < count; i++) {
            if (!getObjectAt(i).equals(other.getObjectAt(i)))
                return false;
        }
        return true;
    }
    /**
     * Walks the shared indexing enumerator from lastIndex instead of restarting. Example: from -1,
     * index 3 calls moveNext four times, and a following index 1 calls movePrev twice. Every
     * indexed reader, including contains and toArray, moves this same cursor.
     */
    public OrderBookQuote getObjectAt(int index) {
        if (index - lastIndex >= 0) {
            for (int i = 0; i < index - lastIndex; i++)
                enumeratorForIndexing.moveNext();
            lastIndex = index;
            return enumeratorForIndexing.getCurrent();

        }
        for (int i = 0; i < lastIndex - index; i++)
            enumeratorForIndexing.movePrev();
        lastIndex = index;
        return enumeratorForIndexing.getCurrent();

    }

    /**
     * Only the indexing enumerator is reset here, together with lastIndex = -1, so the cursor and
     * its recorded position agree; enumeratorQuote is prepared by iterator instead.
     */
    public void init(int k, ExchangeOrderBook _exchangeOrderBook, boolean isAsk) {
        count = k;
        isAll = false;
        _isAsk = isAsk;
        exchangeOrderBook = _exchangeOrderBook;
        lastIndex = -1;
        enumeratorForIndexing.init(exchangeOrderBook, count, _isAsk);
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public boolean contains(Object o) {
        for (int i = 0; i < count; i++) {
            if (getObjectAt(i).equals(o))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<OrderBookQuote> iterator() {
        BufferedLinkedList<LongObjPair> quoteEnumeratorList = exchangeOrderBook.orderBook.quoteEnumerators;
        LongObjPair currentIteratorPair;

        // Reuse the oldest pooled enumerator if it was issued before the current timer tick, otherwise allocate a new one
        if (quoteEnumeratorList.getCount() == 0) {
            currentIteratorPair = new LongObjPair();
            currentIteratorPair.setSecond(new EnumeratorQuote());
            quoteEnumeratorList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);
        } else if (quoteEnumeratorList.getFirst().getFirst() < exchangeOrderBook.orderBook.timer) {
            // Enumerators issued before the current timer tick are recycled from the head and
            // moved to the tail, so only the head needs checking on the next call.
            currentIteratorPair = quoteEnumeratorList.getFirst();
            quoteEnumeratorList.removeFirst();
            quoteEnumeratorList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);

        } else {
            // An enumerator stamped with the current tick may still be in use by an earlier
            // caller, so a fresh one is appended instead.
            currentIteratorPair = new LongObjPair();
            currentIteratorPair.setSecond(new EnumeratorQuote());
            quoteEnumeratorList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);
        }
        enumeratorQuote = (EnumeratorQuote)currentIteratorPair.getSecond();
        // The recycled or new enumerator is re-initialised for this book, count and side, which
        // clears any state its previous user left.
        enumeratorQuote.init(exchangeOrderBook, count, _isAsk);
        return enumeratorQuote;
    }

    @Override
    public Object[] toArray() {
        Object[] objects = new Object[count];
        for (int i = 0; i < count; i++)
            objects[i] = getObjectAt(i);
        return objects;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // Arrays.asList(...).toArray(a) fills a if it is large enough, otherwise it allocates an
        // array of a's runtime type.
        return java.util.Arrays.asList(toArray()).toArray(a);
    }

    @Override
    public boolean add(OrderBookQuote orderBookQuoteReadOnly) {
        // The view is read-only; add, remove, addAll, removeAll, retainAll and clear all throw.
        throw new UnsupportedOperationException("");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object i : c) {
            if (!contains(i))
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends OrderBookQuote> c) {
        throw new UnsupportedOperationException("");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("");
    }
}
