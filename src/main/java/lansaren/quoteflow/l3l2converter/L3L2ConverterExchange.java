/*
 * Turns order-level (L3) market data for one symbol on one exchange into price-level (L2)
 * incremental updates, top-of-book (L1) changes, or both. sendPackage checks each package and
 * hands it to internalProcessPackage. That method applies each new, modify/cancel and trade entry
 * to an aggregated price-level book and to a map of live orders, and writes the matching L2
 * entries into a reusable header taken from the pools object. After the last entry, the L2 header
 * and then an L1 header holding only the changed best levels get the source package's time, symbol
 * and instrument type plus a sequence number; each is passed to every registered consumer and then
 * cleared. A vendor snapshot resets the book and is answered with a full-book snapshot, and
 * getL2Snapshot builds the same kind of snapshot on request. With fixed depth only levels below
 * the depth are reported, and changes that push a level out of that window or pull one into it
 * come with a matching delete or new entry.
 */
package lansaren.quoteflow.l3l2converter;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.DataProcessor;
import lansaren.quoteflow.l3l2converter.interfaces.L3ReduceType;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.quoteflow.utils.SimpleL2Book;
import lansaren.quoteflow.utils.SimpleL2ExchangeBook;
import lansaren.quoteflow.utils.SimpleLevel;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.util.ArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

public class L3L2ConverterExchange implements DataProcessor {
    private ArrayList<Consumer<MarketMessageInfo>> onMarketMessageConsumers = new ArrayList<>();
    /**
     * Maps a pooled copy of each live order's id to its price, side and own remaining size.
     * Modify, cancel and trade entries carry only the id, so this record is how they find the
     * level to change.
     */
    private ObjectToObjectHashMap<BinaryAsciiString, QuoteInfo> quotesInfo = new ObjectToObjectHashMap<>();
    /**
     * Reusable scratch list that clear() uses to release pooled records after the map is emptied.
     */
    private ArrayList<QuoteInfo> quotesListForSnapshot = new ArrayList<>();
    LogProcessor logger;
    /**
     * Scratch key overwritten on every lookup by order id, so lookups and removals allocate
     * nothing.
     */
    private BinaryAsciiString tempArray = new BinaryAsciiString();
    /**
     * Aggregated book for this exchange. Each side is a list of levels, best first, and it holds
     * every level even when output is depth-limited.
     */
    SimpleL2ExchangeBook exchangeOrderBook;

    L3L2ConverterFull converterFull;
    /**
     * When true, only levels with index below depth are reported; the book itself is never
     * trimmed.
     */
    boolean isFixedDepth = false;
    int depth;
    long exchangeId;
    L3ReduceType conversionType;
    CharSequence symbol;
    L3L2ConverterPools pools;

    /**
     * Shared by processed packages and snapshot requests, and incremented by both.
     */
    long sequenceNo = 0;

    /**
     * Last best ask and bid sent in L1 output. The starting infinities with zero size equal what
     * fillL1Header reads from an empty side, so nothing is sent until a side first gets a level.
     */
    @Decimal private long lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
    @Decimal private long lastAskSize = Decimal64Utils.ZERO;
    @Decimal private long lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
    @Decimal private long lastBidSize = Decimal64Utils.ZERO;

    /**
     * Writes one book side into the snapshot header as new-level entries, best first, with the
     * position as the level index. With fixed depth the count is capped, e.g. 15 asks and depth 10
     * give indices 0 to 9.
     */
    private void appendSideToSnapshot(QuoteSide side, ArrayList<SimpleLevel> bookSide) {
        int size = bookSide.size();
        if (isFixedDepth && depth < size){
            size = depth;
        }
        for (int i = 0; i < size; i++){
            PackageHeaderFillerUtil.addL2EntryNew(pools.snapshotHeader, exchangeId, bookSide.get(i).price, bookSide.get(i).size, (short)(i), side, 1);
        }
    }

