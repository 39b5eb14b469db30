package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteMutable;

import java.util.Iterator;

/**
 * Cursor over one side's quotes level by level, skipping hidden levels and hidden quotes.
 * keyInBufferedList is the key of the current quote within the current level; a negative value
 * means none yet.
 */
class EnumeratorQuote implements Iterator<OrderBookQuote> {

    ExchangeOrderBook exchangeOrderBook;

    int index;
    int block;
    int numberInData;
    int count;
    int keyInBufferedList;
    boolean _isAsk;
    SortedSqrtDecompositionLevels levels;

    @Override
    public boolean hasNext() {
        // Probes with moveNext and restores all four cursor fields.
        int oldIndex = index;
        int oldNumberInData = numberInData;
        int oldKeyInBufferedList = keyInBufferedList;
        int oldBlock = block;
        if (moveNext()) {
            index = oldIndex;
            numberInData = oldNumberInData;
            keyInBufferedList = oldKeyInBufferedList;
            block = oldBlock;
            return true;
        }
        return false;
    }

    @Override
    public OrderBookQuoteMutable next() {
        moveNext();
        return getCurrent();
    }

    public OrderBookQuoteInternal getCurrent() {
        return (OrderBookQuoteInternal)((levels.data[numberInData].getQuotes().getElementByKey(keyInBufferedList)));
    }

    public boolean incrementPointer() {
        if (block >= levels.numberOfBlocks)
            return false;
        numberInData++;
        // advance to the first block that still has data at the current position
        while (true) {
            if  (    block != -1 &&
                    (numberInData < levels.endOfBlock [block])
            )
                break;
            block++;
            numberInData = 2 * levels.len * block;
            if (block >= levels.numberOfBlocks)
                return false;
        }
        if (block >= levels.numberOfBlocks)
            return false;
        while (levels.data[numberInData].getIsHidden()) {
            numberInData++;
            while (numberInData >= levels.endOfBlock [block]) {
                block++;
                numberInData = 2 * levels.len * block;
                if (block >= levels.numberOfBlocks)
                    return false;
            }
        }
        return true;
    }

    public boolean decrementPointer() {
        if (numberInData < 0)
            return false;
        numberInData--;
        if (numberInData == 2 * levels.len * block - 1) {
            block--;
            if (block < 0) {
                return false;
            }
            numberInData = levels.endOfBlock [block] - 1;
        }
        if (block < 0)
            return false;
        while (levels.data[numberInData].getIsHidden()) {
            numberInData--;
            if (numberInData == 2 * levels.len * block - 1) {
                block--;
                if (block < 0) {
                    // Running off the front leaves numberInData at 0 rather than negative.
                    numberInData = 0;
                    return false;
                }
                numberInData = levels.endOfBlock [block] - 1;
            }
        }
        return true;
    }

    public boolean movePrev() {
        // index 0 is the first quote, so movePrev never goes before it.
        if (index > 0) {
            index--;
            if (keyInBufferedList >= 0)
                keyInBufferedList = levels.data[numberInData].getQuotes().prev(keyInBufferedList);

            // The level is exhausted backwards, so continue from the last quote of the previous
            // visible level.
            if (keyInBufferedList < 0) {
                if (!decrementPointer())
                    return false;
                keyInBufferedList = levels.data[numberInData].getQuotes().getLastKey();
            }
            while (levels.data[numberInData].getQuotes().getElementByKey(keyInBufferedList).getIsHidden()) {
                keyInBufferedList = levels.data[numberInData].getQuotes().prev(keyInBufferedList);
                while (keyInBufferedList < 0) {
                    if (!decrementPointer())
                        return false;
                    keyInBufferedList = levels.data[numberInData].getQuotes().getLastKey();
                }
            }
            return true;
        }
        return false;
    }

    public boolean moveNext() {
        // The first step jumps straight to the best unhidden quote's level and key, without
        // consulting count.
        if (index == -1) {
            OrderBookQuoteInternal bestUnhiddenQuote = exchangeOrderBook.bestUnhiddenQuoteAsk;
            if (!_isAsk)
                bestUnhiddenQuote = exchangeOrderBook.bestUnhiddenQuoteBid;
            if (bestUnhiddenQuote == null)
                return false;
            numberInData = bestUnhiddenQuote.level.indexInSqrtDecomposition;
            block = numberInData / (levels.len << 1);
            keyInBufferedList = bestUnhiddenQuote.keyInLevel;
            index++;
            return true;
        }
        // Later steps keep the total at most count quotes.
        if (index + 1 < count) {
            index++;

            if (keyInBufferedList >= 0)
                keyInBufferedList = levels.data[numberInData].getQuotes().next(keyInBufferedList);
            else
                keyInBufferedList = levels.data[numberInData].getQuotes().getFirstKey();

            // This is a loop because a visible level may hold no quotes.
            while (keyInBufferedList < 0) {
                if (!incrementPointer())
                    return false;
                keyInBufferedList = levels.data[numberInData].getQuotes().getFirstKey();
            }


            // Hidden quotes are skipped, crossing into following levels as needed; returns false
            // when the levels run out.
            while (levels.data[numberInData].getQuotes().getElementByKey(keyInBufferedList).getIsHidden()) {
                keyInBufferedList = levels.data[numberInData].getQuotes().next(keyInBufferedList);
                while (keyInBufferedList < 0) {
                    if (!incrementPointer())
                        return false;
                    keyInBufferedList = levels.data[numberInData].getQuotes().getFirstKey();
                }
            }
            return true;
        }

        return false;
    }

    public void init(ExchangeOrderBook _exchangeOrderBook, int k, boolean isAsk) {

        exchangeOrderBook = _exchangeOrderBook;
        count = k;
        _isAsk = isAsk;
        if (isAsk)
            levels = exchangeOrderBook.levelsAsk;
        else
            levels = exchangeOrderBook.levelsBid;
        reset();
    }

    public void reset() {
        this.index = -1;
        numberInData = 0;
        keyInBufferedList = -1;
        block = 0;
    }
}
