/*
 * Keeps a multi-exchange order book for one instrument. Each market message is split into entries,
 * and each entry is checked and keyed by its quote id plus exchange id in a shared index of quote
 * containers. It is then applied to its exchange's own book and to a consolidated book, which
 * every level and quote query reads. The public constructors also build a second FullOrderBook
 * flagged as previous, sharing the pools and the index, and change listeners receive it together
 * with this one. Snapshot packages take L1, L2 or L3 paths that clear, diff or reconcile the
 * exchange's quotes, and at level three each trade becomes modify or cancel updates of resting
 * orders. After each message, finishPackage runs the listeners with isOnCallback set, so any
 * nested update throws, then returns emptied containers and pooled entries.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.CallBackException;
import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.L2QuoteIdMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookExtensionProcessor;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.QuoteEnumerateTypeByHide;
import lansaren.quoteflow.orderbook.interfaces.SnapshotDecision;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.quoteflow.utils.OrderBookHelpers;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BasePriceEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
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
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ByteArrayList;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.generated.DecimalLongDecimalLongPair;
import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.BiConsumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

/**
 * It store data in List of ExchangeOrderBook.
 * All public interfaces in this class use ExchangeOrderBook for select correct quotes collection.
 */
public class FullOrderBook implements FullBook {

    // Exchanges
    LongToObjectHashMap<ExchangeOrderBook> exchanges = new LongToObjectHashMap<>();
    /**
     * getExchange keeps this in step with the exchanges map, in creation order. clear, both
     * finishPackage methods and size/get walk it by index, and the previous book's list gets the
     * matching previous-state exchange at the same position.
     */
    ArrayList<ExchangeOrderBook> exchangesList = new ArrayList<>();

    // Index
    ObjectToObjectHashMap<BinaryAsciiString, OrderBookQuoteContainer> mainIndex = new ObjectToObjectHashMap<>();

    /**
     * True after clear(). In a book built as the current one it is also true from construction,
     * unless the mode is NOT_WAITING_FOR_SNAPSHOT. While it is set, getExchange clears every
     * exchange book it creates.
     */
    boolean wasCleared = false;
    /**
     * While true, new exchange books keep their own depth setting. When false, getExchange copies
     * _depth into each new one and turns off its floating depth.
     */
    boolean isFloatingDepth = true;

    // Reusable
    MutableString logBuilder = new MutableString();
    /**
     * Scratch text for validation errors. processMessage and the check methods fill it and pass it
     * to LogMessageGenerator, so its content only holds until the next error is described.
     */
    MutableString message = new MutableString();
    /**
     * Pooled L3 updates made from trades in the current package. It is cleared at the start of
     * update(PackageHeaderInfo), and its entries go back to the pool after every entry of that
     * package has been applied.
     */
    ArrayList<L3EntryUpdate> tradeUpdates = new ArrayList<>();
    /**
     * Synthetic L3 updates made while reconciling snapshots, each carrying a pooled quote id.
     * finishPackage returns both the entry and its id to their pools, and only after the listeners
     * have run.
     */
    ArrayList<L3EntryUpdate> entryForSnapshot = new ArrayList<>();

    /**
     * callListeners switches PREVIOUS to CURRENT while the sender runs. It switches back only if
     * it made the change itself, so a nested call leaves the outer setting alone.
     */
    APIMode apiMode = APIMode.PREVIOUS;

    BufferedLinkedList<LongObjPair> quoteEnumerators;
    BufferedLinkedList<LongObjPair> levelEnumerators = new BufferedLinkedList<>();

    ArrayList<OrderBookQuoteInternal> quotesForDelete = new ArrayList<>();
    /**
     * The constructor replaces this instance with another sender bound to the same book.
     */
    OrderBookCallbacksSender sender = new OrderBookCallbacksSender(this);
    /**
     * update(header, entry) applies every accepted entry here right after the owning exchange
     * book, through the same container. All level, quote, count and quantity getters of this class
     * delegate to it.
     */
    ExchangeOrderBook consolidateOrderBook = new ExchangeOrderBook();
    L3EntryUpdate resetEntry = new L3EntryUpdate();
    /**
     * Last pooled L3 update built during snapshot reconciliation. Each one is also added to
     * entryForSnapshot and passed straight to update together with headerForDeleteInSnapshot.
     */
    L3EntryUpdate entryDeleteForSnapshot;
    /**
     * Copy of timer taken at the start of each package.
     */
    long lastPackageTimer;
    /**
     * Source of generated L2 quote ids, written in hex. processMessage uses its current value for
     * L2 inserts that do not keep their incoming id. The L2 snapshot path increments it after each
     * id it generates, so ids within one snapshot differ.
     */
    long timer;
    /**
     * Timestamp of the last message passed to update(MarketMessageInfo), stored after that
     * message's listeners have run.
     */
    long _lastPackageTime;
    /**
     * Incremented at the first entry of every snapshot, whether applied or skipped. The L3 path
     * stamps each quote the snapshot matches with this value, so quotes carrying another stamp are
     * the ones the snapshot left out.
     */
    long snapshotCount;
    /**
     * False until the first entry of a snapshot has been handled. update(MarketMessageInfo) resets
     * it after every message, so a snapshot spread over two packages starts over in the second.
     * The L1 and L3 paths also reset it at the last entry of a skipped snapshot.
     */
    boolean isNotFirstMessageInSnapshot;
    boolean isCleared;
    /**
     * The onSnapshotStart answer for the snapshot in progress. SKIP makes every later entry of
     * that snapshot be ignored.
     */
    SnapshotDecision decisionForSnapshot;
    /**
     * Reusable index key: the quote id, a '\0' separator, then the exchange id in hex. Quote "A7"
     * on exchange 5 gives "A7", '\0', "5". The suffix keeps equal quote ids of different exchanges
     * apart in the shared index, and the separator stops an id from running into the hex digits.
     */
    BinaryAsciiString idForSearch = new BinaryAsciiString();
    /**
     * Kept apart from idForSearch, which update(header, entry) rewrites during the nested calls
     * the L3 snapshot path makes.
     */
    BinaryAsciiString idForSearchInSnapshots = new BinaryAsciiString();
    /**
     * Reusable header for synthetic snapshot updates. It is set to INCREMENTAL_UPDATE before each
     * use, so update(header, entry) sends those entries down the incremental path instead of back
     * into snapshot handling. Its entry list holds whatever entryDeleteForSnapshot and tempEntry
     * referenced at construction.
     */
    PackageHeader headerForDeleteInSnapshot = new PackageHeader();
    /**
     * Quotes built from the ask entries of the L2 snapshot in progress, positioned by level. It is
     * allocated with the other three lists at the first L2 snapshot and cleared at each later one.
     */
    ArrayList<OrderBookQuoteInternal> askSnapshot;
    ArrayList<OrderBookQuoteInternal> bidSnapshot;
    /**
     * The exchange's current ask quotes. copyQuotesFromSqrt fills it at the end of an L2 snapshot,
     * and it is handed to the diff together with askSnapshot.
     */
    ArrayList<OrderBookQuoteInternal> askBook;
    /**
     * Created when the first L2 snapshot completes and reused afterwards.
     */
    DiffProcessor diffProcessor;
    ArrayList<OrderBookQuoteInternal> bidBook;
    /**
     * finishPackage(exchange) returns each element of this list to the l2DeleteManager pool.
     */
    ArrayList<L2EntryUpdate> l2DeleteList = new ArrayList<>();
    int hiddenQuotesCount;
    /**
     * Quotes whose hidden state changed in the current package, at most one per container. They
     * are reported to onHiddenQuoteChanged listeners and forgotten when callListeners resets the
     * count.
     */
    Object[] hiddenQuotesChanged = new Object[10];

    int hiddenExchangesCount;
    /**
     * Hidden exchange books that received an update in the current package, each stored once by
     * identity. They are reported to onHiddenExchangeChanged listeners and forgotten when
     * callListeners resets the count.
     */
    ExchangeOrderBook[] hiddenExchangesChanged = new ExchangeOrderBook[10];
    L2EntryUpdate tempEntry;
    /**
     * Starts as this package's own SnapshotProcessor and can be replaced through
     * setSnapshotProcessor.
     */
    lansaren.quoteflow.orderbook.interfaces.SnapshotProcessor snapshotProcessor;
    /**
     * Previous-state twin built by the constructor. In that twin itself this field stays null.
     */
    FullOrderBook previousOrderBook;
    /**
     * When null, log drops every message.
     */
    LogProcessor logger;
    /**
     * Depth handed to each new exchange book while isFloatingDepth is false.
     */
    int _depth;
    int newExchangesCount = 0;
    /**
     * Exchange books created since the last callbacks, reported to onNewExchangeBook listeners.
     * getExchange doubles the array when it is full, and callListeners resets the count.
     */
    ExchangeOrderBook[] newExchanges = new ExchangeOrderBook[10];
    CharSequence symbol;

    /**
     * A processor's position in this list is the id associateCustomData returns for it.
     */
    ArrayList<OrderBookExtensionProcessor> orderBookExtensionProcessors = new ArrayList<>();

    /**
     * processMessage and generateUpdateByTrade set this to the container found or created for the
     * current entry. update(header, entry) reads it right after processMessage returns true, so no
     * other lookup may run in between.
     */
    OrderBookQuoteContainer c;

    /**
     * Exactly last record in current Package (after filtering some for internal needs)
     */
    BaseEntryInfo lastValidEntry;

    /**
     * The ID of current quote
     */
    BinaryAsciiString quoteId = new BinaryAsciiString();

    /**
     * True while the package callbacks are being sent.
     */
    boolean isOnCallback = false;

    /**
     * Either the pools passed to the constructor or a fresh set. The twin receives the same
     * object, so both books draw from and return to one set of pools.
     */
    OrderBookPools memoryPools;

    /**
     * With REWRITE, processMessage ignores incoming L2 quote ids and generates one from timer. The
     * L2 snapshot path keeps incoming ids only in NO_REWRITE_IF_EXIST.
     */
    L2QuoteIdMode l2QuoteIdMode = L2QuoteIdMode.REWRITE;

    /**
     * With CLEAR_EXCHANGE, both a NOT_AVAILABLE status and a broken feed wipe the exchange's data,
     * and entries for a broken exchange are dropped. The default leaves the data in place.
     */
    DisconnectBehaviour disconnectBehaviour = DisconnectBehaviour.KEEP_STALE_DATA;
    
    /**
     * With WAITING_FOR_SNAPSHOT, a reconnecting exchange is marked as waiting. processMessage then
     * drops its incremental updates until a snapshot is applied.
     */
    OrderBookWaitingSnapshotMode waitingSnapshotMode = OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT;

    /**
     * When null, update(PackageHeaderInfo) takes the type from the first entry of the next package
     * that has entries.
     */
    DataModelType dataModelType = null;

    /**
     * Set when the model type was inferred. The first entry of another model type then logs a
     * single warning and clears the flag.
     */
    boolean needWarning = false;