    /**
     * Rebuilds the pools' snapshot header from scratch, asks before bids. The returned header is
     * that shared object, so the next call clears and refills it. An empty book gives two
     * book-reset entries instead of no entries at all.
     */
    public PackageHeaderInfo getL2Snapshot(PackageType packageType, InstrumentType instrumentType){
        sequenceNo++;
        pools.snapshotHeader.clear();
        pools.snapshotHeader.setPackageType(packageType);
        pools.snapshotHeader.setInstrumentType(instrumentType);
        pools.snapshotHeader.setSymbol(symbol);

        appendSideToSnapshot(QuoteSide.ASK, exchangeOrderBook.getSide(QuoteSide.ASK));
        appendSideToSnapshot(QuoteSide.BID, exchangeOrderBook.getSide(QuoteSide.BID));
        if (pools.snapshotHeader.getEntries().size() == 0) {
            addBookResetEntryToHeader(pools.snapshotHeader);
        }
        pools.snapshotHeader.setSequenceNumber(sequenceNo);
        return pools.snapshotHeader;
    }

    /**
     * Defaults to a vendor snapshot with a custom instrument type.
     */
    public PackageHeaderInfo getL2Snapshot(){
        return getL2Snapshot(PackageType.VENDOR_SNAPSHOT, InstrumentType.CUSTOM);
    }

    /**
     * Marks both sides, ask first, as reset in the level-two model, so a snapshot of an empty book
     * still tells consumers the book is empty.
     */
    private void addBookResetEntryToHeader(ExtendedPackageHeader packageHeader) {
        BookResetEntry askBookResetEntry = (BookResetEntry) packageHeader.addNew(EntryType.BOOK_RESET);
        askBookResetEntry.setExchangeId(exchangeId);
        askBookResetEntry.setSide(QuoteSide.ASK);
        askBookResetEntry.setModelType(DataModelType.LEVEL_TWO);

        BookResetEntry bidBookResetEntry = (BookResetEntry) packageHeader.addNew(EntryType.BOOK_RESET);
        bidBookResetEntry.setExchangeId(exchangeId);
        bidBookResetEntry.setSide(QuoteSide.BID);
        bidBookResetEntry.setModelType(DataModelType.LEVEL_TWO);
    }
    

    /**
     * Binds the book to this exchange's part of a new SimpleL2Book whose levels come from the
     * pools' level memory manager. Instances given the same pools object also share its output
     * headers.
     */
    public L3L2ConverterExchange(CharSequence symbol, long exchangeId, boolean isFixedDepth, int depth, L3ReduceType conversionType, L3L2ConverterPools pools){
        this.symbol = symbol;
        this.isFixedDepth = isFixedDepth;
        this.depth = depth;
        this.conversionType = conversionType;
        this.exchangeId = exchangeId;
        this.pools = pools;
        pools.l2header.setPackageType(PackageType.INCREMENTAL_UPDATE);
        exchangeOrderBook = new SimpleL2Book(pools.simpleLevelMemoryManager).getExchange(exchangeId);
    }

    /**
     * Creates a pools object of its own.
     */
    public L3L2ConverterExchange(CharSequence symbol, long exchangeId, boolean isFixedDepth, int depth, L3ReduceType conversionType){
        this(symbol, exchangeId, isFixedDepth, depth, conversionType, new L3L2ConverterPools());
    }


    /**
     * The depth of 10 has no effect, because every depth check is guarded by isFixedDepth, which
     * is false here.
     */
    public L3L2ConverterExchange(CharSequence symbol, long exchangeId, L3ReduceType conversionType) {
        this(symbol, exchangeId, false, 10, conversionType);
    }

    /**
     * Unlimited depth with L2 output only.
     */
    public L3L2ConverterExchange(CharSequence symbol, long exchangeId) {
        this (symbol, exchangeId, false, 10, L3ReduceType.L2);
    }

