/*
 * Keeps one exchange's order book for a symbol: ask and bid levels in two sorted level structures,
 * a time-ordered list of quotes, unhidden counts, per-side total quantities and a price-times-size
 * hash. Feed entries arrive through update, which sends L1, L2 and L3 inserts, updates and deletes
 * to insert, increase, decrease and delete, and these keep the best-unhidden pointers, counters
 * and hash in step. A book built with isPrevious false owns a second, previous instance: update
 * buffers each message, and callListeners notifies listeners and then replays the buffer into that
 * instance. Reads return empty results after a clear and otherwise delegate to the previous
 * instance while both this book and its parent are in PREVIOUS api mode.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.CallBackException;
import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.QuoteEnumerateTypeByHide;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.OrderBookHelpers;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.BasePriceEntryInfo;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInterface;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.DecimalLongDecimalLongPair;
import rtmath.containers.interfaces.BiConsumer;
import rtmath.containers.interfaces.Severity;

public class ExchangeOrderBook implements lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook {

    /**
     * Set to true on every call to update; no other code here reads or resets it.
     */
    boolean wasInLastPackage = false;

    /**
     * Shows whether the ask / bid side was changed since listeners were last called.
     */
    boolean isAskChanged;
    /**
     * Set from the entry's side in update and reset to false at the end of callListeners, like
     * isAskChanged.
     */
    boolean isBidChanged;


    // set while snapshot messages are being applied
    boolean isUpdatedBySnapshot = false;
    // shows, that state of order book exchange was deleted
    boolean isCleared = false;
    // shows, that order book  exchange is in the state of connection
    boolean isConnected = true;
    // shows, that order book  exchange is in the state of waiting for snapshots
    boolean isWaitingForSnapshot = false;


    boolean needToBeCleared = false;
    /**
     * Scratch list reused by clearData, which empties it at the start of each side pass before
     * collecting the quotes to delete.
     */
    ArrayList<OrderBookQuoteInternal> quotes = new ArrayList<>();

    /**
     * Parent book, shared by this book and its previous instance: it supplies the logical timer,
     * logging, memory pools, the quote index, the listener sender and the second api-mode flag
     * checked by every read.
     */
    FullOrderBook orderBook;

    /**
     * Created only by a book constructed with isPrevious false, so it is null inside the previous
     * instance itself. callListeners feeds it the buffered messages, and reads delegate to it
     * while both api modes are PREVIOUS.
     */
    ExchangeOrderBook previousOrderBook;
    // for the previous order book: the current one
    ExchangeOrderBook currentBook;

    // shows, that isConsolidated order book
    int isConsolidatedInt;
    // shows, that isPrevious order book
    int isPreviousInt;
    // number of all quotes of exchange
    int allQuotesCount;
    /**
     * Key in allQuotes of the earliest unhidden quote. addLastInAllQuotes sets it only while it is
     * negative, and removeInAllQuotes moves it past hidden quotes when the quote it names is
     * removed.
     */
    int keyInAllQuotesOfFirstUnhiden;
    // number of unhidden Ask Quotes
    int numberOfUnhidenAskQuotes;
    // number of unhidden Bid Quotes
    int numberOfUnhidenBidQuotes;
    /**
     * Depth limit per side, used by insert only when isFloatingDepth is false; the overflow delete
     * it builds targets level index _depth.
     */
    int _depth;

    /**
     * When true, update skips buffering messages for replay into the previous book.
     */
    boolean isConsolidated;
    /**
     * When true, warnings go to the log under currentBook, so messages from the previous instance
     * are reported against the book that owns it.
     */
    boolean isPrevious;
    /**
     * Set by hideExchange and unhideExchange and copied to the previous instance; insert reads it
     * through the quote container's exchange to hide new quotes.
     */
    boolean isHide;
    boolean isBroken;

    /**
     * messagesHeader, messagesEntry and quoteContainersForMessage are parallel: index i in all
     * three describes one message. update appends to them, and the first message of a snapshot run
     * empties them.
     */
    ArrayList<PackageHeaderInfo> messagesHeader = new ArrayList<>();
    ArrayList<BasePriceEntryInfo> messagesEntry = new ArrayList<>();
    ArrayList<OrderBookQuoteContainer> quoteContainersForMessage = new ArrayList<>();
    /**
     * Best price touched since the last callListeners: the lowest for asks, the highest for bids.
     * Starting at positive infinity for asks and negative infinity for bids makes the first
     * comparison win; callListeners restores these starting values.
     */
    @Decimal long priceOfLastChangeAsk = Decimal64Utils.POSITIVE_INFINITY;
    @Decimal long priceOfLastChangeBid = Decimal64Utils.NEGATIVE_INFINITY;
    /**
     * Logical timer value that goes with priceOfLastChangeAsk and priceOfLastChangeBid; at equal
     * prices updatePriceAndTimeForIsChanged keeps the earliest one.
     */
    long timeOfLastChangeAsk;
    long timeOfLastChangeBid;
    /**
     * Running sum of price times size over every quote in this book, hidden ones included: insert
     * adds the product, delete subtracts it, and increase and decrease subtract the old product
     * before the change and add the new one after.
     */
    @Decimal long hash = Decimal64Utils.ZERO;
    /**
     * Levels are stored in fixed-width blocks: block i starts at data index len * 2 * i and its
     * used part ends just before endOfBlock[i]. Each walk over levels in this class follows that
     * layout.
     */
    SortedSqrtDecompositionLevels levelsAsk = new SortedSqrtDecompositionLevels(true);
    SortedSqrtDecompositionLevels levelsBid = new SortedSqrtDecompositionLevels(false);
    /**
     * Scratch field written by insert and by the three-argument delete, so the quote being
     * processed can be read after the container lookup.
     */
    OrderBookQuoteInternal quote;
    // First unhidden quote in Ask ordered collection of levels
    OrderBookQuoteInternal bestUnhiddenQuoteAsk;
    // First unhidden quote in Bid ordered collection of levels
    OrderBookQuoteInternal bestUnhiddenQuoteBid;
    /**
     * Holds the pooled level created by insertAfterIndex for the quote being placed.
     */
    OrderBookLevelMutable tempLevel;

    /**
     * Every quote of this book in order of its last change; insert appends, and increase and
     * decrease move the changed quote to the end.
     */
    BufferedLinkedList<OrderBookQuoteInternal> allQuotes = new BufferedLinkedList<>();

    MarketMessageInfo lastHeader;
    BasePriceEntryInfo lastEntry;

    /**
     * Each of these ten slots is filled with a fresh level object by the constructor.
     */
    Object[] aggregatedLevelsAsk = new Object[10];
    Object[] aggregatedLevelsBid = new Object[10];

    /**
     * PREVIOUS by default. callListeners and the fixed-depth check in insert switch it to CURRENT
     * for a while, because reads delegate to the previous book only while this flag and the
     * parent's flag are both PREVIOUS.
     */
    APIMode apiMode = APIMode.PREVIOUS;

    /**
     * Sum of sizes of unhidden quotes per side, changed only through changeTotalQuantity.
     */
    private @Decimal long askTotalQuantity = Decimal64Utils.ZERO;
    private @Decimal long bidTotalQuantity = Decimal64Utils.ZERO;

    /**
     * Appended in hex to quote ids in getQuoteById, so one index shared by many exchanges keeps
     * their keys apart.
     */
    long exchangeId;

    /**
     * When false, each L2 insert in a non-consolidated book checks the side's quote count against
     * _depth.
     */
    boolean isFloatingDepth = true;

    /**
     * Set by insert once a delete for the overflowing level has been prepared in
     * packageHeaderForDelete.
     */
    boolean shouldDeleteDepth = false;
    /**
     * Reusable package header: the constructor gives it one entry, and insert rebuilds its entries
     * from a pooled delete entry and the parent's tempEntry on each overflow.
     */
    PackageHeader packageHeaderForDelete = new PackageHeader();
    L2EntryUpdate entryForDelete = new L2EntryUpdate();

    /**
     * Reusable buffer holding the index key built by getQuoteById.
     */
    BinaryAsciiString arrayForSearch = new BinaryAsciiString();

    /**
     * Deduplicated hidden quotes changed since the last callListeners, bounded by
     * hiddenQuoteCount. The array's runtime type is OrderBookQuoteInternal[], and Arrays.copyOf
     * keeps that type when it grows.
     */
    Object[] hiddenQuotesChanged = new OrderBookQuoteInternal[10];
    /**
     * Holds the last getAllLevels result used by getIndexByPrice and getPriceByIndex.
     */
    private OrderBookList<OrderBookLevel> tempEnumerableLevel;
    BufferedLinkedList<OrderBookQuoteInternal> allHiddenQuotes = new BufferedLinkedList<>();

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    /**
     * A default instance is a current book, so it also creates its previous instance.
     */
    public ExchangeOrderBook() {
        this(false);
    }

    public boolean isBrokenFeed() {
        return isBroken;
    }

    /**
     * isPreviousInt picks the second index into each container's quotes and isPresent arrays. The
     * enumerable arrays used below are declared later in the class, but field initializers run
     * before the constructor body, so they already exist here.
     */
    public ExchangeOrderBook(boolean isPrevious) {
        isPreviousInt = isPrevious ? 1 : 0;

        // The header starts with entryForDelete as its only entry; insert clears and refills the
        // list whenever depth is exceeded.
        packageHeaderForDelete.setEntries(new ObjectArrayList<>());
        packageHeaderForDelete.getEntries().add(entryForDelete);

        // All six arrays start with length 10, so one loop pre-fills them with reusable objects.
        for (int i = 0; i < aggregatedLevelsAsk.length; i++) {
            aggregatedLevelsAsk[i] = new OrderBookLevelMutable();
            aggregatedLevelsBid[i] = new OrderBookLevelMutable();
            indexedEnumerableLevelAskArray[i] = new IndexedEnumerableLevel();
            indexedEnumerableLevelBidArray[i] = new IndexedEnumerableLevel();
            indexedEnumerableQuoteAskArray[i] = new IndexedEnumerableQuote();
            indexedEnumerableQuoteBidArray[i] = new IndexedEnumerableQuote();
        }
        // Only the outer book creates a previous instance; that instance is built with true and
        // creates none, so the chain is one level deep.
        if (!isPrevious) {
            previousOrderBook = new ExchangeOrderBook(true);
        }
    }

    /**
     * Appends every quote of one side, hidden ones included, in level order and then in each
     * level's own order. With len 4, block 1 is read from data index 8 up to endOfBlock[1].
     */
    void copyQuotesFromSqrt(QuoteSide side, ArrayList<OrderBookQuoteInternal> quotes) {
        SortedSqrtDecompositionLevels sqrt;
        if (side == QuoteSide.ASK) {
            sqrt = this.levelsAsk;
        } else {
            sqrt = this.levelsBid;
        }
        for (int i = 0; i < sqrt.numberOfBlocks; i++) {
            for (int j = sqrt.len * 2 * i; j < sqrt.endOfBlock[i]; j++) {
                for (int key = sqrt.data[j].getQuotes().getFirstKey(); key >= 0; key = sqrt.data[j].getQuotes().next(key)) {
                    OrderBookQuoteInternal quote = (OrderBookQuoteInternal) sqrt.data[j].getQuotes().getElementByKey(key);
                    quotes.add(quote);
                }
            }
        }
    }

    /**
     * Returns the first quote of the level at the given index, or null when getLevelByIndex has no
     * level there.
     */
    lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getQuoteByLevel(QuoteSide side, int level) {
        if (side == QuoteSide.ASK) {
            OrderBookLevelMutable tempLevel;
            if ((tempLevel = levelsAsk.getLevelByIndex(level)) == null) {
                return null;
            }
            return tempLevel.getQuotes().getFirst();
        } else {
            OrderBookLevelMutable tempLevel;
            if ((tempLevel = levelsBid.getLevelByIndex(level)) == null) {
                return null;
            }
            return tempLevel.getQuotes().getFirst();
        }
    }

    /**
     * Finds the next unhidden quote after the given one, first inside its level, then in the following levels.
     */
    OrderBookQuoteInternal findNextUnhiddenAsk(OrderBookQuoteInternal quote) {
        // keyInData is the level's slot in levelsAsk.data and keyInLevel the quote's key in that
        // level's list; both come from the quote, so it must still be in its level.
        int keyInData = quote.level.indexInSqrtDecomposition;
        int keyInLevel = quote.keyInLevel;

        keyInLevel = quote.level.getQuotes().next(keyInLevel);

        // Skips hidden quotes that follow in the same level; a negative key means the level has no
        // later unhidden quote.
        while (true) {
            if  (keyInLevel >= 0 && quote.level.getQuotes().getElementByKey(keyInLevel).getIsHidden()) {
                keyInLevel = quote.level.getQuotes().next(keyInLevel);
            } else {
                break;
            }
        }
        // The search moves on to later levels. The block follows from the slot: with len 4, slot
        // 10 is in block 10 / 8 = 1. When the next slot reaches endOfBlock, the walk jumps to the
        // first slot of the next block, and it returns null after the last block.
        if (keyInLevel < 0) {
            int block = keyInData / (levelsAsk.len << 1);
            keyInData++;
            while ((levelsAsk.endOfBlock[block] <= keyInData)) {
                block++;
                // If we are in the end of block, for incrementing keyInData we must start new data segment
                keyInData = (levelsAsk.len << 1) * block;
                if (block >= levelsAsk.numberOfBlocks) {
                    return null;
                }
            }
            if (block >= levelsAsk.numberOfBlocks) {
                return null;
            }
            // Hidden levels are passed over with the same block-jumping step.
            while (levelsAsk.data[keyInData].getIsHidden()) {
                keyInData++;
                while ((levelsAsk.endOfBlock[block] <= keyInData)) {
                    block++;
                    // If we are in the end of block, for incrementing keyInData we must start new data segment
                    keyInData = (levelsAsk.len << 1) * block;
                    if (block >= levelsAsk.numberOfBlocks) {
                        return null;
                    }
                }
            }
            // Returns the first unhidden quote in the found level, or null if all its quotes are
            // hidden.
            for (int key = levelsAsk.data[keyInData].getQuotes().getFirstKey(); key >= 0; key =
                    levelsAsk.data[keyInData].getQuotes().next(key)) {
                if (!levelsAsk.data[keyInData].getQuotes().getElementByKey(key).getIsHidden()) {
                    return (OrderBookQuoteInternal) levelsAsk.data[keyInData].getQuotes().getElementByKey(key);
                }
            }
            return null;
        } else {
            return (OrderBookQuoteInternal) quote.level.getQuotes().getElementByKey(keyInLevel);
        }
    }

    /**
     * Finds the next unhidden quote after the given one, first inside its level, then in the following levels.
     */
    OrderBookQuoteInternal findNextUnhiddenBid(OrderBookQuoteInternal quote) {
        // Same walk as findNextUnhiddenAsk, carried out over levelsBid.
        int keyInData = quote.level.indexInSqrtDecomposition;
        int keyInLevel = quote.keyInLevel;

        keyInLevel = quote.level.getQuotes().next(keyInLevel);

        while (true) {
            if  (keyInLevel >= 0 && quote.level.getQuotes().getElementByKey(keyInLevel).getIsHidden()) {
                keyInLevel = quote.level.getQuotes().next(keyInLevel);
            } else {
                break;
            }
        }
        // With len 4, slot 10 lies in block 1; past endOfBlock the walk jumps to the next block's
        // first slot and returns null after the last block.
        if (keyInLevel < 0) {
            int block = keyInData / (levelsBid.len << 1);
            keyInData++;
            while ((levelsBid.endOfBlock[block] <= keyInData)) {
                block++;
                // If we are in the end of block, for incrementing keyInData we must start new data segment
                keyInData = (levelsBid.len << 1) * block;
                if (block >= levelsBid.numberOfBlocks) {
                    return null;
                }
            }
            if (block >= levelsBid.numberOfBlocks) {
                return null;
            }
            // Hidden bid levels are passed over with the same block-jumping step.
            while (levelsBid.data[keyInData].getIsHidden()) {
                keyInData++;
                while ((levelsBid.endOfBlock[block] <= keyInData)) {
                    block++;
                    // If we are in the end of block, for incrementing keyInData we must start new data segment
                    keyInData = (levelsBid.len << 1) * block;
                    if (block >= levelsBid.numberOfBlocks) {
                        return null;
                    }
                }
            }
            // Returns the first unhidden quote of the found bid level, or null if all its quotes
            // are hidden.
            for (int key = levelsBid.data[keyInData].getQuotes().getFirstKey(); key >= 0; key =
                    levelsBid.data[keyInData].getQuotes().next(key)) {
                if (!levelsBid.data[keyInData].getQuotes().getElementByKey(key).getIsHidden()) {
                    return (OrderBookQuoteInternal) levelsBid.data[keyInData].getQuotes().getElementByKey(key);
                }
            }
            return null;
        } else {
            return (OrderBookQuoteInternal) quote.level.getQuotes().getElementByKey(keyInLevel);
        }
    }

    void update(OrderBookQuoteContainer c, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {
        wasInLastPackage = true;
        // The parent timer counts every message; insert, increase and decrease store it as a
        // logical time on quotes, and callListeners copies it into lastPackageEnd.
        orderBook.timer++;
        // After a clear, each message is dropped until one arrives from a periodical or vendor
        // snapshot.
        if (!isUpdatedBySnapshot && isCleared && header.getPackageType() != PackageType.PERIODICAL_SNAPSHOT &&
                header.getPackageType() != PackageType.VENDOR_SNAPSHOT) {
            return;
        }

        // Only a non-consolidated book with a previous instance buffers messages for replay. This
        // check reads isUpdatedBySnapshot before the next block changes it, so the buffer is
        // emptied on the first snapshot message of a run, and the replay then starts with that
        // snapshot.
        if (previousOrderBook != null && !isConsolidated) {
            if (!isUpdatedBySnapshot && (header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT ||
                    header.getPackageType() == PackageType.VENDOR_SNAPSHOT)) {
                messagesHeader.clear();
                messagesEntry.clear();
                quoteContainersForMessage.clear();
            }

            messagesHeader.add(header);
            messagesEntry.add(entry);
            quoteContainersForMessage.add(c);

        }

        // isUpdatedBySnapshot marks a run of snapshot messages: the first one sets it and lifts
        // both cleared flags, and the first non-snapshot message resets it.
        if (!isUpdatedBySnapshot && (header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT ||
                header.getPackageType() == PackageType.VENDOR_SNAPSHOT)) {
            isUpdatedBySnapshot = true;
            isCleared = false;
            orderBook.isCleared = false;
        }
        if (isUpdatedBySnapshot && (header.getPackageType() != PackageType.PERIODICAL_SNAPSHOT &&
                header.getPackageType() != PackageType.VENDOR_SNAPSHOT)) {
            isUpdatedBySnapshot = false;
        }

        // Entry types not matched below are counted on the bid side.
        QuoteSide side = QuoteSide.BID;
        if (entry instanceof L2EntryNew) { // L2 insert
            side = ((L2EntryNew) entry).getSide();
        }
        if (entry instanceof L2EntryUpdate) {
            side = ((L2EntryUpdate) entry).getSide();
        }
        if (entry instanceof L3EntryNew) { // L3 insert
            side = ((L3EntryNew) entry).getSide();
        }
        if (entry instanceof L3EntryUpdate) {
            side = ((L3EntryUpdate) entry).getSide();
        }
        if (entry instanceof L1Entry) { // L1 insert
            side = ((L1Entry) entry).getSide();
        }
        if (side == QuoteSide.ASK) {
            isAskChanged = true;
        } else {
            isBidChanged = true;
        }
        // Dispatch: L3 MODIFY goes to decrease, L2 DELETE and L3 CANCEL to delete, L2 UPDATE and
        // L3 REPLACE to increase, and L2 or L3 new entries to insert.
        if (entry instanceof L3EntryUpdateInfo && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.MODIFY) { // L3 decrease
            decrease(c, header, entry);
        }

        if (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.DELETE) { // L2 delete
            delete(c, header, entry);
        }

        if (entry instanceof L3EntryUpdateInfo && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.CANCEL) { // L3 delete
            delete(c, header, entry);
        }


        if (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.UPDATE) { // L2 increase
            increase(c, header, entry);
        }


        if (entry instanceof L3EntryUpdateInfo && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.REPLACE) { // L3 increase
            increase(c, header, entry);
        }

        if (entry instanceof L2EntryNewInfo || entry instanceof L3EntryNewInfo) {
            insert(c, header, entry);
        }

        // An L1 entry replaces whatever quote this container holds in this book's slot, so a
        // present quote is deleted before the new one is inserted.
        if (entry instanceof L1EntryInfo) {
            if (c.isPresent[isConsolidatedInt][isPreviousInt]) {
                delete(c, header, entry);
                insert(c, header, entry);
            } else {
                insert(c, header, entry);
            }
        }

    }

    void delete(OrderBookQuoteContainer c, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {
        // The quote is read before the presence check so the warning can report its exchange and
        // quote ids.
        quote = c.quotes[isConsolidatedInt][isPreviousInt];
        // Deleting a quote that is not present only logs a warning; counters, levels and hash stay
        // unchanged.
        if (!c.isPresent[isConsolidatedInt][isPreviousInt]) {
            logMutableString.setLength(0);
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), quote.getExchangeId(), header.getTimeStampMs(),
                    quote.getQuoteId(), (short) -1, entry.toString(logMutableString).append(" Delete incorrect quote"));

            if (isPrevious) {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, currentBook);
            } else {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
            }
            return;
        }

        // Only the main slot [0][0] calls extension processors. When the container's extension
        // array is shorter than the number of processors it is grown to twice that number: 3
        // processors and length 2 give length 6, with old values copied.
        if (isConsolidatedInt == 0 && isPreviousInt == 0) {
            if (quote.container.extensions.length < orderBook.orderBookExtensionProcessors.size()) {
                Object[] newExtensions = new Object[orderBook.orderBookExtensionProcessors.size() << 1];
                System.arraycopy(quote.container.extensions, 0, newExtensions, 0, quote.container.extensions.length);
                quote.container.extensions = newExtensions;
            }
            for (int i = 0; i < orderBook.orderBookExtensionProcessors.size(); i++) {
                orderBook.sender.callOnEntryRemoved(i, quote, header, entry);
            }
        }
        delete(c, quote);
    }

    void delete(OrderBookQuoteContainer c, OrderBookQuoteInternal quote) {

        // The last-change price is updated from the quote's price and time before the quote leaves
        // its level.
        updatePriceAndTimeForIsChanged(quote);

        if (quote.side == QuoteSide.ASK) {

            // The best pointer is advanced before removal, because findNextUnhiddenAsk reads the
            // quote's key inside its level.
            if (bestUnhiddenQuoteAsk != null && bestUnhiddenQuoteAsk == quote) {
                bestUnhiddenQuoteAsk = findNextUnhiddenAsk(quote);
            }
            // A failed removal from the level is logged as an error and not rethrown, so the
            // counts below still change.
            try {
                quote.level.remove(quote);
            } catch (Throwable e) {
                LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), quote.getExchangeId(), lastPackageEnd,
                        quote.getQuoteId(), (short) -1, "OrderBookLevel doesn't contain quote");
                orderBook.log(Severity.ERROR, e, orderBook.logBuilder, currentBook);
            }
            quote.level.isAsk = true;
            // A level left with no quotes is removed from the ask levels.
            if (quote.level.getQuotes().getCount() == 0) {
                levelsAsk.remove(quote.level);
            }

            // The unhidden count changes only for unhidden quotes, but allQuotesCount counts every
            // quote.
            if (!quote.isHidden) {
                numberOfUnhidenAskQuotes--;
            }
            allQuotesCount--;

        } else {
            // The best bid pointer is advanced before removal for the same reason as on the ask
            // side.
            if (bestUnhiddenQuoteBid != null && bestUnhiddenQuoteBid == quote) {
                bestUnhiddenQuoteBid = findNextUnhiddenBid(quote);
            }
            try {
                quote.level.remove(quote);
            } catch (Throwable e) {
                LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), quote.getExchangeId(), lastPackageEnd,
                        quote.getQuoteId(), (short) -1, "OrderBookLevel doesn't contain quote");
                orderBook.log(Severity.ERROR, e, orderBook.logBuilder, currentBook);
            }
            quote.level.isAsk = false;
            // A bid level left with no quotes is removed from levelsBid.
            if (quote.level.getQuotes().getCount() == 0) {
                levelsBid.remove(quote.level);
            }
            if (!quote.isHidden) {
                numberOfUnhidenBidQuotes--;
            }
            allQuotesCount--;
        }
        // Clearing the presence flag makes later delete, increase and decrease calls for this slot
        // log a warning instead of acting.
        c.isPresent[isConsolidatedInt][isPreviousInt] = false;

        // A deleted hidden quote is dropped from both pending hidden-quote arrays, this book's and
        // the parent's, so hidden-quote listeners are not called for it; later entries shift left
        // to keep their order.
        if (quote.isHidden) {
            for (int i = 0; i < hiddenQuoteCount; i++) {
                if (hiddenQuotesChanged[i] == quote) {
                    for (int j = i; j < hiddenQuoteCount - 1; j++) {
                        hiddenQuotesChanged[j] = hiddenQuotesChanged[j + 1];
                    }
                    hiddenQuoteCount--;
                }
            }
            for (int i = 0; i < orderBook.hiddenQuotesCount; i++) {
                if (orderBook.hiddenQuotesChanged[i] == quote) {
                    for (int j = i; j < orderBook.hiddenQuotesCount - 1; j++) {
                        orderBook.hiddenQuotesChanged[j] = orderBook.hiddenQuotesChanged[j + 1];
                    }
                    orderBook.hiddenQuotesCount--;
                }
            }
        }

        // Removes the quote's price times size from the hash; removeInAllQuotes then takes its
        // size off the side total when it is unhidden.
        hash = Decimal64Utils
                .subtract(hash, Decimal64Utils.multiply(quote.price, quote.size));

        removeInAllQuotes(quote);
    }

    void callListeners() throws CallBackException {
        callListeners(messagesHeader, messagesEntry, quoteContainersForMessage);
    }

    void callListeners(ArrayList<PackageHeaderInfo> messagesHeader, ArrayList<BasePriceEntryInfo> messagesEntry,
                       ArrayList<OrderBookQuoteContainer> quoteContainersForMessages) throws CallBackException {

        // flag records whether this call switched the mode, so the mode goes back to PREVIOUS at
        // the end only if it was PREVIOUS on entry.
        boolean flag = false;
        if (apiMode == APIMode.PREVIOUS) {
            apiMode = APIMode.CURRENT;
            flag = true;
        }

        // The sender is called while this book's apiMode is CURRENT, so reads on this book during
        // the call do not delegate to the previous book.
        orderBook.sender.callNewListeners(this);

        // Each buffered message is replayed into the previous book. The header's package type is
        // overwritten to INCREMENTAL_UPDATE, so the previous book applies snapshot messages
        // without its snapshot handling; that book has no previous instance of its own, so it
        // buffers nothing.
        if (previousOrderBook != null) {
            for (int i = 0; i < messagesHeader.size(); i++) {
                OrderBookQuoteContainer _c = quoteContainersForMessages.get(i);

                // the previous book replays the buffered messages as incremental updates
                ((PackageHeaderInterface) messagesHeader.get(i)).setPackageType(PackageType.INCREMENTAL_UPDATE);
                previousOrderBook.update(_c, messagesHeader.get(i), (messagesEntry.get(i)));
            }
        }
        // Hidden-quote notifications are done, so the pending list is emptied.
        hiddenQuoteCount = 0;

        if (flag) {
            apiMode = APIMode.PREVIOUS;
        }

        // Change tracking restarts for the next package, and lastPackageEnd keeps the timer value
        // at this point.
        priceOfLastChangeAsk = Decimal64Utils.POSITIVE_INFINITY;
        priceOfLastChangeBid = Decimal64Utils.NEGATIVE_INFINITY;
        lastPackageEnd = orderBook.timer;
        isAskChanged = false;
        isBidChanged = false;


    }

    void addHiddenQuote(OrderBookQuoteInternal quote) {
        // The array is doubled before the duplicate check, so index hiddenQuoteCount always exists
        // when a new quote is stored.
        if (hiddenQuoteCount >=  hiddenQuotesChanged.length) {
            hiddenQuotesChanged = Arrays.copyOf(hiddenQuotesChanged, hiddenQuotesChanged.length << 1);
        }
        boolean isFound = false;
        // A quote changed several times in one package is listed once; the check is a linear scan.
        for (int i = 0; i < hiddenQuoteCount; i++) {
            if (hiddenQuotesChanged[i] == quote) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            hiddenQuotesChanged[hiddenQuoteCount] = quote;
            hiddenQuoteCount++;
        }
    }

    /**
     * Change listeners receive the previous book and this book, and hidden-quote listeners receive
     * this book and one quote.
     */
    ArrayList<BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook>> onOrderBookChanged = new ArrayList<>();
    ArrayList<BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote>> onHiddenQuoteChanged = new ArrayList<>();

    void callNewListeners() {

        // Each callback runs in its own try block, so an exception is logged and the remaining
        // listeners are still called.
        for (int i = 0; i < onOrderBookChanged.size(); i++) {
            BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> x = onOrderBookChanged.get(i);
            try {
                x.accept(this.previousOrderBook, this);
            } catch (Throwable e) {
                LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId,
                        -1L, (BinaryAsciiString) null, (short) -1, "error in onOrderBookChanged callback");
                orderBook.log(Severity.ERROR, e, orderBook.logBuilder, this);
            }
        }
        // Each hidden-quote listener is called once for every quote pending in
        // hiddenQuotesChanged.
        for (int i = 0; i < onHiddenQuoteChanged.size(); i++) {
            BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> x = onHiddenQuoteChanged.get(i);
            for (int j = 0; j < hiddenQuoteCount; j++) {
                try {
                    x.accept(this, (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote) hiddenQuotesChanged[j]);
                } catch (Throwable e) {
                    LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId,
                            -1L, (BinaryAsciiString) null, (short) -1, "error in onHiddenQuoteChanged");
                    orderBook.log(Severity.ERROR, e, orderBook.logBuilder, this);
                }
            }
        }
    }

    /**
     * Reusable buffer for entry text in warning messages; it is reset to length 0 before each use.
     */
    StringBuilder logMutableString = new StringBuilder();

    void decrease(OrderBookQuoteContainer c, PackageHeaderInfo header, BasePriceEntryInfo entry)
            throws CallBackException {

        // Decreasing a quote that is not present only logs a warning.
        if (!c.isPresent[isConsolidatedInt][isPreviousInt]) {

            logMutableString.setLength(0);
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, header.getTimeStampMs(),
                    c.quotes[isConsolidatedInt][isPreviousInt].getQuoteId(), (short) -1, entry.toString(logMutableString).append(
                            " Decrease incorrect quote"));
            if (isPrevious) {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, currentBook);
            } else {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
            }

            return;
        }

        OrderBookQuoteInternal _quote = c.quotes[isConsolidatedInt][isPreviousInt];

        // A price change is rejected for level2; for other entries the quote is re-inserted
        if (entry.hasPrice() && (Decimal64Utils.isNotEqual(entry.getPrice(),  _quote.getPrice()))) {
            // An L2 update may not move a price, so it is logged and ignored; the level number is
            // used in place of a quote id.
            if (entry instanceof L2EntryUpdate) {
                logMutableString.setLength(0);
                LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, header.getTimeStampMs(),
                        (BinaryAsciiString) null, ((L2EntryUpdate) entry).getLevel(), entry.toString(logMutableString).append(
                                " Decrease with change price in level2"));
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
                return;
            }
            delete(c, header, entry);
            insert(c, header, entry);
            return;
        }

        // The quote's old price times size is removed from the hash here and its new product is
        // added at the end.
        hash = Decimal64Utils
                .subtract(hash, Decimal64Utils.multiply(_quote.price, _quote.size));
        updatePriceAndTimeForIsChanged(_quote);

        if (!_quote.isHidden) {
            // The level size moves by the quote's change: a level of 10 holding a quote of 4 that
            // drops to 1 becomes 7. Hidden quotes are not counted in their level.
            _quote.level.size =
                    Decimal64Utils.subtract(_quote.level.size, Decimal64Utils.subtract(_quote.size, entry.getSize()));

            // Totals track unhidden quotes only, so a drop from 4 to 1 adds -3. The removal from
            // and re-adding to the time-ordered list below cancel each other out.
            changeTotalQuantity(Decimal64Utils.subtract(entry.getSize(), _quote.size), _quote.getQuoteSide());
        }
        // The level's order count moves by the quote's change: a quote of 5 orders updated to 2
        // takes 3 from its level. Without a count in the entry the quote is set to 1 order.
        if (entry.hasNumberOfOrders()) {
            if (!_quote.isHidden) _quote.level.numberOfOrders -= (_quote.numberOfOrders - entry.getNumberOfOrders());
            _quote.numberOfOrders = entry.getNumberOfOrders();
        } else {
            if (!_quote.isHidden) _quote.level.numberOfOrders -= (_quote.numberOfOrders - 1);
            _quote.numberOfOrders =  1;
        }

        _quote.size = entry.getSize();
        // The decrease time is recorded, but timeOfLastUpdateWithoutDecrease stays as it was, so
        // the quote keeps its place for last-change tracking.
        _quote.timeOfLastDecrease = orderBook.timer;
        _quote.lastUpdateTime = header.getTimeStampMs();

        // A changed hidden quote is queued for hidden-quote listeners in this book and in the
        // parent.
        if (_quote.isHidden) {
            addHiddenQuote(_quote);
            orderBook.addHiddenQuote(_quote);
        }

        // moving quote to the last element ordered by time
        removeInAllQuotes(_quote);
        addLastInAllQuotes(_quote);


        // Extension processors are told of the update only from the main slot, after the extension
        // array is grown as in delete.
        if (isConsolidatedInt == 0 && isPreviousInt == 0) {
            if (_quote.container.extensions.length < orderBook.orderBookExtensionProcessors.size()) {
                Object[] newExtensions = new Object[orderBook.orderBookExtensionProcessors.size() << 1];
                System.arraycopy(_quote.container.extensions, 0, newExtensions, 0, _quote.container.extensions.length);
                _quote.container.extensions = newExtensions;
            }
            for (int i = 0; i < orderBook.orderBookExtensionProcessors.size(); i++) {
                orderBook.sender.callOnEntryUpdated(i, _quote, header, entry);
            }
        }

        hash = Decimal64Utils
                .add(hash, Decimal64Utils.multiply(_quote.price, _quote.size));
    }

    void increase(OrderBookQuoteContainer c, PackageHeaderInfo header, BasePriceEntryInfo entry)
            throws CallBackException {
        // Increasing a quote that is not present only logs a warning.
        if (!c.isPresent[isConsolidatedInt][isPreviousInt]) {
            logMutableString.setLength(0);
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, header.getTimeStampMs(),
                    c.quotes[isConsolidatedInt][isPreviousInt].getQuoteId(), (short) -1, entry.toString(logMutableString).append(
                            " Increase incorrect quote"));
            if (isPrevious) {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, currentBook);
            } else {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
            }


            return;
        }


        OrderBookQuoteInternal _quote = c.quotes[isConsolidatedInt][isPreviousInt];
        // A price change is rejected for L2 updates; other entries are handled by deleting the
        // quote and inserting it again.
        if (entry.hasPrice() && Decimal64Utils.isNotEqual(_quote.price, entry.getPrice())) {
            if (entry instanceof L2EntryUpdate) {
                logMutableString.setLength(0);
                LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, header.getTimeStampMs(),
                        (BinaryAsciiString) null, ((L2EntryUpdate) entry).getLevel(), entry.toString(logMutableString).append(
                                " Increase with change price in level2"));
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
                return;
            }
            delete(c, header, entry);
            insert(c, header, entry);
            return;
        }

        // The old price times size leaves the hash before the change; the new one is added at the
        // end.
        hash = Decimal64Utils
                .subtract(hash, Decimal64Utils.multiply(_quote.price, _quote.size));

        OrderBookLevelMutable level;
        if (_quote.side == QuoteSide.ASK) {

            // The quote is about to move to the back of its level, so the best pointer moves to
            // the next unhidden quote in the same level. If there is none, the quotes before it
            // are all hidden, so after the move it is still the first unhidden quote and the
            // pointer can stay.
            if (_quote == bestUnhiddenQuoteAsk) {
                int key = _quote.keyInLevel;
                level = _quote.level;
                key = level.getQuotes().next(key);
                while (true) {
                    if (key >= 0 && level.getQuotes().getElementByKey(key).getIsHidden()) {
                        key = level.getQuotes().next(key);
                    } else {
                        break;
                    }
                }
                if (key >= 0) {
                    bestUnhiddenQuoteAsk = (OrderBookQuoteInternal) level.getQuotes().getElementByKey(key);
                }
            }

        } else {
            if (_quote == bestUnhiddenQuoteBid) {
                int key = _quote.keyInLevel;
                level = _quote.level;
                key = level.getQuotes().next(key);
                while (true) {
                    if (key >= 0 && level.getQuotes().getElementByKey(key).getIsHidden()) {
                        key = level.getQuotes().next(key);
                    } else {
                        break;
                    }
                }
                if (key >= 0) {
                    bestUnhiddenQuoteBid = (OrderBookQuoteInternal) level.getQuotes().getElementByKey(key);
                }
            }
        }

        // Removing and re-adding puts the quote at the back of its level, so an increase loses the
        // quote's place in the level's order.
        _quote.level.remove(_quote);
        // Only unhidden quotes count in the totals; a rise from 4 to 6 adds 2.
        if (!_quote.isHidden) {
            changeTotalQuantity(Decimal64Utils.subtract(entry.getSize(), _quote.getSize()), _quote.getQuoteSide());
        }
        _quote.size = entry.getSize();
        _quote.lastUpdateTime = header.getTimeStampMs();
        if (entry.hasNumberOfOrders()) {
            _quote.numberOfOrders = entry.getNumberOfOrders();
        } else {
            _quote.numberOfOrders = 1;
        }
        // The quote is now last in its level, so its link to another container is cleared.
        _quote.container.nextContainer = null;
        _quote.level.add(_quote);
        updatePriceAndTimeForIsChanged(_quote);

        // The timer is stored as the time of a change that was not a decrease.
        _quote.timeOfLastUpdateWithoutDecrease = orderBook.timer;
        if (_quote.isHidden) {
            addHiddenQuote(_quote);
            orderBook.addHiddenQuote(_quote);
        }

        // moving quote to the last element ordered by time
        removeInAllQuotes(_quote);
        addLastInAllQuotes(_quote);

        // Extension processors are called from the main slot only, after the extension array is
        // grown when it is too short.
        if (isConsolidatedInt == 0 && isPreviousInt == 0) {
            if (_quote.container.extensions.length < orderBook.orderBookExtensionProcessors.size()) {
                Object[] newExtensions = new Object[orderBook.orderBookExtensionProcessors.size() << 1];
                System.arraycopy(_quote.container.extensions, 0, newExtensions, 0, _quote.container.extensions.length);
                _quote.container.extensions = newExtensions;
            }
            for (int i = 0; i < orderBook.orderBookExtensionProcessors.size(); i++) {
                orderBook.sender.callOnEntryUpdated(i, _quote, header, entry);
            }
        }

        hash = Decimal64Utils
                .add(hash, Decimal64Utils.multiply(_quote.price, _quote.size));


    }

    void insert(OrderBookQuoteContainer c, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {
        // The container already holds the quote object for this slot, so insert refills it instead
        // of allocating one.
        quote = c.quotes[isConsolidatedInt][isPreviousInt];

        quote.lastUpdateTime = header.getTimeStampMs();
        // The slot is marked present before placement, so a later delete, increase or decrease on
        // it acts instead of warning.
        c.isPresent[isConsolidatedInt][isPreviousInt] = true;

        OrderBookHelpers.toQuoteWithoutQuoteId(header, entry, quote);
        quote.exchangeOrderBook = this;

        // Placement: L3 new entries use their insert type and before-id; L2 new entries go by
        // level index in a non-consolidated book and by price otherwise; L3 updates and L1 entries
        // are appended at the back.
        if (entry instanceof L3EntryNew) {
            insert(quote, ((L3EntryNew) entry).getInsertType(),
                    ((L3EntryNew) entry).getInsertBeforeQuoteId());
        } else if (entry instanceof L2EntryNew) {
            if (isConsolidatedInt == 0) {
                insertAfterIndex(quote, ((L2EntryNew) entry).getLevel());
            } else {
                insert(quote);
            }
        } else if (entry instanceof L3EntryUpdate || entry instanceof L1Entry) {
            insert(quote, InsertType.ADD_BACK, null);
        }

        // Quotes of a hidden exchange are hidden on arrival. In the previous slot a pending
        // needHide request is applied once and then reset.
        if (c.exchange.isHide) {
            quote.hideQuote();
        }
        if (isConsolidatedInt == 0 && isPreviousInt == 1 && c.needHide) {
            quote.hideQuote();
            c.needHide = false;
        }
        // Only the main slot notifies extension processors of a new entry, after the extension
        // array is grown when it is too short.
        if (isConsolidatedInt == 0 && isPreviousInt == 0) {
            if (quote.container.extensions.length < orderBook.orderBookExtensionProcessors.size()) {
                Object[] newExtensions = new Object[orderBook.orderBookExtensionProcessors.size() << 1];
                System.arraycopy(quote.container.extensions, 0, newExtensions, 0, quote.container.extensions.length);
                quote.container.extensions = newExtensions;
            }
            for (int i = 0; i < orderBook.orderBookExtensionProcessors.size(); i++) {
                orderBook.sender.callOnEntryCreated(i, quote, header, entry);
            }
        }

        // With fixed depth, an L2 insert that leaves more unhidden quotes on its side than _depth
        // prepares a DELETE for level index _depth. With depth 5 and 6 quotes the sixth, index 5,
        // is targeted. apiMode is CURRENT while counting so the counts come from this book, not
        // the previous one.
        if (entry instanceof L2EntryNew && isConsolidatedInt == 0 && !isFloatingDepth) {
            apiMode = APIMode.CURRENT;

            int k = 0;
            if (((L2EntryNew) entry).getSide() == QuoteSide.ASK) {
                k = getNumberOfAskQuotes();
            } else {
                k = getNumberOfBidQuotes();
            }
            if (k > _depth) {
                packageHeaderForDelete.getEntries().clear();
                // The delete entry is taken from a pool and recorded in the parent's l2DeleteList;
                // the header then holds that entry followed by the parent's tempEntry.
                entryForDelete = orderBook.memoryPools.l2DeleteManager.getNew();
                orderBook.l2DeleteList.add(entryForDelete);

                packageHeaderForDelete.getEntries().add(entryForDelete);
                packageHeaderForDelete.getEntries().add(orderBook.tempEntry);
                entryForDelete.setAction(BookUpdateAction.DELETE);
                entryForDelete.setExchangeId(entry.getExchangeId());
                entryForDelete.setIsImplied(false);
                entryForDelete.setLevel((short) _depth);
                entryForDelete.setSide(((L2EntryNew) entry).getSide());
                entryForDelete.setPrice(Decimal64Utils.ZERO);
                entryForDelete.setSize(Decimal64Utils.ZERO);
                shouldDeleteDepth = true;


            }
            apiMode = APIMode.PREVIOUS;
        }
    }

    /**
     * Every quote placed this way gets its own new pooled level, inserted at the given index in
     * the side's levels.
     */
    void insertAfterIndex(OrderBookQuoteInternal quote, int index) {

        quote.exchangeOrderBook = this;
        quote.timeOfLastUpdateWithoutDecrease = orderBook.timer;
        updatePriceAndTimeForIsChanged(quote);
        if (quote.side == QuoteSide.ASK) {

            tempLevel = orderBook.memoryPools.levelManager.getNew();
            tempLevel.clear();
            tempLevel.setPrice(quote.price);
            tempLevel.exchangeBook = this;
            tempLevel.add(quote);

            tempLevel.isAsk = true;
            OrderBookLevelMutable level = levelsAsk.addByIndex(index, tempLevel);
            // The quote becomes best when there is no best yet or its level lies at a lower slot
            // than the current best's level.
            if (bestUnhiddenQuoteAsk == null ||
                    quote.level.indexInSqrtDecomposition < bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition) {
                bestUnhiddenQuoteAsk = quote;
            }
            numberOfUnhidenAskQuotes++;
            allQuotesCount++;
            // adding quote as the last element ordered by time
            addLastInAllQuotes(quote);

            // When addByIndex returns a level at the same price, the new quote's container is
            // linked to that level's first quote through nextContainer.
            if (level != null && Decimal64Utils.isEqual(level.getPrice(), tempLevel.getPrice())) {
                quote.container.nextContainer = ((OrderBookQuoteInternal) level.getQuotes().getFirst()).container;
            }

        } else {

            tempLevel = orderBook.memoryPools.levelManager.getNew();
            tempLevel.clear();
            tempLevel.setPrice(quote.price);
            tempLevel.exchangeBook = this;
            tempLevel.isAsk = false;
            tempLevel.add(quote);

            // Same placement as the ask side: a new pooled level per quote, added at the given
            // index.
            OrderBookLevelMutable level = levelsBid.addByIndex(index, tempLevel);
            // A lower slot index than the current best's level makes this quote the best bid.
            if (bestUnhiddenQuoteBid == null ||
                    quote.level.indexInSqrtDecomposition < bestUnhiddenQuoteBid.level.indexInSqrtDecomposition) {
                bestUnhiddenQuoteBid = quote;
            }
            numberOfUnhidenBidQuotes++;
            allQuotesCount++;

            // adding quote as the last element ordered by time
            addLastInAllQuotes(quote);

            // As on the ask side, a returned level with the same price links the new quote's
            // container to that level's first quote.
            if (level != null && Decimal64Utils.isEqual(level.getPrice(), tempLevel.getPrice())) {
                quote.container.nextContainer = ((OrderBookQuoteInternal) level.getQuotes().getFirst()).container;
            }
        }


        // Adds the new quote's price times size to the hash.
        hash = Decimal64Utils.add(hash, Decimal64Utils.multiply(quote.price, quote.size));
    }

    /**
     * Places the quote by price at the back of its level.
     */
    void insert(OrderBookQuoteInternal quote) {
        insert(quote, InsertType.ADD_BACK, null);
    }

    void insert(OrderBookQuoteInternal quote, InsertType insertType, CharSequence beforeId) {

        // The timer is stored as the quote's time of last change that was not a decrease.
        quote.timeOfLastUpdateWithoutDecrease = orderBook.timer;

        OrderBookLevelMutable tempLevel = null;


        boolean isInsertToBeginning = false;
        if (quote.side == QuoteSide.ASK) {
            @Decimal long price = quote.price;
            // addIfNotExist returns the level for this price and whether it was just created; a
            // new level is initialised and holds only this quote.
            SqrtDecompositionReturn resultOfInsert = levelsAsk
                    .addIfNotExist(price, tempLevel);
            boolean isInsert = resultOfInsert.isInsert;
            tempLevel = resultOfInsert.level;

            // Lower ask prices replace the last-change price; updatePriceAndTimeForIsChanged is
            // called again after placement.
            if (Decimal64Utils.isLess(quote.price, priceOfLastChangeAsk)) {
                priceOfLastChangeAsk = quote.price;
                timeOfLastChangeAsk = orderBook.timer;
            }

            if (isInsert) {
                tempLevel.clear();
                tempLevel.isAsk = true;
                tempLevel.setPrice(price);
                tempLevel.exchangeBook = this;
                tempLevel.add(quote);

            } else {
                tempLevel.isAsk = true;
                if (insertType == InsertType.ADD_BACK) {
                    tempLevel.add(quote);

                } else if (insertType == InsertType.ADD_FRONT) {
                    // A front insert in the main slot links the quote's container to the quote
                    // that was first at this level.
                    if (isConsolidatedInt == 0 && isPreviousInt == 0) {
                        quote.container.nextContainer = ((OrderBookQuoteInternal) tempLevel.getQuotes().getFirst()).container;
                    }
                    tempLevel.addFirst(quote);
                } else if (insertType == InsertType.ADD_BEFORE) {
                    // addBefore reports whether the quote ended up first in the level, which
                    // decides the best pointer below.
                    isInsertToBeginning = tempLevel.addBefore(quote, beforeId);
                }
            }

            // In a consolidated book the quote becomes best when its container links to the
            // container of the current best. Otherwise it becomes best when its level sits at a
            // lower slot, or at the same slot with a front insert or a before insert that landed
            // first. A best at slot 2 and a new quote at slot 1 give a new best.
            if (isConsolidatedInt == 1 && quote.container.nextContainer != null &&
                    quote.container.nextContainer.quotes[isConsolidatedInt][isPreviousInt] == bestUnhiddenQuoteAsk) {
                bestUnhiddenQuoteAsk = quote;
            } else {
                if (bestUnhiddenQuoteAsk == null ||
                        quote.level.indexInSqrtDecomposition < bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition) {
                    bestUnhiddenQuoteAsk = quote;
                } else if (bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition == quote.level.indexInSqrtDecomposition &&
                        insertType == InsertType.ADD_FRONT) {
                    bestUnhiddenQuoteAsk = quote;
                } else if (bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition == quote.level.indexInSqrtDecomposition &&
                        isInsertToBeginning && insertType == InsertType.ADD_BEFORE) {
                    bestUnhiddenQuoteAsk = quote;
                }
            }
            // The unhidden count goes up here before any hiding, and hidden quotes are also
            // counted in allQuotesCount.
            numberOfUnhidenAskQuotes++;
            allQuotesCount++;

        } else {
            @Decimal long price = quote.price;
            // Same placement for bids: an existing level is reused and a new one is initialised.
            SqrtDecompositionReturn resultOfInsert = levelsBid
                    .addIfNotExist(price, tempLevel);
            boolean isInsert = resultOfInsert.isInsert;
            tempLevel = resultOfInsert.level;


            // Higher bid prices replace the last-change price.
            if (Decimal64Utils.isGreater(quote.price, priceOfLastChangeBid)) {
                priceOfLastChangeBid = quote.price;
                timeOfLastChangeBid = orderBook.timer;
            }

            if (isInsert) {

                tempLevel.clear();
                tempLevel.isAsk = false;
                tempLevel.setPrice(price);
                tempLevel.exchangeBook = this;
                tempLevel.add(quote);

            } else {
                tempLevel.isAsk = false;
                if (insertType == InsertType.ADD_BACK) {
                    tempLevel.add(quote);
                } else if (insertType == InsertType.ADD_FRONT) {
                    // A front insert in the main slot links the quote's container to the quote
                    // that was first at this bid level.
                    if (isConsolidatedInt == 0 && isPreviousInt == 0) {
                        quote.container.nextContainer = ((OrderBookQuoteInternal) tempLevel.getQuotes().getFirst()).container;
                    }
                    tempLevel.addFirst(quote);
                } else if (insertType == InsertType.ADD_BEFORE) {
                    isInsertToBeginning = tempLevel.addBefore(quote, beforeId);
                }
            }

            // Best-bid rules match the ask side: a link to the current best's container, a lower
            // slot, or a first place at the same slot through a front or before insert.
            if (isConsolidatedInt == 1 && quote.container.nextContainer != null &&
                    quote.container.nextContainer.quotes[isConsolidatedInt][isPreviousInt] == bestUnhiddenQuoteBid) {
                bestUnhiddenQuoteBid = quote;
            } else {
                if (bestUnhiddenQuoteBid == null ||
                        quote.level.indexInSqrtDecomposition < bestUnhiddenQuoteBid.level.indexInSqrtDecomposition) {
                    bestUnhiddenQuoteBid = quote;
                } else if (bestUnhiddenQuoteBid.level.indexInSqrtDecomposition == quote.level.indexInSqrtDecomposition &&
                        insertType == InsertType.ADD_FRONT) {
                    bestUnhiddenQuoteBid = quote;
                } else if (bestUnhiddenQuoteBid.level.indexInSqrtDecomposition == quote.level.indexInSqrtDecomposition &&
                        isInsertToBeginning && insertType == InsertType.ADD_BEFORE) {
                    bestUnhiddenQuoteBid = quote;
                }
            }

            numberOfUnhidenBidQuotes++;
            allQuotesCount++;
        }

        // adding quote as the last element ordered by time
        addLastInAllQuotes(quote);
        // Applies the last-change rules once more, now with the quote placed.
        updatePriceAndTimeForIsChanged(quote);

        // Adds the new quote's price times size to the hash.
        hash = Decimal64Utils.add(hash, Decimal64Utils.multiply(quote.price, quote.size));
    }

    void removeInAllQuotes(OrderBookQuoteInternal quote) {

        // When the removed quote is the first unhidden one, the marker moves to the next unhidden
        // key, or -1 when none is left. This runs before the removal because next needs the key to
        // be in the list.
        if (quote.keyInAllQuotes == keyInAllQuotesOfFirstUnhiden) {

            keyInAllQuotesOfFirstUnhiden = allQuotes.next(keyInAllQuotesOfFirstUnhiden);

            while (keyInAllQuotesOfFirstUnhiden != -1 &&
                    allQuotes.getElementByKey(
                            keyInAllQuotesOfFirstUnhiden).getIsHidden()) {
                keyInAllQuotesOfFirstUnhiden = allQuotes
                        .next(keyInAllQuotesOfFirstUnhiden);
            }
        }

        // Removing from the list also takes an unhidden quote's size off its side total; a failure
        // is logged as an error and not rethrown.
        try {
            allQuotes.remove(quote.keyInAllQuotes);
            if (!quote.isHidden) {
                this.changeTotalQuantity(Decimal64Utils.negate(quote.getSize()), quote.getQuoteSide());
            }
        } catch (Throwable e) {
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, -1L, (BinaryAsciiString) null,
                    (short) -1, "Exchange order book does'nt contain quote");
            orderBook.log(Severity.ERROR, e, orderBook.logBuilder, currentBook);
        }
    }

    /**
     * Appends a quote to the time-ordered list and, when it is unhidden, adds its size to the side
     * total. The first-unhidden marker is set only while none exists, because a new quote goes
     * behind it.
     */
    void addLastInAllQuotes(OrderBookQuoteInternal quote) {
        // The key is stored on the quote so removeInAllQuotes can remove it by key.
        quote.keyInAllQuotes = allQuotes.addLast(quote);

        if (!quote.isHidden) {
            this.changeTotalQuantity(quote.getSize(), quote.getQuoteSide());
        }

        if (keyInAllQuotesOfFirstUnhiden < 0) {
            if (!quote.isHidden) {
                keyInAllQuotesOfFirstUnhiden = quote.keyInAllQuotes;
            }
        }
    }

    /**
     * Keeps the best changed price and the earliest timer at that price. Ask at 101 with time 50,
     * then a quote at 100 with time 60, gives 100 and 60; another quote at 100 with time 40 gives
     * 100 and 40. Bids mirror this with higher prices.
     */
    void updatePriceAndTimeForIsChanged(OrderBookQuoteInternal _quote) {
        if (_quote.side == QuoteSide.ASK) {
            if (Decimal64Utils.isLess(_quote.price, priceOfLastChangeAsk)) {
                priceOfLastChangeAsk = _quote.price;
                timeOfLastChangeAsk = _quote.timeOfLastUpdateWithoutDecrease;
            } else if (Decimal64Utils.isEqual(_quote.price, priceOfLastChangeAsk)) {
                timeOfLastChangeAsk = Math.min(timeOfLastChangeAsk, _quote.timeOfLastUpdateWithoutDecrease);
            }
        } else {
            if (Decimal64Utils.isGreater(_quote.price, priceOfLastChangeBid)) {
                priceOfLastChangeBid = _quote.price;
                timeOfLastChangeBid = _quote.timeOfLastUpdateWithoutDecrease;
            } else if (Decimal64Utils.isEqual(_quote.price, priceOfLastChangeBid)) {
                timeOfLastChangeBid = Math.min(timeOfLastChangeBid, _quote.timeOfLastUpdateWithoutDecrease);
            }
        }
    }


    @Override
    public boolean getIsHidden() {
        return isHide;
    }

    @Override
    public CharSequence getSymbol() {
        // The symbol comes from the parent book.
        return orderBook.getSymbol();
    }

    @Override
    public FullBook getFullBook() {
        return orderBook;
    }

    @Override
    public void hideExchange() {
        // Hiding is skipped when already hidden; otherwise each quote in each ask and bid level is
        // hidden.
        if (isHide) return;
        for (int i = 0; i < levelsAsk.numberOfBlocks; i++) {
            for (int j = (levelsAsk.len * i) << 1; j < levelsAsk.endOfBlock[i]; j++) {
                for (int key = levelsAsk.data[j].getQuotes().getFirstKey(); key >= 0; key = levelsAsk.data[j].getQuotes().next(key)) {
                    levelsAsk.data[j].getQuotes().getElementByKey(key).hideQuote();
                }
            }
        }
        for (int i = 0; i < levelsBid.numberOfBlocks; i++) {
            for (int j = (levelsBid.len * i) << 1; j < levelsBid.endOfBlock[i]; j++) {
                for (int key = levelsBid.data[j].getQuotes().getFirstKey(); key >= 0; key = levelsBid.data[j].getQuotes().next(key)) {
                    levelsBid.data[j].getQuotes().getElementByKey(key).hideQuote();
                }
            }
        }
        // The previous instance only gets the flag; its quotes are not walked here.
        isHide = true;
        if (previousOrderBook != null) {
            previousOrderBook.isHide = true;
        }
    }

    @Override
    public void unhideExchange() {
        // Unhiding is skipped when not hidden; otherwise each quote in each level is unhidden, and
        // the previous instance again only gets the flag.
        if (!isHide) return;
        for (int i = 0; i < levelsAsk.numberOfBlocks; i++) {
            for (int j = (levelsAsk.len * i) << 1; j < levelsAsk.endOfBlock[i]; j++) {
                for (int key = levelsAsk.data[j].getQuotes().getFirstKey(); key >= 0; key = levelsAsk.data[j].getQuotes().next(key)) {
                    levelsAsk.data[j].getQuotes().getElementByKey(key).unhideQuote();
                }
            }
        }
        for (int i = 0; i < levelsBid.numberOfBlocks; i++) {
            for (int j = (levelsBid.len * i) << 1; j < levelsBid.endOfBlock[i]; j++) {
                for (int key = levelsBid.data[j].getQuotes().getFirstKey(); key >= 0; key = levelsBid.data[j].getQuotes().next(key)) {
                    levelsBid.data[j].getQuotes().getElementByKey(key).unhideQuote();
                }
            }
        }
        isHide = false;
        if (previousOrderBook != null) {
            previousOrderBook.isHide = false;
        }
    }

    // returns null if corresponding quote wasn't found.
    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getQuoteById(CharSequence id) {

        // The index key is the id, a '\0', then this exchange's id in hex, so equal ids from
        // different exchanges do not collide. Only the main slot [0][0] is returned, and only when
        // present.
        BinaryArrayUtils.assign(arrayForSearch, id);
        arrayForSearch.append('\0');
        arrayForSearch.appendFastHex(exchangeId);

        OrderBookQuoteContainer returnValue = orderBook.mainIndex.get(arrayForSearch, null);
        if (returnValue != null && returnValue.isPresent[0][0]) {
            return returnValue.quotes[0][0];
        }
        return null;

    }

    @Override
    public MarketMessageInfo getLastMessage() {
        return lastHeader;
    }

    /**
     * Each quote becomes one L2 new entry whose level is the quote's position in the list, so the
     * first ask quote gets level 0.
     */
    private void appendToSnapshotL2(ExtendedPackageHeader snapshot,
                                    OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> list, QuoteSide side) {
        for (int i = 0; i < list.size(); i++) {

            L2EntryNew entryNew = (L2EntryNew) (Object) snapshot.addNew(EntryType.L2_ENTRY_NEW);
            entryNew.setLevel((short) i);
            entryNew.setPrice(list.getObjectAt(i).getPrice());
            entryNew.setSize(list.getObjectAt(i).getSize());
            entryNew.setNumberOfOrders(list.getObjectAt(i).getNumberOfOrders());
            entryNew.setSide(side);
            entryNew.setExchangeId(exchangeId);
        }
    }


    /**
     * Each quote becomes one L3 new entry added at the back, so replaying the snapshot keeps the
     * list order. An entry without a quote id object gets one before the id is set.
     */
    private void appendToSnapshotL3(ExtendedPackageHeader snapshot,
                                    OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> list, QuoteSide side) {
        for (int i = 0; i < list.size(); i++) {

            L3EntryNew entryNew = (L3EntryNew) (Object) snapshot.addNew(EntryType.L3_ENTRY_NEW);
            if (!entryNew.hasQuoteId()) {
                entryNew.setQuoteId(new BinaryAsciiString());
            }

            entryNew.setPrice(list.getObjectAt(i).getPrice());
            entryNew.setSize(list.getObjectAt(i).getSize());
            entryNew.setNumberOfOrders(list.getObjectAt(i).getNumberOfOrders());
            entryNew.setSide(side);
            entryNew.setExchangeId(exchangeId);
            entryNew.setQuoteId(list.getObjectAt(i).getQuoteId());
            entryNew.setInsertType(InsertType.ADD_BACK);
        }
    }

    @Override
    public PackageHeaderInfo getL2Snapshot() {
        // L2 and L3 snapshots share one header from the memory pools, cleared on each call, so a
        // returned snapshot is overwritten by the next snapshot call.
        if (orderBook.memoryPools.snapshotHeader == null) {
            orderBook.memoryPools.snapshotHeader = new ExtendedPackageHeader();
            orderBook.memoryPools.snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
        }
        ExtendedPackageHeader header = orderBook.memoryPools.snapshotHeader;


        // The header is emptied before asks and then bids are appended.
        header.clear();
        header.setSymbol(this.getSymbol());
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> askSide = getAllAskQuotes();
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> bidSide = getAllBidQuotes();

        appendToSnapshotL2(header, askSide, QuoteSide.ASK);
        appendToSnapshotL2(header, bidSide, QuoteSide.BID);

        return header;
    }

    @Override
    public PackageHeaderInfo getL3Snapshot() {
        // Reuses the same shared header as getL2Snapshot and creates it as a vendor snapshot the
        // first time.
        if (orderBook.memoryPools.snapshotHeader == null) {
            orderBook.memoryPools.snapshotHeader = new ExtendedPackageHeader();
            orderBook.memoryPools.snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
        }
        ExtendedPackageHeader header = orderBook.memoryPools.snapshotHeader;

        header.clear();
        header.setSymbol(this.getSymbol());
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> askSide = getAllAskQuotes();
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> bidSide = getAllBidQuotes();

        appendToSnapshotL3(header, askSide, QuoteSide.ASK);
        appendToSnapshotL3(header, bidSide, QuoteSide.BID);

        return header;
    }


    @Override
    public void addOnOrderBookChangedListener(BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {

        onOrderBookChanged.add(consumer);
    }

    @Override
    public void addOnHiddenQuoteChangedListener(BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> consumer) {

        onHiddenQuoteChanged.add(consumer);
    }

    @Override
    public void removeOnOrderBookChangedListener(BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {

        // ArrayList.remove drops the first element equal to the given consumer.
        onOrderBookChanged.remove(consumer);
    }

    @Override
    public void removeOnHiddenQuoteChangedListener(BiConsumer<lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> consumer) {

        onHiddenQuoteChanged.remove(consumer);
    }

    /**
     * Counts runs of equal prices among unhidden levels. Starting from negative infinity makes the
     * first level count, so prices 100, 100, 101 give 2. A cleared book gives 0.
     */
    int getNumberOfAggregatedLevelsAsk() {

        if (isCleared || orderBook.isCleared) {
            return 0;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getNumberOfAggregatedLevelsAsk();
        }

        int numberOfAggregatedLevelsAsk = 0;
        @Decimal long tempPrice = Decimal64Utils.NEGATIVE_INFINITY;
        for (int i = 0; i < levelsAsk.numberOfBlocks; i++) {
            for (int j = 2 * levelsAsk.len * i; j < levelsAsk.endOfBlock[i]; j++) {
                if (levelsAsk.data[j].getIsHidden()) continue;
                if (Decimal64Utils.isNotEqual(levelsAsk.prices[j], tempPrice)) {
                    tempPrice = levelsAsk.prices[j];
                    numberOfAggregatedLevelsAsk++;
                }
            }
        }
        return numberOfAggregatedLevelsAsk;
    }

    /**
     * Same counting as the ask side, over bid levels.
     */
    int getNumberOfAggregatedLevelsBid() {

        if (isCleared || orderBook.isCleared) {
            return 0;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getNumberOfAggregatedLevelsBid();
        }

        int numberOfAggregatedLevelsBid = 0;
        @Decimal long tempPrice = Decimal64Utils.NEGATIVE_INFINITY;
        for (int i = 0; i < levelsBid.numberOfBlocks; i++) {
            for (int j = 2 * levelsBid.len * i; j < levelsBid.endOfBlock[i]; j++) {
                if (levelsBid.data[j].getIsHidden()) continue;
                if (Decimal64Utils.isNotEqual(levelsBid.prices[j], tempPrice)) {
                    tempPrice = levelsBid.prices[j];
                    numberOfAggregatedLevelsBid++;
                }
            }
        }
        return numberOfAggregatedLevelsBid;
    }

    /**
     * Returns zero after a clear and the previous book's hash while delegating.
     */
    @Decimal
    public long getHash() {

        if (isCleared || orderBook.isCleared) {
            return Decimal64Utils.ZERO;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getHash();
        }

        return hash;
    }

    @Override
    public OrderBookLevel getBestAskLevel() {
        return getBestLevel(QuoteSide.ASK);
    }

    @Override
    public OrderBookLevel getBestBidLevel() {
        return getBestLevel(QuoteSide.BID);
    }

    /**
     * The best level is the level holding the best unhidden quote, so hidden quotes at better
     * prices are not seen.
     */
    @Override
    public OrderBookLevel getBestLevel(QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            return null;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getBestLevel(side);
        }

        if (side == QuoteSide.ASK) {
            if (bestUnhiddenQuoteAsk == null) {
                return null;
            }
            return bestUnhiddenQuoteAsk.level;
        } else {
            if (bestUnhiddenQuoteBid == null) {
                return null;
            }
            return bestUnhiddenQuoteBid.level;
        }
    }

    /**
     * A cleared book asks for 0 levels. k is capped at the number of aggregated levels, and each
     * count uses its own cached enumerable, so the array is grown to twice the index with new
     * objects when too short. isAll marks that fewer levels existed than were asked for.
     */
    @Override
    public OrderBookList<OrderBookLevel> getTopLevels(int k, QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            k = 0;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getTopLevels(k, side);
        }
        // A negative k is logged as a warning.
        if (k < 0) {
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, -1L,
                    (BinaryAsciiString) null,(short) -1, "k in getTopLevels() is negative");

            if (isPrevious) {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, currentBook);
            } else {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
            }
        }

        if (side == QuoteSide.ASK) {
            int index = Math.min(k, getNumberOfAggregatedLevelsAsk());
            if (index >= indexedEnumerableLevelAskArray.length) {
                int oldLength = indexedEnumerableLevelAskArray.length;
                indexedEnumerableLevelAskArray = Arrays.copyOf(indexedEnumerableLevelAskArray, index << 1);
                for (int i = oldLength; i < index << 1; i++) {
                    indexedEnumerableLevelAskArray[i] = new IndexedEnumerableLevel();
                }
            }
            IndexedEnumerableLevel indexedEnumerableLevel = (IndexedEnumerableLevel) indexedEnumerableLevelAskArray[index];

            // The third argument is true unless the parent's data model is level three.
            indexedEnumerableLevel.init(index, this, orderBook.dataModelType != DataModelType.LEVEL_THREE, true);
            if (index < k) {
                indexedEnumerableLevel.isAll = true;
            } else {
                indexedEnumerableLevel.isAll = false;
            }

            return indexedEnumerableLevel;
        } else {
            int index = Math.min(k, getNumberOfAggregatedLevelsBid());
            if (index >= indexedEnumerableLevelBidArray.length) {
                int oldLength = indexedEnumerableLevelBidArray.length;
                indexedEnumerableLevelBidArray = Arrays.copyOf(indexedEnumerableLevelBidArray, index << 1);
                for (int i = oldLength; i < index << 1; i++) {
                    indexedEnumerableLevelBidArray[i] = new IndexedEnumerableLevel();
                }
            }
            IndexedEnumerableLevel indexedEnumerableLevel = (IndexedEnumerableLevel) indexedEnumerableLevelBidArray[index];

            indexedEnumerableLevel.init(index, this, orderBook.dataModelType != DataModelType.LEVEL_THREE, false);
            if (index < k) {
                indexedEnumerableLevel.isAll = true;
            } else {
                indexedEnumerableLevel.isAll = false;
            }
            return indexedEnumerableLevel;
        }
    }

    /**
     * Linear scan over the levels in order, stopping early: for asks once a level is above the
     * price, for bids once a level is below it.
     */
    @Override
    public OrderBookLevel getLevelByPrice(@Decimal long price, QuoteSide side) {

        if (isCleared || orderBook.isCleared) {
            return null;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS&& orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getLevelByPrice(price, side);
        }
        OrderBookList<OrderBookLevel> levels = getAllLevels(side);
        for (int i = 0; i < levels.size(); i++) {
            OrderBookLevel item = levels.getObjectAt(i);
            if (Decimal64Utils.isEqual(item.getPrice(), price)) {
                return item;
            }
            if (side == QuoteSide.ASK) {
                if (Decimal64Utils.isGreater(item.getPrice(), price)) {
                    return null;
                }
            } else {
                if (Decimal64Utils.isLess(item.getPrice(), price)) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public OrderBookList<OrderBookLevel> getAllAskLevels() {
        return getAllLevels(QuoteSide.ASK);
    }

    @Override
    public OrderBookList<OrderBookLevel> getAllBidLevels() {
        return getAllLevels(QuoteSide.BID);
    }

    /**
     * Asks for Integer.MAX_VALUE levels and marks the result as complete.
     */
    @Override
    public OrderBookList<OrderBookLevel> getAllLevels(QuoteSide side) {

        if (isCleared || orderBook.isCleared) {
            return getTopLevels(0, side);
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getAllLevels(side);
        }

        IndexedEnumerableLevel enumerable = (IndexedEnumerableLevel) getTopLevels(Integer.MAX_VALUE, side);
        enumerable.isAll = true;
        return enumerable;
    }

    /**
     * Returns the index of the first level at or beyond the price. Asks at 100, 101, 103 and price
     * 102 give 2. It returns -1 past every level and Integer.MIN_VALUE after a clear.
     */
    @Override
    public int getIndexByPrice(@Decimal long price, QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            return Integer.MIN_VALUE;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getIndexByPrice(price, side);
        }
        tempEnumerableLevel = getAllLevels(side);
        if (side == QuoteSide.ASK) {
            int index = 0;
            for (OrderBookLevel level : tempEnumerableLevel) {
                if (Decimal64Utils.isGreaterOrEqual(level.getPrice(), price)) {
                    return index;
                }
                index++;
            }
        } else {
            int index = 0;
            for (OrderBookLevel level : tempEnumerableLevel) {
                if (Decimal64Utils.isLessOrEqual(level.getPrice(), price)) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    @Override
    public boolean isWaitingForSnapshot() {
        return isCleared || isWaitingForSnapshot;
    }

    /**
     * Returns NaN after a clear; otherwise it reads the level at that index from getAllLevels.
     */
    @Override
    public @Decimal long getPriceByIndex(int index, QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            return Decimal64Utils.NaN;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getPriceByIndex(index, side);
        }
        tempEnumerableLevel = getAllLevels(side);
        return tempEnumerableLevel.getObjectAt(index).getPrice();
    }

    /**
     * Counts only unhidden bid quotes, and 0 after a clear.
     */
    int getNumberOfBidQuotes() {
        if (isCleared || orderBook.isCleared) {
            return 0;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getNumberOfBidQuotes();
        }

        return numberOfUnhidenBidQuotes;
    }

    int getNumberOfAskQuotes() {
        if (isCleared || orderBook.isCleared) {
            return 0;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getNumberOfAskQuotes();
        }

        return numberOfUnhidenAskQuotes;
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestAskQuote() {
        return getBestQuote(QuoteSide.ASK);
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestBidQuote() {
        return getBestQuote(QuoteSide.BID);
    }

    /**
     * Returns the best unhidden quote of the side, or null after a clear.
     */
    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestQuote(QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            return null;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getBestQuote(side);
        }

        if (side == QuoteSide.ASK) {
            return bestUnhiddenQuoteAsk;
        } else {
            return bestUnhiddenQuoteBid;
        }
    }

    /**
     * Works like getTopLevels but caps k at the number of unhidden quotes; here the negative-k
     * warning is logged before the cleared check.
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getTopQuotes(int k, QuoteSide side) {
        if (k < 0) {
            LogMessageGenerator.generateLogMessage(orderBook.logBuilder, this.getSymbol(), exchangeId, -1L,
                    (BinaryAsciiString) null,(short) -1, "k in getTopQuotes() is negative");

            if (isPrevious) {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, currentBook);
            } else {
                orderBook.log(Severity.WARNING, null, orderBook.logBuilder, this);
            }
        }
        if (isCleared || orderBook.isCleared) {
            k = 0;
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getTopQuotes(k, side);
        }

        if (side == QuoteSide.ASK) {
            int index = Math.min(k, getNumberOfAskQuotes());
            if (index >= indexedEnumerableQuoteAskArray.length) {

                int oldLength = indexedEnumerableQuoteAskArray.length;
                indexedEnumerableQuoteAskArray = Arrays.copyOf(indexedEnumerableQuoteAskArray, index << 1);
                for (int i = oldLength; i < index << 1; i++) {
                    indexedEnumerableQuoteAskArray[i] = new IndexedEnumerableQuote();
                }
            }
            IndexedEnumerableQuote indexedEnumerableQuote = (IndexedEnumerableQuote) indexedEnumerableQuoteAskArray[index];

            indexedEnumerableQuote.init(index, this, true);
            if (index < k) {
                indexedEnumerableQuote.isAll = true;
            } else {
                indexedEnumerableQuote.isAll = false;
            }
            return indexedEnumerableQuote;
        } else {
            int index = Math.min(k, getNumberOfBidQuotes());
            if (index >= indexedEnumerableQuoteBidArray.length) {
                int oldLength = indexedEnumerableQuoteBidArray.length;
                indexedEnumerableQuoteBidArray = Arrays.copyOf(indexedEnumerableQuoteBidArray, index << 1);
                for (int i = oldLength; i < index << 1; i++) {
                    indexedEnumerableQuoteBidArray[i] = new IndexedEnumerableQuote();
                }
            }
            IndexedEnumerableQuote indexedEnumerableQuote = (IndexedEnumerableQuote) indexedEnumerableQuoteBidArray[index];

            indexedEnumerableQuote.init(index, this, false);
            if (index < k) {
                indexedEnumerableQuote.isAll = true;
            } else {
                indexedEnumerableQuote.isAll = false;
            }

            return indexedEnumerableQuote;
        }
    }

    /**
     * Adds price times size quote by quote until the sum reaches money, then returns that many top
     * quotes. With 2 at 100 and 3 at 101 and money 300, the sums are 200 and then 503, so 2
     * quotes. If money is never reached, every quote is returned through the shared enumerable.
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getQuotesForMoney(@Decimal long money, QuoteSide side) {

        if (isCleared || orderBook.isCleared) {
            return getTopQuotes(0, side);
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getQuotesForMoney(money, side);
        }

        if (side == QuoteSide.ASK) {
            indexedEnumerableQuoteAsk.init(getNumberOfAskQuotes(), this, true);

            @Decimal long currentMoney = Decimal64Utils.ZERO;
            int index = 0;

            for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : indexedEnumerableQuoteAsk) {
                index++;

                currentMoney =  Decimal64Utils.add(currentMoney, Decimal64Utils.multiply(item.getSize(), item.getPrice()));
                if (Decimal64Utils.isGreaterOrEqual(currentMoney, money)) {
                    return getTopQuotes(index, QuoteSide.ASK);
                }
            }
            return (indexedEnumerableQuoteAsk);
        } else {
            indexedEnumerableQuoteBid.init(getNumberOfBidQuotes(), this, false);
            @Decimal long currentMoney = Decimal64Utils.ZERO;
            int index = 0;
            for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : indexedEnumerableQuoteBid) {
                index++;

                currentMoney =  Decimal64Utils.add(currentMoney, Decimal64Utils.multiply(item.getSize(), item.getPrice()));
                if (Decimal64Utils.isGreaterOrEqual(currentMoney, money)) {
                    return getTopQuotes(index, QuoteSide.BID);
                }
            }
            return (indexedEnumerableQuoteBid);
        }
    }

    /**
     * Adds sizes until they reach the volume: sizes 2 and 3 with volume 4 give the top 2 quotes; a
     * smaller total returns every quote.
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getQuotesForVolume(@Decimal long volume, QuoteSide side) {

        if (isCleared || orderBook.isCleared) {
            return getTopQuotes(0, side);
        }
        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getQuotesForVolume(volume, side);
        }

        if (side == QuoteSide.ASK) {
            indexedEnumerableQuoteAsk.init(getNumberOfAskQuotes(), this, true);

            @Decimal long currentSize = Decimal64Utils.ZERO;
            int index = 0;
            for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : indexedEnumerableQuoteAsk) {
                index++;


                currentSize =  Decimal64Utils.add(currentSize, item.getSize());
                if (Decimal64Utils.isGreaterOrEqual(currentSize, volume)) {
                    return getTopQuotes(index, QuoteSide.ASK);
                }
            }
            return (indexedEnumerableQuoteAsk);
        } else {
            indexedEnumerableQuoteBid.init(getNumberOfBidQuotes(), this, false);

            @Decimal long currentSize = Decimal64Utils.ZERO;
            int index = 0;
            for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : indexedEnumerableQuoteBid) {
                index++;


                currentSize =  Decimal64Utils.add(currentSize, item.getSize());
                if (Decimal64Utils.isGreaterOrEqual(currentSize, volume)) {
                    return getTopQuotes(index, QuoteSide.BID);
                }
            }
            return (indexedEnumerableQuoteBid);
        }
    }

    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllAskQuotes() {
        return getAllQuotes(QuoteSide.ASK);
    }

    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllBidQuotes() {
        return getAllQuotes(QuoteSide.BID);
    }

    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllQuotes(QuoteSide side) {
        if (isCleared || orderBook.isCleared) {
            return getTopQuotes(0, side);
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getAllQuotes(side);
        }
        IndexedEnumerableQuote enumerable = (IndexedEnumerableQuote) getTopQuotes(Integer.MAX_VALUE, side);
        enumerable.isAll = true;

        return enumerable;
    }

    /**
     * Fills volume from the best quotes and takes only part of the last one. With 2 at 100 and 3
     * at 101 and volume 4, money is 200 plus 2 times 101, that is 402, and the second value is
     * min(5, 4) = 4. A shallower book returns the volume it has.
     */
    @Override
    public DecimalLongDecimalLongPair getMoneyForVolume(@Decimal long volume, QuoteSide side, DecimalLongDecimalLongPair result) {

        if (isCleared || orderBook.isCleared) {
            result.setFirst(Decimal64Utils.ZERO);
            result.setSecond(Decimal64Utils.ZERO);
            return result;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getMoneyForVolume(volume, side, result);
        }

        @Decimal long money = Decimal64Utils.ZERO;
        @Decimal long _volume = Decimal64Utils.ZERO;
        for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : getAllQuotes(side)) {
            if (Decimal64Utils.isGreaterOrEqual(_volume, volume)) {
                break;
            }
            money  = Decimal64Utils.add(money, Decimal64Utils.multiply(item.getPrice(),
                    Decimal64Utils.min(item.getSize(), Decimal64Utils.subtract(volume, _volume))));

            _volume = Decimal64Utils.add(_volume, item.getSize());
        }
        result.setFirst(money);

        result.setSecond(Decimal64Utils.min(_volume, volume));

        return result;
    }

    /**
     * Spends money quote by quote, taking the smaller of the quote size and the remaining money
     * divided by its price. With 2 at 100 and 3 at 101 and money 300, 2 units cost 200 and the
     * remaining 100 buys 100/101 of a unit. The first value is capped at money.
     */
    @Override
    public DecimalLongDecimalLongPair getVolumeForMoney(@Decimal final long money, final QuoteSide side,
                                                        DecimalLongDecimalLongPair result) {

        if (isCleared || orderBook.isCleared) {
            result.setFirst(Decimal64Utils.ZERO);
            result.setSecond(Decimal64Utils.ZERO);
            return result;
        }

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getVolumeForMoney(money, side, result);
        }

        @Decimal long _price = Decimal64Utils.ZERO;
        @Decimal long _size = Decimal64Utils.ZERO;
        for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : getAllQuotes(side)) {
            if (Decimal64Utils.isGreaterOrEqual(_price, money)) {
                break;
            }

            @Decimal long execSize = Decimal64Utils.min(item.getSize(), Decimal64Utils.divide(
                    Decimal64Utils.subtract(money, _price), item.getPrice()));

            _price = Decimal64Utils.add(_price, Decimal64Utils.multiply(execSize, item.getPrice()));
            _size  = Decimal64Utils.add(_size, execSize);
        }
        result.setFirst(Decimal64Utils.min(_price, money));
        result.setSecond(_size);

        return result;
    }

    @Override
    public boolean isEmpty() {
        // Only unhidden quotes count, so a book with only hidden quotes is empty.
        return numberOfUnhidenAskQuotes + numberOfUnhidenBidQuotes == 0;
    }

    @Override
    public long getTotalInsertCount() {
        return totalInsertCount;
    }

    @Override
    public long getTotalDeleteCount() {
        return totalDeleteCount;
    }

    @Override
    public long getTotalUpdateCount() {
        return totalUpdateCount;
    }

    @Override
    public long getFailedInsertCount() {
        return failedInsertCount;
    }

    @Override
    public long getFailedUpdateCount() {
        return failedUpdateCount;
    }

    @Override
    public long getFailedDeleteCount() {
        return failedDeleteCount;
    }

    @Override
    public long getSnapshotsCount() {
        return snapshotCount;
    }

    @Override
    public int getAllQuotesCount() {
        return allQuotesCount;
    }

    @Override
    public int getContainersInMainIndexCount() {
        return orderBook.mainIndex.size();
    }

    /**
     * Bounds the loops over hiddenQuotesChanged in addHiddenQuote, callNewListeners and delete, and
     * is reset in callListeners.
     */
    private int hiddenQuoteCount = 0;
    /**
     * Timer value at the end of the last callListeners; delete uses it as the timestamp in its log
     * messages.
     */
    long lastPackageEnd = 0L;
    private IndexedEnumerableQuoteAll indexedEnumerableQuoteAll = new IndexedEnumerableQuoteAll();

    /**
     * The count is the unhidden quote total for UNHIDDEN and allQuotesCount otherwise; the same
     * enumerable object is returned on each call.
     */
    @Override
    public Collection<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllQuotesByTime(QuoteEnumerateTypeByHide typeByHide) {

        if (previousOrderBook != null && apiMode == APIMode.PREVIOUS && orderBook.apiMode == APIMode.PREVIOUS) {
            return previousOrderBook.getAllQuotesByTime(typeByHide);
        }
        if (typeByHide == QuoteEnumerateTypeByHide.UNHIDDEN) {
            indexedEnumerableQuoteAll.init(getNumberOfAskQuotes() + getNumberOfBidQuotes(), this, typeByHide);
        } else {
            indexedEnumerableQuoteAll.init(allQuotesCount, this, typeByHide);
        }


        return indexedEnumerableQuoteAll;
    }

    public @Decimal long getAskTotalQuantity() {
        return askTotalQuantity;
    }

    public @Decimal long getBidTotalQuantity() {
        return bidTotalQuantity;
    }

    public @Decimal long getTotalQuantity(QuoteSide side) {
        if (side == QuoteSide.ASK) {
            return getAskTotalQuantity();
        } else {
            return getBidTotalQuantity();
        }
    }

    long  totalInsertCount, totalDeleteCount, totalUpdateCount, failedInsertCount, failedDeleteCount, failedUpdateCount;
    long snapshotCount;

    /**
     * These enumerables are shared by getQuotesForMoney and getQuotesForVolume, so their results
     * are reused objects.
     */
    private IndexedEnumerableQuote indexedEnumerableQuoteAsk = new IndexedEnumerableQuote();
    private IndexedEnumerableQuote indexedEnumerableQuoteBid = new IndexedEnumerableQuote();
    /**
     * One cached enumerable per requested count, filled by the constructor and grown by
     * getTopQuotes and getTopLevels.
     */
    private Object[] indexedEnumerableQuoteAskArray = new Object[10];
    private Object[] indexedEnumerableQuoteBidArray = new Object[10];


    private IndexedEnumerableLevel indexedEnumerableLevelAsk = new IndexedEnumerableLevel();
    private IndexedEnumerableLevel indexedEnumerableLevelBid = new IndexedEnumerableLevel();
    private Object[] indexedEnumerableLevelAskArray = new Object[10];
    private Object[] indexedEnumerableLevelBidArray = new Object[10];

    /**
     * Deletes current-slot quotes, notifies listeners, then deletes previous-slot quotes.
     * isCleared is set last because clearData resets it.
     */
    public void clear() throws CallBackException {
        clearData(0);

        orderBook.sender.callNewListeners(this);

        clearData(1);

        isCleared = true;
    }


    public void clearData(int isPreviousInt) {

        clearData(QuoteSide.ASK, isPreviousInt);
        clearData(QuoteSide.BID, isPreviousInt);


    }

    private void clearData(QuoteSide side, int isPreviousInt) {
        // Quotes are collected into a list first, because deleting them changes the levels being
        // walked.
        quotes.clear();


        ExchangeOrderBook book = this;

        // Quotes are collected from the previous instance's levels when it exists, otherwise from
        // this book's levels.
        if (previousOrderBook != null) {
            book = previousOrderBook;
        }

        int j, i;
        if (side == QuoteSide.ASK) {
            for (i = 0; i < book.levelsAsk.numberOfBlocks; i++) {
                for (j = (book.levelsAsk.len * i) << 1; j < book.levelsAsk.endOfBlock[i]; j++) {
                    for (int key = book.levelsAsk.data[j].getQuotes().getFirstKey(); key >= 0; key = book.levelsAsk.data[j].getQuotes().next(key)) {
                        quotes.add((OrderBookQuoteInternal) book.levelsAsk.data[j].getQuotes().getElementByKey(key));
                    }
                }
            }
        } else {
            for (i = 0; i < book.levelsBid.numberOfBlocks; i++) {
                for (j = (book.levelsBid.len * i) << 1; j < book.levelsBid.endOfBlock[i]; j++) {
                    for (int key = book.levelsBid.data[j].getQuotes().getFirstKey(); key >= 0; key = book.levelsBid.data[j].getQuotes().next(key)) {
                        quotes.add((OrderBookQuoteInternal) book.levelsBid.data[j].getQuotes().getElementByKey(key));
                    }
                }
            }
        }

        OrderBookQuoteContainer container;
        for (int index = 0; index < quotes.size(); index++) {
            container = quotes.get(index).container;
            // In each container the consolidated slot is deleted before the main one, each by the
            // book that owns that quote.
            for (i = 1; i >= 0; i--) {
                if (container.isPresent[i][isPreviousInt]) {
                    ((ExchangeOrderBook) container.quotes[i][isPreviousInt].exchangeOrderBook)
                            .delete(container, container.quotes[i][isPreviousInt]);
                }
            }

            // A container with no present slot left is removed from the parent's index and
            // returned to its pool.
            if (!container.isPresent[0][0] && !container.isPresent[0][1] && !container.isPresent[1][0] && !container.isPresent[1][1]) {
                orderBook.mainIndex.remove(container.quoteIdForSearch);
                orderBook.memoryPools.containersManager.delete(container);
            }
        }

        isCleared = false;
        orderBook.isCleared = false;
    }

    /**
     * sizeChange is signed: adding a quote passes its size, removing it passes the negated size.
     */
    public void changeTotalQuantity(@Decimal long sizeChange, QuoteSide side) {

        if (side == QuoteSide.ASK) {
            askTotalQuantity = Decimal64Utils.add(askTotalQuantity, sizeChange);
        } else {
            bidTotalQuantity = Decimal64Utils.add(bidTotalQuantity, sizeChange);
        }
    }

}
