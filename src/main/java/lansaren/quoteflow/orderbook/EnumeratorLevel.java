package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Cursor over one side's price levels in a SortedSqrtDecompositionLevels, skipping hidden levels.
 * Block b holds data slots from 2*len*b up to endOfBlock[b], exclusive. In aggregated mode,
 * consecutive levels with the same price are merged into the book's aggregatedLevelsAsk or
 * aggregatedLevelsBid slot at index.
 */
class EnumeratorLevel implements Iterator<OrderBookLevel> {

    int index;
    int block;
    int numberInData;
    ExchangeOrderBook exchangeOrderBook;
    int count;
    boolean isAggregated;
    SortedSqrtDecompositionLevels levels;
    boolean _isAsk;

    public EnumeratorLevel() {
    }

    /**
     * In aggregated mode this returns a slot of the book's shared array, which the next moveNext
     * or movePrev on that side refills.
     */
    public OrderBookLevelMutable getCurrent() {
        if (!isAggregated)
            return levels.data[numberInData];
        else {
            if (_isAsk)
                return (OrderBookLevelMutable) exchangeOrderBook.aggregatedLevelsAsk[index];
            else
                return (OrderBookLevelMutable) exchangeOrderBook.aggregatedLevelsBid[index];
        }
    }

    /**
     * With index 0 and count 0, moveNext returns false until init or reset is called. levels stays
     * null when book is null.
     */
    public EnumeratorLevel(ExchangeOrderBook book, boolean isAsk) {
        count = 0;
        isAggregated = false;
        exchangeOrderBook = book;
        numberInData = 0;
        block = 0;
        index = 0;
        if (exchangeOrderBook != null) {
            if (isAsk)
                levels = exchangeOrderBook.levelsAsk;
            else
                levels = exchangeOrderBook.levelsBid;
        }
        _isAsk = isAsk;
    }

    @Override
    public boolean hasNext() {
        // Probes with moveNext and restores only the cursor fields. In aggregated mode the slot
        // filled by the probe keeps the merged data.
        int oldIndex = index;
        int oldBlock = block;
        int oldNumberInData = numberInData;
        if (moveNext()) {
            index = oldIndex;
            block = oldBlock;
            numberInData = oldNumberInData;
            return true;
        }
        return false;
    }

    @Override
    public OrderBookLevelMutable next() {
        moveNext();
        return getCurrent();
    }