    /**
     * L2 output only.
     */
    public L3L2ConverterExchange (CharSequence symbol, long exchangeId, boolean isFixedDepth, int depth){
        this(symbol, exchangeId, isFixedDepth, depth, L3ReduceType.L2);
    }

    /**
     * Leaves pools, book and symbol unset; they must be assigned before any package or snapshot is
     * processed.
     */
    L3L2ConverterExchange(){
    }

    // Bids are kept in descending price order, asks in ascending order.
    private int binarySearch (ArrayList<SimpleLevel> quotes, @Decimal long price, QuoteSide side){
        // Lower-bound search: returns the index of the level with exactly this price if there is
        // one, otherwise the index where such a level would be inserted to keep the order. E.g.
        // bids 105, 103, 100: price 103 gives 1, 104 gives 1, 99 gives 3. Asks 100, 101, 104 with
        // price 102 give 2. An empty side gives 0.
        int left = 0;
        int right = quotes.size();
        while (left < right){
            int center = (left + right) / 2;
            if (side == QuoteSide.BID){
                if (Decimal64Utils.isGreater(quotes.get(center).price, price)){
                    left = center + 1;
                }
                else {
                    right = center;
                }
            }
            else {
                if (Decimal64Utils.isLess(quotes.get(center).price, price)){
                    left = center + 1;
                }
                else {
                    right = center;
                }
            }
        }
        if (left < quotes.size()) {
            if (side == QuoteSide.BID) {
                if (Decimal64Utils.isGreater(quotes.get(left).price, price)) {
                    left++;
                }
            } else {
                if (Decimal64Utils.isLess(quotes.get(left).price, price)) {
                    left++;
                }
            }
        }
        return left;
    }

    /**
     * Adds a new order to its price level and creates the level when none has that exact price.
     * Unless output is L1 only, it writes the L2 change, then records the order for later
     * modifies, cancels and trades.
     */
    private void processL3New(PackageHeaderInfo header, L3EntryNew entryNew){
        ArrayList<SimpleLevel> quotes = exchangeOrderBook.getSide(entryNew.getSide());
        boolean isLevel = false;
        @Decimal long size = Decimal64Utils.ZERO;
        int index = binarySearch(quotes, entryNew.getPrice(), entryNew.getSide());
        // The search result is an existing level only when its price matches exactly; otherwise
        // index is the insertion point.
        if ((index < quotes.size()) && (Decimal64Utils.isEqual(quotes.get(index).price, entryNew.getPrice()))){
            size = quotes.get(index).size;
            isLevel = true;
        }
        if (isLevel) {
            // The level grows by the order's size, e.g. level 5 plus an order of 2 gives an update
            // to 7 at the same index.
            exchangeOrderBook.updateLevel(entryNew.getPrice(), Decimal64Utils.add(size, entryNew.getSize()), index, entryNew.getSide(), header.getTimeStampMs());
            if (conversionType != L3ReduceType.L1){
                if (!isFixedDepth || index < depth) {
                    PackageHeaderFillerUtil.addL2EntryUpdate(
                            pools.l2header,
                            exchangeId,
                            entryNew.getPrice(),
                            Decimal64Utils.add(size, entryNew.getSize()),
                            (short) (index),
                            entryNew.getSide(),
                            BookUpdateAction.UPDATE,
                            1
                    );
                }
            }
        }
        else {
            if (conversionType != L3ReduceType.L1){
                // A new level inside a full fixed window pushes the last visible level out, so
                // that level's delete is written before the new entry. The book is still unchanged
                // here, so depth - 1 still holds it. E.g. depth 10, 10 or more levels, insert at
                // index 3: delete at 9, then new at 3.
                if (isFixedDepth && (index < depth) && (quotes.size() >= depth)){
                    PackageHeaderFillerUtil.addL2EntryUpdate(
                            pools.l2header,
                            exchangeId,
                            quotes.get(depth - 1).price,
                            quotes.get(depth - 1).size,
                            (short) (depth - 1),
                            entryNew.getSide(),
                            BookUpdateAction.DELETE,
                            1
                    );
                }
                if (!isFixedDepth || index < depth) {
                    PackageHeaderFillerUtil.addL2EntryNew(
                            pools.l2header,
                            exchangeId,
                            entryNew.getPrice(),
                            entryNew.getSize(),
                            (short) (index),
                            entryNew.getSide(),
                            1
                    );
                }
            }
            // Insertion comes after the entries are written, because they read positions in the
            // book before the insert.
            exchangeOrderBook.insertLevel(entryNew.getPrice(), entryNew.getSize(), index, entryNew.getSide(), header.getTimeStampMs());
        }
        // The id is copied into a pooled string that the map owns. It is released together with
        // the record on cancel, full fill or clear.
        QuoteInfo quoteInfo = pools.quoteInfoMemoryManager.getNew();
        BinaryAsciiString key = pools.binaryArrayMemoryManager.getNew();
        BinaryArrayUtils.assign(key, entryNew.getQuoteId());
        quoteInfo.keyInMap = key;
        quoteInfo.size = entryNew.getSize();
        quoteInfo.price = entryNew.getPrice();
        quoteInfo.side = entryNew.getSide();
        quotesInfo.put(key, quoteInfo);
    }

