/*
 * Keeps one side of an order book as price levels in sorted order, split into blocks so that
 * inserts and removals shift only one block instead of the whole list. Bids (isAsk false) are kept
 * in descending price order and asks in ascending order. addIfNotExist finds or creates the level
 * for a price, and remove takes a level out and returns it to the level pool. addByIndex and
 * getLevelByIndex work by rank across all blocks. Each method fixes up the slot index, prices and
 * block-head cache of every level it moves, and calls rebuildSqrt when a block fills or empties.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import java.util.Arrays;

class SortedSqrtDecompositionLevels {
    /**
     * Level slots; only the range from each block's start up to endOfBlock of that block holds
     * live levels, and the gaps between blocks are free room for inserts.
     */
    OrderBookLevelMutable[] data;
    /**
     * Decimal64 price of the level in the same slot of data, kept in step on every shift so that
     * scans compare prices without touching the level objects.
     */
    @Decimal
    long[] prices;
    /**
     * Price of the first level of each block, used to pick a block without scanning its slots; it
     * only has meaning while size is not zero.
     */
    @Decimal
    long[] pricesInBegin;
    /**
     * Scratch buffer that rebuildSqrt uses to gather all levels in order; resizeData grows it
     * together with data, so it can always hold them.
     */
    OrderBookLevelMutable[] tempArray;
    /**
     * Number of blocks in use; stays at least 1, even when empty, so the last-block code in
     * addIfNotExist and remove always has a block to work on.
     */
    int numberOfBlocks;
    /**
     * Exclusive end slot of each block; block i is empty when its entry equals (len * i) << 1.
     */
    int[] endOfBlock;
    /**
     * Count of live levels across all blocks.
     */
    int size;
    /**
     * Target block fill; each block's capacity is 2 * len slots, and a rebuild leaves len levels
     * per block.
     */
    int len;
    boolean isAsk;
    /**
     * Not set by the constructor, so it must be assigned before addIfNotExist or remove run,
     * because both take levels from and return them to its level pool.
     */
    FullOrderBook orderBook;
    /**
     * One shared result object, overwritten on every addIfNotExist call, so callers must read it
     * before the next call.
     */
    SqrtDecompositionReturn returnForMethod = new SqrtDecompositionReturn();

    /**
     * Starts with one empty block of capacity 2 * 5 = 10, which equals the initial data length of
     * 10.
     */
    public SortedSqrtDecompositionLevels(boolean _isAsk) {
        size = 0;
        isAsk = _isAsk;
        numberOfBlocks = 1;
        data = new OrderBookLevelMutable[10];
        prices = new long[10];
        pricesInBegin = new long[10];
        tempArray = new OrderBookLevelMutable[10];
        len = 5;
        endOfBlock = new int[10 ];
    }
    /**
     * Grows the per-block arrays, keeping existing entries.
     */
    private void resizeBlocks(int size){
        endOfBlock = Arrays.copyOf(endOfBlock,size);
        pricesInBegin = Arrays.copyOf(pricesInBegin,size);
    }
    /**
     * Grows every per-slot array together so that slot indexes stay valid in data, prices and
     * tempArray alike.
     */
    private void resizeData(int size){
        data = Arrays.copyOf(data,size);
        prices = Arrays.copyOf(prices,size);
        tempArray = Arrays.copyOf(tempArray,size);
    }

    // Block i starts at (len * i) << 1 in data and ends (exclusive) at endOfBlock[i].
    void rebuildSqrt(){
        // Gathers the live levels of all blocks in order into tempArray; index ends as their total
        // count.
        int index = 0;
        for (int i = 0; i < numberOfBlocks; i++) {
            for (int j = (len * i) << 1; j < endOfBlock[i]; j++) {
                tempArray[index] = data[j];
                index++;
            }
        }
        // Block size is about the square root of the count, with a minimum of 5; for 30 levels
        // ceil(sqrt(30)) = 6, so len = 6 and numberOfBlocks = ceil(30 / 6) = 5.
        len = (int) Math.ceil(Math.sqrt(index));
        if (len < 5) len = 5;
        numberOfBlocks = (int)Math.ceil(1.0 * index / len);
        // With no levels, one empty block is kept and the layout arrays are left as they are.
        if(numberOfBlocks == 0){
            numberOfBlocks = 1;
            return;
        }
        // Block arrays are doubled before they can run out; for example, 5 blocks in 10 entries
        // pass this check, while 10 blocks would resize to 20.
        if(endOfBlock.length <= numberOfBlocks){
            resizeBlocks(numberOfBlocks << 1);
        }
        // Ensures room for every block's 2 * len capacity plus spare blocks; with len 6 and 5
        // blocks the threshold is 96 slots, and the new size is (6 * 7) << 2 = 168.
        if(data.length <= (len * (numberOfBlocks + 3))<<1){
            resizeData((len * (2 + numberOfBlocks))<<2);
        }
        // Puts level i at slot i % len of block i / len, so each block is left half full; each
        // level's stored slot index and the block's end are refreshed as it is placed.
        for (int i = 0; i < index; i++) {
            int tempIndex = i / len;
            data[((len * tempIndex) << 1) + i % len] = tempArray[i];
            data[((len * tempIndex) << 1) + i % len].indexInSqrtDecomposition = ((len*tempIndex)<<1) + i%len;
            prices[((len * tempIndex) << 1) + i % len] = tempArray[i].getPrice();
            endOfBlock[tempIndex] = ((len * tempIndex)<<1) + i % len + 1;
        }
        // Refreshes the head-price cache after the relayout.
        for (int i = 0; i < numberOfBlocks; i++) {
            pricesInBegin[i] = prices[(len * i) << 1];
        }
    }
    /**
     * Inserts x so that it becomes the k-th level by rank, counting from 0 across blocks. It
     * returns the level that now follows x, or null if x is last or k is past the end. It does not
     * look at prices, so the caller must choose a k that keeps the order.
     */
    OrderBookLevelMutable addByIndex(int k, OrderBookLevelMutable x){
        int current = 0;
        OrderBookLevelMutable returnLevel = null;
        for (int j = 0; j < numberOfBlocks; j++) {
            // The test uses >= so a rank equal to a block's running count appends to that block,
            // not to the head of the next block; with block sizes 3 and 4 and k = 3, x goes to the
            // end of block 0.
            if(current + endOfBlock[j] - (len*(j<<1)) >= k){
                int indexInsert = len*(j<<1) + (k - current);
                // When x goes at the end of a block, the level that follows it is the head of the
                // next block, if there is one.
                if(indexInsert != endOfBlock[j]) returnLevel = data[indexInsert];
                else if(j < numberOfBlocks-1) returnLevel = data[(len*(j+1))<<1];
                // Shifts the tail of the block right by one; the slot at endOfBlock[j] is free
                // because a block is rebuilt as soon as it reaches 2 * len.
                for (int l = endOfBlock[j]; l > indexInsert; l--){
                    data[l] = data[l-1];
                    data[l].indexInSqrtDecomposition = l;
                    prices[l] = prices[l-1];
                }

                data[indexInsert] = x;
                data[indexInsert].indexInSqrtDecomposition = indexInsert;
                prices[indexInsert] = x.getPrice();
                if(indexInsert == (j << 1) * len) pricesInBegin[j] = x.getPrice();
                endOfBlock[j]++;
                size++;
                // A block reaching its 2 * len capacity triggers an immediate rebuild, so no block
                // ever stays full.
                if(endOfBlock[j] == (len*(j+1))<<1) rebuildSqrt();
                return returnLevel;
            }
            current+=endOfBlock[j] - ((len*j)<<1);
        }
        return null;
    }

    /**
     * Returns the level at rank k, or null when k is at least size; note that len*j<<1 parses as
     * (len*j)<<1.
     */
    OrderBookLevelMutable getLevelByIndex(int k){
        int current = 0;
        for (int j = 0; j < numberOfBlocks; j++) {
            if(current + endOfBlock[j] - (len*j<<1) > k){
                int indexInData = (len*j<<1) + (k - current);
                return data[indexInData];
            }
            current+=endOfBlock[j] - ((len*j)<<1);
        }
        return null;
    }
    /**
     * Returns the level for the price, creating it from the level pool if it is absent; isInsert
     * tells which case happened. The passed x is replaced by the found or new level before it is
     * returned.
     */
    SqrtDecompositionReturn addIfNotExist(@Decimal long price, OrderBookLevelMutable x) {
        boolean insert = false;
        if (!isAsk) {
            for (int j = 0; j < numberOfBlocks; j++) {
                // For bids, the first block whose head is lower than the new price marks the spot:
                // the price belongs in the block before it, or at the very front when that is
                // block 0; the size check skips the head cache when it holds no data.
                if (size != 0 && Decimal64Utils.isLess(pricesInBegin[j], price)) {
                    // The price beats the best bid, so it becomes slot 0 and the new head of block
                    // 0.
                    if (j == 0) {
                        for (int k = endOfBlock[0]; k > 0 ; k--) {
                            data[k] = data[k - 1];
                            data[k].indexInSqrtDecomposition = k;
                            prices[k] = prices[k-1];
                        }
                        data[0] = orderBook.memoryPools.levelManager.getNew();
                        data[0].setPrice(price);
                        prices[0] = price;
                        data[0].indexInSqrtDecomposition = 0;
                        pricesInBegin[0] = price;
                        x = data[0];
                        endOfBlock[0]++;
                        insert = true;
                        size++;
                        if (endOfBlock[0] == len << 1) {
                            rebuildSqrt();
                        }
                        returnForMethod.level = x;
                        returnForMethod.isInsert = true;
                        return returnForMethod;
                    } else {
                        // Scans block j-1 for the first price lower than the new one and inserts
                        // before it, which keeps the descending order.
                        for (int k = (len * (j - 1)) << 1; k < endOfBlock[j-1]; k++) {
                            if (Decimal64Utils.isLess(prices[k],price)) {
                                for (int l = endOfBlock[j-1] ; l > k; l--) {
                                    data[l] = data[l - 1];
                                    data[l].indexInSqrtDecomposition = l;
                                    prices[l] = prices[l-1];
                                }
                                data[k] = orderBook.memoryPools.levelManager.getNew();
                                data[k].setPrice(price);
                                data[k].indexInSqrtDecomposition = k;
                                prices[k] = price;
                                if(k == (len * (j - 1))<<1){
                                    pricesInBegin[j - 1] = price;
                                }
                                x = data[k];
                                endOfBlock[j-1]++;
                                insert = true;
                                size++;
                                if(endOfBlock[j-1] == (len*j)<<1) rebuildSqrt();
                                returnForMethod.isInsert = true;
                                returnForMethod.level = x;
                                return returnForMethod;
                            }
                            else if(Decimal64Utils.isEqual(prices[k],price)){
                                x = data[k];
                                returnForMethod.isInsert = false;
                                returnForMethod.level = x;
                                return returnForMethod;
                            }
                        }

                        // All of block j-1 is at or above the price, so the level is appended at
                        // the end of that block.
                        if(!insert){
                            data[(endOfBlock[j - 1])] = orderBook.memoryPools.levelManager.getNew();
                            prices[(endOfBlock[j - 1])] = price;
                            data[(endOfBlock[j - 1])].setPrice(price);
                            data[(endOfBlock[j - 1])].indexInSqrtDecomposition = endOfBlock[j-1];
                            x = data[(endOfBlock[j - 1])];
                            insert = true;
                            endOfBlock[j - 1]++;
                            size++;
                            if (endOfBlock[j - 1] == (len * j) << 1) rebuildSqrt();
                            returnForMethod.level = x;
                            returnForMethod.isInsert = true;
                            return returnForMethod;
                        }
                        break;
                    }
                }
            }
            // No block head is below the price, or the side is empty, so the price belongs in the
            // last block.
            if(!insert){
                for (int j = (len * (numberOfBlocks - 1)) << 1; j < endOfBlock[numberOfBlocks - 1]; j++) {

                    if (Decimal64Utils.isLess(prices[j],price)) {
                        for (int l = endOfBlock[numberOfBlocks - 1] ; l > j; l--) {
                            data[l] = data[l - 1];
                            data[l].indexInSqrtDecomposition = l;
                            prices[l] = prices[l-1];
                        }
                        data[j] = orderBook.memoryPools.levelManager.getNew();
                        data[j].indexInSqrtDecomposition = j;
                        prices[j] = price;
                        if(j == (len * (numberOfBlocks - 1))<<1){
                            pricesInBegin[numberOfBlocks - 1] = price;
                        }
                        data[j].setPrice(price);
                        x = data[j];
                        insert = true;
                        endOfBlock[numberOfBlocks-1]++;
                        size++;
                        if(endOfBlock[numberOfBlocks-1] == (len*numberOfBlocks)<<1) rebuildSqrt();
                        returnForMethod.isInsert = true;
                        returnForMethod.level = x;
                        return returnForMethod;
                    }
                    else if(Decimal64Utils.isEqual(prices[j],price)){
                        x = data[j];
                        returnForMethod.level = x;
                        returnForMethod.isInsert = false;
                        return returnForMethod;
                    }
                }

                // The price is below every level, so it is appended at the tail; on an empty side
                // this writes the first level and sets the head of the last block.
                if(!insert) {
                    size++;
                    if (endOfBlock[(numberOfBlocks - 1)] == (len * (numberOfBlocks-1))<<1 ) {
                        pricesInBegin[numberOfBlocks - 1] = price;
                    }
                    data[((endOfBlock[(numberOfBlocks - 1)]))] = orderBook.memoryPools.levelManager.getNew();
                    prices[(endOfBlock[(numberOfBlocks - 1)])] = price;
                    data[((endOfBlock[(numberOfBlocks - 1)]))].setPrice(price);
                    data[((endOfBlock[(numberOfBlocks - 1)]))].indexInSqrtDecomposition = endOfBlock[numberOfBlocks-1];
                    x = data[((endOfBlock[(numberOfBlocks - 1)]))];
                    endOfBlock[numberOfBlocks-1]++;
                }

                // Rebuilds when the append filled the last block to its 2 * len capacity.
                if (endOfBlock[numberOfBlocks - 1] == (len * numberOfBlocks ) << 1)
                    rebuildSqrt();
                returnForMethod.level = x;
                returnForMethod.isInsert = true;
                return returnForMethod;
            }
        } else {
            // Mirror of the bid branch for asks, with ascending order: blocks are chosen by the
            // first head greater than the price.
            for (int j = 0; j < numberOfBlocks; j++) {
                if ( size != 0 && Decimal64Utils.isGreater(pricesInBegin[j],price)) {
                    if (j == 0) {
                        for (int k = (endOfBlock[0]); k > 0  ; k--) {
                            data[k] = data[k - 1];
                            data[k].indexInSqrtDecomposition = k;
                            prices[k] = prices[k-1];
                        }
                        data[0] = orderBook.memoryPools.levelManager.getNew();
                        data[0].indexInSqrtDecomposition = 0;
                        data[0].setPrice(price);
                        prices[0] = price;
                        x = data[0];
                        pricesInBegin[0] = price;
                        endOfBlock[0]++;
                        insert = true;
                        size++;
                        if (endOfBlock[0] == (len) << 1) {
                            rebuildSqrt();
                        }
                        returnForMethod.level = x;
                        returnForMethod.isInsert = true;
                        return returnForMethod;
                    } else {
                        for (int k = (len * (j - 1)) << 1; k < endOfBlock[j-1]; k++) {
                            if (Decimal64Utils.isGreater(prices[k],price)) {
                                for (int l = (endOfBlock[j-1]) ; l > k; l--) {
                                    data[l] = data[l - 1];
                                    prices[l] = prices[l-1];
                                    data[l].indexInSqrtDecomposition = l;
                                }
                                data[k] = orderBook.memoryPools.levelManager.getNew();
                                data[k].indexInSqrtDecomposition = k;
                                data[k].setPrice(price);
                                prices[k] = price;
                                x = data[k];
                                endOfBlock[(j-1)]++;
                                insert = true;
                                size++;
                                if((endOfBlock[(j-1)]) == (len*j)<<1) rebuildSqrt();
                                returnForMethod.level = x;
                                returnForMethod.isInsert = true;
                                return returnForMethod;
                            }
                            else if(Decimal64Utils.isEqual(prices[k],price)){
                                x = data[k];
                                returnForMethod.level = x;
                                returnForMethod.isInsert = false;
                                return returnForMethod;
                            }
                        }

                        if(!insert){
                            data[(endOfBlock[(j - 1)])] = orderBook.memoryPools.levelManager.getNew();
                            prices[(endOfBlock[(j - 1)])] = price;
                            x = data[(endOfBlock[(j - 1)])];
                            data[(endOfBlock[(j - 1)])].setPrice(price);
                            data[(endOfBlock[(j - 1)])].indexInSqrtDecomposition = (endOfBlock[j-1]);
                            insert = true;
                            endOfBlock[(j - 1)]++;
                            size++;
                            if (endOfBlock[(j - 1)] == (len * (j)) << 1) rebuildSqrt();
                            returnForMethod.isInsert = true;
                            returnForMethod.level = x;
                            return returnForMethod;
                        }
                        returnForMethod.isInsert = true;
                        returnForMethod.level = x;
                        return returnForMethod;
                    }
                }
            }
            if(!insert){
                // Scans the last block for the first price above the new one, or for an equal
                // price.
                for (int j = (len * (numberOfBlocks - 1)) << 1; j < endOfBlock[(numberOfBlocks - 1)]; j++) {

                    if (Decimal64Utils.isGreater(prices[j],price)) {

                        for (int l = (endOfBlock[(numberOfBlocks - 1)]) ; l > j; l--) {
                            data[l] = data[l - 1];
                            data[l].indexInSqrtDecomposition = l;
                            prices[l] = prices[l-1];
                        }
                        data[j] = orderBook.memoryPools.levelManager.getNew();
                        data[j].setPrice(price);
                        data[j].indexInSqrtDecomposition = j;
                        prices[j] = price;
                        if(j == (len * (numberOfBlocks - 1))<<1){
                            pricesInBegin[numberOfBlocks - 1] = price;
                        }
                        x = data[j];
                        insert = true;
                        endOfBlock[(numberOfBlocks-1)]++;
                        size++;
                        if((endOfBlock[(numberOfBlocks-1)]) == (len*numberOfBlocks)<<1) rebuildSqrt();
                        returnForMethod.level = x;
                        returnForMethod.isInsert = true;
                        return returnForMethod;
                    }
                    else if(Decimal64Utils.isEqual(prices[j],price)){
                        x = data[j];
                        returnForMethod.isInsert = false;
                        returnForMethod.level = x;
                        return returnForMethod;
                    }
                }

                // The price is above every ask, so it is appended at the tail.
                if(!insert) {
                    size++;
                    if ((endOfBlock[(numberOfBlocks - 1)]) == (len * (numberOfBlocks-1)) << 1) {
                        pricesInBegin[numberOfBlocks - 1] = price;
                    }
                    data[(endOfBlock[(numberOfBlocks - 1)])] = orderBook.memoryPools.levelManager.getNew();
                    data[(endOfBlock[(numberOfBlocks - 1)])].setPrice(price);
                    data[(endOfBlock[(numberOfBlocks - 1)])].indexInSqrtDecomposition = endOfBlock[numberOfBlocks-1];
                    prices[(endOfBlock[numberOfBlocks - 1])] = price;
                    x = data[(endOfBlock[(numberOfBlocks - 1)])];
                    endOfBlock[numberOfBlocks-1]++;
                    if (endOfBlock[numberOfBlocks - 1] == (len * numberOfBlocks) << 1) {
                        rebuildSqrt();
                    }
                    returnForMethod.isInsert = true;
                    returnForMethod.level = x;
                    return returnForMethod;
                }
            }
        }
        returnForMethod.isInsert = true;
        returnForMethod.level = x;
        return returnForMethod;
    }



    /**
     * Finds x by identity, first in the block its price points to and then in earlier blocks,
     * shifts the rest of that block left and returns x to the level pool. The comparison against
     * the block heads depends on x still holding the price it was filed under.
     */
    void remove(OrderBookLevelMutable x){
        long price = x.getPrice();
        if(isAsk){
            boolean delete = false;
            // For asks, the first block whose head is above x's price means x lies in the block
            // before it.
            for (int j = 1; j < numberOfBlocks; j++) {
                if(Decimal64Utils.isGreater(pricesInBegin[j],price)){
                    for (int k = (len * (j - 1)) << 1; k < endOfBlock[j-1]; k++) {
                        if (data[k] == x) {
                            // When the head is removed, the cache takes the next slot's price; if
                            // that slot held no live level, the block is now empty and the rebuild
                            // below replaces the cache anyway.
                            if(k == (len * (j - 1))<<1){
                                pricesInBegin[j-1] = prices[k+1];
                            }
                            for (int l = k ; l < endOfBlock[j-1] - 1;l++){
                                data[l] = data[l+1];
                                prices[l] = prices[l+1];
                                data[l].indexInSqrtDecomposition = l;
                            }
                            endOfBlock[j - 1]--;
                            size--;
                            // An emptied block is removed by a rebuild, since empty blocks would
                            // break the block-head scans.
                            if(endOfBlock[j-1] <= (len*(j-1))<<1) {
                                rebuildSqrt();
                            }
                            orderBook.memoryPools.levelManager.delete(x);
                            return;
                        }
                    }
                    // Falls back to scanning earlier blocks from j-2 down to 0 for the same
                    // object.
                    for (int le = j - 2; le >= 0; le--) {
                        for (int k = (len * le) << 1; k < endOfBlock[le]; k++) {
                            if (data[k] == x) {
                                if(k == (len * le)<<1){
                                    pricesInBegin[le] = prices[k+1];
                                }
                                for (int l = k ; l < endOfBlock[le] - 1; l++) {
                                    data[l] = data[l + 1];
                                    prices[l] = prices[l + 1];
                                    data[l].indexInSqrtDecomposition = l;
                                }
                                endOfBlock[le]--;
                                size--;
                                if(endOfBlock[le] <= (len*le)<<1) rebuildSqrt();
                                orderBook.memoryPools.levelManager.delete(x);
                                return;
                            }
                        }
                    }
                    // If x is not found in any earlier block, nothing changes.
                    return;
                }
            }
            // No head above the price, so x is looked for in the last block first and then in the
            // blocks before it.
            if(!delete){
                for (int k = (len * (numberOfBlocks - 1)) << 1; k < endOfBlock[(numberOfBlocks - 1)]; k++) {
                    if (data[k] == x) {
                        if(k == (len * (numberOfBlocks - 1))<<1){
                            pricesInBegin[numberOfBlocks - 1] = prices[k+1];
                        }
                        for (int l = k ; l < endOfBlock[(numberOfBlocks - 1)] - 1; l++){
                            data[l] = data[l+1];
                            data[l].indexInSqrtDecomposition = l;
                            prices[l] = prices[l+1];
                        }
                        endOfBlock[(numberOfBlocks-1)]--;
                        delete = true;
                        size--;
                        orderBook.memoryPools.levelManager.delete(x);
                        if(endOfBlock[numberOfBlocks-1] <= (len*(numberOfBlocks-1))<<1) rebuildSqrt();
                        return;
                    }
                }
                for (int le = numberOfBlocks - 2; le >= 0; le--) {
                    for (int k = (len * le) << 1; k < endOfBlock[le]; k++) {
                        if (data[k] == x) {
                            if(k == (len * le)<<1){
                                pricesInBegin[le] = prices[k+1];
                            }
                            for (int l = k ; l < endOfBlock[le] - 1; l++) {
                                data[l] = data[l + 1];
                                data[l].indexInSqrtDecomposition = l;
                                prices[l] = prices[l + 1];
                            }
                            endOfBlock[le]--;
                            size--;
                            if(endOfBlock[le] <= (len*le)<<1) rebuildSqrt();
                            orderBook.memoryPools.levelManager.delete(x);
                            return;
                        }
                    }
                }
            }
        }else {
            // Mirror of the ask branch for bids: the first block whose head is below x's price
            // bounds the search.
            boolean delete = false;
            for (int j = 1; j < numberOfBlocks; j++) {

                if (Decimal64Utils.isLess(pricesInBegin[j],price)) {
                    for (int k = (len * (j - 1)) << 1; k < endOfBlock[j - 1]; k++) {
                        if (data[k] == x) {
                            if(k == (len * (j - 1))<<1){
                                pricesInBegin[j-1] = prices[k+1];
                            }
                            for (int l = k; l < endOfBlock[j - 1] - 1 ; l++) {
                                data[l] = data[l + 1];
                                data[l].indexInSqrtDecomposition = l;
                                prices[l] = prices[l + 1];
                            }

                            // Here the level is returned to the pool before the block bookkeeping
                            // is updated; the order differs from the ask branch but the result is
                            // the same.
                            orderBook.memoryPools.levelManager.delete(x);
                            endOfBlock[j-1]--;
                            size--;
                            if(endOfBlock[j-1] <= (len*(j-1))<<1) {
                                rebuildSqrt();
                            }
                            return;
                        }
                    }
                    for (int le = j - 2; le >= 0; le--) {
                        for (int k = (len * le) << 1; k < endOfBlock[le]; k++) {
                            if (data[k] == x) {
                                if(k == (len * le)<<1){
                                    pricesInBegin[le] = prices[k+1];
                                }
                                for (int l = k; l < endOfBlock[le] - 1 ; l++) {
                                    data[l] = data[l + 1];
                                    data[l].indexInSqrtDecomposition = l;
                                    prices[l] = prices[l + 1];
                                }
                                orderBook.memoryPools.levelManager.delete(x);
                                endOfBlock[le]--;
                                size--;
                                if(endOfBlock[le] <= (len*le)<<1) rebuildSqrt();
                                return;
                            }
                        }
                    }
                }
            }
            if(!delete) {
                for (int k = (len * (numberOfBlocks - 1)) << 1; k < endOfBlock[(numberOfBlocks - 1)]; k++) {
                    if (data[k] == x) {
                        if (k == (len * (numberOfBlocks - 1)) << 1) {
                            pricesInBegin[numberOfBlocks - 1] = prices[k + 1];
                        }
                        for (int l = k ; l < endOfBlock[(numberOfBlocks - 1)] - 1; l++) {
                            data[l] = data[l + 1];
                            data[l].indexInSqrtDecomposition = l;
                            prices[l] = prices[l + 1];
                        }
                        endOfBlock[(numberOfBlocks - 1)]--;
                        delete = true;
                        size--;
                        orderBook.memoryPools.levelManager.delete(x);
                        if (endOfBlock[numberOfBlocks - 1] <= (len * (numberOfBlocks - 1)) << 1) rebuildSqrt();
                        return;
                    }
                }
                for (int le = numberOfBlocks - 2; le >= 0; le--) {
                    for (int k = (len * le) << 1; k < endOfBlock[le]; k++) {
                        if (data[k] == x) {
                            if(k == (len * le)<<1){
                                pricesInBegin[le] = prices[k+1];
                            }
                            for (int l = k; l < endOfBlock[le] - 1 ; l++) {
                                data[l] = data[l + 1];
                                data[l].indexInSqrtDecomposition = l;
                                prices[l] = prices[l + 1];
                            }
                            orderBook.memoryPools.levelManager.delete(x);
                            endOfBlock[le]--;
                            size--;
                            if(endOfBlock[le] <= (len*le)<<1) rebuildSqrt();
                            return;
                        }
                    }
                }
            }
        }
    }
}