    /**
     * Steps to the next visible level. Once it returns false the cursor is past the last block,
     * and later calls return false at once.
     */
    public boolean incrementPointer() {
        if (block >= levels.numberOfBlocks)
            return false;
        numberInData++;
        // advance to the first block that still has data at the current position
        while (true) {
            // block is -1 after decrementPointer ran off the front; the cursor then restarts at
            // slot 0 of block 0.
            if (block != -1 &&  (numberInData < levels.endOfBlock [block]))
                break;
            block++;
            // Skips the unused tail of the previous block: with len 4 and endOfBlock[0] 5, slot 5
            // jumps to slot 8.
            numberInData = 2 * levels.len * block;
            if (block >= levels.numberOfBlocks)
                return false;
        }
        if (block >= levels.numberOfBlocks)
            return false;
        // Hidden levels are stepped over, possibly crossing several blocks.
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

    /**
     * Steps to the previous visible level and returns false once it runs before block 0.
     */
    public boolean decrementPointer() {
        if (numberInData < 0)
            return false;
        numberInData--;
        // Stepping below a block's first slot lands on the last filled slot of the previous block.
        // With len 4, slot 8 steps to 7, so block becomes 0 and the slot endOfBlock[0]-1.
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
                    return false;
                }
                numberInData = levels.endOfBlock [block] - 1;
            }
        }
        return true;
    }

    public boolean moveNext() {
        // After reset, start one slot before the best unhidden quote's level so the
        // incrementPointer below lands on it.
        if (index == -1) {
            OrderBookQuoteInternal bestUnhiddenQuote = exchangeOrderBook.bestUnhiddenQuoteAsk;
            if (!_isAsk)
                bestUnhiddenQuote = exchangeOrderBook.bestUnhiddenQuoteBid;
            if (bestUnhiddenQuote == null)
                return false;
            numberInData = bestUnhiddenQuote.level.indexInSqrtDecomposition - 1;
            // Each block spans 2*len slots: with len 4, position 18 is in block 2. Java integer
            // division puts -1 in block 0.
            block = numberInData / (levels.len << 1);
        }
        if (!isAggregated) {
            // index counts the levels yielded, and at most count are returned.
            if (index + 1 < count) {
                index++;
                return incrementPointer();
            }
            return false;
        } else {
            if (index + 1 < count) {
                if (_isAsk) {
                    index++;
                    if (!incrementPointer())
                        return false;
                    // Grow to twice index and fill the new slots with fresh levels; existing slots
                    // keep their objects. Length 4 and index 4 give length 8 with slots 4..7 new.
                    if (exchangeOrderBook.aggregatedLevelsAsk.length <= index) {
                        exchangeOrderBook.aggregatedLevelsAsk = Arrays.copyOf(exchangeOrderBook.aggregatedLevelsAsk, 2 * index);
                        for (int i = index; i < 2 * index; i ++)
                            exchangeOrderBook.aggregatedLevelsAsk[i] = new OrderBookLevelMutable();
                    }
                    levels.data[numberInData].copyTo((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsAsk[index], true);
                    // No further level: step back so the cursor stays on the last consumed level.
                    if (!incrementPointer()) {
                        decrementPointer();
                        return true;
                    }
                    // merge quotes of following levels with the same price into the aggregated level
                    while (Decimal64Utils.isEqual(levels.prices[numberInData],((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsAsk[index]).price)) {
                        // On the ask side a hidden level's quotes are merged only when the book's
                        // isHide is off.
                        if (!levels.data[numberInData].getIsHidden() || !exchangeOrderBook.isHide) {
                            for (int key = levels.data[numberInData].getQuotes().getFirstKey(); key >= 0; key = levels.data[numberInData].getQuotes().next(key))
                                ((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsAsk[index]).add((OrderBookQuoteInternal)levels.data[numberInData].getQuotes().getElementByKey(key), true);
                        }
                        if (!incrementPointer())
                            return true;
                    }
                    // Leave the cursor on the last merged level, so the next call's
                    // incrementPointer starts at the first level with a different price.
                    decrementPointer();
                    return true;
                } else {
                    index++;
                    if (!incrementPointer())
                        return false;
                    if (exchangeOrderBook.aggregatedLevelsBid.length <= index) {
                        exchangeOrderBook.aggregatedLevelsBid = Arrays.copyOf(exchangeOrderBook.aggregatedLevelsBid, 2 * index);
                        for (int i = index; i < 2 * index; i ++)
                            exchangeOrderBook.aggregatedLevelsBid[i] = new OrderBookLevelMutable();
                    }
                    levels.data[numberInData].copyTo((OrderBookLevelMutable) exchangeOrderBook.aggregatedLevelsBid[index], true);
                    if (!incrementPointer()) {
                        decrementPointer();
                        return true;
                    }
                    while (Decimal64Utils.isEqual(levels.prices[numberInData],((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsBid[index]).price)) {
                        // On the bid side the quotes of hidden levels are never merged.
                        if (!levels.data[numberInData].getIsHidden()) {
                            for (int key = levels.data[numberInData].getQuotes().getFirstKey(); key >= 0; key = levels.data[numberInData].getQuotes().next(key))
                                ((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsBid[index]).add((OrderBookQuoteInternal)levels.data[numberInData].getQuotes().getElementByKey(key), true);
                        }
                        if (!incrementPointer())
                            return true;
                    }
                    decrementPointer();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reverse of moveNext. In aggregated mode it merges equal-price levels walking backwards, then
     * steps forward once to leave the cursor on the last merged one.
     */
    public boolean movePrev() {
        if (!isAggregated) {
            if (index >= 0) {
                index--;
                return decrementPointer();
            }
            return false;
        } else {
            if (index >= 0) {
                if (_isAsk) {
                    index--;
                    if (!decrementPointer())
                        return false;
                    // No array growth here, so slot index must already exist in
                    // aggregatedLevelsAsk.
                    levels.data[numberInData].copyTo((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsAsk[index], true);
                    if (!decrementPointer()) {
                        incrementPointer();
                        return true;
                    }
                    while (Decimal64Utils.isEqual(levels.prices[numberInData], ((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsAsk[index]).price)) {
                        if (!levels.data[numberInData].getIsHidden()) {
                            for (int key = levels.data[numberInData].getQuotes().getFirstKey(); key >= 0; key = levels.data[numberInData].getQuotes().next(key)) {
                                ((OrderBookLevelMutable) exchangeOrderBook.aggregatedLevelsAsk[index]).add((OrderBookQuoteInternal) levels.data[numberInData].getQuotes().getElementByKey(key), true);
                            }
                        }
                        if (!decrementPointer())
                            return true;
                    }
                    incrementPointer();
                    return true;
                } else {
                    index--;
                    if (!decrementPointer())
                        return false;
                    levels.data[numberInData].copyTo((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsBid[index], true);
                    if (!decrementPointer()) {
                        incrementPointer();
                        return true;
                    }
                    while (Decimal64Utils.isEqual(levels.prices[numberInData], ((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsBid[index]).getPrice())) {
                        if (!levels.data[numberInData].getIsHidden()) {
                            for (int key = levels.data[numberInData].getQuotes().getFirstKey(); key >= 0; key = levels.data[numberInData].getQuotes().next(key))
                                ((OrderBookLevelMutable)exchangeOrderBook.aggregatedLevelsBid[index]).add((OrderBookQuoteInternal)levels.data[numberInData].getQuotes().getElementByKey(key), true);
                        }
                        if (!decrementPointer())
                            return true;
                    }
                    incrementPointer();
                    return true;
                }
            }
            return false;
        }
    }

    public void reset() {
        // index -1 makes the next moveNext reposition at the best unhidden quote.
        this.index = -1;
        block = 0;
        numberInData = -1;

    }

    /**
     * k caps the number of levels returned. isAsk fixes which levels and which aggregated array
     * are used.
     */
    public void init(ExchangeOrderBook _exchangeOrderBook, int k, boolean _isAggregated, boolean isAsk) {
        exchangeOrderBook = _exchangeOrderBook;
        isAggregated = _isAggregated;
        count = k;
        _isAsk = isAsk;
        if (isAsk)
            levels = exchangeOrderBook.levelsAsk;
        else
            levels = exchangeOrderBook.levelsBid;
        reset();
    }
}