    /**
     * Applies a modify or cancel of a tracked order to its level. Ids not in the map are ignored.
     */
    private void processL3Update(PackageHeaderInfo header, L3EntryUpdate entryUpdate){
        @Decimal long size = Decimal64Utils.ZERO;
        BinaryArrayUtils.assign (tempArray, entryUpdate.getQuoteId());
        QuoteInfo quoteInfo = quotesInfo.get(tempArray, null);
        if (quoteInfo == null){
            return;
        }
        ArrayList<SimpleLevel> quotes = exchangeOrderBook.getSide(quoteInfo.side);
        int index = binarySearch(quotes, quoteInfo.price, quoteInfo.side);
        // size is the whole level's size, which still includes this order's previous size.
        if (Decimal64Utils.isEqual(quotes.get(index).price, quoteInfo.price)){
            size = quotes.get(index).size;
        }
        BookUpdateAction action = BookUpdateAction.UPDATE;
        // A cancel is handled as a change of the order's size to zero.
        @Decimal long needSize = entryUpdate.getSize();
        if (entryUpdate.getAction() == QuoteUpdateAction.CANCEL){
            needSize = Decimal64Utils.ZERO;
        }
        // The level is deleted only when a cancel removes an order whose size equals the whole
        // level. E.g. a level of 4 holding one order of 4 gives DELETE, while a level of 10 gives
        // an update to 6.
        if (Decimal64Utils.isEqual(Decimal64Utils.subtract(quoteInfo.size, size), Decimal64Utils.ZERO) && (QuoteUpdateAction.CANCEL == entryUpdate.getAction())){
            action = BookUpdateAction.DELETE;
        }
        if (conversionType != L3ReduceType.L1){
            if (!isFixedDepth || index < depth) {
                // New level size is the level size plus the change in this order's size, e.g.
                // level 10 with the order going from 4 to 6 gives 12.
                PackageHeaderFillerUtil.addL2EntryUpdate(
                        pools.l2header,
                        exchangeId,
                        quoteInfo.price,
                        Decimal64Utils.add(size, Decimal64Utils.subtract(needSize, quoteInfo.size)),
                        (short) (index),
                        quoteInfo.side,
                        action,
                        1
                        );
            }
            // When a visible level is deleted and a hidden one exists, the first hidden level
            // moves into the last slot of the window. It is at index depth in the unchanged book
            // and is written as new at depth - 1.
            if (isFixedDepth && index < depth && quotes.size() > depth && action == BookUpdateAction.DELETE){
                PackageHeaderFillerUtil.addL2EntryNew(
                        pools.l2header,
                        exchangeId,
                        quotes.get(depth).price,
                        quotes.get(depth).size,
                        (short)(depth - 1),
                        quoteInfo.side,
                        1
                        );
            }
        }
        // The book changes only after the entries are written, because they read positions from
        // before the change.
        if (action == BookUpdateAction.DELETE){
            exchangeOrderBook.removeLevel(index, quoteInfo.side);
        }
        else{
            exchangeOrderBook.updateLevel(quoteInfo.price, Decimal64Utils.add(size, Decimal64Utils.subtract(needSize, quoteInfo.size)), index, quoteInfo.side, header.getTimeStampMs());
        }
        quoteInfo.size = needSize;
        // A cancelled order leaves the map before its pooled key and record are released, so the
        // map never holds a released key.
        if (entryUpdate.getAction() == QuoteUpdateAction.CANCEL){
            quotesInfo.remove(tempArray);
            pools.binaryArrayMemoryManager.delete(quoteInfo.keyInMap);
            pools.quoteInfoMemoryManager.delete(quoteInfo);
        }
    }

