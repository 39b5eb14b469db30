/*
 * Presents the first count levels of one side of an ExchangeOrderBook as a read-only collection,
 * reading them through enumerators instead of storing them. init binds the view to a book, side
 * and aggregation mode, and must run before any access because it resets the cursor that
 * getObjectAt moves forward or back. Change detection compares level prices with the book's last
 * changed price for the side. iterator hands out enumerators from a pool kept on the book and
 * keyed by the book's timer, and every mutating Collection method throws
 * UnsupportedOperationException.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;

import java.util.Collection;
import java.util.Iterator;

import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.LongObjPair;

class IndexedEnumerableLevel implements OrderBookList<OrderBookLevel> {
    ExchangeOrderBook exchangeOrderBook;

    int count;
    /**
     * Position of enumeratorForIndexing as a level index; -1 means it sits before the first level,
     * so a first getObjectAt(0) advances it once.
     */
    int lastIndex;
    boolean isAggregated;
    /**
     * Enumerator most recently returned by iterator; iterator replaces it with a pooled instance
     * on every call.
     */
    EnumeratorLevel enumeratorLevel = new EnumeratorLevel(null, false);

    EnumeratorLevel enumeratorForIndexing = new EnumeratorLevel(null, false);
    /**
     * When set, change checks use the book's side-wide changed flag instead of scanning the listed
     * levels; init clears it.
     */
    boolean isAll;
    boolean _isAsk;

    public IndexedEnumerableLevel() {
    }

    /**
     * Both enumerators are re-initialised and lastIndex is reset to -1 in the same call, which
     * keeps lastIndex matched to the indexing enumerator's fresh position; resetting only one
     * would make getObjectAt return the wrong level.
     */
    void init(int k, ExchangeOrderBook _exchangeOrderBook, boolean _isAggregated, boolean isAsk) {
        count = k;
        _isAsk = isAsk;
        exchangeOrderBook = _exchangeOrderBook;
        isAggregated = _isAggregated;
        enumeratorLevel.init(_exchangeOrderBook, count, _isAggregated, _isAsk);
        enumeratorForIndexing.init(_exchangeOrderBook, count, _isAggregated, _isAsk);
        lastIndex = -1;
        isAll = false;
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
     * Returns the index of the first listed level whose ask price is at or above, or whose bid
     * price is at or below, the book's last changed price for that side, else -1. Example on the
     * ask side: prices 10, 11, 12 with a last change at 11 give 1. With isAll set and no match, it
     * returns count, one past the last index, when the side's changed flag is set.
     */
    public int getChangesStartWith() {
        if (_isAsk)
        {
            for (int i = 0; i < count; i++) {
                if (Decimal64Utils.isGreaterOrEqual(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeAsk)) {
                    return i;
                }
            }
            if (isAll)
            {
                if (exchangeOrderBook.isAskChanged)
                    return count;
                else
                    return  -1;
            }
            else
                return -1;
        }
        else
        {
            for (int i = 0; i < count; i++) {
                if (Decimal64Utils.isLessOrEqual(getObjectAt(i).getPrice(), exchangeOrderBook.priceOfLastChangeBid)) {
                    return i;
                }
            }
            if (isAll)
            {
                if (exchangeOrderBook.isBidChanged)
                    return count;
                else
                    return  -1;
            }
            else
                return -1;
        }

    }

    /**
     * Compares element by element through getObjectAt on both lists; this overloads rather than
     * overrides Object.equals, so it is chosen only when the argument's static type is an
     * OrderBookList.
     */
    public boolean equals(OrderBookList<OrderBookLevel> other)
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
     * Moves the shared indexing enumerator by the distance from lastIndex instead of restarting,
     * so sequential access costs one step per call. Example: from lastIndex -1, index 2 calls
     * moveNext three times, and a following index 0 calls movePrev twice. contains, equals and
     * toArray all move this same cursor.
     */
    public OrderBookLevel getObjectAt(int index) {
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

    @Override
    public int size() {
        return count;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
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
    public Iterator<OrderBookLevel> iterator() {
        BufferedLinkedList<LongObjPair> levelEnumeratorsList = exchangeOrderBook.orderBook.levelEnumerators;
        LongObjPair currentIteratorPair;

        // Reuse the oldest pooled enumerator if it was issued before the current timer tick, otherwise allocate a new one
        if (levelEnumeratorsList.getCount() == 0) {
            currentIteratorPair = new LongObjPair();
            currentIteratorPair.setSecond(new EnumeratorLevel());
            levelEnumeratorsList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);
        } else if (levelEnumeratorsList.getFirst().getFirst() < exchangeOrderBook.orderBook.timer) {
            // Moving the reused pair to the tail keeps the newest stamps at the back, so only the
            // head needs checking on the next call.
            currentIteratorPair = levelEnumeratorsList.getFirst();
            levelEnumeratorsList.removeFirst();
            levelEnumeratorsList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);

        } else {
            // An enumerator stamped with the current timer may still be in use by an earlier
            // caller in this tick, so it is not recycled and a new one is appended.
            currentIteratorPair = new LongObjPair();
            currentIteratorPair.setSecond(new EnumeratorLevel());
            levelEnumeratorsList.addLast(currentIteratorPair);
            currentIteratorPair.setFirst(exchangeOrderBook.orderBook.timer);
        }
        enumeratorLevel = (EnumeratorLevel)currentIteratorPair.getSecond();
        // The pooled enumerator is re-initialised for this book, count, aggregation mode and side,
        // which discards any state its previous user left.
        enumeratorLevel.init(exchangeOrderBook, count, isAggregated, _isAsk);
        return enumeratorLevel;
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
    public boolean add(OrderBookLevel orderBookQuoteReadOnlies) {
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
    public boolean addAll(Collection<? extends OrderBookLevel> c) {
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
