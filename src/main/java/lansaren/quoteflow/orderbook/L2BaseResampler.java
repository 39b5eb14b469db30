/*
 * Buffers level-two book changes and trades that arrive between two computeDiff calls, then
 * publishes them into a FullOrderBook as resampled packages. process(PackageHeaderInfo, State)
 * filters each package by connection and snapshot state and folds its entries into per-exchange
 * sorted lists of UpdatedQuote. computeDiff(State, long) turns those lists into vendor snapshot
 * packages for exchanges that received a snapshot and one incremental package for the rest,
 * applies them to the book and resets the buffers. Subclasses own the State and decide how calls
 * are ordered across threads.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rtmath.containers.APMemoryManager;
import rtmath.containers.generated.ObjObjObjConsumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.MemoryManager;

public abstract class L2BaseResampler {
    private final FullBook fullBook;
    /**
     * Holds the package being applied to fullBook; it is set just before each update call so the
     * listener wrapper can pass it as the third argument.
     */
    private final AtomicReference<PackageHeaderInfo> packageToListeners = new AtomicReference<>();
    /**
     * Incremented before each published package, snapshot or incremental, so the first package
     * carries 1.
     */
    private long sequenceNumber;
    /**
     * When true, periodical snapshots are handled as vendor snapshots, so they reset the exchange
     * even after it already has a snapshot.
     */
    private boolean processPeriodicalSnapshots = false;
    /**
     * The default keeps buffered quotes of a disconnected exchange; CLEAR_EXCHANGE discards them
     * in the feed status handler.
     */
    private DisconnectBehaviour disconnectBehaviour = DisconnectBehaviour.KEEP_STALE_DATA;

    /**
     * Chooses behaviour to exchanges that became disconnected
     */
    public DisconnectBehaviour getDisconnectBehaviour() {
        return disconnectBehaviour;
    }

    /**
     * Chooses behaviour to exchanges that became disconnected
     */
    public void setDisconnectBehaviour(DisconnectBehaviour disconnectBehaviour) {
        this.disconnectBehaviour = disconnectBehaviour;
    }

    public L2BaseResampler(CharSequence symbol) {
        fullBook = new FullOrderBook(symbol);
    }

    public L2BaseResampler(CharSequence symbol, boolean processPeriodicalSnapshots) {
        fullBook = new FullOrderBook(symbol);
        this.processPeriodicalSnapshots = processPeriodicalSnapshots;
    }

    /**
     * Wraps the listener so that on each book change it also receives the package that caused the
     * change, read from packageToListeners.
     */
    public void addOnDiffComputedListener(ObjObjObjConsumer listener) {
        fullBook.addOnOrderBookChangedListener((FullBook first, FullBook second) -> listener.accept(first, second, packageToListeners.get()));
    }

    public void setLogger(LogProcessor logger) {
        fullBook.setLogger(logger);
    }

    public FullBook getFixedBook() {
        return fullBook;
    }

    /**
     * Searches initialized exchanges first, then uninitialized ones; an unknown code creates a new
     * uninitialized exchange, so this never returns null and any first message from an exchange
     * registers it.
     */
    private Exchange getExchange(State state, long exchangeCode) {
        for (int i = 0; i < state.exchanges.size(); i++) {
            if (state.exchanges.get(i).exchangeCode == exchangeCode) {
                return state.exchanges.get(i);
            }
        }

        for (int i = 0; i < state.uninitializedExchanges.size(); i++) {
            if (state.uninitializedExchanges.get(i).exchangeCode == exchangeCode) {
                return state.uninitializedExchanges.get(i);
            }
        }

        Exchange exchange = null;
        exchange = new Exchange(state, exchangeCode);
        state.uninitializedExchanges.add(exchange);

        return exchange;
    }

    // Binary search; returns the found position, or the bitwise complement of the insertion point
    private int locateQuote(List<UpdatedQuote> quotes, QuoteSide side, BookUpdateAction action, @Decimal long price, int index) {
        // Asks are kept in ascending price order and bids in descending order; within one price,
        // entries are ordered by ascending level, which is why mult is cleared once prices are
        // equal.
        boolean multiplier = side == QuoteSide.BID;

        int l = 0;
        int r = quotes.size() - 1;

        while (l <= r) {
            boolean mult = multiplier;
            int m = l + ((r - l) >> 1);

            // Example for bids [12, 11, 10] and price 11.5: m=1 finds 11 below 11.5, and with mult
            // set the search moves left to r=0; m=0 finds 12 above, so l=1 and ~1 is returned,
            // placing 11.5 between 12 and 11.
            int c = Decimal64Utils.compareTo(quotes.get(m).price, price);

            if (c == 0) {
                c = Integer.compare(quotes.get(m).index, index);
                mult = false;

                if (c == 0) {
                    // An insert reuses a zero-size entry at the same price and level, taking the
                    // last of a run of such entries, so a delete followed by a re-insert folds
                    // back into one quote; a live entry sends the search left, placing the new
                    // quote before it.
                    if (action == BookUpdateAction.INSERT) {
                        if (Decimal64Utils.isZero(quotes.get(m).currentSize)) {
                            while (m + 1 < quotes.size() && Decimal64Utils.isZero(quotes.get(m + 1).currentSize) && Decimal64Utils.isEqual(quotes.get(m).price, quotes.get(m + 1).price) && quotes.get(m).index == quotes.get(m + 1).index) {
                                m++;
                            }

                            return m;
                        } else {
                            c = 1;
                        }
                    } else if (!Decimal64Utils.isZero(quotes.get(m).currentSize)) {
                        return m;
                    } else {
                        c = -1;
                    }
                }
            }

            if (c < 0 ^ mult) {
                l = m + 1;
            } else {
                r = m - 1;
            }
        }

        // A negative result means not found; callers recover the insertion point with ~, e.g.
        // ~(-3) = 2.
        return ~l;
    }

    /**
     * Same search for trades, keyed by price only: sell-aggressor trades are kept in descending
     * price order, buy and side-less (null) trades in ascending order.
     */
    private int locateTrade(List<TradeEntry> trades, AggressorSide side, @Decimal long price) {
        boolean multiplier = side == AggressorSide.SELL;

        int l = 0;
        int r = trades.size() - 1;

        while (l <= r) {
            int m = l + ((r - l) >> 1);

            int c = Decimal64Utils.compareTo(trades.get(m).getPrice(), price);

            if (c == 0) {
                return m;
            }

            if (c < 0 ^ multiplier) {
                l = m + 1;
            } else {
                r = m - 1;
            }
        }

        return ~l;
    }

    /**
     * Adds delta to the level of every buffered quote from position from onward, keeping levels
     * aligned after an insert (+1) or delete (-1); e.g. an insert ahead of buffered levels 0 and 1
     * turns them into 1 and 2.
     */
    private void change(List<UpdatedQuote> quotes, int from, int delta) {
        for (int i = from; i < quotes.size(); i++) {
            quotes.get(i).index += delta;
        }
    }

    /**
     * Folds one entry into its exchange's buffers; only L2 updates and deletes, L2 inserts and
     * trades are handled, and other entry types are ignored.
     */
    private void process(BaseEntryInfo entry, State state) {
        Exchange exchange = getExchange(state, entry.getExchangeId());
        if (exchange == null)
            return;

        if (entry instanceof L2EntryUpdateInfo) {
            L2EntryUpdateInfo l2EntryUpdate = (L2EntryUpdateInfo) entry;

            QuoteSide side = l2EntryUpdate.getSide();

            List<UpdatedQuote> quotes = side == QuoteSide.BID ? exchange.bidUpdates : exchange.askUpdates;

            int index = locateQuote(quotes, side, BookUpdateAction.UPDATE, l2EntryUpdate.getPrice(), l2EntryUpdate.getLevel());

            UpdatedQuote quote;

            // A level not yet buffered this interval is taken to exist in the published book, so
            // it is recorded with wasInPreviousState set; during a snapshot the book is rebuilt
            // from scratch and such an update is dropped.
            if (index < 0) {
                assert !exchange.isSnapshot;

                if (exchange.isSnapshot)
                    return;

                quote = state.updatedQuotePool.getNew();
                quote.wasInPreviousState = true;
                quote.index = l2EntryUpdate.getLevel();
                quote.price = l2EntryUpdate.getPrice();

                index = ~index;
                quotes.add(index, quote);
            } else {
                quote = quotes.get(index);
                assert quote.index == l2EntryUpdate.getLevel();
                if (quote.index != l2EntryUpdate.getLevel())
                    return;
            }

            // A deleted quote stays in the list at zero size so computeDiff can emit a DELETE for
            // it, and every later buffered quote moves one level up.
            if (l2EntryUpdate.getAction() == BookUpdateAction.DELETE) {
                quote.currentSize = Decimal64Utils.ZERO;
                change(quotes, index + 1, -1);
            } else {
                quote.currentSize = l2EntryUpdate.getSize();
            }


        } else if (entry instanceof L2EntryNewInfo) {
            L2EntryNewInfo l2EntryNew = (L2EntryNewInfo) entry;

            UpdatedQuote quote;
            QuoteSide side = l2EntryNew.getSide();

            List<UpdatedQuote> quotes = side == QuoteSide.BID ? exchange.bidUpdates : exchange.askUpdates;

            int index = locateQuote(quotes, side, BookUpdateAction.INSERT, l2EntryNew.getPrice(), l2EntryNew.getLevel());

            // A fresh quote is marked as new to the book; reusing a zero-size entry keeps its
            // wasInPreviousState, so delete then insert at the same price and level is reported as
            // an update.
            if (index < 0) {
                quote = state.updatedQuotePool.getNew();
                quote.wasInPreviousState = false;
                quote.index = l2EntryNew.getLevel();
                quote.price = l2EntryNew.getPrice();

                index = ~index;
                quotes.add(index, quote);
            } else {
                quote = quotes.get(index);
                assert Decimal64Utils.isZero(quote.currentSize);
            }

            quote.currentSize = l2EntryNew.getSize();
            // The inserted quote pushes every later buffered quote one level deeper.
            change(quotes, index + 1, 1);
        } else if (entry instanceof TradeEntryInfo) {
            TradeEntryInfo tradeEntry = (TradeEntryInfo) entry;

            // Trades without price or size cannot be merged and are dropped.
            if (!tradeEntry.hasPrice() || !tradeEntry.hasSize()) {
                return;
            }

            AggressorSide side;
            List<TradeEntry> trades;

            // Trades with no aggressor side get their own list, searched in ascending price order.
            if (!tradeEntry.hasSide()) {
                side = null;
                trades = exchange.unclassifiedTrades;
            } else {

                if (tradeEntry.getSide() == AggressorSide.SELL) {
                    side = AggressorSide.SELL;
                    trades = exchange.sellTrades;
                } else if (tradeEntry.getSide() == AggressorSide.BUY) {
                    side = AggressorSide.BUY;
                    trades = exchange.buyTrades;
                } else {
                    assert false;
                    return;
                }
            }

            int index = locateTrade(trades, side, tradeEntry.getPrice());

            // The first trade at a price is copied into an entry created through the incremental
            // package header; later trades at the same price and side only add their size, e.g. 2
            // and 3 at 100 become one trade of 5.
            if (index < 0) {
                index = ~index;

                TradeEntry copyTradeEntry = (TradeEntry) state.packageHeader.addNew(EntryType.TRADE);
                copyTradeEntry.copyFrom(tradeEntry);
                trades.add(index, copyTradeEntry);
            } else {
                TradeEntry copyTradeEntry = trades.get(index);
                copyTradeEntry.setSize(Decimal64Utils.add(copyTradeEntry.getSize(), tradeEntry.getSize()));
            }
        }
    }

    /**
     * Judges the whole package by the exchange of its first entry, resets that exchange's buffers
     * when a snapshot starts, then folds each entry in.
     */
    protected void process(PackageHeaderInfo message, State state) {
        PackageType packageType = message.getPackageType();
        if (packageType == PackageType.PERIODICAL_SNAPSHOT && processPeriodicalSnapshots) {
            packageType = PackageType.VENDOR_SNAPSHOT;
        }

        // Packages from a disconnected exchange are dropped, and so are periodical snapshots once
        // the exchange already has a snapshot.
        if (message.getEntries().size() > 0) {
            Exchange exchange = getExchange(state, message.getEntries().get(0).getExchangeId());
            if (!exchange.isConnected)
                return;

            if (exchange.hasSnapshot && packageType == PackageType.PERIODICAL_SNAPSHOT)
                return;
        }

        boolean isL2 = false;

        // A package with no trade, L2 insert, L2 update or level-two reset entry carries nothing
        // this class buffers and is ignored.
        for (int i = 0; i < message.getEntries().size(); i++) {
            if (message.getEntries().get(i) instanceof TradeEntryInfo ||
                    message.getEntries().get(i) instanceof L2EntryNewInfo ||
                    message.getEntries().get(i) instanceof L2EntryUpdateInfo ||
                    (message.getEntries().get(i) instanceof BookResetEntryInfo && ((BookResetEntryInfo) message.getEntries().get(i)).getModelType() == DataModelType.LEVEL_TWO)) {
                isL2 = true;
                break;
            }
        }

        if (!isL2)
            return;

        if (message.getEntries().size() > 0) {
            Exchange exchange = getExchange(state, message.getEntries().get(0).getExchangeId());
            // Before the first snapshot either snapshot type starts one; afterwards only a vendor
            // snapshot does. Starting a snapshot returns buffered quotes to the pool and sets
            // isSnapshot, which makes computeDiff publish this exchange as a snapshot.
            if (!exchange.hasSnapshot || exchange.waitForSnapshot) {
                if (packageType == PackageType.VENDOR_SNAPSHOT || packageType == PackageType.PERIODICAL_SNAPSHOT) {
                    exchange.cleanAndDeleteQuotes();
                    exchange.hasSnapshot = true;
                    exchange.isSnapshot = true;
                    exchange.waitForSnapshot = false;
                }
            } else {
                if (packageType == PackageType.VENDOR_SNAPSHOT) {
                    exchange.cleanAndDeleteQuotes();
                    exchange.isSnapshot = true;
                }
            }
        }

        for (int i = 0; i < message.getEntries().size(); i++) {
            process(message.getEntries().get(i), state);
        }
    }

    /**
     * A quote that existed before becomes UPDATE, or DELETE at zero size; a new quote becomes NEW
     * only if its size is nonzero, so one inserted and deleted in the same interval emits nothing.
     * Levels are cast to short.
     */
    private void computeDiff(List<UpdatedQuote> quotes, ExtendedPackageHeader packageHeader, QuoteSide side, long exchangeCode) {
        for (int j = 0; j < quotes.size(); j++) {
            UpdatedQuote quote = quotes.get(j);

            if (quote.wasInPreviousState) {
                L2EntryUpdate entryUpdate = (L2EntryUpdate) packageHeader.addNew(EntryType.L2_ENTRY_UPDATE);

                entryUpdate.setSide(side);
                entryUpdate.setPrice(quote.price);
                entryUpdate.setExchangeId(exchangeCode);
                entryUpdate.setLevel((short) quote.index);

                if (Decimal64Utils.isZero(quote.currentSize)) {
                    entryUpdate.setAction(BookUpdateAction.DELETE);
                } else {
                    entryUpdate.setAction(BookUpdateAction.UPDATE);
                    entryUpdate.setSize(quote.currentSize);
                }
            } else {
                if (!Decimal64Utils.isZero(quote.currentSize)) {
                    L2EntryNew entryNew = (L2EntryNew) packageHeader.addNew(EntryType.L2_ENTRY_NEW);

                    entryNew.setSide(side);
                    entryNew.setPrice(quote.price);
                    entryNew.setExchangeId(exchangeCode);
                    entryNew.setSize(quote.currentSize);
                    entryNew.setLevel((short) quote.index);
                }
            }
        }
    }

    /**
     * Publishes one exchange's buffers as a vendor snapshot with the next sequence number, asks
     * before bids.
     */
    protected boolean reportAsSnapshot(ExtendedPackageHeader packageHeader, Exchange exchange, long timestamp) {
        packageHeader.setTimeStampMs(timestamp);
        packageHeader.setSymbol(fullBook.getSymbol());
        packageHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
        packageHeader.setSequenceNumber(++sequenceNumber);

        computeDiff(exchange.askUpdates, packageHeader, QuoteSide.ASK, exchange.exchangeCode);
        computeDiff(exchange.bidUpdates, packageHeader, QuoteSide.BID, exchange.exchangeCode);

        // A snapshot with no quotes is sent as a level-two book reset for the exchange, so an
        // empty snapshot still clears it in the book.
        if (packageHeader.getEntries().size() == 0) {
            BookResetEntry resetEntry = (BookResetEntry) packageHeader.addNew(EntryType.BOOK_RESET);
            resetEntry.setModelType(DataModelType.LEVEL_TWO);
            resetEntry.setExchangeId(exchange.exchangeCode);
        }

        // Stored before the update so listeners fired from inside fullBook.update see this
        // package; the header is cleared afterwards for reuse.
        packageToListeners.set(packageHeader);
        fullBook.update(packageHeader);
        packageHeader.clear();
        return true;
    }

    /**
     * Ends the interval by publishing snapshots, promoting exchanges, publishing the incremental
     * package and resetting buffers, in that order. Returns true only when an incremental package
     * was published; snapshot packages do not affect the result.
     */
    protected boolean computeDiff(State state, long timestamp) {
        boolean result = false;

        for (int i = 0; i < state.exchanges.size(); i++) {
            Exchange exchange = state.exchanges.get(i);

            if (exchange.isSnapshot) {
                reportAsSnapshot(state.snapshotPackageHeader, exchange, timestamp);
            }
        }

        // An uninitialized exchange is promoted when it received a snapshot, which is published
        // first, or when the book's exchange no longer waits for a snapshot; promoted slots become
        // null and are compacted at the end so loop indexes stay valid.
        for (int i = 0; i < state.uninitializedExchanges.size(); i++) {
            Exchange exchange = state.uninitializedExchanges.get(i);

            lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeOrderBook = fullBook.getExchange(exchange.exchangeCode);

            if (exchange.isSnapshot) {
                exchange.hasSnapshot = true;
                reportAsSnapshot(state.snapshotPackageHeader, exchange, timestamp);
                state.exchanges.add(state.uninitializedExchanges.get(i));
                state.uninitializedExchanges.set(i, null);
            } else if (!exchangeOrderBook.isWaitingForSnapshot()) {
                exchange.hasSnapshot = true;
                state.exchanges.add(state.uninitializedExchanges.get(i));
                state.uninitializedExchanges.set(i, null);
            }
        }

        state.packageHeader.setTimeStampMs(timestamp);
        state.packageHeader.setSymbol(fullBook.getSymbol());
        state.packageHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);

        // Exchanges that published a snapshot this round, including ones just promoted, are
        // skipped; uninitialized exchanges never contribute quotes here.
        for (int i = 0; i < state.exchanges.size(); i++) {
            Exchange exchange = state.exchanges.get(i);

            if (!exchange.isSnapshot) {
                computeDiff(exchange.askUpdates, state.packageHeader, QuoteSide.ASK, exchange.exchangeCode);
                computeDiff(exchange.bidUpdates, state.packageHeader, QuoteSide.BID, exchange.exchangeCode);
            }
        }

        // Only a package with entries is published and consumes a sequence number.
        if (state.packageHeader.getEntries().size() > 0) {
            state.packageHeader.setSequenceNumber(++sequenceNumber);

            packageToListeners.set(state.packageHeader);
            fullBook.update(state.packageHeader);
            result |= true;
        }

        state.packageHeader.clear();

        // Buffers of every initialized exchange are reset, so the next interval starts from empty
        // lists.
        for (int i = 0; i < state.exchanges.size(); i++) {
            Exchange exchange = state.exchanges.get(i);

            exchange.cleanAndDeleteQuotes();
            exchange.cleanTrades();
            exchange.isSnapshot = false;
        }

        // Compacts the remaining uninitialized exchanges in order, dropping promoted slots, and
        // discards their buffered quotes and trades as well.
        int j = 0;
        for (int i = 0; i < state.uninitializedExchanges.size(); i++) {
            if (state.uninitializedExchanges.get(i) != null) {
                Exchange exchange = state.uninitializedExchanges.get(i);

                state.uninitializedExchanges.set(j++, exchange);

                exchange.cleanAndDeleteQuotes();
                exchange.cleanTrades();
                exchange.isSnapshot = false;
            }
        }

        while (j < state.uninitializedExchanges.size()) {
            state.uninitializedExchanges.remove(state.uninitializedExchanges.size() - 1);
        }

        return result;
    }

    /**
     * AVAILABLE reconnects the exchange and clears waitForSnapshot; any other status marks it
     * disconnected, so its later packages are dropped, and with CLEAR_EXCHANGE also discards its
     * buffered quotes.
     */
    public void process(SecurityFeedStatusMessage feedStatusMessage, State state) {
        Exchange exchange = getExchange(state, feedStatusMessage.getExchangeId());
        if (feedStatusMessage.getStatus() == FeedStatus.AVAILABLE) {
            exchange.isConnected = true;
            exchange.waitForSnapshot = false;
        } else {
            if (disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE)
                exchange.cleanAndDeleteQuotes();
            exchange.isConnected = false;
        }
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public abstract boolean computeDiff(long timestamp);

    public abstract void process(PackageHeaderInfo message);

    /**
     * One buffer's working set: a pool of UpdatedQuote objects, the exchange lists and two
     * reusable headers, one for incremental packages and one for snapshots; criticalSection is the
     * lock used when a State is shared between threads.
     */
    protected class State {
        final APMemoryManager<UpdatedQuote> updatedQuotePool = new APMemoryManager<UpdatedQuote>(new MemoryManager.Creator<UpdatedQuote>() {
            @Override
            public UpdatedQuote create() {
                return new UpdatedQuote();
            }

            @Override
            public UpdatedQuote[] create(int size) {
                return new UpdatedQuote[size];
            }
        });
        final List<Exchange> exchanges = new ArrayList<Exchange>();
        final List<Exchange> uninitializedExchanges = new ArrayList<Exchange>();

        final ExtendedPackageHeader packageHeader = new ExtendedPackageHeader();
        final ExtendedPackageHeader snapshotPackageHeader = new ExtendedPackageHeader();

        final Object criticalSection = new Object();
    }

    /**
     * Buffers of one exchange for one interval, with quotes sorted as locateQuote expects and
     * trades split by aggressor side. hasSnapshot marks that a snapshot was ever taken, isSnapshot
     * that this interval is one, waitForSnapshot that snapshot packages should still start one,
     * and isConnected gates incoming packages.
     */
    protected class Exchange {
        List<UpdatedQuote> askUpdates = new ArrayList<UpdatedQuote>();
        List<UpdatedQuote> bidUpdates = new ArrayList<UpdatedQuote>();
        List<TradeEntry> buyTrades = new ArrayList<TradeEntry>();
        List<TradeEntry> sellTrades = new ArrayList<TradeEntry>();
        List<TradeEntry> unclassifiedTrades = new ArrayList<TradeEntry>();

        long exchangeCode;

        boolean hasSnapshot = false;
        boolean isSnapshot = false;
        boolean waitForSnapshot = true;
        boolean isConnected = true;

        private State state;

        Exchange(State state, long exchangeCode){
            this.state = state;
            this.exchangeCode = exchangeCode;
        }

        public void cleanTrades() {
            buyTrades.clear();
            sellTrades.clear();
            unclassifiedTrades.clear();
        }

        /**
         * Each buffered quote goes back to the state's pool before the lists are cleared, so the
         * pool can hand the objects out again.
         */
        public void cleanAndDeleteQuotes() {
            for (int i = 0; i < askUpdates.size(); i++) {
                state.updatedQuotePool.delete(askUpdates.get(i));
            }

            for (int i = 0; i < bidUpdates.size(); i++) {
                state.updatedQuotePool.delete(bidUpdates.get(i));
            }

            askUpdates.clear();
            bidUpdates.clear();
        }
    }

    /**
     * One buffered price level: wasInPreviousState chooses between UPDATE/DELETE and NEW output,
     * and index is the level, shifted by later inserts and deletes in the same interval.
     */
    protected class UpdatedQuote {
        boolean wasInPreviousState;
        @Decimal
        long currentSize;
        @Decimal
        long price;
        int index;

        UpdatedQuote() {
        }

        @Override
        public String toString() {
            return "Index " + index + " price: " + Decimal64Utils.toString(price) + " size: " + Decimal64Utils.toString(currentSize) + " insert: " + !wasInPreviousState;
        }
    }
}