    /**
     * Reduces the resting order a trade filled. A buy aggressor hits the ask side through the
     * seller's order id; a sell aggressor hits the bid side through the buyer's order id. A
     * missing id, or an id not in the map, leaves everything unchanged.
     */
    private void decreaseByTradeEntry(PackageHeaderInfo header, TradeEntry packageHeaderTradeEntry, TradeEntry tradeEntry, AggressorSide aggressorSide) {
        QuoteSide side = QuoteSide.BID;
        if (aggressorSide == AggressorSide.BUY) {
            side = QuoteSide.ASK;
        }
        ArrayList<SimpleLevel> quotes = exchangeOrderBook.getSide(side);
        @Decimal long size = Decimal64Utils.ZERO;
        if (aggressorSide == AggressorSide.BUY){
            if (packageHeaderTradeEntry.getSellerOrderId() == null) {
                return;
            }
            BinaryArrayUtils.assign (tempArray, packageHeaderTradeEntry.getSellerOrderId());
        }
        else {
            if (packageHeaderTradeEntry.getBuyerOrderId() == null) {
                return;
            }
            BinaryArrayUtils.assign(tempArray, packageHeaderTradeEntry.getBuyerOrderId());
        }
        QuoteInfo quoteInfo = quotesInfo.get(tempArray, null);
        if (quoteInfo == null){
            return;
        }
        int index = binarySearch(quotes, quoteInfo.price, side);
        if (Decimal64Utils.isEqual(quotes.get(index).price,quoteInfo.price)){
            size = quotes.get(index).size;
        }
        BookUpdateAction action = BookUpdateAction.UPDATE;
        // The level is removed only when the trade takes exactly all of its size, e.g. level 5
        // with trade 5; trade 3 instead leaves an update to 2.
        if (Decimal64Utils.isEqual(Decimal64Utils.subtract(size, tradeEntry.getSize()),Decimal64Utils.ZERO)){
            action = BookUpdateAction.DELETE;
        }
        if (conversionType != L3ReduceType.L1){
            if (!isFixedDepth || index < depth) {
                PackageHeaderFillerUtil.addL2EntryUpdate(
                        pools.l2header,
                        exchangeId,
                        quoteInfo.price,
                        Decimal64Utils.subtract(size, tradeEntry.getSize()),
                        (short) (index),
                        side,
                        action,
                        1
                        );
            }
            // Same window refill as for a cancel: the first hidden level is written as new in the
            // last visible slot.
            if (action == BookUpdateAction.DELETE && isFixedDepth && index < depth && quotes.size() > depth){
                PackageHeaderFillerUtil.addL2EntryNew(
                        pools.l2header,
                        exchangeId,
                        quotes.get(depth).price,
                        quotes.get(depth).size,
                        (short)(depth - 1),
                        side,
                        1
                        );
            }
        }
        if (action == BookUpdateAction.DELETE){
            exchangeOrderBook.removeLevel(index, side);
        }
        else{
            exchangeOrderBook.updateLevel(quoteInfo.price, Decimal64Utils.subtract(size, tradeEntry.getSize()), index, side, header.getTimeStampMs());
        }
        // The order's own remaining size drops by the trade size. At zero or below, the order is
        // dropped and its pooled key and record are released, e.g. an order of 4 filled by a trade
        // of 4.
        quoteInfo.size = Decimal64Utils.subtract(quoteInfo.size,tradeEntry.getSize());
        if (Decimal64Utils.isLessOrEqual(quoteInfo.size,Decimal64Utils.ZERO)){
            quotesInfo.remove(tempArray);
            pools.binaryArrayMemoryManager.delete(quoteInfo.keyInMap);
            pools.quoteInfoMemoryManager.delete(quoteInfo);
        }

    }