    /**
     * processMessage counts these totals once the exchange accepts the package, before the entry
     * is checked, so rejected inserts are counted here too. The failed counters grow only at the
     * index checks.
     */
    long totalInsertCount;
    long totalDeleteCount;
    long totalUpdateCount;
    long failedInsertCount;
    long failedDeleteCount;
    long failedUpdateCount;

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     * @param mode the mode when a snapshot is required
     * @param pools pools used to improve memory allocation of the book
     * @param dataModelType the type of messages that are processed in a book
     */
    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode mode,
        OrderBookPools pools, DataModelType dataModelType)
    {
        // Passing isPrevious false makes the main constructor build the previous-state twin as
        // well.
        this(symbol, false, mode, pools, dataModelType);
    }

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     * @param mode the mode when a snapshot is required
     * @param dataModelType the type of messages that are processed in a book
     */
    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode mode, DataModelType dataModelType)
    {
        // Null pools make the main constructor allocate a fresh set.
        this(symbol, false, mode, null, dataModelType);
    }

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     * @param dataModelType the type of messages that are processed in a book
     */
    public FullOrderBook(CharSequence symbol, DataModelType dataModelType) {
        // Defaults to waiting for a snapshot, with the model type taken from the first data seen.
        this(symbol, false, OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT,
            null, dataModelType);
    }

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     * @param mode the mode when a snapshot is required
     * @param pools pools used to improve memory allocation of the book
     */
    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode mode, OrderBookPools pools)
    {
        // A null model type is inferred later from the first package that has entries.
        this(symbol, false, mode, pools, null);
    }

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     * @param mode the mode when a snapshot is required
     */
    public FullOrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode mode) {
        this(symbol, false, mode, null, null);
    }

    /**
     * Creates a full order book.
     * 
     * @param symbol the name of the traded instrument
     */
    public FullOrderBook(CharSequence symbol) {
        this(symbol, false, OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT,
            null, null);
    }

    /**
     * Shared by all public constructors. isPrevious is true only for the twin built here, so the
     * twin builds no twin of its own.
     */
    FullOrderBook(CharSequence symbol, boolean isPrevious, OrderBookWaitingSnapshotMode mode,
        OrderBookPools pools, DataModelType type)
    {
        if (pools == null) {
            memoryPools = new OrderBookPools();
        } else {
            memoryPools = pools;
        }

        dataModelType = type;

        if (!isPrevious) {
            // The twin uses this book's consolidated previous-state object as its consolidated
            // book, and the very same mainIndex map. A container found through either book is
            // therefore one object.
            previousOrderBook = new FullOrderBook(symbol, true, mode, memoryPools, type);
            previousOrderBook.consolidateOrderBook = consolidateOrderBook.previousOrderBook;
            previousOrderBook.consolidateOrderBook.orderBook = previousOrderBook;
            previousOrderBook.mainIndex = mainIndex;
        }

        sender = new OrderBookCallbacksSender(this);
        snapshotProcessor = new lansaren.quoteflow.orderbook.SnapshotProcessor();

        // These back-pointers let the consolidated book, its previous-state object and their level
        // sets reach the book that owns them. In the twin, previousOrderBook is still null, so the
        // twin's consolidated previous-state object points to null.
        consolidateOrderBook.orderBook = this;
        this.symbol = symbol;
        this.waitingSnapshotMode = mode;

        // The consolidated flag is stored both as a boolean and as the int 1.
        consolidateOrderBook.isConsolidated = true;
        consolidateOrderBook.isConsolidatedInt = 1;
        consolidateOrderBook.previousOrderBook.orderBook = previousOrderBook;
        consolidateOrderBook.previousOrderBook.isConsolidated = true;
        consolidateOrderBook.previousOrderBook.isConsolidatedInt = 1;
        consolidateOrderBook.previousOrderBook.levelsAsk.orderBook = previousOrderBook;
        consolidateOrderBook.previousOrderBook.levelsBid.orderBook = previousOrderBook;

        consolidateOrderBook.levelsAsk.orderBook = this;
        consolidateOrderBook.levelsBid.orderBook = this;
        // The list copies the current values of entryDeleteForSnapshot and tempEntry; assigning
        // those fields later does not change it.
        headerForDeleteInSnapshot.setEntries(new ObjectArrayList());
        headerForDeleteInSnapshot.getEntries().add(entryDeleteForSnapshot);
        headerForDeleteInSnapshot.getEntries().add(tempEntry);
        headerForDeleteInSnapshot.setPackageType(PackageType.INCREMENTAL_UPDATE);

        resetEntry.nullifyPrice();
        resetEntry.nullifySize();
        resetEntry.nullifyQuoteId();

        // Only the current book starts with wasCleared set, so getExchange clears each exchange it
        // creates. NOT_WAITING_FOR_SNAPSHOT lifts this for both books.
        if (!isPrevious) {
            isCleared = false;
            wasCleared = true;
        }

        if (mode == OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT) {
            isCleared = false;
            wasCleared = false;
        }

        quoteEnumerators = new BufferedLinkedList<>();
    }

    /**
     * Checks whether feed from exchange is broken. Broken feed is faulty feed from exchange that produced an inconsistent insert
     * @param exchangeId id of exchange
     * @return true if feed is broken
     */
    public boolean isBrokenFeed(long exchangeId) {
        // Unlike getExchange, this looks up without creating, so an exchange never seen reports
        // false.
        ExchangeOrderBook exchange = exchanges.get(exchangeId, null);
        if (exchange != null) {
            return exchange.isBroken;
        } else {
            return false;
        }
    }

    /**
     * Set current L2QuoteIdMode. Information about available modes look at L2QuoteIdMode.
     * @param mode - mode in which quoteId values in L2 snapshots and updates are handled
     */
    public void setL2QuoteIdMode(L2QuoteIdMode mode) {
        l2QuoteIdMode = mode;
    }

    /**
     * @return name of the instrument
     */
    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    /**
     * @param exchangeId id of exchange
     * @return A FullOrderBook consists of a List of ExchangeOrderBook. So some methods of FullOrderBook get methods of inner ExchangeOrderBooks and some return
     * information about all records in FullOrderBook. Instead of adding identical methods in FullOrderBook and in ExchangeOrderBook,
     * FullOrderBook allows you to get access to child ExchangeOrderBooks by searching it by exchange.
     */
    @Override
    public ExchangeOrderBook getExchange(long exchangeId) {
        // Returns the exchange book, creating it and its previous-state twin on first use and
        // registering both in the two books' maps and lists.
        try {
            ExchangeOrderBook exchangeOrderBook = exchanges.get(exchangeId, null);
            if (exchangeOrderBook != null) {
                return exchangeOrderBook;
            }

            exchangeOrderBook = new ExchangeOrderBook();

            // Wires levels, owner and twin links the same way the constructor wires the
            // consolidated book, so level code and the previous state can find their books.
            exchangeOrderBook.levelsAsk.orderBook = this;
            exchangeOrderBook.levelsBid.orderBook = this;
            exchangeOrderBook.previousOrderBook.orderBook = previousOrderBook;
            exchangeOrderBook.previousOrderBook.levelsAsk.orderBook = previousOrderBook;
            exchangeOrderBook.previousOrderBook.levelsBid.orderBook = previousOrderBook;

            exchangeOrderBook.exchangeId = exchangeId;
            exchangeOrderBook.orderBook = this;
            exchangeOrderBook.previousOrderBook.exchangeId = exchangeId;
            exchangeOrderBook.previousOrderBook.currentBook = exchangeOrderBook;

            // An exchange created after clear(), or at startup in waiting mode, is cleared as soon
            // as it is created.
            if (wasCleared) {
                exchangeOrderBook.clear();
            }

            if (!isFloatingDepth) {
                exchangeOrderBook.isFloatingDepth = false;
                exchangeOrderBook._depth = _depth;
            }

            // Doubles the array when it is full: ten new exchanges fill it, and the eleventh grows
            // it to twenty.
            if (newExchangesCount >= newExchanges.length) {
                ExchangeOrderBook[] newExchangesNew = new ExchangeOrderBook[newExchangesCount << 1];
                System.arraycopy(newExchanges, 0, newExchangesNew, 0, newExchanges.length);
                newExchanges = newExchangesNew;
            }

            newExchanges[newExchangesCount] = exchangeOrderBook;

            newExchangesCount += 1;


            // Both books get matching entries under the same key and at the same list position, so
            // the two stay paired exchange by exchange.
            exchanges.put(exchangeId, exchangeOrderBook);
            previousOrderBook.exchanges.put(exchangeId, exchangeOrderBook.previousOrderBook);
            exchangesList.add(exchangeOrderBook);
            previousOrderBook.exchangesList.add(exchangeOrderBook.previousOrderBook);
            return exchangeOrderBook;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Turns one side of a trade into an L3 update of the resting order on that side. The price
     * comes from the resting quote, and the size is the resting size minus the traded size. A
     * resting 10 hit by 4 gives MODIFY to 6; a trade of 10 or 12 gives size 0 or -2 and so CANCEL.
     * Returns false when the order id is missing or unknown; isRequired only decides whether that
     * gets logged.
     */
    private boolean generateUpdateByTrade(PackageHeaderInfo message, L3EntryUpdate entryUpdate, TradeEntryInfo trade, AggressorSide side, boolean isRequired) {
        entryUpdate.setPrice(trade.getPrice());
        entryUpdate.setSize(Decimal64Utils.ZERO);
        entryUpdate.setAction(QuoteUpdateAction.MODIFY);
        entryUpdate.setExchangeId(trade.getExchangeId());

        // A pooled entry may lack a quote id buffer, so one is created before the order id is
        // copied in.
        if (!entryUpdate.hasQuoteId()) {
            entryUpdate.setQuoteId(new BinaryAsciiString());
        }

        // A buying aggressor hits asks, so the seller's order id names the resting ask. The else
        // branch mirrors this for bids.
        if (side == AggressorSide.BUY) {
            entryUpdate.setSide(QuoteSide.ASK);
            if (!trade.hasSellerOrderId()) {
                // Warns only at level three, only when warnings are not filtered out, and only for
                // the side the aggressor flag marks as required.
                if (dataModelType == DataModelType.LEVEL_THREE && minSeverity != Severity.ERROR && isRequired)  {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), trade.getExchangeId(), message.getTimeStampMs(), null, (short)-1, "trade is incorrect : incorrect fields in trade. No seller order id");
                    log(Severity.WARNING, null, logBuilder, this);
                }
                return false;
            }

            BinaryArrayUtils.assign((BinaryAsciiString)entryUpdate.getQuoteId(), trade.getSellerOrderId());
            if (trade.hasSellerNumberOfOrders()) {
                entryUpdate.setNumberOfOrders(trade.getSellerNumberOfOrders());
            }
        } else {
            entryUpdate.setSide(QuoteSide.BID);
            if (!trade.hasBuyerOrderId()) {
                if (dataModelType == DataModelType.LEVEL_THREE && minSeverity != Severity.ERROR && isRequired)  {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), trade.getExchangeId(), message.getTimeStampMs(), null, (short)-1, "trade is incorrect : incorrect fields in trade. No buyer order id");
                    log(Severity.WARNING, null, logBuilder, this);
                }
                return false;
            }

            BinaryArrayUtils.assign((BinaryAsciiString)entryUpdate.getQuoteId(), trade.getBuyerOrderId());
            if (trade.hasBuyerNumberOfOrders()) {
                entryUpdate.setNumberOfOrders(trade.getBuyerNumberOfOrders());
            }
        }

        // Uses the same key layout as processMessage, so the trade finds the container the order
        // was inserted under.
        BinaryArrayUtils.assign(idForSearch, entryUpdate.getQuoteId());
        idForSearch.append('\0');
        idForSearch.appendFastHex(entryUpdate.getExchangeId());

        // Leaves the lookup result in the shared container field.
        c = mainIndex.get(idForSearch, null);

        if (c == null) {
            if (isRequired && dataModelType == DataModelType.LEVEL_THREE && minSeverity != Severity.ERROR) {
                LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), trade.getExchangeId(), message.getTimeStampMs(), entryUpdate.getQuoteId(), (short)-1, "trade is incorrect : no quote for trade");
                log(Severity.WARNING, null, logBuilder, this);
            }
            return false;
        } else {
            // Takes the container's [0][0] quote as the resting order.
            entryUpdate.setPrice(c.quotes[0][0].price);
            entryUpdate.setSize(
                Decimal64Utils.subtract(c.quotes[0][0].size, trade.getSize()));
            // A result at or below zero cancels the order instead of leaving a zero-size quote.
            if (Decimal64Utils.isLessOrEqual(entryUpdate.getSize(), Decimal64Utils.ZERO)) {
                entryUpdate.setAction(QuoteUpdateAction.CANCEL);
            }
        }
        return true;
    }

    /**
     * Trades pass here and are filtered by model type later. A reset entry passes only if it names
     * the same model. Every other entry must be a new or update entry of the book's model.
     */
    private boolean isValidEntry(BaseEntryInfo baseEntryInfo, DataModelType modelType) {
        if (baseEntryInfo instanceof BookResetEntryInfo) { 
            return modelType == ((BookResetEntryInfo)baseEntryInfo).getModelType();
        } else if (baseEntryInfo instanceof TradeEntryInfo) {
            return true;
        } else if (modelType == DataModelType.LEVEL_ONE) {
            return baseEntryInfo instanceof L1EntryInfo;
        } else if (modelType == DataModelType.LEVEL_TWO) {
            return baseEntryInfo instanceof L2EntryUpdateInfo || baseEntryInfo instanceof L2EntryNewInfo;
        } else if (modelType == DataModelType.LEVEL_THREE) {
            return baseEntryInfo instanceof L3EntryNewInfo || baseEntryInfo instanceof L3EntryUpdateInfo;
        } else {
            return false;
        }
    }

    /**
     * Infers the model from the first entry only. An empty package, or one starting with a trade,
     * leaves the type null, so the next package tries again.
     */
    private void setDataModelType(PackageHeaderInfo headerInfo) {
        if (headerInfo.getEntries().size() == 0) {
            return;
        }
        BaseEntryInfo entryInfo = headerInfo.getEntries().get(0);
        if (entryInfo instanceof L1EntryInfo) {
            dataModelType = DataModelType.LEVEL_ONE;
        } else if (entryInfo instanceof L2EntryNewInfo ||
                entryInfo instanceof L2EntryUpdateInfo) {
            dataModelType = DataModelType.LEVEL_TWO;
        } else if (entryInfo instanceof L3EntryNewInfo ||
                entryInfo instanceof L3EntryUpdateInfo) {
            dataModelType = DataModelType.LEVEL_THREE;
        } else if (entryInfo instanceof BookResetEntryInfo) {
            dataModelType = ((BookResetEntryInfo)entryInfo).getModelType();
        }
    }

    /**
     * Update order book using market message
     *
     * @param messageInfo message with update
     */
    @Override
    public void update(MarketMessageInfo messageInfo) {
        // The assert checks the symbol only when assertions are enabled.
        assert messageInfo.hasSymbol() && CharSequenceUtils.equals(symbol, messageInfo.getSymbol());

        // Refuses updates started from inside a listener, while finishPackage still holds the
        // package's state.
        if (isOnCallback) {
            throw new RuntimeException("You try update book from book's callback. We don't support this");
        }

        // The snapshot paths rewrite the header's package type, so the original is saved here and
        // written back after the package.
        PackageType type = PackageType.INCREMENTAL_UPDATE;
        if (messageInfo instanceof PackageHeaderInfo) {
            type = ((PackageHeaderInfo)messageInfo).getPackageType();
            update((PackageHeaderInfo)messageInfo);
        } else if (messageInfo instanceof SecurityFeedStatusMessage) {
            SecurityFeedStatusMessage connectionStatus = (SecurityFeedStatusMessage)messageInfo;
            // getExchange creates a book for an exchange first seen in a status message.
            ExchangeOrderBook exchangeOrderBook = getExchange(connectionStatus.getExchangeId());
            exchangeOrderBook.lastHeader = messageInfo;
            // Only the change from connected to NOT_AVAILABLE acts. Under CLEAR_EXCHANGE it wipes
            // both sides through clearData(0) and clearData(1) and marks the exchange cleared.
            if (connectionStatus.getStatus() == FeedStatus.NOT_AVAILABLE) {
                if (exchangeOrderBook.isConnected) {
                    exchangeOrderBook.isConnected = false;
                    if (disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
                        exchangeOrderBook.clearData(0);
                        exchangeOrderBook.clearData(1);
                        exchangeOrderBook.isCleared = true;
                    }
                }
                //else previous status is also NOT_AVAILABLE and we have nothing to do here
            } else {
                // Any other status counts as available. On reconnect in WAITING_FOR_SNAPSHOT, the
                // exchange waits for a snapshot, and processMessage drops its incremental updates
                // until then.
                if (!exchangeOrderBook.isConnected) {
                    exchangeOrderBook.isConnected = true;
                    if (waitingSnapshotMode == OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT) {
                        exchangeOrderBook.isWaitingForSnapshot = true;
                    }
                }
            }
        }

        try {
            // Listeners and recycling run after every message, status messages included.
            finishPackage();
            if (disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
                // Exchanges flagged by markExchangeBroken are wiped only here, after the listeners
                // have seen the package.
                for (int i = 0; i < exchangesList.size(); i++) {
                    if (exchangesList.get(i).needToBeCleared) {
                        exchangesList.get(i).needToBeCleared = false;
                        exchangesList.get(i).clearData(0);
                        exchangesList.get(i).clearData(1);
                        exchangesList.get(i).isCleared = true;
                    }
                }
            }
        } catch (CallBackException e) {
            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, messageInfo.getTimeStampMs(), null, (short)-1, "error in OrderBook callbacks");
            log(Severity.ERROR, e, logBuilder, this);
        } catch (Throwable e) {
            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, messageInfo.getTimeStampMs(), null, (short)-1, "error in updating OrderBook previous state.");
            log(Severity.ERROR, e, logBuilder, this);
        }

        _lastPackageTime = messageInfo.getTimeStampMs();
        // Writes back the package type saved above.
        if (messageInfo instanceof PackageHeaderInterface) {
            ((PackageHeaderInterface)messageInfo).setPackageType(type);
        }
        // Closes any snapshot left open, so the next message starts a new one.
        isNotFirstMessageInSnapshot = false;
    }

    /**
     * Update order book using PackageHeader.
     * @param message message with update
     */
    void update(PackageHeaderInfo message) {
        // Applies each entry of one package in order; at level three, trades are first turned into
        // order updates.
        assert message.hasSymbol() && CharSequenceUtils.equals(symbol, message.getSymbol());

        PackageType type = message.getPackageType();

        if (isOnCallback) {
            throw new RuntimeException("You try update book from book's callback. We don't support this");
        }

        lastPackageTimer = timer;

        // Model type inference happens once. needWarning lets the first mismatching entry be
        // reported.
        if (dataModelType == null) {
            setDataModelType(message);
            needWarning = true;
        }

        tradeUpdates.clear();
        // Scans backwards for the last entry valid for the model. isLast compares entries to it by
        // identity to find the end of a snapshot. A package with no valid entry leaves the
        // previous value in place.
        for (int i = message.getEntries().size() - 1; i >= 0; --i) {
            if(isValidEntry(message.getEntries().get(i), dataModelType)) {
                lastValidEntry = message.getEntries().get(i);
                break;
            }
        }

        for(int i = 0; i < message.getEntries().size(); i++) {
            BaseEntryInfo entry = message.getEntries().get(i);

            // Entries of disconnected exchanges are skipped. getExchange also creates the book for
            // an exchange seen for the first time.
            if (getExchange(entry.getExchangeId()).isConnected) {
                // Entries of another model type are skipped, with a single warning only when the
                // type was inferred.
                if (!isValidEntry(entry, dataModelType)) {
                    if (needWarning) {
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entry.getExchangeId(), message.getTimeStampMs(), (BinaryAsciiString)null, (short)-1, "You don't chose model type, but stream has more than one model types in it.");
                        needWarning = false;
                        log(Severity.WARNING, null, logBuilder, this);
                    }
                    continue;
                }

                // A book reset wipes both sides of its exchange through clearData.
                if (entry instanceof BookResetEntryInfo) {
                    ExchangeOrderBook bookResetEntryExchange = getExchange(entry.getExchangeId());
                    bookResetEntryExchange.lastHeader = message;
                    bookResetEntryExchange.clearData(0);
                    bookResetEntryExchange.clearData(1);
                } else if (entry instanceof TradeEntryInfo) {
                    TradeEntryInfo trade = (TradeEntryInfo) message.getEntries().get(i);
                    // Trades feed the book only at level three, and they need a price, a size and
                    // a side.
                    if (dataModelType != DataModelType.LEVEL_THREE) {
                        continue;
                    } else if (!trade.hasPrice() || !trade.hasSize() || !trade.hasSide()) {
                        if (dataModelType == DataModelType.LEVEL_THREE && minSeverity != Severity.ERROR) {
                            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), trade.getExchangeId(), message.getTimeStampMs(), (BinaryAsciiString)null, (short)-1, "trade is incorrect : incorrect fields(side or size or price) in trade");
                            log(Severity.WARNING, null, logBuilder, this);
                        }
                        continue;
                    }

                    // Each trade is tried on both sides. A buy aggressor reduces the seller's ask
                    // and, if the buyer's order is also resting in the index, that bid too. Both
                    // entries come from the pool and are tracked in tradeUpdates for release.
                    L3EntryUpdate entryUpdate = memoryPools.entryUpdateManager.getNew();
                    tradeUpdates.add(entryUpdate);
                    if (generateUpdateByTrade(message, entryUpdate, trade, AggressorSide.BUY, trade.getSide() == AggressorSide.BUY)) {
                        update(message, entryUpdate);
                    }

                    entryUpdate = memoryPools.entryUpdateManager.getNew();
                    tradeUpdates.add(entryUpdate);
                    if (generateUpdateByTrade(message, entryUpdate, trade, AggressorSide.SELL, trade.getSide() == AggressorSide.SELL)) {
                        update(message, entryUpdate);
                    }
                } else if (entry instanceof BasePriceEntryInfo) {
                    // Price entries of the book's model go to the per-entry update.
                    update(message, (BasePriceEntryInfo) entry);
                }

                ((PackageHeaderInterface)message).setPackageType(type);
            }
        }

        // Trade entries go back to the pool once every entry of the package has been applied.
        for (int i = 0; i < tradeUpdates.size(); i++) {
            memoryPools.entryUpdateManager.delete(tradeUpdates.get(i));
        }
    }

    /**
     * Only identity with lastValidEntry counts; the header and book arguments are not used.
     */
    boolean isLast(PackageHeaderInfo header, BasePriceEntryInfo entry, FullOrderBook book) {
        return entry == lastValidEntry;
    }

    /**
     * An insert may go at an existing level or one past the last. With 3 levels, level 3 appends
     * and level 4 is rejected and logged.
     */
    private boolean checkRange(ExchangeOrderBook exchangeFromMessage, SortedSqrtDecompositionLevels levels, L2EntryNewInfo entryNew, PackageHeaderInfo header) {
        if (levels.size < entryNew.getLevel()) {
            message.assign("Insert to nonexistent level")
                .append(" Level: ").append(entryNew.getLevel())
                .append(" Size: ").append(Decimal64Utils.toString(entryNew.getSize()))
                .append(" Price: ").append(Decimal64Utils.toString(entryNew.getPrice()))
                .append(" Side: ").append(entryNew.getSide().toString());
            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryNew.getExchangeId(), header.getTimeStampMs(), (BinaryAsciiString)null, entryNew.getLevel(), message);
            log(Severity.ERROR, null, logBuilder, this);
            return false;
        }
        return true;
    }

    /**
     * Asks must stay ascending and bids descending around the insert point; equal prices are
     * allowed. With asks 10 and 11, inserting 10.5 at level 1 passes. Inserting 12 at level 1
     * fails, because the level it would push down, 11, is below it.
     */
    private boolean checkSorted(PackageHeaderInfo header, L2EntryNewInfo entryNew, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote previousLevel, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote nextLevel) {
        boolean badState = false;
        if (entryNew.getSide() == QuoteSide.ASK) {
            if (previousLevel != null) {
                if (Decimal64Utils.isGreater(previousLevel.getPrice(), entryNew.getPrice())) {
                    badState = true;
                }
            }
            if (nextLevel != null) {
                if (Decimal64Utils.isLess(nextLevel.getPrice(), entryNew.getPrice())) {
                    badState = true;
                }
            }
        } else {
            if (previousLevel != null) {
                if (Decimal64Utils.isLess(previousLevel.getPrice(), entryNew.getPrice())) {
                    badState = true;
                }
            }
            if (nextLevel != null) {
                if (Decimal64Utils.isGreater(nextLevel.getPrice(), entryNew.getPrice())) {
                    badState = true;
                }
            }
        }

        if (badState) {
            message.assign("Insert with incorrect price (unsorted state)")
                .append(" Level: ").append(entryNew.getLevel())
                .append(" Size: ").append(Decimal64Utils.toString(entryNew.getSize()))
                .append(" Price: ").append(Decimal64Utils.toString(entryNew.getPrice()))
                .append(" Side: ").append(entryNew.getSide().toString());

            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryNew.getExchangeId(), header.getTimeStampMs(), (BinaryAsciiString)null, entryNew.getLevel(), message);
            log(Severity.ERROR, null, logBuilder, this);
            return false;
        }
        return true;
    }


    /**
     * Decides whether an entry may be applied; when it may, it leaves the entry's container in the
     * shared field, creating and indexing a new one for inserts. Returns false without counting
     * anything when the exchange is cleared or waiting and the package is incremental;
     * non-incremental packages always pass that gate.
     */
    private boolean processMessage(PackageHeaderInfo header, BasePriceEntryInfo entry, ExchangeOrderBook exchangeFromMessage) throws CallBackException {
        if (!(exchangeFromMessage.isCleared || exchangeFromMessage.isWaitingForSnapshot)
            || header.getPackageType() != PackageType.INCREMENTAL_UPDATE) {

            if (entry instanceof L3EntryNewInfo || entry instanceof L2EntryNewInfo) {
                totalInsertCount++;
                exchangeFromMessage.totalInsertCount++;
            } else if ((entry instanceof L3EntryUpdateInfo
                && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.CANCEL)
                || (entry instanceof L2EntryUpdateInfo
                && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.DELETE)) {
                totalDeleteCount++;
                exchangeFromMessage.totalDeleteCount++;
            } else {
                totalUpdateCount++;
                exchangeFromMessage.totalUpdateCount++;
            }

            // L1 entries use the fixed ids ASK and BID, so each exchange has one container per
            // side that every L1 entry for that side reuses.
            if (entry instanceof L1EntryInfo) {
                if (((L1EntryInfo) entry).getSide() == QuoteSide.ASK) {
                    quoteId.assign("ASK");
                } else {
                    quoteId.assign("BID");
                }
            }

            if (entry instanceof L2EntryNewInfo || entry instanceof L2EntryUpdateInfo) {
                if (entry instanceof L2EntryNewInfo) {
                    L2EntryNewInfo entryNew = (L2EntryNewInfo) entry;
                    // A range, size or ordering failure on an L2 insert marks the feed broken.
                    // Failures on L2 updates further down are only logged.
                    if (entryNew.getSide() == QuoteSide.ASK) {
                        if (!checkRange(exchangeFromMessage, exchangeFromMessage.levelsAsk, entryNew, header)) {
                            markExchangeBroken(exchangeFromMessage);
                            return false;
                        }
                    } else {
                        if (!checkRange(exchangeFromMessage, exchangeFromMessage.levelsBid, entryNew, header)) {
                            markExchangeBroken(exchangeFromMessage);
                            return false;
                        }
                    }

                    if (Decimal64Utils.isLessOrEqual(entryNew.getSize(), Decimal64Utils.ZERO)) {
                        message.assign("Insert with incorrect Price")
                            .append(" Level: ").append(entryNew.getLevel())
                            .append(" Size: ").append(Decimal64Utils.toString(entryNew.getSize()))
                            .append(" Price: ").append(Decimal64Utils.toString(entryNew.getPrice()))
                            .append(" Side: ").append(entryNew.getSide().toString());
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryNew.getExchangeId(), header.getTimeStampMs(), (BinaryAsciiString)null, entryNew.getLevel(), message);
                        log(Severity.ERROR, null, logBuilder, this);

                        markExchangeBroken(exchangeFromMessage);

                        return false;
                    }

                    // The quote now at the insert level becomes the next one after insertion, and
                    // the one above it the previous; level 0 has no previous.
                    lansaren.quoteflow.orderbook.interfaces.OrderBookQuote nextLevel = exchangeFromMessage.getQuoteByLevel(entryNew.getSide(), entryNew.getLevel());
                    lansaren.quoteflow.orderbook.interfaces.OrderBookQuote previousLevel = null;
                    if (entryNew.getLevel() != 0) {
                        previousLevel = exchangeFromMessage.getQuoteByLevel(entryNew.getSide(), entryNew.getLevel() - 1);
                    }

                    if (!checkSorted(header, entryNew, previousLevel, nextLevel)) {
                        markExchangeBroken(exchangeFromMessage);
                        return false;
                    }


                    // The incoming id is kept only outside REWRITE mode; otherwise the id is the
                    // hex form of timer.
                    if (entry.hasQuoteId() && l2QuoteIdMode != L2QuoteIdMode.REWRITE) {
                        BinaryArrayUtils.assign(quoteId, entry.getQuoteId());
                    } else {
                        quoteId.clear().appendFastHex(timer);
                    }
                } else {
                    L2EntryUpdateInfo entryUpdate = (L2EntryUpdateInfo) entry;
                    // L2 updates find their quote by level, and its stored quote id becomes the
                    // key.
                    lansaren.quoteflow.orderbook.interfaces.OrderBookQuote quote = exchangeFromMessage.getQuoteByLevel(entryUpdate.getSide(), entryUpdate.getLevel());

                    if (quote == null) {
                        message.clear();
                        message.assign("Update to nonexistent level")
                            .append(" Level: ").append(entryUpdate.getLevel())
                            .append(" Size: ").append(Decimal64Utils.toString(entryUpdate.getSize()))
                            .append(" Price: ").append(Decimal64Utils.toString(entryUpdate.getPrice()))
                            .append(" Action: ").append(entryUpdate.getAction().toString())
                            .append(" Side: ").append(entryUpdate.getSide().toString());
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryUpdate.getExchangeId(), header.getTimeStampMs(), (BinaryAsciiString)null, ((L2EntryUpdate) entry).getLevel(), message);
                        log(Severity.ERROR, null, logBuilder, this);

                        return false;
                    }

                    // Except for deletes, an update must keep the level's price and a size of zero
                    // or more.
                    if (entryUpdate.getAction() != BookUpdateAction.DELETE) {
                        if (Decimal64Utils.isNotEqual(entryUpdate.getPrice(), quote.getPrice()) || Decimal64Utils.isLess(entryUpdate.getSize(), Decimal64Utils.ZERO)) {
                            message.assign(
                                "Update with incorrect Price (not equal to level price) or Size (less than zero)")
                                .append(" Level: ").append(entryUpdate.getLevel())
                                .append(" Size: ").append(Decimal64Utils.toString(entryUpdate.getSize()))
                                .append(" Price: ").append(Decimal64Utils.toString(entryUpdate.getPrice()))
                                .append(" Side: ").append(entryUpdate.getSide().toString());

                            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryUpdate.getExchangeId(), header.getTimeStampMs(), (BinaryAsciiString)null, ((L2EntryUpdate) entry).getLevel(), message);
                            log(Severity.ERROR, null, logBuilder, this);

                            return false;
                        }
                    }

                    BinaryArrayUtils.assign(quoteId, quote.getQuoteId());
                }
            }


            // L3 entries are keyed by their own quote id.
            if (entry instanceof L3EntryNewInfo || entry instanceof L3EntryUpdateInfo) {
                BinaryArrayUtils.assign(quoteId, entry.getQuoteId());
            }

            idForSearch.assign(quoteId);
            idForSearch.append('\0');
            idForSearch.appendFastHex(entry.getExchangeId());

            c = mainIndex.get(idForSearch, null);

            // Only inserts and L1 entries may create a container. Pooled containers are reused, so
            // every field the rest of the code reads is reset before the container is indexed
            // under a copy of the key.
            if (c == null) {
                if (entry instanceof L2EntryNewInfo || entry instanceof L3EntryNewInfo || entry instanceof L1EntryInfo) {
                    c = memoryPools.containersManager.getNew();
                    c.notNeedDelete = false;
                    c.nextContainer = null;
                    c.exchange = exchangeFromMessage;
                    c.previousExchange = c.exchange.previousOrderBook;
                    c.needHide = false;
                    Arrays.fill(c.extensions, null);
                    BinaryArrayUtils.assign(c.quoteId, quoteId);
                    BinaryArrayUtils.assign(c.participantId, entry.getParticipantId());
                    c.quoteIdForSearch.assign(idForSearch);
                    mainIndex.put(c.quoteIdForSearch, c);
                } else {
                    // Updates and deletes of unknown keys count as failed. For L3 the log names
                    // the quote id; for L2 it reports that the level and the index are out of
                    // step.
                    if ((entry instanceof L3EntryUpdateInfo && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.CANCEL) || (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.DELETE)) {
                        failedDeleteCount++;
                        exchangeFromMessage.failedDeleteCount++;
                    } else {
                        failedUpdateCount++;
                        exchangeFromMessage.failedUpdateCount++;
                    }

                    if (entry instanceof L3EntryUpdateInfo) {
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entry.getExchangeId(), header.getTimeStampMs(), entry.getQuoteId(), (short)-1, "Not existing quote with such QuoteId. Incorrect update");
                    } else {
                        message.clear();
                        L2EntryUpdateInfo entryUpdate = (L2EntryUpdateInfo) entry;
                        message.assign("Internal index is in bad state")
                            .append(" Level: ").append(entryUpdate.getLevel())
                            .append(" Size: ").append(Decimal64Utils.toString(entryUpdate.getSize()))
                            .append(" Price: ").append(Decimal64Utils.toString(entryUpdate.getPrice()))
                            .append(" Action: ").append(entryUpdate.getAction().toString())
                            .append(" Side: ").append(entryUpdate.getSide().toString());
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entryUpdate.getExchangeId(), header.getTimeStampMs(), idForSearch, (short)-1, "Internal index is in bad state");
                    }
                    log(Severity.WARNING, null, logBuilder, this);

                    return false;
                }
            } else {
                // A known container without a current [0][0] quote holds no live order, so deletes
                // and updates to it fail. Inserts go on and reuse the container.
                if (!c.isPresent[0][0]) {
                    if ((entry instanceof L3EntryUpdateInfo && ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.CANCEL) || (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.DELETE)) {
                        failedDeleteCount++;
                        exchangeFromMessage.failedDeleteCount++;
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entry.getExchangeId(), header.getTimeStampMs(), entry.getQuoteId(), (short)-1, "no quote with id");
                        log(Severity.WARNING, null, logBuilder, this);
                        return false;
                    } else if ((entry instanceof L3EntryUpdateInfo && (((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.MODIFY || ((L3EntryUpdateInfo) entry).getAction() == QuoteUpdateAction.REPLACE)) || (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getAction() == BookUpdateAction.UPDATE)) {
                        failedUpdateCount++;
                        exchangeFromMessage.failedUpdateCount++;
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entry.getExchangeId(), header.getTimeStampMs(), entry.getQuoteId(), (short) -1, "no quote with id");
                        log(Severity.WARNING, null, logBuilder, this);
                        return false;
                    }
                }
                // A second insert of a live id is dropped. It is counted and logged only in
                // incremental packages; in a snapshot it is dropped silently.
                if ((entry instanceof L2EntryNewInfo || entry instanceof L3EntryNewInfo) && c.isPresent[0][0]) {
                    if (header.getPackageType() == PackageType.INCREMENTAL_UPDATE) {
                        failedInsertCount++;
                        exchangeFromMessage.failedInsertCount++;
                        LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), entry.getExchangeId(), header.getTimeStampMs(), entry.getQuoteId(), (short)-1, "there is quote with same id");
                        log(Severity.WARNING, null, logBuilder, this);
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Under CLEAR_EXCHANGE the wipe is deferred to update(MarketMessageInfo), after the listeners.
     * isBroken itself is cleared again when an L2 snapshot is applied.
     */
    private void markExchangeBroken(ExchangeOrderBook exchangeFromMessage) {
        exchangeFromMessage.isBroken = true;
        if (disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
            exchangeFromMessage.needToBeCleared = true;
        }
    }

    /**
     * Records a quote once per package: the exchange copy and the consolidated copy of one quote
     * share a container and are recorded once. The array doubles before the scan, so a free slot
     * always exists; 10 full slots become 20.
     */
    void addHiddenQuote(OrderBookQuoteInternal quote) {
        if (hiddenQuotesCount >= hiddenQuotesChanged.length) {
            hiddenQuotesChanged = Arrays.copyOf(hiddenQuotesChanged, hiddenQuotesChanged.length * 2);
        }
        boolean isFound = false;
        for (int i = 0; i < hiddenQuotesCount; i++) {
            if (((OrderBookQuoteInternal) hiddenQuotesChanged[i]).container == quote.container) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            hiddenQuotesChanged[hiddenQuotesCount] = quote;
            hiddenQuotesCount++;
        }
    }

    /**
     * removes all records from the book
     * @throws CallBackException
     */
    public void clear() throws CallBackException {

        // Listeners hear about the clear only when the consolidated book holds quotes. They run
        // with isCleared set and before any exchange is wiped, so they still see the old data.
        if (getAllQuotes(QuoteSide.ASK).size() + getAllQuotes(QuoteSide.BID).size() > 0) {
            isCleared = true;

            for (int i = 0; i < onOrderBookChangedConsumers.size(); i++) {
                BiConsumer<FullBook, FullBook> x = onOrderBookChangedConsumers.get(i);
                try {
                    x.accept(previousOrderBook, this);
                } catch (Throwable e) {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, -1, (BinaryAsciiString)null, (short)-1, "error in onOrderBookChanged callback");
                    log(Severity.ERROR, e, logBuilder, this);
                }
            }

            isCleared = false;
        }


        // Every exchange is then cleared, and wasCleared makes exchanges created later start
        // cleared too.
        for (int i = 0; i < exchangesList.size(); i++) {
            exchangesList.get(i).clear();
        }
        isCleared = false;
        wasCleared = true;
    }

    /**
     * Runs the listener groups in a fixed order: book changes, hidden exchanges, hidden quotes,
     * then new exchanges. Each call is wrapped on its own, so one failing listener does not stop
     * the rest. callListeners resets the counts it reads once the sender returns.
     */
    void callListenersForSender() {
        for (int i = 0; i < onOrderBookChangedConsumers.size(); i++) {
            BiConsumer<FullBook, FullBook> x = onOrderBookChangedConsumers.get(i);
            try {
                x.accept(previousOrderBook, this);
            } catch (Throwable e) {
                LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, -1, (BinaryAsciiString)null, (short)-1, "error in onOrderBookChanged callback");
                log(Severity.ERROR, e, logBuilder, this);
            }
        }

        for (int i = 0; i < onHiddenExchangeChanged.size(); i++) {
            BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> x = onHiddenExchangeChanged.get(i);
            for (int j = 0; j < hiddenExchangesCount; j++) {
                try {
                    x.accept(this, hiddenExchangesChanged[j]);
                } catch (Throwable e) {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, -1, (BinaryAsciiString)null, (short)-1, "error in onHiddenExchange callback");
                    log(Severity.ERROR, e, logBuilder, this);
                }
            }
        }

        for (int i = 0; i < onHiddenQuoteChanged.size(); i++) {
            BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> x = onHiddenQuoteChanged.get(i);
            for (int j = 0; j < hiddenQuotesCount; j++) {
                try {
                    x.accept(this, (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote)hiddenQuotesChanged[j]);
                } catch (Throwable e) {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, -1, (BinaryAsciiString)null, (short)-1, "error in onHiddenExchange callback");
                    log(Severity.ERROR, e, logBuilder, this);
                }
            }
        }
        for (int i = 0; i < onNewExchangeBook.size(); i++) {
            BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> x = onNewExchangeBook.get(i);
            for (int j = 0; j < newExchangesCount; j++) {
                try {
                    x.accept(this, newExchanges[j]);
                } catch (Throwable e) {
                    LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, -1, (BinaryAsciiString)null, (short)-1, "error in onNewExchange callback");
                    log(Severity.ERROR, e, logBuilder, this);
                }
            }
        }
    }

    /**
     * Does nothing for an exchange that received no entry since the last call. Otherwise it runs
     * the consolidated listeners, then the exchange's own, then recycles what the package left
     * behind.
     */
    void finishPackage(ExchangeOrderBook exchangeOrderBook) throws CallBackException {
        if (!exchangeOrderBook.wasInLastPackage) {
            return;
        }
        exchangeOrderBook.wasInLastPackage = false;

        consolidateOrderBook.callListeners(exchangeOrderBook.messagesHeader, exchangeOrderBook.messagesEntry, exchangeOrderBook.quoteContainersForMessage);
        exchangeOrderBook.callListeners();

        for (int i = 0; i < l2DeleteList.size(); i++) {
            memoryPools.l2DeleteManager.delete(l2DeleteList.get(i));
        }
        exchangeOrderBook.messagesHeader.clear();
        exchangeOrderBook.messagesEntry.clear();
        exchangeOrderBook.isUpdatedBySnapshot = false;

        // A container is released when none of its four presence slots is set. notNeedDelete marks
        // it as released, so a container listed twice is released once.
        for (int i = 0; i < exchangeOrderBook.quoteContainersForMessage.size(); i++) {
            OrderBookQuoteContainer c = exchangeOrderBook.quoteContainersForMessage.get(i);
            if (!c.notNeedDelete && !c.isPresent[0][0] && !c.isPresent[0][1] && !c.isPresent[1][0] && !c.isPresent[1][1]) {
                memoryPools.containersManager.delete(c);
                mainIndex.remove(c.quoteIdForSearch);
                c.notNeedDelete = true;
            }
        }
        exchangeOrderBook.quoteContainersForMessage.clear();
    }

    private void callListeners() throws CallBackException {
        boolean flag = false;

        if (apiMode == APIMode.PREVIOUS) {
            apiMode = APIMode.CURRENT;
            flag = true;
        }

        sender.callListeners();

        // The per-package lists are reset only after all sender callbacks have read them.
        hiddenExchangesCount = 0;
        hiddenQuotesCount = 0;
        newExchangesCount = 0;

        if (flag) {
            apiMode = APIMode.PREVIOUS;
        }
    }

    /**
     * Marks the book as inside callbacks, which makes update refuse to run. Global listeners fire
     * first, then per-exchange listeners, then recycling.
     */
    void finishPackage() throws CallBackException {
        isOnCallback = true;


        callListeners();

        // Each exchange's own listeners and recycling run after the global ones.
        for (int i = 0; i < exchangesList.size(); i++) {
            finishPackage(exchangesList.get(i));
        }

        // Synthetic snapshot entries and their quote ids go back to their pools only now, after
        // every listener.
        for (int i = 0; i < entryForSnapshot.size(); i++) {
            L3EntryUpdate item = entryForSnapshot.get(i);
            memoryPools.entryUpdateManager.delete(item);
            memoryPools.quoteIdManager.delete((BinaryAsciiString)item.getQuoteId());
        }

        entryForSnapshot.clear();

        isOnCallback = false;
    }

    /**
     * Reconciles one L3 snapshot entry with the exchange's previous-state quotes and returns
     * whether the caller should still apply the entry itself. Matched quotes are resized or
     * cancelled through synthetic updates, and at the last entry the quotes the snapshot left out
     * are cancelled.
     */
    boolean updateL3Snapshot(ExchangeOrderBook exchangeFromMessage, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {

        // In a skipped snapshot every entry is ignored, and the last one closes the snapshot.
        if (isNotFirstMessageInSnapshot && decisionForSnapshot == SnapshotDecision.SKIP) {
            if (isLast(header, entry, this)) {
                isNotFirstMessageInSnapshot = false;
            }
            return false;
        }

        // The first entry counts the snapshot and asks the sender for a decision. SKIP ends here;
        // APPLY lifts the exchange's cleared and waiting flags so its updates are accepted again.
        if (!isNotFirstMessageInSnapshot) {
            snapshotCount++;
            exchangeFromMessage.snapshotCount++;
            decisionForSnapshot = sender.onSnapshotStart(exchangeFromMessage, (PackageHeaderInfo) exchangeFromMessage.lastHeader, exchangeFromMessage.lastEntry);
            isNotFirstMessageInSnapshot = true;
            if (decisionForSnapshot == SnapshotDecision.SKIP) {
                return false;
            }

            exchangeFromMessage.isCleared = false;
            exchangeFromMessage.isWaitingForSnapshot = false;
        }

        BinaryArrayUtils.assign(idForSearchInSnapshots, entry.getQuoteId());
        // Looked up in the previous-state exchange book by the snapshot's quote id.
        OrderBookQuoteInternal quote = (OrderBookQuoteInternal)exchangeFromMessage.previousOrderBook.getQuoteById(idForSearchInSnapshots);

        SnapshotDecision decision = sender.onSnapshotEntry(exchangeFromMessage, header, entry, quote);

        // From here on the header counts as incremental, so processMessage treats the snapshot
        // entry like a live update; the callers write the original type back.
        boolean needUpdate = true;
        ((PackageHeaderInterface)header).setPackageType(PackageType.INCREMENTAL_UPDATE);
        if (decision == SnapshotDecision.APPLY) {
            // Stamping the container with snapshotCount keeps the quote out of the final sweep.
            if (quote != null) {
                quote.container.numberOfLastSnapshot = snapshotCount;
                // The side stays ASK for entry types not listed below.
                QuoteSide side = QuoteSide.ASK;
                if (entry instanceof L3EntryNewInfo) {
                    side = ((L3EntryNew)entry).getSide();
                }
                if (entry instanceof L3EntryUpdateInfo) {
                    side = ((L3EntryUpdateInfo)entry).getSide();
                }
                if (entry instanceof L2EntryNewInfo) {
                    side = ((L2EntryNewInfo)entry).getSide();
                }
                if (entry instanceof L2EntryUpdateInfo) {
                    side = ((L2EntryUpdateInfo)entry).getSide();
                }
                // Same price and side: only the size is adjusted, and the entry itself is not
                // applied. A resting 5 against a snapshot 8 sends a REPLACE to 8; against 3, a
                // MODIFY to 3; against 5, nothing.
                if (Decimal64Utils.isEqual(quote.getPrice(), entry.getPrice()) && quote.side == side) {
                    if (Decimal64Utils.isLess(quote.size, entry.getSize())) {
                        entryDeleteForSnapshot = memoryPools.entryUpdateManager.getNew();
                        headerForDeleteInSnapshot.setPackageType(PackageType.INCREMENTAL_UPDATE);
                        entryDeleteForSnapshot.setAction(QuoteUpdateAction.REPLACE);
                        entryDeleteForSnapshot.setQuoteId(memoryPools.quoteIdManager.getNew());
                        ((BinaryAsciiString)entryDeleteForSnapshot.getQuoteId()).assign(quote.quoteId);
                        entryDeleteForSnapshot.setSize(entry.getSize());
                        entryDeleteForSnapshot.setPrice(quote.getPrice());
                        entryDeleteForSnapshot.setExchangeId(entry.getExchangeId());
                        entryDeleteForSnapshot.setSide(quote.side);
                        entryForSnapshot.add(entryDeleteForSnapshot);
                        update(headerForDeleteInSnapshot, entryDeleteForSnapshot);
                    } else if (Decimal64Utils.isGreater(quote.size, entry.getSize())) {
                        entryDeleteForSnapshot = memoryPools.entryUpdateManager.getNew();
                        headerForDeleteInSnapshot.setPackageType(PackageType.INCREMENTAL_UPDATE);
                        entryDeleteForSnapshot.setAction(QuoteUpdateAction.MODIFY);
                        entryDeleteForSnapshot.setQuoteId(memoryPools.quoteIdManager.getNew());
                        ((BinaryAsciiString)entryDeleteForSnapshot.getQuoteId()).assign(quote.quoteId);
                        entryDeleteForSnapshot.setSize(entry.getSize());
                        entryDeleteForSnapshot.setPrice(quote.getPrice());
                        entryDeleteForSnapshot.setExchangeId(entry.getExchangeId());
                        entryDeleteForSnapshot.setSide(quote.side);
                        entryForSnapshot.add(entryDeleteForSnapshot);
                        update(headerForDeleteInSnapshot, entryDeleteForSnapshot);
                    }
                    needUpdate = false;
                } else {
                    // Price or side changed: the old quote is cancelled, and the snapshot entry is
                    // then applied as usual.
                    entryDeleteForSnapshot = memoryPools.entryUpdateManager.getNew();
                    headerForDeleteInSnapshot.setPackageType(PackageType.INCREMENTAL_UPDATE);
                    entryDeleteForSnapshot.setAction(QuoteUpdateAction.CANCEL);
                    entryDeleteForSnapshot.setQuoteId(memoryPools.quoteIdManager.getNew());
                    ((BinaryAsciiString)entryDeleteForSnapshot.getQuoteId()).assign(quote.quoteId);
                    entryDeleteForSnapshot.setSize(quote.getSize());
                    entryDeleteForSnapshot.setExchangeId(entry.getExchangeId());
                    entryDeleteForSnapshot.setSide(quote.side);
                    entryForSnapshot.add(entryDeleteForSnapshot);
                    update(headerForDeleteInSnapshot, entryDeleteForSnapshot);
                    needUpdate = true;
                }
            }
        }

        // At the last entry, every exchange quote whose container stamp differs from snapshotCount
        // is offered to the sender and cancelled on APPLY. If the book held A, B and C and the
        // snapshot matched A and C, only B is cancelled.
        if (isLast(header, entry, this)) {
            quotesForDelete.clear();

            headerForDeleteInSnapshot.setPackageType(PackageType.INCREMENTAL_UPDATE);
            // delete all quotes that this snapshot didn't touch
            Collection<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> list = exchangeFromMessage.getAllQuotesByTime(QuoteEnumerateTypeByHide.ALL);
            for (lansaren.quoteflow.orderbook.interfaces.OrderBookQuote item : list) {
                if (((OrderBookQuoteInternal)item).container.numberOfLastSnapshot != snapshotCount) {
                    decision = sender.onSnapshotEntry(exchangeFromMessage, null, null, item);
                    if (decision == SnapshotDecision.APPLY) {
                        entryDeleteForSnapshot = memoryPools.entryUpdateManager.getNew();
                        entryDeleteForSnapshot.setAction(QuoteUpdateAction.CANCEL);
                        entryDeleteForSnapshot.setQuoteId(memoryPools.quoteIdManager.getNew());
                        ((BinaryAsciiString)entryDeleteForSnapshot.getQuoteId()).assign(item.getQuoteId());
                        entryDeleteForSnapshot.setSize(item.getSize());
                        // The cancel carries the exchange id of the current snapshot entry.
                        entryDeleteForSnapshot.setExchangeId(entry.getExchangeId());
                        entryDeleteForSnapshot.setSide(item.getQuoteSide());
                        entryForSnapshot.add(entryDeleteForSnapshot);
                        update(headerForDeleteInSnapshot, entryDeleteForSnapshot);
                    }
                }
            }
            sender.onSnapshotEnd(exchangeFromMessage);
        }

        return needUpdate;
    }

    /**
     * Collects an L2 snapshot into per-side lists ordered by level. At the last entry it passes
     * them, with the exchange's current quotes, to DiffProcessor.computeDiff. Entries are not
     * applied one by one, so the caller returns right after this.
     */
    void updateL2Snapshot(ExchangeOrderBook exchangeFromMessage, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {
        if (!isNotFirstMessageInSnapshot) {
            // the first message
            snapshotCount++;
            exchangeFromMessage.snapshotCount++;
            isNotFirstMessageInSnapshot = true;
            decisionForSnapshot = sender.onSnapshotStart(exchangeFromMessage, (PackageHeaderInfo) exchangeFromMessage.lastHeader, exchangeFromMessage.lastEntry);
            if (decisionForSnapshot == SnapshotDecision.SKIP) {
                return;
            }

            // Applying a snapshot also clears the broken flag, so a feed marked broken recovers
            // through an L2 snapshot.
            exchangeFromMessage.isCleared = false;
            exchangeFromMessage.isBroken = false;
            exchangeFromMessage.isWaitingForSnapshot = false;

            // The four lists are created once and cleared at each later snapshot.
            if (askSnapshot == null) {
                askSnapshot = new ArrayList<>();
                bidSnapshot = new ArrayList<>();
                askBook = new ArrayList<>();
                bidBook = new ArrayList<>();
            } else {
                askSnapshot.clear();
                bidSnapshot.clear();
                askBook.clear();
                bidBook.clear();
            }

            // The side stays BID for entry types not listed below.
            QuoteSide side = QuoteSide.BID;
            if (entry instanceof L2EntryNewInfo) {
                side = ((L2EntryNewInfo)entry).getSide();
            }
            if (entry instanceof L2EntryUpdateInfo) {
                side = ((L2EntryUpdateInfo)entry).getSide();
            }

            OrderBookQuoteInternal quote = memoryPools.quoteManager.getNew();
            if (side == QuoteSide.ASK) {
                OrderBookHelpers.toQuoteWithoutQuoteId(header, entry, quote);
                // With NOT_SAVE, participant ids are left untouched; in other modes a missing id
                // is stored as an empty string.
                if (safeParticipantIdMode != ParticipantIdDecisionMode.NOT_SAVE) {
                    if (entry.hasParticipantId()) {
                        if (quote.getParticipantId() == null) {
                            quote.setParticipantId(new BinaryAsciiString());
                        }
                        BinaryArrayUtils.assign(quote.getParticipantId(), entry.getParticipantId());
                    } else {
                        BinaryArrayUtils.assign(quote.getParticipantId(), "");
                    }
                }
                // The first entry of a snapshot is appended on either side, whatever level it
                // names.
                askSnapshot.add(quote);
            } else {
                OrderBookHelpers.toQuoteWithoutQuoteId(header, entry, quote);
                if (safeParticipantIdMode != ParticipantIdDecisionMode.NOT_SAVE) {
                    if (entry.hasParticipantId()) {
                        if (quote.getParticipantId() == null) {
                            quote.setParticipantId(new BinaryAsciiString());
                        }
                        BinaryArrayUtils.assign(quote.getParticipantId(), entry.getParticipantId());
                    } else {
                        BinaryArrayUtils.assign(quote.getParticipantId(), "");
                    }
                }
                bidSnapshot.add(quote);
            }
            // In NO_REWRITE_IF_EXIST the quote keeps its incoming id or gets a hex timer value.
            // timer then advances, so generated ids within a snapshot differ.
            if (l2QuoteIdMode == L2QuoteIdMode.NO_REWRITE_IF_EXIST) {
                if (quote.getQuoteId() == null) {
                    quote.setQuoteId(new BinaryAsciiString());
                }
                if (entry.hasQuoteId()) {
                    BinaryArrayUtils.assign(quote.getQuoteId(), entry.getQuoteId());
                } else {
                    quote.getQuoteId().clear().appendFastHex(timer);
                    timer++;
                }
            }

        } else {
            // A skipped snapshot stays skipped until update(MarketMessageInfo) resets the flag
            // after the package.
            if (decisionForSnapshot == SnapshotDecision.SKIP) {
                return;
            }

            List<OrderBookQuoteInternal> list = null;
            QuoteSide side = QuoteSide.BID;
            if (entry instanceof L2EntryNewInfo) {
                side = ((L2EntryNewInfo)entry).getSide();
            }
            if (entry instanceof L2EntryUpdateInfo) {
                side = ((L2EntryUpdateInfo)entry).getSide();
            }
            if (side == QuoteSide.ASK) {
                list = askSnapshot;
            } else {
                list = bidSnapshot;
            }

            // Inserts at the entry's level by appending and shifting: [a, b, c] with a new quote q
            // at level 1 becomes [a, q, b, c]. A level past the new end makes set throw, and
            // update(header, entry) catches and logs that.
            OrderBookQuoteInternal quote = memoryPools.quoteManager.getNew();
            list.add(quote);

            int level = 0;
            if (entry instanceof L2EntryNewInfo) {
                level = ((L2EntryNewInfo)entry).getLevel();
            }
            if (entry instanceof L2EntryUpdateInfo) {
                level = ((L2EntryUpdateInfo)entry).getLevel();
            }

            for (int k = list.size() - 1; k > level; k--) {
                list.set(k, list.get(k - 1));
            }
            list.set(level, quote);

            // Fills the quote now at the insert level, which is the new one.
            OrderBookHelpers.toQuoteWithoutQuoteId(header, entry, list.get(level));
            if (safeParticipantIdMode != ParticipantIdDecisionMode.NOT_SAVE) {
                if (entry.hasParticipantId()) {
                    if (list.get(level).getParticipantId() == null) {
                        list.get(level).setParticipantId(new BinaryAsciiString());
                    }
                    BinaryArrayUtils.assign(list.get(level).getParticipantId(), entry.getParticipantId());
                } else {
                    BinaryArrayUtils.assign(list.get(level).getParticipantId(), "");
                }
            }
            if (l2QuoteIdMode == L2QuoteIdMode.NO_REWRITE_IF_EXIST) {
                if (quote.getQuoteId() == null) {
                    quote.setQuoteId(new BinaryAsciiString());
                }
                if (entry.hasQuoteId()) {
                    BinaryArrayUtils.assign(quote.getQuoteId(), entry.getQuoteId());
                } else {
                    quote.getQuoteId().clear().appendFastHex(timer);
                    timer++;
                }
            }
        }

        // At the last entry of an applied snapshot, the exchange's current quotes are copied out
        // and compared with the snapshot, and the snapshot quotes then go back to the pool.
        if (isLast(header, entry, this)) {
            if (decisionForSnapshot == SnapshotDecision.SKIP) {
                return;
            }

            exchangeFromMessage.copyQuotesFromSqrt(QuoteSide.ASK, askBook);
            exchangeFromMessage.copyQuotesFromSqrt(QuoteSide.BID, bidBook);

            if (diffProcessor == null) {
                // Created on first use and kept afterwards.
                diffProcessor = new DiffProcessor(symbol, this);
            }
            diffProcessor.computeDiff(askSnapshot, askBook, bidSnapshot, bidBook, entry.getExchangeId(), header.getTimeStampMs(), safeParticipantIdMode);
            for (int i = 0; i < askSnapshot.size(); i++) {
                memoryPools.quoteManager.delete(askSnapshot.get(i));
            }

            for (int i = 0; i < bidSnapshot.size(); i++) {
                memoryPools.quoteManager.delete(bidSnapshot.get(i));
            }

            sender.onSnapshotEnd(exchangeFromMessage);
        }
    }

    /**
     * Update order book using market update
     * @param header full package header with update
     * @param entry update
     */
    public void update(PackageHeaderInfo header, BasePriceEntryInfo entry) {
        // Routes one entry: in a snapshot package the entry first takes its model's snapshot path,
        // then it is checked and applied to the exchange and consolidated books.
        try {
            long exchangeId = entry.getExchangeId();
            ExchangeOrderBook exchangeFromMessage = getExchange(exchangeId);
            // onSnapshotStart reads these as the header and entry of the exchange's latest input.
            exchangeFromMessage.lastHeader = header;
            exchangeFromMessage.lastEntry = entry;
            // L3 and L1 snapshot entries may continue to the normal path; L2 snapshot entries
            // never do.
            if (header.getPackageType() == PackageType.VENDOR_SNAPSHOT ||
                    header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
                if (entry instanceof L3EntryNewInfo || entry instanceof L3EntryUpdateInfo) {
                    if (!updateL3Snapshot(exchangeFromMessage, header, entry)) {
                        return;
                    }
                } else if (entry instanceof L2EntryNewInfo || entry instanceof L2EntryUpdateInfo) {
                    updateL2Snapshot(exchangeFromMessage, header, entry);
                    return;
                } else if (entry instanceof L1EntryInfo) {
                    if (!updateL1Snapshot(exchangeFromMessage, header, entry)) {
                        return;
                    }
                }
            }
            // Start tests for errors in order book
            if (exchangeFromMessage.isBroken && disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
                return;
            }
            if (!processMessage(header, entry, exchangeFromMessage)) {
                return;
            }


            // The exchange comes from the container processMessage left in the shared field; the
            // key includes the exchange id, so it is the entry's exchange.
            ExchangeOrderBook exchangeOrderBook = c.exchange;
            // A hidden exchange that receives updates is reported once per package to the
            // hidden-exchange listeners.
            if (exchangeOrderBook.isHide) {
                addHiddenExchange(exchangeOrderBook);
            }
            // The same container feeds both books, so the exchange view and the consolidated view
            // change together.
            exchangeOrderBook.update(c, header, entry);
            consolidateOrderBook.update(c, header, entry);

            // The exchange book can request a follow-up delete, which is fed back through this
            // method with its own header and entry.
            if (exchangeOrderBook.shouldDeleteDepth) {
                exchangeOrderBook.shouldDeleteDepth = false;
                update(exchangeOrderBook.packageHeaderForDelete, exchangeOrderBook.entryForDelete);
            }
        } catch (CallBackException e) {
            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, header.getTimeStampMs(), (BinaryAsciiString)null, (short)-1, "error in OrderBook callbacks");
            log(Severity.ERROR, e, logBuilder, this);
        } catch (Throwable e) {
            LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), Long.MIN_VALUE, header.getTimeStampMs(), (BinaryAsciiString)null, (short)-1, "error in OrderBook updating");
            log(Severity.ERROR, e, logBuilder, this);
        }
    }

    /**
     * At the first entry of an applied L1 snapshot, wipes both sides of the exchange and lifts its
     * cleared and waiting flags. Every applied entry then continues on the normal path; entries of
     * a skipped snapshot get false.
     */
    private boolean updateL1Snapshot(ExchangeOrderBook exchangeFromMessage, PackageHeaderInfo header, BasePriceEntryInfo entry) throws CallBackException {
        if (isNotFirstMessageInSnapshot && decisionForSnapshot == SnapshotDecision.SKIP) {
            return false;
        }
        if (!isNotFirstMessageInSnapshot) {
            snapshotCount++;
            exchangeFromMessage.snapshotCount++;

            decisionForSnapshot = sender.onSnapshotStart(exchangeFromMessage, (PackageHeaderInfo) exchangeFromMessage.lastHeader, exchangeFromMessage.lastEntry);
            isNotFirstMessageInSnapshot = true;
            if (decisionForSnapshot == SnapshotDecision.SKIP) {
                // A skipped one-entry snapshot closes here; longer ones close when
                // update(MarketMessageInfo) resets the flag.
                if (isLast(header, entry, this)) {
                    isNotFirstMessageInSnapshot = false;
                }
                return false;
            }

            exchangeFromMessage.clearData(0);
            exchangeFromMessage.clearData(1);
            exchangeFromMessage.isCleared = false;
            exchangeFromMessage.isWaitingForSnapshot = false;
        }
        return true;
    }

    /**
     * Records a hidden exchange once per package, by identity, doubling the array when it is full:
     * ten entries fill it, and the eleventh grows it to twenty.
     */
    private void addHiddenExchange(ExchangeOrderBook book) {
        if (hiddenExchangesCount >= hiddenExchangesChanged.length) {
            ExchangeOrderBook[] hiddenExchangesChangedNew = new ExchangeOrderBook[hiddenExchangesChanged.length << 1];
            System.arraycopy(hiddenExchangesChanged, 0, hiddenExchangesChangedNew, 0, hiddenExchangesChanged.length);
            hiddenExchangesChanged = hiddenExchangesChangedNew;
        }
        boolean isFound = false;
        for (int i = 0; i < hiddenExchangesCount; i++) {
            if (hiddenExchangesChanged[i] == book) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            hiddenExchangesChanged[hiddenExchangesCount] = book;
            hiddenExchangesCount++;
        }
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getQuoteById(CharSequence id, long exchangeId) {
        // Goes through getExchange, so asking about an unknown exchange creates an empty book for
        // it.
        return getExchange(exchangeId).getQuoteById(id);
    }

    /**
     * Sets the snapshot processor of the book.
     */
    @Override
    public void setSnapshotProcessor(lansaren.quoteflow.orderbook.interfaces.SnapshotProcessor processor) {
        snapshotProcessor = processor;
    }

    /**
     * Can be used for storing your associate data with book
     * @return id for searching and putting your data into book's methods.
     */
    @Override
    public int associateCustomData(OrderBookExtensionProcessor processor) {
        // The id is the processor's position in the list: the first gets 0, the second 1.
        orderBookExtensionProcessors.add(processor);
        return orderBookExtensionProcessors.size() - 1;
    }

    /**
     * Listener lists read by callListenersForSender, and the change list also by clear. Removal
     * uses the list's equality test and drops the first match.
     */
    ArrayList<BiConsumer<FullBook, FullBook>> onOrderBookChangedConsumers = new ArrayList<>();
    ArrayList<BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote>> onHiddenQuoteChanged = new ArrayList<>();
    ArrayList<BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook>> onHiddenExchangeChanged = new ArrayList<>();
    ArrayList<BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook>> onNewExchangeBook = new ArrayList<>();

    /**
     * Adding callback method for events on Order Book change.
     * Previous order book state is sent to it for comparing states of the book.
     * @param consumer
     */
    @Override
    public void addOnOrderBookChangedListener(BiConsumer<FullBook, FullBook> consumer) {
        onOrderBookChangedConsumers.add(consumer);
    }

    /**
     * Remove callback method, that was setted using addOnOrderBookChangedListener. Removes the first occurrence of listener
     * @param consumer
     */
    @Override
    public void removeOnOrderBookChangedListener(BiConsumer<FullBook, FullBook> consumer) {
        onOrderBookChangedConsumers.remove(consumer);
    }

    /**
     * Adding callback method for events on Quote hide. Visible quote is quote that is added to current order book state.
     * When hidden quote state changes, the client can be notified by this listener method.
     * Callbacks in this listener are called after OnOrderBookChangedListener and OnHiddenExchangeChanged callbacks.
     * @param consumer
     */
    @Override
    public void addOnHiddenQuoteChangedListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> consumer) {
        onHiddenQuoteChanged.add(consumer);
    }

    /**
     * Remove callback method, that was setted using addOnHiddenQuoteChangedListener. Removes the first occurrence of listener.
     * @param consumer
     */
    @Override
    public void removeOnHiddenQuoteChangedListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> consumer) {
        onHiddenQuoteChanged.remove(consumer);
    }

    /**
     * Adding callback method for events on ExchangeOrderBook hide. Visible exchange is exchange that is currently present in current order book state.
     * It calls when state of exchange changes(hide/visible).
     * Callbacks in this listener are called after OnOrderBookChangedListener and before OnHiddenQuotesChanged callback.
     * @param consumer
     */
    @Override
    public void addOnHiddenExchangeChangedListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {
        onHiddenExchangeChanged.add(consumer);
    }

    /**
     * Remove callback method, that was setted using addOnHiddenExchangeChangedListener. Removes the first occurrence of listener
     * @param consumer
     */
    @Override
    public void removeOnHiddenExchangeChangedListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {
        onHiddenExchangeChanged.remove(consumer);
    }

    /**
     * Adding callback method for events on new ExchangeOrderBook in current order book state.
     * It calls after adding some new exchange to full order book state.
     * Callbacks in this listener are called after all callbacks for updates of current state.
     * @param consumer
     */
    @Override
    public void addOnNewExchangeBookListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {
        onNewExchangeBook.add(consumer);
    }

    /**
     * Remove callback method, that was setted using addOnNewExchangeBookListener. Removes the first occurrence of listener
     * @param consumer
     */
    @Override
    public void removeOnNewExchangeBookListener(BiConsumer<FullBook, lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook> consumer) {
        onNewExchangeBook.remove(consumer);
    }


    /**
     * Sets log processor for logging warnings and errors.
     * @param logger log processor
     */
    @Override
    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Filters by minSeverity: INFO passes only when the minimum is INFO, WARNING is dropped when
     * the minimum is ERROR, and ERROR always passes. Without a logger nothing is logged.
     */
    void log(Severity severity, Throwable exception, CharSequence string, Object sender) {
        if (logger != null) {
            if (severity == Severity.INFO) {
                if (minSeverity != Severity.INFO) {
                    return;
                }
            } else if (severity == Severity.WARNING) {
                if (minSeverity == Severity.ERROR) {
                    return;
                }
            }

            logger.onLogEvent(sender, severity, exception, string);
        }
    }


    /**
     * Appends byte by byte to whatever destination already holds, without clearing it first.
     */
    void copy(ByteArrayList source, BinaryAsciiString destination) {
        for (int i = 0; i < source.size(); i++) {
            destination.append(source.get(i));
        }
    }

    /**
     * Levels functional
     */

    /**
     * @return The best ask of consolidate order book
     */
    @Override
    public OrderBookLevel getBestAskLevel() {
        // All level queries read the consolidated book, which receives every accepted entry of
        // every exchange.
        return consolidateOrderBook.getBestAskLevel();
    }

    /**
     * @return The best bid of consolidate order book
     */
    @Override
    public OrderBookLevel getBestBidLevel() {
        return consolidateOrderBook.getBestBidLevel();
    }

    /**
     * @param side side of quotes
     * @return The best of consolidate order book for side
     */
    @Override
    public OrderBookLevel getBestLevel(QuoteSide side) {
        return consolidateOrderBook.getBestLevel(side);
    }

    /**
     * @param k number of levels
     * @param side side of quotes
     * @return list of top k levels
     */
    @Override
    public OrderBookList<OrderBookLevel> getTopLevels(int k, QuoteSide side) {
        return consolidateOrderBook.getTopLevels(k, side);
    }

    /**
     * @param price price of level
     * @param side side of the level
     * @return Level by price
     */
    @Override
    public OrderBookLevel getLevelByPrice(@Decimal long price, QuoteSide side) {
        return consolidateOrderBook.getLevelByPrice(price, side);
    }

    /**
     * Gets big list of all ask levels from consolidate order book.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of ask levels
     */
    @Override
    public OrderBookList<OrderBookLevel> getAllAskLevels() {
        return consolidateOrderBook.getAllAskLevels();
    }

    /**
     * Gets big list of all bid levels from consolidate order book.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of bid levels
     */
    @Override
    public OrderBookList<OrderBookLevel> getAllBidLevels() {
        return consolidateOrderBook.getAllBidLevels();
    }

    /**
     * Gets big list of all levels from consolidate order book.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of levels for choosed side
     */
    @Override
    public OrderBookList<OrderBookLevel> getAllLevels(QuoteSide side) {
        return consolidateOrderBook.getAllLevels(side);
    }

    /**
     * @param price price of level
     * @param side side of the level
     * @return level index
     */
    @Override
    public int getIndexByPrice(@Decimal long price, QuoteSide side) {
        return consolidateOrderBook.getIndexByPrice(price, side);
    }

    /**
     * @param index level index
     * @param side side of level
     * @return Price by level index
     */
    @Override
    @Decimal
    public long getPriceByIndex(int index, QuoteSide side) {
        return consolidateOrderBook.getPriceByIndex(index, side);
    }

    /**
     * QuoteNew functional
     */

    /**
     * @return The best ask quote of consolidate order book. The best ask in terms of level.
     */
    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestAskQuote() {
        // Quote queries likewise read the consolidated book.
        return consolidateOrderBook.getBestAskQuote();
    }

    /**
     * @return The best bid quote of consolidate order book. The best bid in terms of level.
     */
    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestBidQuote() {
        return consolidateOrderBook.getBestBidQuote();
    }

    /**
     * @param side side of quote
     * @return The best of consolidate order book for side
     */
    @Override
    public lansaren.quoteflow.orderbook.interfaces.OrderBookQuote getBestQuote(QuoteSide side) {
        return consolidateOrderBook.getBestQuote(side);
    }

    /**
     * @param k length of the list
     * @param side side of quotes
     * @return list of top k quotes for choosed side
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getTopQuotes(int k, QuoteSide side) {
        return consolidateOrderBook.getTopQuotes(k, side);
    }

    /**
     * @param money
     * @param side
     * @return list of top quotes with their summary money in choosed side
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getQuotesForMoney(@Decimal long money, QuoteSide side) {
        return consolidateOrderBook.getQuotesForMoney(money, side);
    }

    /**
     * @param volume
     * @param side
     * @return list of top quotes with their summary volume in choosed side
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getQuotesForVolume(@Decimal long volume, QuoteSide side) {
        return consolidateOrderBook.getQuotesForVolume(volume, side);
    }

    /**
     * Gets big list of all ask quotes from consolidate order book.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of ask quotes
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllAskQuotes() {
        return consolidateOrderBook.getAllAskQuotes();
    }

    /**
     * Gets big list of all bid quotes from consolidate order book.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of bid quotes
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllBidQuotes() {
        return consolidateOrderBook.getAllBidQuotes();
    }

    /**
     * Gets big list of all quotes by time and side.
     * Obligatory(!!) copy this list into another list.
     * In threads construction it may be changed by other thread.
     * @return list of quotes for choosed side
     */
    @Override
    public OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllQuotes(QuoteSide side) {
        return consolidateOrderBook.getAllQuotes(side);
    }

    /**
     * @param volume volume for equivalent money calculate
     * @param side side of book, that will be used for calculate
     * @param result reusable pair
     * @return pair that contains volume (first) and excess money (second)
     */
    @Override
    public DecimalLongDecimalLongPair getMoneyForVolume(@Decimal long volume, QuoteSide side, DecimalLongDecimalLongPair result) {
        return consolidateOrderBook.getMoneyForVolume(volume, side, result);
    }

    /**
     * @param money money for equivalent volume calculate
     * @param side side of book, that will be used for calculate
     * @param result reusable pair
     * @return pair that contains volume (first) and excess money (second)
     */
    @Override
    public DecimalLongDecimalLongPair getVolumeForMoney(@Decimal long money, QuoteSide side, DecimalLongDecimalLongPair result) {
        return consolidateOrderBook.getVolumeForMoney(money, side, result);
    }

    /**
     * @return true if order book contains no bids or asks.
     */
    @Override
    public boolean isEmpty() {
        return consolidateOrderBook.isEmpty();
    }

    /**
     * @return summary count of all insert events in updates from start
     */
    @Override
    public long getTotalInsertCount() {
        // Counts every insert that reached validation, including inserts rejected later.
        return totalInsertCount;
    }

    /**
     * @return summary count of all delete events in updates from start
     */
    @Override
    public long getTotalDeleteCount() {
        return totalDeleteCount;
    }

    /**
     * @return summary count of all update events in updates from start (no delete and no insert)
     */
    @Override
    public long getTotalUpdateCount() {
        return totalUpdateCount;
    }

    /**
     * @return the number of incorrect or disregared insert messages from the start
     */
    @Override
    public long getFailedInsertCount() {
        // Grows only for duplicate inserts in incremental packages, not for range, size or
        // ordering rejections.
        return failedInsertCount;
    }

    /**
     *
     * @return the number of incorrect or disregared update messages from the start
     */
    @Override
    public long getFailedUpdateCount() {
        // Grows for updates to unknown keys and to containers without a live quote; L2 level and
        // price mismatches are only logged.
        return failedUpdateCount;
    }

    /**
     *
     * @return the number of incorrect or disregared delete messages from the start
     */
    @Override
    public long getFailedDeleteCount() {
        return failedDeleteCount;
    }

    /**
     * @return number of started snapshots in current order book state.
     * If no snapshots were performed - 0.
     */
    @Override
    public long getSnapshotsCount() {
        // Counted at each snapshot's first entry, so skipped snapshots are included.
        return snapshotCount;
    }

    /**
     * @return Count of all quotes in order book. It will be count of all quotes in all exchanges
     */
    @Override
    public int getAllQuotesCount() {
        return consolidateOrderBook.getAllQuotesCount();
    }

    /**
     * @return Count of all containers in main index of order book. It will be count of all containers in all exchanges
     */
    @Override
    public int getContainersInMainIndexCount() {
        // Emptied containers stay indexed until finishPackage releases them, so within a package
        // this can exceed the number of live quotes.
        return mainIndex.size();
    }

    /**
     * Gets quotes of consolidate order book ordered by time.
     * @param typeByHide which quotes to enumerate by their hidden state
     * @return list of quotes
     */
    @Override
    public Collection<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getAllQuotesByTime(QuoteEnumerateTypeByHide typeByHide) {
        return consolidateOrderBook.getAllQuotesByTime(typeByHide);
    }


    /**
     * Only getExchange adds to the list and no method of this class removes from it, so this
     * counts every exchange book created.
     */
    public int size() {
        return exchangesList.size();
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook get(int i) {
        return exchangesList.get(i);
    }

    /**
     * Defaults to WARNING. The trade checks also consult it before building a warning message.
     */
    private Severity minSeverity = Severity.WARNING;

    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }
    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    public DisconnectBehaviour getDisconnectBehaviour() {
        return disconnectBehaviour;
    }

    public void setDisconnectBehaviour(DisconnectBehaviour disconnectBehaviour) {
        // Read whenever a status message, a broken feed or an entry is handled, so a change
        // applies from the next message on.
        this.disconnectBehaviour = disconnectBehaviour;
    }
    
    /**
     * Gets total quantity of one side of full order book. consolidate quotes.
     * @param side quotes. If Ask - total quantity of asks. Else quantity of bids.
     * @return total quanlity.
     */
    @Decimal
    public long getTotalQuantity(QuoteSide side) {
        // Any side other than ASK returns the bid total.
        if (side == QuoteSide.ASK) {
            return consolidateOrderBook.getAskTotalQuantity();
        } else {
            return consolidateOrderBook.getBidTotalQuantity();
        }
    }

    /**
     * Gets total quantity of asks of full order book. consolidate quotes.
     * @return total quanlity of asks.
     */
    @Decimal
    public long getAskTotalQuantity() {
        return getTotalQuantity(QuoteSide.ASK);
    }

    /**
     * Gets total quantity of bids of full order book. consolidate quotes.
     * @return total quanlity of bids.
     */
    @Decimal
    public long getBidTotalQuantity() {
        return getTotalQuantity(QuoteSide.BID);
    }

    /**
     * Defines a mode in which the input values of ParticipantId are saved
     * (NOT_SAVE - provided values are not used).
     * It is used when L2 snapshots are processed by the differential algorithm.
     * @param decisionMode the mode which defines the order of ParticipantId saving
     */
    public void setParticipantIdSavingMode(ParticipantIdDecisionMode decisionMode) {
        // The L2 snapshot path reads this and also passes it to the diff.
        safeParticipantIdMode = decisionMode;
    }

    /**
     * The default NOT_SAVE leaves participant ids of L2 snapshot quotes untouched.
     */
    private ParticipantIdDecisionMode safeParticipantIdMode = ParticipantIdDecisionMode.NOT_SAVE;
}
