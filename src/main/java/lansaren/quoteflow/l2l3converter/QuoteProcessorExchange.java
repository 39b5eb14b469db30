/*
 * Turns one exchange's L2 price-level changes and trades into L3 quote entries, keeping this
 * exchange's part of the full order book in step with them. Each generate method appends an entry
 * to the outgoing package l3Header and at once applies that single entry to the book through
 * tempHeader, so later steps read a level that already reflects it. onBeginPackage stamps both
 * headers, the delta and trade callbacks add entries, and submitL3Header, also called by
 * onEndPackage, hands the package to each listener and clears it. Sizes removed by a negative
 * delta are kept as pooled (time, size) pairs, so a following matched trade can put them back at
 * their old queue position before filling.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.OrderBookLevelMutable;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.IntegerArrayList;
import lansaren.util.collections.generated.LongArrayList;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.LongDecimalLongPair;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.MemoryManager;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

public class QuoteProcessorExchange implements lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange {
    /**
     * This exchange's level view inside the shared full book; QuoteProcessorFull assigns it, and
     * every level lookup here assumes it is set.
     */
    ExchangeOrderBook l3Exchange;
    L2L3ConverterExchange converterExchange;

    long exchangeId;
    TimeProvider timeProvider;

    /**
     * Keys of pairs fully consumed in onMatchedTrade; they are removed only after the walk, so
     * prev() still reads keys that exist.
     */
    IntegerArrayList keyForDelete = new IntegerArrayList();

    /**
     * Outgoing package that gathers every entry since the last submit; entries are taken from it
     * with addNew, and submitL3Header empties it.
     */
    ExtendedPackageHeader l3Header = new ExtendedPackageHeader();
    /**
     * One-entry carrier used to apply each new entry to the book right away; its timestamp is also
     * the cutoff that ADD_BEFORE placement compares against.
     */
    PackageHeader tempHeader = new PackageHeader();

    /**
     * Scratch lists shared by every call, so the methods that fill them must not be re-entered
     * while one is running.
     */
    ArrayList<BinaryAsciiString> quoteIdList = new ArrayList<>();
    @Decimal
    LongArrayList quoteSizeList = new LongArrayList();
    ArrayList<OrderBookQuote> aggressorSideList = new ArrayList<OrderBookQuote>();

    /**
     * Counter whose hex form becomes each new quote id; it starts at zero in each instance and
     * grows by one per new quote.
     */
    long timerForId = 0;

    /**
     * tempHeader needs its own entry list because it is filled and cleared around each single book
     * update; both headers are marked as incremental updates.
     */
    QuoteProcessorExchange() {
        tempHeader.setEntries(new ObjectArrayList());
        tempHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);
        l3Header.setPackageType(PackageType.INCREMENTAL_UPDATE);
    }

    /**
     * The passive quotes hit by a trade sit opposite the aggressor: a BUY aggressor takes ASK
     * quotes, any other side takes BID quotes.
     */
    private QuoteSide getOppositeSide(AggressorSide side) {
        if (side == AggressorSide.BUY) {
            return QuoteSide.ASK;
        }
        return QuoteSide.BID;
    }

    private BinaryAsciiString onNewQuote(@Decimal long price, @Decimal long size, QuoteSide side, long numberOfOrders) {
        return onNewQuote(price, size, side, numberOfOrders, InsertType.ADD_BACK);
    }

    private BinaryAsciiString onNewQuote(@Decimal long price, @Decimal long size, QuoteSide side, long numberOfOrders, InsertType insertType) {
        return generateL3EntryNew(price, size, side, numberOfOrders, insertType);
    }

    private void onCancelQuote(@Decimal long price, @Decimal long size, QuoteSide side) {
        onCancelQuote(price, size, side, null);
    }

    /**
     * Cancels or reduces quotes of the level, starting from the last one, until size is consumed.
     *
     * @param deletedQuotesList may be null; otherwise receives the time and consumed size of each affected quote
     */
    private void onCancelQuote(@Decimal long price, @Decimal long size, QuoteSide side, @com.epam.deltix.dfp.Decimal BufferedLinkedList<LongDecimalLongPair> deletedQuotesList) {
        // The level must already exist; if it does not, this throws and the caller's catch logs
        // the failure.
        OrderBookLevelMutable level = (OrderBookLevelMutable) l3Exchange.getLevelByPrice(price, side);

        int key;

        // The walk starts at the newest quote and moves back, so a cancel removes the most
        // recently queued size first.
        key = level.getQuotes().getLastKey();

        //fill id list and quantity list

        quoteIdList.clear();
        quoteSizeList.clear();

        // Each visited quote records its id and what is left of it, max(0, quoteSize - size).
        // Example with quotes 5, 3, 4 from first to last and size 6: the 4 is left at 0 and size
        // drops to 2, then the 3 is left at 1 and size becomes 0.
        while (Decimal64Utils.isGreater(size, Decimal64Utils.ZERO)) {
            quoteIdList.add((level.getQuotes().getElementByKey(key)).getQuoteId());
            quoteSizeList.add(Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(level.getQuotes().getElementByKey(key).getSize(), size)));
            // Each pair holds the quote's time and the part this cancel took, min(size,
            // quoteSize); in the example above that gives (time of the 4, 4) and then (time of the
            // 3, 2), appended newest quote first.
            if (deletedQuotesList != null) {
                //get from pool
                LongDecimalLongPair pair = pairManager.getNew();
                //initialize
                pair.init(level.getQuotes().getElementByKey(key).getTime(), Decimal64Utils.min(size, level.getQuotes().getElementByKey(key).getSize()));
                //add to deletedQuotesList
                deletedQuotesList.addLast(pair);
            }
            // A quote no larger than the remaining size is used up and the walk steps to the
            // previous one; otherwise the rest fits inside this quote and the loop ends.
            if (Decimal64Utils.isLessOrEqual(level.getQuotes().getElementByKey(key).getSize(), size)) {
                size = Decimal64Utils.subtract(size, level.getQuotes().getElementByKey(key).getSize());
                key = level.getQuotes().prev(key);
            } else {
                size = Decimal64Utils.ZERO;
            }
        }

        // Updates are applied only after the walk, so the level's keys are all read before any
        // update changes the book. A remaining size above zero becomes MODIFY to that size, zero
        // becomes CANCEL.
        for (int j = 0; j < quoteIdList.size(); j++) {
            QuoteUpdateAction action = QuoteUpdateAction.CANCEL;
            if (Decimal64Utils.isGreater(quoteSizeList.get(j), Decimal64Utils.ZERO)) {
                action = QuoteUpdateAction.MODIFY;
            }
            generateL3EntryUpdate(price, quoteSizeList.get(j), side, quoteIdList.get(j), action);
        }
    }

    /**
     * Builds one fill against a single passive quote, keeps it in l3Header and applies it to the
     * book on its own.
     */
    private void generateTradeEntry(@Decimal long price, @Decimal long size, AggressorSide side, BinaryAsciiString quoteId) {
        TradeEntry l3Trade;
        l3Trade = (TradeEntry) l3Header.addNew(EntryType.TRADE);
        //initialize entry

        if (side == AggressorSide.BUY) {
            // For a BUY aggressor the passive quote is the seller, so its id goes to the seller
            // field and any buyer id object already on the entry is emptied; the other branch
            // mirrors this for the buyer.
            if (l3Trade.getSellerOrderId() == null) {
                l3Trade.setSellerOrderId(new BinaryAsciiString());
            }
            ((BinaryAsciiString) l3Trade.getSellerOrderId()).assign(quoteId);
            if (l3Trade.getBuyerOrderId() != null) {
                ((BinaryAsciiString) l3Trade.getBuyerOrderId()).assign("");
            }
        } else {
            if (l3Trade.getBuyerOrderId() == null) {
                l3Trade.setBuyerOrderId(new BinaryAsciiString());
            }
            ((BinaryAsciiString) l3Trade.getBuyerOrderId()).assign(quoteId);

            if (l3Trade.getSellerOrderId() != null) {
                ((BinaryAsciiString) l3Trade.getSellerOrderId()).assign("");
            }
        }


        l3Trade.setPrice(price);

        l3Trade.setSize(size);

        l3Trade.setExchangeId(exchangeId);

        l3Trade.setSide(side);

        tempHeader.getEntries().add(l3Trade);
        l3Exchange.getFullBook().update(tempHeader);

        tempHeader.getEntries().clear();


    }

    private BinaryAsciiString generateL3EntryNew(@Decimal long price, @Decimal long size, QuoteSide side, long numberOfOrders) {
        return generateL3EntryNew(price, size, side, numberOfOrders, InsertType.ADD_BACK);
    }

    private BinaryAsciiString generateL3EntryNew(@Decimal long price, @Decimal long size, QuoteSide side, long numberOfOrders, InsertType insertType) {
        L3EntryNew newEntry;

        newEntry = (L3EntryNew) l3Header.addNew(EntryType.L3_ENTRY_NEW);

        newEntry.setPrice(price);
        newEntry.setSize(size);

        if (newEntry.getQuoteId() == null) {
            newEntry.setQuoteId(new BinaryAsciiString());
        }
        ((BinaryAsciiString) newEntry.getQuoteId()).clear().appendFastHex(timerForId);
        timerForId++;

        newEntry.setSide(side);


        newEntry.setInsertType(insertType);

        newEntry.setNumberOfOrders(numberOfOrders);

        newEntry.setExchangeId(exchangeId);

        tempHeader.getEntries().add(newEntry);
        // ADD_BEFORE puts the quote ahead of the first quote, scanning from the front, whose last
        // update time is at or after tempHeader's timestamp; with no such quote, or no level, the
        // before-id stays empty. Example: quotes updated at 100, 150 and 200 with a timestamp of
        // 150 place the new quote before the second one.
        if (insertType == InsertType.ADD_BEFORE) {
            OrderBookLevel level = l3Exchange.getLevelByPrice(price, side);
            if (newEntry.getInsertBeforeQuoteId() == null) {
                newEntry.setInsertBeforeQuoteId(new BinaryAsciiString());
            }
            ((BinaryAsciiString) newEntry.getInsertBeforeQuoteId()).clear();
            int key = -1;
            if (level != null) {
                key = level.getQuotes().getFirstKey();
            }
            while (key >= 0) {
                if (level.getQuotes().getElementByKey(key).getLastUpdateTime() >= tempHeader.getTimeStampMs()) {
                    ((BinaryAsciiString) newEntry.getInsertBeforeQuoteId()).assign(level.getQuotes().getElementByKey(key).getQuoteId());
                    break;
                }
                key = level.getQuotes().next(key);
            }
        }
        // The insert position is found before this update, so the scan never meets the new quote
        // itself.
        l3Exchange.getFullBook().update(tempHeader);
        tempHeader.getEntries().clear();

        return (BinaryAsciiString) newEntry.getQuoteId();
    }

    /**
     * Applies one CANCEL or MODIFY to an existing quote, copying quoteId into the entry's own id
     * object.
     */
    private void generateL3EntryUpdate(@Decimal long price, @Decimal long size, QuoteSide side, BinaryAsciiString quoteId, QuoteUpdateAction action) {

        L3EntryUpdate updateEntry;
        updateEntry = (L3EntryUpdate) l3Header.addNew(EntryType.L3_ENTRY_UPDATE);

        updateEntry.setPrice(price);

        updateEntry.setSize(size);
        if (Decimal64Utils.isLessOrEqual(size, Decimal64Utils.ZERO)) {
            updateEntry.setAction(QuoteUpdateAction.CANCEL);
        }
        updateEntry.setSide(side);

        updateEntry.setAction(action);
        updateEntry.setExchangeId(exchangeId);
        if (updateEntry.getQuoteId() == null) {
            updateEntry.setQuoteId(new BinaryAsciiString());
        }
        ((BinaryAsciiString) updateEntry.getQuoteId()).assign(quoteId);
        tempHeader.getEntries().add(updateEntry);
        l3Exchange.getFullBook().update(tempHeader);
        tempHeader.getEntries().clear();
    }

    /**
     * Pool of (time, size) pairs: onCancelQuote takes them with getNew, and onMatchedTrade hands
     * back the fully consumed ones with delete.
     */
    @Decimal
    APMemoryManager<LongDecimalLongPair> pairManager = new APMemoryManager<LongDecimalLongPair>(new MemoryManager.Creator<LongDecimalLongPair>() {
        @Override
        public LongDecimalLongPair create() {
            return new LongDecimalLongPair();
        }

        @Override
        public LongDecimalLongPair[] create(int size) {
            return new LongDecimalLongPair[size];
        }
    });

    /**
     * Every listener receives the same l3Header object, and it is cleared right after the loop, so
     * a listener must read or copy it during accept.
     */
    private void submitL3Header(long time) {
        l3Header.setTimeStampMs(time);
        for (int i = 0; i < onSendPackageToConverter.size(); i++) {
            onSendPackageToConverter.get(i).accept(l3Header);
        }
        l3Header.clear();
    }

    /**
     * Fills a trade against the passive side, first topping the level up when it holds less than
     * the trade size.
     */
    private void fillTrade(lansaren.quoteflow.l2l3converter.interfaces.Trade trade) {
        QuoteSide side = QuoteSide.BID;
        if (trade.getAggressorSide() == AggressorSide.BUY) {
            side = QuoteSide.ASK;
        }
        long tempSize = Decimal64Utils.ZERO;
        long price = trade.getPrice();
        long size = trade.getSize();

        OrderBookLevelMutable level = (OrderBookLevelMutable) l3Exchange.getLevelByPrice(price, side);
        long levelSize = Decimal64Utils.ZERO;
        if (level == null) {
            levelSize = Decimal64Utils.ZERO;
        } else {
            levelSize = l3Exchange.getLevelByPrice(price, side).getSize();
        }

        // Example: a level of 3 and a trade of 5 add a one-order quote of 2 at the back, so the
        // level can cover the whole trade.
        if (Decimal64Utils.isLess(levelSize, size)) {
            onNewQuote(trade.getPrice(), Decimal64Utils.subtract(size, levelSize), side, 1);
        }
        //collect the passive quotes consumed by the trade
        level = (OrderBookLevelMutable) l3Exchange.getLevelByPrice(price, side);
        aggressorSideList.clear();
        int key = level.getQuotes().getFirstKey();
        // Collects quotes from the front of the queue until their sizes add up to at least the
        // trade size.
        while (key >= 0 && (!Decimal64Utils.isGreaterOrEqual(tempSize, size))) {
            aggressorSideList.add(level.getQuotes().getElementByKey(key));
            tempSize = Decimal64Utils.add(tempSize, level.getQuotes().getElementByKey(key).getSize());
            key = level.getQuotes().next(key);
        }

        long currentSize = Decimal64Utils.ZERO;
        // Each fill is min(trade size - size already filled, quote size). Example: a trade of 7
        // against quotes of 5 and 4 gives fills of 5 and then 2.
        for (int j = 0; j < aggressorSideList.size(); j++) {
            generateTradeEntry(trade.getPrice(), Decimal64Utils.min(Decimal64Utils.subtract(trade.getSize(), currentSize), aggressorSideList.get(j).getSize()), trade.getAggressorSide(), aggressorSideList.get(j).getQuoteId());
            currentSize = Decimal64Utils.add(currentSize, aggressorSideList.get(j).getSize());

        }
    }

    @Override
    public void onMatchedUpdate(lansaren.quoteflow.l2l3converter.interfaces.MarketDeltaMessage message, ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade> trades) {
        onNonMatchedUpdate(message);
    }

    @Override
    public void onMatchedTrade(lansaren.quoteflow.l2l3converter.interfaces.Trade trade, lansaren.quoteflow.l2l3converter.interfaces.MarketDeltaMessage message) {
        try {
            // Entries built before this trade are sent first, in a package of their own, ahead of
            // the re-inserted quotes.
            submitL3Header(timeProvider.getCurrentTime());
            // These are the pairs onCancelQuote recorded for this message under extension key -1;
            // the method expects that list to be present.
            BufferedLinkedList<LongDecimalLongPair> quotes = (BufferedLinkedList<LongDecimalLongPair>) message.getExtensionByKey(-1);

            // Walks the pairs from last to first, which is from the quote that sat earliest in the
            // queue toward the newest one.
            int key = quotes.getLastKey();
            long tempSize = trade.getSize();

            keyForDelete.clear();

            while (key >= 0 && Decimal64Utils.isGreater(tempSize, Decimal64Utils.ZERO)) {
                // When the trade needs less than this pair holds, only that part is re-inserted,
                // the pair keeps the rest and the walk stops. Example: 3 still needed against a
                // pair of 5 re-inserts 3 and leaves 2.
                if (Decimal64Utils.isLess(tempSize, quotes.getElementByKey(key).getSecond())) {
                    // The pair's time becomes the ADD_BEFORE cutoff, so the quote goes back ahead
                    // of quotes updated at or after that time.
                    tempHeader.setTimeStampMs(quotes.getElementByKey(key).getFirst());
                    onNewQuote(trade.getPrice(), tempSize, getOppositeSide(trade.getAggressorSide()), 1, InsertType.ADD_BEFORE);
                    quotes.getElementByKey(key).setSecond(Decimal64Utils.subtract(quotes.getElementByKey(key).getSecond(), tempSize));
                    tempSize = Decimal64Utils.ZERO;

                    // Each re-insert is sent as its own package stamped with the pair's time.
                    submitL3Header(quotes.getElementByKey(key).getFirst());
                } else {
                    // Otherwise the whole pair is re-inserted and marked for release; pairs
                    // already at zero are skipped and stay in the list.
                    if (Decimal64Utils.isGreater(quotes.getElementByKey(key).getSecond(), Decimal64Utils.ZERO)) {
                        tempHeader.setTimeStampMs(quotes.getElementByKey(key).getFirst());
                        onNewQuote(trade.getPrice(), quotes.getElementByKey(key).getSecond(), getOppositeSide(trade.getAggressorSide()), 1, InsertType.ADD_BEFORE);
                        tempSize = Decimal64Utils.subtract(tempSize, quotes.getElementByKey(key).getSecond());

                        submitL3Header(quotes.getElementByKey(key).getFirst());

                        keyForDelete.add(key);
                    }

                }
                key = quotes.prev(key);
            }
            // The cutoff returns to the current time for any quote added after the walk.
            tempHeader.setTimeStampMs(timeProvider.getCurrentTime());
            // Trade size beyond the recorded cancels becomes a new quote at the back. Example: a
            // trade of 6 with pairs of 2 and 3 re-inserts both and adds 1.
            if (Decimal64Utils.isGreater(tempSize, Decimal64Utils.ZERO)) {
                onNewQuote(trade.getPrice(), tempSize, getOppositeSide(trade.getAggressorSide()), 1, InsertType.ADD_BACK);

                submitL3Header(timeProvider.getCurrentTime());
            }
            //fill trade
            fillTrade(trade);
            //release fully consumed pairs
            for (int i = 0; i < keyForDelete.size(); i++) {
                // Pairs are released to the pool and removed only now, after the walk and the fill
                // have finished reading them.
                int item = keyForDelete.get(i);
                pairManager.delete(quotes.getElementByKey(item));
                quotes.remove(item);
            }
            keyForDelete.clear();
        } catch (Throwable e) {
            // A failure is logged only when the converter has a logger and is dropped otherwise;
            // entries already applied to the book stay applied.
            if (converterExchange.logger != null) {
                LogMessageGenerator.generateLogMessage(converterExchange.logBuilder, "", exchangeId, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short) -1, "error in L2L3ConverterExchange event");
                converterExchange.logger.onLogEvent(this, Severity.ERROR, e, converterExchange.logBuilder);
            }
        }
    }

    @Override
    public void onNonMatchedUpdate(lansaren.quoteflow.l2l3converter.interfaces.MarketDeltaMessage message) {
        try {
            // A positive delta adds one quote of that size at the back; a negative delta cancels
            // its magnitude from the newest quotes and records pairs under extension key -1; a
            // zero delta changes nothing.
            if (Decimal64Utils.isGreater(message.getDelta(), Decimal64Utils.ZERO)) {
                onNewQuote(message.getPrice(), message.getDelta(), message.getSide(), 1);
            } else {
                if (Decimal64Utils.isLess(message.getDelta(), Decimal64Utils.ZERO)) {
                    onCancelQuote(message.getPrice(), Decimal64Utils.negate(message.getDelta()), message.getSide(), (BufferedLinkedList<LongDecimalLongPair>) message.getExtensionByKey(-1));
                }
            }
        } catch (Throwable e) {
            if (converterExchange.logger != null) {
                LogMessageGenerator.generateLogMessage(converterExchange.logBuilder, "", exchangeId, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short) -1, "error in L2L3ConverterExchange event");
                converterExchange.logger.onLogEvent(this, Severity.ERROR, e, converterExchange.logBuilder);
            }
        }
    }

    @Override
    public void onNonMatchedTrade(lansaren.quoteflow.l2l3converter.interfaces.Trade trade) {
        try {
            // The trade is filled against the book as it stands, with no re-insertion of cancelled
            // size.
            fillTrade(trade);
        } catch (Throwable e) {
            if (converterExchange.logger != null) {
                LogMessageGenerator.generateLogMessage(converterExchange.logBuilder, "", exchangeId, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short) -1, "error in L2L3ConverterExchange event");
                converterExchange.logger.onLogEvent(this, Severity.ERROR, e, converterExchange.logBuilder);
            }
        }
    }

    @Override
    public void onNoMoreMatchedFoundMessage(lansaren.quoteflow.l2l3converter.interfaces.MarketDeltaMessage message) {

    }

    @Override
    public void onNoMoreMatchedFoundTrade(lansaren.quoteflow.l2l3converter.interfaces.Trade trade, @Decimal long currentSize) {
        try {
            // Example: old size 10 and current size 7 add a passive quote of 3 at the back; old
            // size 5 and current size 8 cancel 3 from the newest passive quotes, recording no
            // pairs.
            if (Decimal64Utils.isGreater(Decimal64Utils.subtract(trade.getOldSize(), currentSize), Decimal64Utils.ZERO)) {
                onNewQuote(trade.getPrice(), Decimal64Utils.subtract(trade.getOldSize(), currentSize), getOppositeSide(trade.getAggressorSide()), 1, InsertType.ADD_BACK);
            } else {
                if (Decimal64Utils.isLess(Decimal64Utils.subtract(trade.getOldSize(), currentSize), Decimal64Utils.ZERO)) {
                    onCancelQuote(trade.getPrice(), Decimal64Utils.subtract(currentSize, trade.getOldSize()), getOppositeSide(trade.getAggressorSide()));
                }
            }
            // The package is sent even when the two sizes are equal and nothing was added.
            submitL3Header(timeProvider.getCurrentTime());
        } catch (Throwable e) {
            if (converterExchange.logger != null) {
                LogMessageGenerator.generateLogMessage(converterExchange.logBuilder, "", exchangeId, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short) -1, "error in L2L3ConverterExchange event");
                converterExchange.logger.onLogEvent(this, Severity.ERROR, e, converterExchange.logBuilder);
            }
        }
    }

    @Override
    public void onEndPackage(PackageHeaderInfo header) {
        submitL3Header(header.getTimeStampMs());
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    /**
     * Listeners are called in the order they were added; removal uses ArrayList.remove(Object),
     * which drops the first equal entry.
     */
    ArrayList<Consumer<MarketMessageInfo>> onSendPackageToConverter = new ArrayList<>();

    @Override
    public void addOnSendPackageToConverterListener(rtmath.containers.interfaces.Consumer<MarketMessageInfo> consumer) {
        onSendPackageToConverter.add(consumer);
    }

    @Override
    public void removeOnSendPackageToConverterListener(rtmath.containers.interfaces.Consumer<MarketMessageInfo> consumer) {
        onSendPackageToConverter.remove(consumer);
    }

    @Override
    public void onBeginPackage(PackageHeaderInfo header) {
        // tempHeader's copy of the package time is the ADD_BEFORE cutoff until onMatchedTrade
        // moves it.
        l3Header.setTimeStampMs(header.getTimeStampMs());
        tempHeader.setTimeStampMs(header.getTimeStampMs());
    }
}