    /**
     * Copies the trade into the L2 header first, so it comes before the level changes it causes.
     * It then applies the trade to the seller's and to the buyer's resting order; each call
     * returns early unless its id is tracked, so a trade can reduce one side, both or neither.
     */
    private void processTradeEntry(PackageHeaderInfo header, TradeEntry packageHeaderTradeEntry) {
        TradeEntry tradeEntry = (TradeEntry) pools.l2header.addNew(EntryType.TRADE);
        tradeEntry.setSide(packageHeaderTradeEntry.getSide());
        tradeEntry.setPrice(packageHeaderTradeEntry.getPrice());
        tradeEntry.setSize(packageHeaderTradeEntry.getSize());
        tradeEntry.setExchangeId(packageHeaderTradeEntry.getExchangeId());
        decreaseByTradeEntry(header, packageHeaderTradeEntry, tradeEntry, AggressorSide.BUY);
        decreaseByTradeEntry(header, packageHeaderTradeEntry, tradeEntry, AggressorSide.SELL);
    }

    /**
     * Writes a side's best level to the L1 header only when its price or size differs from the
     * last one sent for that side, then stores it. An empty side reads as positive infinity for
     * asks or negative infinity for bids, with size zero. So a side that empties sends that
     * infinity with size zero.
     */
    private void fillL1Header(QuoteSide side) {
        ArrayList<SimpleLevel> bookSide = exchangeOrderBook.getSide(side);
        @Decimal long prevPrice = lastAskPrice;
        @Decimal long prevSize = lastAskSize;
        @Decimal long currentPrice = Decimal64Utils.NEGATIVE_INFINITY;
        @Decimal long currentSize = Decimal64Utils.ZERO;

        if (side == QuoteSide.ASK) {
            currentPrice = Decimal64Utils.POSITIVE_INFINITY;
        }
        if (side == QuoteSide.BID){
            prevPrice = lastBidPrice;
            prevSize =  lastBidSize;
        }
        if (bookSide.size() > 0 ){
            currentPrice = bookSide.get(0).price;
            currentSize = bookSide.get(0).size;
        }
        if (Decimal64Utils.isNotEqual(currentPrice, prevPrice) || Decimal64Utils.isNotEqual(currentSize, prevSize)){
            PackageHeaderFillerUtil.addL1Entry(pools.l1Header , exchangeId, currentPrice, currentSize, side);
            if (side == QuoteSide.ASK){
                lastAskPrice = currentPrice;
                lastAskSize = currentSize;
            }
            else{
                lastBidPrice = currentPrice;
                lastBidSize = currentSize;
            }
        }
    }

    /**
     * Ask is checked before bid, so when both change the ask entry comes first.
     */
    private void fillL1Header(){
        fillL1Header(QuoteSide.ASK);
        fillL1Header(QuoteSide.BID);
    }

    /**
     * Removes levels from the last one down, so each index still exists when it is removed.
     */
    private void clearSimpleBook(QuoteSide side){
        int levels = exchangeOrderBook.getSide(side).size();
        for (int i = levels - 1; i >= 0; i--) {
            exchangeOrderBook.removeLevel(i, side);
        }
    }

    /**
     * Drops every level and every tracked order. Records are copied to the scratch list before the
     * map is cleared, so their pooled keys and records can still be released afterwards. The last
     * L1 values are kept, so later L1 output is compared with what was actually sent.
     */
    private void clear() {
        clearSimpleBook(QuoteSide.ASK);
        clearSimpleBook(QuoteSide.BID);
        quotesListForSnapshot.clear();
        quotesInfo.copyTo(quotesListForSnapshot);
        quotesInfo.clear();
        for (int i = 0; i < quotesListForSnapshot.size(); i++) {
            pools.binaryArrayMemoryManager.delete(quotesListForSnapshot.get(i).keyInMap);
            pools.quoteInfoMemoryManager.delete(quotesListForSnapshot.get(i));
        }
    }

    /**
     * Writes a book side into the L2 header as new entries, best first, capped at depth when
     * fixed; this builds the reply to a vendor snapshot.
     */
    private void addSideToHeader(QuoteSide side) {
        ArrayList<SimpleLevel> bookSide = exchangeOrderBook.getSide(side);

        int levels = bookSide.size();
        if (isFixedDepth && levels > depth){
            levels = depth;
        }
        for (int i = 0; i < levels; i++){
            PackageHeaderFillerUtil.addL2EntryNew(
                    pools.l2header,
                    exchangeId,
                    bookSide.get(i).price,
                    bookSide.get(i).size,
                    (short)(i),
                    side,
                    1
                    );
        }
    }

    /**
     * Calls consumers in the order they were registered. A consumer that throws is logged when a
     * logger is set, and the rest still run.
     */
    private void notifyCallbacks(MarketMessageInfo messageInfo){
        for (int i = 0; i < onMarketMessageConsumers.size(); i++) {
            try {
                onMarketMessageConsumers.get(i).accept(messageInfo);
            } catch (Throwable e) {
                if (logger != null) {
                    logger.onLogEvent(this, Severity.ERROR, e,"Error in L3L2Converter callback");
                }
            }
        }
    }

    @Override
    public void sendPackage(MarketMessageInfo message) {
        // Messages that are not packages go to the consumers unchanged, and empty packages are
        // dropped. A package whose entries carry more than one exchange id is rejected before any
        // entry is applied, and the exception is only logged. The asserts run only when assertions
        // are enabled.
        try {
            assert CharSequenceUtils.equals(message.getSymbol(), symbol);
            if (!(message instanceof PackageHeaderInfo)){
                notifyCallbacks(message);
                return;
            }
            PackageHeaderInfo packageHeader = (PackageHeaderInfo) message;
            if (packageHeader.getEntries().size() == 0){
                return;
            }
            // The first entry's exchange id is the one every other entry must match.
            long exchangeId = packageHeader.getEntries().get(0).getExchangeId();
            assert (exchangeId == this.exchangeId);
            for (int i = 0; i < packageHeader.getEntries().size(); i++) {
                if (packageHeader.getEntries().get(i).getExchangeId() != exchangeId){
                    throw new UnsupportedOperationException("we support only one exchangeId in package");
                }
            }

            internalProcessPackage(packageHeader);
        } catch (Throwable e){
            if (logger != null) {
                logger.onLogEvent(this, Severity.ERROR, e,"Error in L3L2Converter");
            }
        }
    }

    /**
     * Applies one package and publishes L2 output, then L1 output, both with the same sequence
     * number.
     */
    void internalProcessPackage(PackageHeaderInfo header){
        try {
            // A vendor snapshot replaces the whole book, so old levels and orders are dropped
            // first. Periodical snapshots are ignored and do not advance the sequence number.
            if (header.getPackageType() == PackageType.VENDOR_SNAPSHOT) {
                clear();
            } else {
                if (header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
                    return;
                }
                pools.l2header.setPackageType(PackageType.INCREMENTAL_UPDATE);
            }
            sequenceNo ++;
            // Entries are applied in package order; entry kinds other than new, update and trade
            // are skipped.
            for (int i = 0; i < header.getEntries().size(); i++) {
                if (header.getEntries().get(i) instanceof L3EntryNew) {
                    L3EntryNew entryNew = ((L3EntryNew) header.getEntries().get(i));
                    processL3New(header, entryNew);
                } else if (header.getEntries().get(i) instanceof L3EntryUpdate) {
                    L3EntryUpdate entryUpdate = ((L3EntryUpdate) header.getEntries().get(i));
                    processL3Update(header, entryUpdate);
                } else if (header.getEntries().get(i) instanceof TradeEntry) {
                    TradeEntry tradeEntry = ((TradeEntry) header.getEntries().get(i));
                    processTradeEntry(header, tradeEntry);
                }
            }
            // For a vendor snapshot, the entries written while applying orders are thrown away.
            // The reply is a full snapshot of the rebuilt book, or two reset entries if it is
            // empty. The header keeps the snapshot type until the next incremental package sets it
            // back.
            if (header.getPackageType() == PackageType.VENDOR_SNAPSHOT) {
                pools.l2header.clear();
                pools.l2header.setPackageType(PackageType.VENDOR_SNAPSHOT);
                addSideToHeader(QuoteSide.ASK);
                addSideToHeader(QuoteSide.BID);
                if (pools.l2header.getEntries().size() == 0){
                    addBookResetEntryToHeader(pools.l2header);
                }
            }
            // An L1-only converter still fills the L2 header while applying entries, so it is
            // cleared here to keep those entries out of the next package.
            if (conversionType != L3ReduceType.L1) {
                initAndSendHeader(pools.l2header, header);
            } else {
                pools.l2header.clear();
            }
            // Any setting other than L2 produces L1 output, and any other than L1 produces L2
            // output, so a setting that is neither gives both.
            if (conversionType != L3ReduceType.L2) {
                // L1 output only carries the sides that changed, so it is always incremental.
                pools.l1Header.setPackageType(PackageType.INCREMENTAL_UPDATE);
                fillL1Header();
                initAndSendHeader(pools.l1Header, header);
            }
        }catch (Throwable e){
            if (logger != null) {
                logger.onLogEvent(this, Severity.ERROR, e,"Error in L3L2Converter");
            }
        }
    }

    /**
     * Copies time, symbol and instrument type from the source package and stamps the current
     * sequence number. A header without entries is not sent. The header is cleared once the
     * consumers return, so a consumer must copy anything it needs to keep after its call.
     */
    private void initAndSendHeader(ExtendedPackageHeader destinationHeader, MarketMessageInfo sourceHeader) {
        destinationHeader.setTimeStampMs(sourceHeader.getTimeStampMs());
        destinationHeader.setSymbol(sourceHeader.getSymbol());
        destinationHeader.setInstrumentType(sourceHeader.getInstrumentType());
        destinationHeader.setSequenceNumber(sequenceNo);
        if (destinationHeader.getEntries().size() > 0) {
            notifyCallbacks(destinationHeader);
        }
        destinationHeader.clear();
    }

    /**
     * Consumers are kept in a list, so a consumer added twice gets every message twice, and one
     * removal drops only one occurrence.
     */
    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onMarketMessageConsumers.add(consumer);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onMarketMessageConsumers.remove(consumer);
    }

    /**
     * With no logger set, exceptions from processing and from consumers are caught and not
     * reported.
     */
    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    Severity minSeverity = Severity.WARNING;

    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

}
