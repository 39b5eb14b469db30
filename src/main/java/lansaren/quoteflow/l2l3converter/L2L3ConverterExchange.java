/*
 * Turns one exchange's stream of level-indexed (L2) book packages and trades into size-change and
 * trade events on a quote processor, so that it can keep an order-level view. sendPackage is the
 * entry point. It validates each entry and keeps two books in step: simpleL2Book holds levels by
 * index, and priceSizeBook holds size by price. Trades are paired with size changes at the same
 * price and side in either order, through two queues that expire by message count and by time.
 * Snapshot packages become incremental diffs against the current book. In fixed-depth mode the
 * class builds synthetic delete or update packages and feeds them back through sendPackage with
 * isOurUpdate set. Packages the quote processor emits come back through submitL3Header to the
 * listeners and fullConverter. Invalid entries mark the exchange broken and, depending on the
 * disconnect behaviour, clear it and emit a book reset.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.DataProcessor;
import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.DiffProcessor;
import lansaren.quoteflow.orderbook.OrderBookQuoteInternal;
import lansaren.quoteflow.orderbook.ParticipantIdDecisionMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.OrderBookHelpers;
import lansaren.quoteflow.utils.PriceSizeExchangeBook;
import lansaren.quoteflow.utils.SimpleL2ExchangeBook;
import lansaren.quoteflow.utils.SimpleLevel;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessage;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.IntegerArrayList;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.MemoryManager;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

/**
 * Scratch collections such as keyForDelete, matchedTrades, deleteHeader and l2Header are fields
 * reused on every call, so whatever one call leaves in them is overwritten by the next.
 */
class L2L3ConverterExchange implements DataProcessor {

    /**
     * Size per price and side. Level deltas are added to it, unmatched trades subtract their size,
     * and a trade that expires without a match restores it.
     */
    PriceSizeExchangeBook priceSizeBook;
    /**
     * Book kept exactly as the feed's level indices describe it, with a time per level.
     * Validation, fixed-depth trimming and the best bid and ask used to infer trade sides all read
     * it.
     */
    SimpleL2ExchangeBook simpleL2Book;


    /**
     * Receives every package that submitL3Header forwards, and supplies the disconnect behaviour
     * that markExchangeBroken checks.
     */
    L2L3ConverterFull fullConverter;


    /**
     * Symbol of the last external package; synthetic packages do not overwrite it, and
     * submitL3Header stamps it on every outgoing message.
     */
    CharSequence symbol;

    /**
     * Cleared at the top of each entry iteration in sendPackage and given that entry once it is
     * applied, so it holds at most one entry.
     */
    PackageHeader   l2Header = new PackageHeader();
    /**
     * Scratch package for synthetic deletes and updates: it is filled, sent through sendPackage
     * with isOurUpdate set, then cleared, so it is empty between uses.
     */
    ExtendedPackageHeader deleteHeader = new ExtendedPackageHeader();

    /**
     * Trades with no matching level decrease yet, oldest first; matchTrades removes them when an
     * update arrives, and processTradesAfterWindow flushes them once they age out.
     */
    BufferedLinkedList<Trade> trades = new BufferedLinkedList<Trade>();

    /**
     * Size changes from L2 updates that found no trade, oldest first. processTradeData removes
     * them when it finds a matching trade, and sendPackage expires them by window at the start of
     * each package.
     */
    BufferedLinkedList<MarketDeltaMessageInternal> messagesBefore = new BufferedLinkedList<MarketDeltaMessageInternal>();


    /**
     * Object pools: each object taken with getNew is handed back with delete once its queue or
     * list lets go of it.
     */
    APMemoryManager<OrderBookQuoteInternal> quoteManager = new APMemoryManager<OrderBookQuoteInternal>(OrderBookQuoteInternal.class);
    APMemoryManager<Trade> tradeManager = new APMemoryManager<Trade>(Trade.class);

    DiffProcessor diffProcessor;
    /**
     * isWaitingForSnapshot is set by clear(), and isBroken by markExchangeBroken.
     */
    boolean isConnected = true;
    boolean isWaitingForSnapshot = false;
    boolean isBroken = false;
    LogProcessor logger;

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    Severity minSeverity = Severity.WARNING;
    TimeProvider timeProvider;
    long exchangeId;
    lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange quoteProcessor;

    public void setMinimalSeverityToLog(Severity severity) {
        this.minSeverity = severity;
    }

    public Severity getMinimalSeverityToLog() {
        return this.minSeverity;
    }


    public TimeProvider getTimeProvider() {
        return timeProvider;
    }

    public void setTimeProvider(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange getQuoteProcessor() {
        return quoteProcessor;
    }

    public void setQuoteProcessor(lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange value) {
        quoteProcessor = value;
    }

    /**
     * Keys collected during a scan of trades or messagesBefore and removed after it, so the linked
     * list is not changed while it is being walked; matchTrades and processL2UpdateData both clear
     * it before use.
     */
    IntegerArrayList keyForDelete = new IntegerArrayList();

    /**
     * askBook and bidBook copy the current simpleL2Book as quotes, and askSnapshot and bidSnapshot
     * hold the levels a snapshot package describes. Both pairs exist only while a snapshot is
     * turned into a diff.
     */
    ArrayList<OrderBookQuoteInternal>  askBook = new ArrayList<OrderBookQuoteInternal>();
    ArrayList<OrderBookQuoteInternal>  bidBook = new ArrayList<OrderBookQuoteInternal>();

    ArrayList<OrderBookQuoteInternal>  askSnapshot = new ArrayList<OrderBookQuoteInternal>();
    ArrayList<OrderBookQuoteInternal>  bidSnapshot = new ArrayList<OrderBookQuoteInternal>();

    APMemoryManager<MarketDeltaMessageInternal> marketMessageManager = new APMemoryManager<MarketDeltaMessageInternal>(new MemoryManager.Creator<MarketDeltaMessageInternal>() {

        @Override
        public MarketDeltaMessageInternal create() {
            return new MarketDeltaMessageInternal();
        }

        @Override
        public MarketDeltaMessageInternal[] create(int count) {
            return new MarketDeltaMessageInternal[count];
        }
    });

    /**
     * Listeners called with each non-empty package in submitL3Header, before it reaches
     * fullConverter.
     */
    ArrayList<Consumer<MarketMessageInfo>> onEndTransformation = new ArrayList<>();

    /**
     * submitL3HeaderConsumer is registered with the quote processor so that its output returns
     * through submitL3Header; processTradesConsumer is handed to the time provider's breakpoints
     * for unmatched trades.
     */
    ConsumerForL2L3ExchangeSubmitL3 submitL3HeaderConsumer;
    ConsumerForL2L3ExchangeProcessTrades processTradesConsumer;

    /**
     * The list that matchTrades returns; it is cleared on each call, so callers must be done with
     * it before matching again.
     */
    ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade> matchedTrades =  new ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade>();

    /**
     * Infers the aggressor side of trades that lack one and is told about every trade processed.
     */
    LeeReady tradeHelper = new LeeReady();
    /**
     * True only while a synthetic package built here is being sent back through sendPackage.
     * During that call the symbol is kept, and all fixed-depth trimming and rewriting is skipped,
     * so the recursion goes no deeper than one level.
     */
    boolean isOurUpdate = false;


    /**
     * depth is the level limit used in fixed-depth mode, and fixedDepthWindow is how old, in
     * package timestamp units, a level beyond depth must be before the start of sendPackage
     * deletes it.
     */
    int depth;
    boolean isFixedDepth = false;
    long fixedDepthWindow;
    /**
     * Match windows: a queued trade or update expires once it is more than the given number of
     * packages old, or once it is more than the given time older than lastTime.
     */
    int sizeOfWindowBeforeInMessages;
    int sizeOfWindowAfterInMessages;
    long sizeOfWindowAfterInTime;
    long sizeOfWindowBeforeInTime;
    /**
     * Count of packages fully processed, synthetic ones included; queued items store it so that
     * their age can be measured in packages.
     */
    int timer = 0;
    /**
     * Timestamp of the last package that reached processTradesAfterWindow; sendPackage uses it to
     * expire messagesBefore.
     */
    long lastTime = Long.MIN_VALUE;

    /**
     * Only sets up the entry list of l2Header; the quote processor, the consumers and the time
     * provider stay null.
     */
    L2L3ConverterExchange(){
        l2Header.setEntries(new ObjectArrayList());
    }

    /**
     * Sets up the headers, windows and reset package, links a QuoteProcessorExchange back to this
     * converter, and registers for the quote processor's output. quoteProcessor must not be null,
     * since a listener is added to it.
     */
    L2L3ConverterExchange(
        long sizeOfWindowAfterInTime,
        int sizeOfWindowAfterInMessages,
        long sizeOfWindowBeforeInTime,
        int sizeOfWindowBeforeInMessages,
        TimeProvider timeProvider,
        lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange quoteProcessor
    ) {
        l2Header.setEntries(new ObjectArrayList());
        l2Header.setPackageType(PackageType.INCREMENTAL_UPDATE);

        deleteHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);



        this.sizeOfWindowAfterInTime = sizeOfWindowAfterInTime;
        this.sizeOfWindowAfterInMessages = sizeOfWindowAfterInMessages;
        this.sizeOfWindowBeforeInTime = sizeOfWindowBeforeInTime;
        this.sizeOfWindowBeforeInMessages = sizeOfWindowBeforeInMessages;

        // Prepared once as a vendor snapshot whose single entry is a LEVEL_THREE book reset;
        // clear() relies on that entry being at index 0. Field initializers run before the
        // constructor body, so the field is already created here even though it is declared
        // further down.
        bookResetEntrySnapshot.clear();
        // symbol is still null at this point; clear() sets it again before each use.
        bookResetEntrySnapshot.setSymbol(symbol);
        bookResetEntrySnapshot.setPackageType(PackageType.VENDOR_SNAPSHOT);
        BookResetEntry tempBR = bookResetEntrySnapshot.addNew(EntryType.BOOK_RESET);
        tempBR.setModelType(DataModelType.LEVEL_THREE);



        this.timeProvider = timeProvider;
        this.quoteProcessor = quoteProcessor;

        // Gives a QuoteProcessorExchange a back reference to this converter; other implementations
        // get no link.
        if (quoteProcessor instanceof QuoteProcessorExchange){
            ((QuoteProcessorExchange) quoteProcessor).converterExchange =  this;
        }



        submitL3HeaderConsumer = new ConsumerForL2L3ExchangeSubmitL3(this);
        processTradesConsumer = new ConsumerForL2L3ExchangeProcessTrades(this);

        // Packages the quote processor produces come back to this converter through
        // submitL3Header.
        quoteProcessor.addOnSendPackageToConverterListener(submitL3HeaderConsumer);


    }

    MutableString logBuilder = new MutableString();

    /**
     * Output path: stamps the current symbol on the message, passes non-empty package headers to
     * every end-of-transformation listener and then to fullConverter, and forwards other message
     * types to fullConverter unchanged. A package header with no entries is dropped.
     */
    void submitL3Header(MarketMessageInfo marketMessage){

        ((MarketMessage) marketMessage).setSymbol(symbol);

        if (marketMessage instanceof PackageHeader) {


            PackageHeader header = (PackageHeader) marketMessage;

            if (((PackageHeader) marketMessage).getEntries().size() > 0 ){
                for (int i = 0; i < onEndTransformation.size(); i++) {

                    // Each listener gets its own try block, so a listener that throws is logged
                    // and the remaining listeners and fullConverter still run.
                    try {
                        onEndTransformation.get(i).accept(marketMessage);
                    } catch (Throwable t){
                        if (logger != null){
                            LogMessageGenerator.generateLogMessage(logBuilder, "", exchangeId, timeProvider.getCurrentTime(),(BinaryAsciiString)null,(short)-1, "error in L2L3ConverterExchange event");
                            logger.onLogEvent(this, Severity.ERROR, t, logBuilder);

                        }
                    }

                }

                fullConverter.submitL3Header(header);
            }

        } else {
            fullConverter.submitL3Header(marketMessage);
        }

    }

    /**
     * Handles a new level. It matches waiting trades at the same price and side, reports the
     * level's full size as one delta, and adds that size to priceSizeBook. Unlike an update, an
     * unmatched new level is not queued in messagesBefore; its delta message is released at once.
     */
    private void processL2NewData (PackageHeader message , int entryIndex) {
        L2EntryNew l2EntryNew = (L2EntryNew)message.getEntries().get(entryIndex);


        // Matched trades are taken out of trades here and handed to the quote processor with the
        // delta; they go back to the pool just below.
        ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade> matchedTrades =  matchTrades(l2EntryNew.getPrice(),l2EntryNew.getSide() );


        MarketDeltaMessageInternal deltaMessage = marketMessageManager.getNew().initInternal(message.getTimeStampMs(), timer, l2EntryNew.getPrice(),l2EntryNew.getSize(), l2EntryNew.getSide() );

        if (matchedTrades.size() > 0) {
            quoteProcessor.onMatchedUpdate(deltaMessage, matchedTrades);

        } else {
            quoteProcessor.onNonMatchedUpdate(deltaMessage);
        }

        for ( int i = 0; i < matchedTrades.size(); i++) {
            tradeManager.delete((Trade) matchedTrades.get(i));
        }

        priceSizeBook.updateForPriceForDelta (l2EntryNew.getPrice(),l2EntryNew.getSize(), l2EntryNew.getSide() );

        // The delta message is only lent to the quote processor for the length of the call.
        marketMessageManager.delete(deltaMessage);

    }

    /**
     * A buying aggressor hits the ask, so a BUY trade is matched against asks; every other side
     * value maps to BID.
     */
    private QuoteSide GetOppositeSide (AggressorSide side) {
        if (side == AggressorSide.BUY) {
            return QuoteSide.ASK;
        }
        return QuoteSide.BID;
    }

    /**
     * Entry point for every incoming message, and also for the synthetic packages built below
     * while isOurUpdate is true. Non-package messages pass straight through. A package is checked
     * entry by entry: a failed check marks the exchange broken and returns before onEndPackage and
     * before timer is advanced. Any Throwable is caught and logged at ERROR, which also ends that
     * package early.
     */
    @Override
    public void sendPackage(MarketMessageInfo marketMessage) {
        try {

            // A synthetic package keeps the symbol of the package that caused it.
            if (!isOurUpdate) {
                symbol = marketMessage.getSymbol();
            }
            if ( !(marketMessage instanceof PackageHeader) ) {
                submitL3Header(marketMessage);
                return;
            }


            PackageHeader message = (PackageHeader)marketMessage;

            // A package with no entry list is dropped before onBeginPackage, so the quote
            // processor sees nothing for it.
            if (message.getEntries() == null) {
                return;
            }



            quoteProcessor.onBeginPackage(message);


            // Expires queued update deltas before new data arrives. For example, with a message
            // window of 3, timer at 10 and the oldest entry stored at 6, 10 − 6 = 4 > 3, so it is
            // reported as never matched and released. The time test uses lastTime from the
            // previous package.
            while ((messagesBefore.getCount() != 0) && ((timer - messagesBefore.getFirst().numberOfMessage  > sizeOfWindowBeforeInMessages) || lastTime - messagesBefore.getFirst().time > sizeOfWindowBeforeInTime)) {

                quoteProcessor.onNoMoreMatchedFoundMessage(messagesBefore.getFirst());

                marketMessageManager.delete(messagesBefore.getFirst());
                messagesBefore.removeFirst();
            }
            // In fixed-depth mode, levels at index depth or beyond whose last update is older than
            // fixedDepthWindow are deleted by a synthetic package before this package is applied.
            if (isFixedDepth && !isOurUpdate) {
                ArrayList<SimpleLevel> ask = simpleL2Book.getSide(QuoteSide.ASK);
                ArrayList<SimpleLevel> bid = simpleL2Book.getSide(QuoteSide.BID);
                {
                    deleteHeader.setTimeStampMs(message.getTimeStampMs());

                    // Indices are walked from the bottom up, so deleting one level by index does
                    // not shift the indices of those still to be deleted.
                    for (int i =  ask.size() - 1; i >= depth; i--) {
                        if (message.getTimeStampMs() - ask.get(i).time > fixedDepthWindow) {
                            L2EntryUpdate l2EntryUpdate = (L2EntryUpdate)deleteHeader.addNew(EntryType.L2_ENTRY_UPDATE);
                            l2EntryUpdate.setLevel((short)i);
                            l2EntryUpdate.setSide(QuoteSide.ASK);
                            l2EntryUpdate.setExchangeId(exchangeId);
                            l2EntryUpdate.setPrice(ask.get(i).price);
                            l2EntryUpdate.setAction(BookUpdateAction.DELETE);
                        }
                    }

                    for (int i =  bid.size() - 1; i >= depth; i--) {
                        if (message.getTimeStampMs() - bid.get(i).time > fixedDepthWindow) {
                            L2EntryUpdate l2EntryUpdate = (L2EntryUpdate) deleteHeader.addNew( EntryType.L2_ENTRY_UPDATE );
                            l2EntryUpdate.setLevel((short)i);
                            l2EntryUpdate.setSide(QuoteSide.BID);
                            l2EntryUpdate.setExchangeId(exchangeId);
                            l2EntryUpdate.setPrice(bid.get(i).price);
                            l2EntryUpdate.setAction(BookUpdateAction.DELETE);
                        }
                    }
                    // The synthetic package is sent even when it has no entries; the recursive
                    // call then only runs the begin and end callbacks and advances timer.
                    isOurUpdate = true;

                    sendPackage(deleteHeader);
                    deleteHeader.clear();
                    isOurUpdate = false;

                }
            }

            // Any non-incremental package is treated as a full snapshot. Its levels are compared
            // with the current book, and the resulting diff replaces message, so the rest of the
            // method applies only the changes as incremental entries.
            if (message.getPackageType() != PackageType.INCREMENTAL_UPDATE) {
                askSnapshot.clear();
                bidSnapshot.clear();
                askBook.clear();
                bidBook.clear();
                // Replays the snapshot's entries into askSnapshot and bidSnapshot.
                buildSnapshot(askSnapshot,bidSnapshot, message);

                // The current book becomes quotes with one order each, stamped with this package's
                // time, so that it can be compared with the snapshot.
                for (int i = 0; i < simpleL2Book.getSide(QuoteSide.ASK).size(); i++) {
                    OrderBookQuoteInternal quote = quoteManager.getNew();
                    quote.setSize(simpleL2Book.getSide(QuoteSide.ASK).get(i).size);
                    quote.setPrice(simpleL2Book.getSide(QuoteSide.ASK).get(i).price);
                    quote.setQuoteSide(QuoteSide.ASK);
                    quote.setNumberOfOrders(1);
                    quote.setTime(message.getTimeStampMs());
                    askBook.add(quote);
                }

                for (int i = 0; i < simpleL2Book.getSide(QuoteSide.BID).size(); i++) {
                    OrderBookQuoteInternal quote = quoteManager.getNew();
                    quote.setSize(simpleL2Book.getSide(QuoteSide.BID).get(i).size);
                    quote.setPrice(simpleL2Book.getSide(QuoteSide.BID).get(i).price);
                    quote.setQuoteSide(QuoteSide.BID);
                    quote.setNumberOfOrders(1);
                    quote.setTime(message.getTimeStampMs());
                    bidBook.add(quote);
                }



                // ParticipantIdDecisionMode.NOT_SAVE is passed to the diff; from here on, message
                // is the diff.
                diffProcessor.computeDiff(askSnapshot, askBook, bidSnapshot, bidBook, exchangeId, timeProvider.getCurrentTime(), ParticipantIdDecisionMode.NOT_SAVE);
                message = diffProcessor.getLastDiff();

                //reset trades
                while (trades.getCount() > 0 ) {
                    processFirstTradeAfterWindow();
                }

                trades.clear();
                //reset messagesBefore

                for (int i = messagesBefore.getFirstKey(); i >= 0; i = messagesBefore.next(i) ) {

                    MarketDeltaMessageInternal m = messagesBefore.getElementByKey(i);
                    marketMessageManager.delete(m);
                }
                messagesBefore.clear();



                //release snapshot and book quotes
                for (int i = 0; i < askSnapshot.size(); i++) {
                    quoteManager.delete(askSnapshot.get(i));
                }

                for (int i = 0; i < bidSnapshot.size(); i++) {
                    quoteManager.delete(bidSnapshot.get(i));
                }

                for (int i = 0; i < askBook.size(); i++) {
                    quoteManager.delete(askBook.get(i));
                }

                for (int i = 0; i < bidBook.size(); i++) {
                    quoteManager.delete(bidBook.get(i));
                }

            }


            // не бьем пакет, считаем изменение размера .

            int delta = 0;
            // Net change in level count for this package: each new entry adds one and each delete
            // subtracts one, so 2 new entries and 3 deletes give −1. The fixed-depth rules below
            // act differently on a package that shrinks the book and on one that keeps its size.
            for (int i = 0; i < message.getEntries().size(); i++) {
                if (message.getEntries().get(i) instanceof L2EntryNew) {
                    delta+=1;

                } else if ((message.getEntries().get(i) instanceof L2EntryUpdate) && ((L2EntryUpdate)(message.getEntries().get(i))).getAction() == BookUpdateAction.DELETE) {
                    delta-=1;
                }
            }



            // When the package removes more levels than it adds, every level beyond depth is
            // deleted first, whatever its age.
            if (delta < 0 && !isOurUpdate && isFixedDepth) {
                // remove all levels beyond depth
                ArrayList<SimpleLevel> ask = simpleL2Book.getSide(QuoteSide.ASK);
                {
                    deleteHeader.setTimeStampMs(message.getTimeStampMs());

                    for (int i =  ask.size() - 1; i >= depth; i--) {
                        L2EntryUpdate l2EntryUpdate = (L2EntryUpdate)deleteHeader.addNew(EntryType.L2_ENTRY_UPDATE);
                        l2EntryUpdate.setLevel((short)i);
                        l2EntryUpdate.setSide(QuoteSide.ASK);
                        l2EntryUpdate.setExchangeId(exchangeId);
                        l2EntryUpdate.setAction(BookUpdateAction.DELETE);
                        l2EntryUpdate.setPrice(ask.get(i).price);

                    }
                    isOurUpdate = true;
                    sendPackage(deleteHeader);
                    deleteHeader.clear();
                    isOurUpdate = false;
                }

                ArrayList<SimpleLevel>bid =
                    simpleL2Book.getSide(QuoteSide.BID);
                {
                    deleteHeader.setTimeStampMs(message.getTimeStampMs());
                    for (int i =  bid.size() - 1; i >= depth; i--) {

                        L2EntryUpdate l2EntryUpdate = (L2EntryUpdate) deleteHeader.addNew( EntryType.L2_ENTRY_UPDATE );
                        l2EntryUpdate.setLevel((short)i);
                        l2EntryUpdate.setSide(QuoteSide.BID);
                        l2EntryUpdate.setExchangeId(exchangeId);
                        l2EntryUpdate.setPrice(bid.get(i).price);
                        l2EntryUpdate.setAction(BookUpdateAction.DELETE);

                    }
                    isOurUpdate = true;
                    sendPackage(deleteHeader);
                    deleteHeader.clear();
                    isOurUpdate = false;

                }
            }



            // Entries are applied in package order, because each one's level index refers to the
            // book as left by the entries before it.
            for ( int i = 0; i < message.getEntries().size(); i++) {

                l2Header.getEntries().clear();
                if (message.getEntries().get(i) instanceof L2EntryNew) {
                    L2EntryNew newEntry = (L2EntryNew)message.getEntries().get(i);


                    // A bad entry stops the whole package; entries before it remain applied.
                    if (!isValid(message, newEntry)) {
                        markExchangeBroken();
                        return;
                    }

                    // Fixed-depth handling of a new entry at the last kept level in a package that
                    // keeps the level count (delta 0). A worse price first removes every level
                    // from the bottom up to depth − 1. A price equal to a level already held
                    // becomes an in-place update, not an insert.
                    if (isFixedDepth && newEntry.getLevel() == depth - 1 && delta == 0 && !isOurUpdate) {

                        if (simpleL2Book.getSide(newEntry.getSide()).size() >= depth) {

                            if (newEntry.getSide() == QuoteSide.ASK) {
                                // For example, with depth 5, ask level 4 at 105 and a new level-4
                                // entry at 107: 107 > 105, so levels from the last down to 4 are
                                // deleted, and the entry is then inserted normally at level 4.
                                if (Decimal64Utils.isGreater(newEntry.getPrice(), simpleL2Book.getSide(QuoteSide.ASK).get(depth - 1).price)) {
                                    ArrayList<SimpleLevel> ask = simpleL2Book.getSide(QuoteSide.ASK);
                                    {
                                        deleteHeader.setTimeStampMs(message.getTimeStampMs());

                                        for (int j = ask.size() - 1; j >= depth - 1; j--) {
                                            L2EntryUpdate l2EntryUpdate = (L2EntryUpdate)deleteHeader.addNew(EntryType.L2_ENTRY_UPDATE);
                                            l2EntryUpdate.setLevel((short)j);
                                            l2EntryUpdate.setSide(QuoteSide.ASK);
                                            l2EntryUpdate.setExchangeId(exchangeId);
                                            l2EntryUpdate.setAction(BookUpdateAction.DELETE);
                                            l2EntryUpdate.setPrice(ask.get(j).price);

                                        }

                                    }
                                    isOurUpdate = true;
                                    sendPackage(deleteHeader);
                                    deleteHeader.clear();
                                    isOurUpdate = false;
                                }
                            } else {
                                if (newEntry.getSide() == QuoteSide.BID) {
                                    if (Decimal64Utils.isLess(newEntry.getPrice(), simpleL2Book.getSide(QuoteSide.BID).get(depth - 1).price)) {
                                        ArrayList<SimpleLevel> bid = simpleL2Book.getSide(QuoteSide.BID);
                                        {
                                            deleteHeader.setTimeStampMs(message.getTimeStampMs());
                                            for (int j = bid.size() - 1; j >= depth - 1; j--) {
                                                L2EntryUpdate l2EntryUpdate = (L2EntryUpdate) deleteHeader.addNew( EntryType.L2_ENTRY_UPDATE );
                                                l2EntryUpdate.setLevel((short)j);
                                                l2EntryUpdate.setSide(QuoteSide.BID);
                                                l2EntryUpdate.setExchangeId(exchangeId);
                                                l2EntryUpdate.setPrice(bid.get(j).price);
                                                l2EntryUpdate.setAction(BookUpdateAction.DELETE);

                                            }
                                        }
                                        isOurUpdate = true;
                                        sendPackage(deleteHeader);
                                        deleteHeader.clear();
                                        isOurUpdate = false;
                                    }
                                }
                            }

                        }

                        // When the next level down already holds this price, the last kept level
                        // is deleted and the entry is sent as an update, since after the delete
                        // the lower level takes index depth − 1. The original entry is then
                        // skipped with continue.
                        if ((simpleL2Book.getSide(newEntry.getSide()).size() > depth) && Decimal64Utils.isEqual(simpleL2Book.getSide(newEntry.getSide()).get(depth).price, newEntry.getPrice()) && (newEntry.getLevel() == depth - 1)) {

                            deleteHeader.clear();

                            //delete last element
                            L2EntryUpdate tempEntry = (L2EntryUpdate) deleteHeader.addNew( EntryType.L2_ENTRY_UPDATE );
                            tempEntry.setLevel((short)(depth - 1));
                            tempEntry.setPrice(simpleL2Book.getSide(newEntry.getSide()).get(depth - 1).price);
                            tempEntry.setSize(simpleL2Book.getSide(newEntry.getSide()).get(depth - 1).size);
                            tempEntry.setExchangeId(exchangeId);
                            tempEntry.setSide(newEntry.getSide());
                            tempEntry.setAction(BookUpdateAction.DELETE);

                            //replace update
                            L2EntryUpdate tempEntryN = (L2EntryUpdate)deleteHeader.addNew(EntryType.L2_ENTRY_UPDATE);

                            deleteHeader.setTimeStampMs(message.getTimeStampMs());
                            tempEntryN.setLevel(newEntry.getLevel());
                            tempEntryN.setPrice(newEntry.getPrice());
                            tempEntryN.setSize(newEntry.getSize());
                            tempEntryN.setExchangeId(newEntry.getExchangeId());
                            tempEntryN.setSide(newEntry.getSide());
                            tempEntryN.setAction(BookUpdateAction.UPDATE);

                            isOurUpdate = true;
                            sendPackage(deleteHeader);
                            deleteHeader.clear();
                            isOurUpdate = false;

                            continue;
                        } else if ((simpleL2Book.getSide(newEntry.getSide()).size() >= depth) && Decimal64Utils.isEqual(simpleL2Book.getSide(newEntry.getSide()).get(depth - 1).price, newEntry.getPrice()) && (newEntry.getLevel() == depth - 1)) {
                            {
                                // When the last kept level already holds this price, the entry
                                // becomes an update of that level's size, and the insert is
                                // skipped.
                                L2EntryUpdate l2EntryUpdate = (L2EntryUpdate)deleteHeader.addNew(EntryType.L2_ENTRY_UPDATE);
                                deleteHeader.setTimeStampMs(message.getTimeStampMs());
                                l2EntryUpdate.setLevel(newEntry.getLevel());
                                l2EntryUpdate.setPrice(newEntry.getPrice());
                                l2EntryUpdate.setSize(newEntry.getSize());
                                l2EntryUpdate.setExchangeId(newEntry.getExchangeId());
                                l2EntryUpdate.setSide(newEntry.getSide());
                                l2EntryUpdate.setAction(BookUpdateAction.UPDATE);

                            }
                            isOurUpdate = true;
                            sendPackage(deleteHeader);
                            deleteHeader.clear();
                            isOurUpdate = false;
                            continue;
                        }

                    }


                    // Quote processor events and priceSizeBook are updated before simpleL2Book,
                    // because processL2NewData looks at the book as it stood before this entry.
                    processL2NewData(message, i);

                    l2Header.getEntries().add( message.getEntries().get(i));
                    simpleL2Book.insertLevel(newEntry.getPrice(),newEntry.getSize(),newEntry.getLevel(),newEntry.getSide(), message.getTimeStampMs());

                } else if (message.getEntries().get(i) instanceof L2EntryUpdate) {
                    L2EntryUpdate updateEntry = (L2EntryUpdate)message.getEntries().get(i);

                    if (!isValid(message, updateEntry)) {
                        markExchangeBroken();
                        return;
                    }


                    // In fixed-depth mode, a delete of the last kept level in a package with delta
                    // 0 is dropped entirely, because the new-entry rules above already keep that
                    // level consistent.
                    if (!(updateEntry.getAction() == BookUpdateAction.DELETE && isFixedDepth && updateEntry.getLevel() == depth - 1  && !isOurUpdate && delta == 0)) {
                        // processL2UpdateData reads simpleL2Book before this entry changes it, so
                        // it must run before the updateLevel or removeLevel call below.
                        processL2UpdateData(message, i);

                        l2Header.getEntries().add( message.getEntries().get(i) );

                        if (updateEntry.getAction() == BookUpdateAction.UPDATE) {
                            simpleL2Book.updateLevel(updateEntry.getPrice(), updateEntry.getSize(), updateEntry.getLevel(), updateEntry.getSide(), message.getTimeStampMs());
                        } else {
                            simpleL2Book.removeLevel(updateEntry.getLevel(), updateEntry.getSide());
                        }
                    }

                } else if (message.getEntries().get(i) instanceof TradeEntry) {
                    if (!isValid(message, (TradeEntryInfo)message.getEntries().get(i))) {
                        markExchangeBroken();
                        return;
                    }
                    processTradeData( message, i);
                }

            }
            // Advanced once per package, after all entries, so everything queued during this
            // package shares one timer value.
            timer++;

            // Flushes trades that have outlived their window and records this package's time as
            // lastTime.
            processTradesAfterWindow(message.getTimeStampMs());
            quoteProcessor.onEndPackage(message);


        } catch (Throwable t) {
            // Errors are only logged; the exception does not reach the caller.
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, "", exchangeId, timeProvider.getCurrentTime(),(BinaryAsciiString)null,(short)-1, "error in L2L3ConverterExchange event");
                logger.onLogEvent(this, Severity.ERROR, t, logBuilder);
            }
        }
    }

    /**
     * Recording that the feed broke is always done; clearing books, queues and downstream state
     * happens only when the disconnect behaviour is CLEAR_EXCHANGE.
     */
    private void markExchangeBroken() {
        isBroken = true;

        if (fullConverter.getDisconnectBehaviour() == DisconnectBehaviour.CLEAR_EXCHANGE) {
            clear();
        }
    }

    /**
     * A new level must have a level index in 0..book size and a positive size, and must keep its
     * side sorted. Asks must not be above the level they push down or below the level above them;
     * bids are the mirror image. Each failure is logged and returns false.
     */
    private boolean isValid(PackageHeaderInfo message, L2EntryNewInfo entry) {
        if (entry.getLevel() < 0) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(),null, entry.getLevel(), "L2EntryNew has invalid (less than zero) level");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }

            return false;
        }

        ArrayList<SimpleLevel> book = simpleL2Book.getSide(entry.getSide());
        // Level equal to the book size is allowed and appends at the end; anything larger would
        // leave a gap.
        if (entry.getLevel() > book.size()) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(),null, entry.getLevel(), "L2EntryNew has invalid (more than levels count) level");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }

            return false;
        }

        if (Decimal64Utils.isLessOrEqual(entry.getSize(),Decimal64Utils.ZERO)  ) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(), null, entry.getLevel(), "Unexpected entry size in L2EntryNew");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }

            return false;
        }


        if (entry.getLevel() < book.size()) {
            if ( (entry.getSide() == QuoteSide.ASK && Decimal64Utils.isGreater(entry.getPrice(), book.get(entry.getLevel()).price))  ||  (entry.getSide() == QuoteSide.BID && Decimal64Utils.isLess(entry.getPrice(), book.get(entry.getLevel()).price)))  {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(), null, entry.getLevel(), "Incorrect price. Prices after this entry wouldn't be sorted");
                if (logger != null) {
                    logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
                }
                return false;
            }
        }

        // For example, with asks [10, 11, 12], a new level 1 at 10.5 passes, since 10.5 ≤ 11 and
        // 10.5 ≥ 10, while 9 fails against level 0. Level 3 is allowed at 12 or above.
        if (entry.getLevel() > 0 ) {
            if ( (entry.getSide() == QuoteSide.ASK && Decimal64Utils.isLess(entry.getPrice(), book.get(entry.getLevel() - 1).price))  ||  (entry.getSide() == QuoteSide.BID && Decimal64Utils.isGreater(entry.getPrice(), book.get(entry.getLevel() - 1).price))  )  {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(), null, entry.getLevel(), "Incorrect price. Prices after this entry wouldn't be sorted");
                if (logger != null) {
                    logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * An update or delete must point at an existing level and carry that level's exact price. A
     * delete needs nothing more; an update also needs a positive size.
     */
    private boolean isValid(PackageHeaderInfo message, L2EntryUpdateInfo entry) {
        if (entry.getLevel() < 0) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(),null, entry.getLevel(), "L2EntryUpdate has invalid (less than zero) level");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }
            return false;
        }

        ArrayList<SimpleLevel> book = simpleL2Book.getSide(entry.getSide());
        if (entry.getLevel() >= book.size()) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(),null, entry.getLevel(), "L2EntryUpdate has invalid (more than levels count) level");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }
            return false;
        }

        if (!Decimal64Utils.isEqual(entry.getPrice(), book.get(entry.getLevel()).price)) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(), null, entry.getLevel(), "Unexpected entry price (not equal to book price) in L2EntryUpdate");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }


            return false;
        }



        if (entry.getAction() == BookUpdateAction.DELETE) {
            return true;

        }

        if (Decimal64Utils.isLessOrEqual(entry.getSize(),Decimal64Utils.ZERO)  ) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(), null, entry.getLevel(), "Unexpected entry size in L2EntryUpdate");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }

            return false;
        }

        return true;
    }

    /**
     * Only a negative size is rejected here; trades of zero size, or with no price or size, are
     * skipped later in processTradeData instead of breaking the exchange.
     */
    private boolean isValid(PackageHeaderInfo message, TradeEntryInfo entry) {
        if ((Decimal64Utils.isLess(entry.getSize(),Decimal64Utils.ZERO) )) {
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, message.getSymbol(), exchangeId, timeProvider.getCurrentTime(),null, (short)-1, "Unexpected entry size in TradeEntry");
                logger.onLogEvent(this, Severity.ERROR, null, logBuilder);
            }

            return false;
        }

        return true;
    }


    /**
     * Replays a snapshot package into the two lists in entry order, with the same index rules the
     * live book uses. A new entry is inserted at its level, shifting lower levels down; a delete
     * releases and removes its level; an update overwrites price, size and order count.
     * Index-based ArrayList calls throw on a level out of range, and sendPackage's catch block
     * logs that.
     */
    private void buildSnapshot (ArrayList<OrderBookQuoteInternal> askSnapshot, ArrayList<OrderBookQuoteInternal> bidSnapshot, PackageHeader message){
        for ( int i = 0; i < message.getEntries().size(); i++) {

            if (message.getEntries().get(i) instanceof L2EntryNew) {

                int level = ((L2EntryNew)(message.getEntries().get(i))).getLevel();
                QuoteSide side = ((L2EntryNew)(message.getEntries().get(i))).getSide();

                if (side == QuoteSide.ASK) {
                    OrderBookQuoteInternal quote = quoteManager.getNew();
                    OrderBookHelpers.toQuote (message, (BasePriceEntry)(message.getEntries().get(i)),quote);
                    // A new entry with any side other than ASK goes into the bid list.
                    askSnapshot.add(level, quote);
                } else {
                    OrderBookQuoteInternal quote = quoteManager.getNew();
                    OrderBookHelpers.toQuote(message, (BasePriceEntry)(message.getEntries().get(i)),quote);
                    bidSnapshot.add(level,quote);
                }
            }


            if (message.getEntries().get(i) instanceof L2EntryUpdate) {

                L2EntryUpdate  updateEntry = ((L2EntryUpdate)(message.getEntries().get(i)));

                if (updateEntry.getAction() == BookUpdateAction.DELETE) {
                    if (updateEntry.getSide() == QuoteSide.ASK) {


                        quoteManager.delete(askSnapshot.get(updateEntry.getLevel()));
                        askSnapshot.remove(updateEntry.getLevel());


                    } else {
                        quoteManager.delete(bidSnapshot.get(updateEntry.getLevel()));
                        bidSnapshot.remove(updateEntry.getLevel());
                    }
                } else {

                    if (updateEntry.getSide() == QuoteSide.ASK) {
                        askSnapshot.get(updateEntry.getLevel()).setPrice(updateEntry.getPrice());
                        // With no order count in the entry, one order is assumed.
                        if (updateEntry.hasNumberOfOrders()) {
                            askSnapshot.get(updateEntry.getLevel()).setNumberOfOrders( updateEntry.getNumberOfOrders() );
                        } else {
                            askSnapshot.get(updateEntry.getLevel()).setNumberOfOrders( 1 );
                        }
                        askSnapshot.get(updateEntry.getLevel()).setSize(updateEntry.getSize());
                    } else {
                        if (updateEntry.getSide() == QuoteSide.BID) {

                            bidSnapshot.get(updateEntry.getLevel()).setPrice(updateEntry.getPrice());
                            if (updateEntry.hasNumberOfOrders()) {
                                bidSnapshot.get(updateEntry.getLevel()).setNumberOfOrders( updateEntry.getNumberOfOrders() );
                            } else {
                                bidSnapshot.get(updateEntry.getLevel()).setNumberOfOrders( 1 );
                            }
                            bidSnapshot.get(updateEntry.getLevel()).setSize(updateEntry.getSize());
                        }
                    }

                }
            }

        }

    }
    /**
     * Turns an update or delete into a size delta at its price. If nothing changed, it only
     * releases the matched trades. Otherwise it adds the delta to priceSizeBook, then either
     * reports it with the matched trades or queues it in messagesBefore. A size increase also
     * drops every queued delta at that price.
     */
    private void processL2UpdateData (PackageHeader message , int entryIndex ) {
        L2EntryUpdate l2EntryUpdate = (L2EntryUpdate)message.getEntries().get(entryIndex);


        // oldVal is the size tracked per price, which may already be reduced by unmatched trades
        // at this price.
        @Decimal long oldVal = priceSizeBook.getSize(l2EntryUpdate.getPrice(), l2EntryUpdate.getSide());

        @Decimal long newVal = l2EntryUpdate.getSize();
        @Decimal long price = l2EntryUpdate.getPrice();

        ArrayList<SimpleLevel> s =  simpleL2Book.getSide(QuoteSide.ASK);

        if (l2EntryUpdate.getSide() == QuoteSide.BID) {
            s =  simpleL2Book.getSide(QuoteSide.BID);
        }


        // A delete carries no usable size, so the new size is zero, and the price is read from the
        // level being removed.
        if( l2EntryUpdate.getAction() == BookUpdateAction.DELETE) {
            newVal = Decimal64Utils.ZERO;

            price = s.get(l2EntryUpdate.getLevel()).price;

        }


        // newVal becomes the entry's size plus the book's size at this price minus this level's
        // current size. For example, with one level at price 100 of size 5 updated to 3, that
        // gives 3 + 5 − 5 = 3.
        newVal = Decimal64Utils.add(newVal, Decimal64Utils.subtract(simpleL2Book.getSize(price, l2EntryUpdate.getSide()) , s.get(l2EntryUpdate.getLevel()).size ));

        // Trades are matched against the price found above, so a delete matches trades at the
        // removed level's price.
        ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade> matchedTrades =  matchTrades(price,l2EntryUpdate.getSide() );

        @Decimal long delta = Decimal64Utils.subtract(newVal, oldVal);

        // With no size change, nothing is reported and priceSizeBook stays as it is.
        if (Decimal64Utils.isZero(Decimal64Utils.abs(delta))) {
            for (int i = 0; i < matchedTrades.size(); i++) {
                tradeManager.delete((Trade) matchedTrades.get(i));
            }
            return;
        }

        priceSizeBook.updateForPriceForDelta (price,delta, l2EntryUpdate.getSide() );


        MarketDeltaMessageInternal deltaMessage = marketMessageManager.getNew().initInternal(message.getTimeStampMs(), timer, price,delta, l2EntryUpdate.getSide() );


        // A matched delta is released right away; an unmatched one stays in messagesBefore until a
        // trade, a later increase at its price, expiry or a snapshot removes it.
        if (matchedTrades.size() > 0  ) {
            quoteProcessor.onMatchedUpdate(deltaMessage, matchedTrades);
            marketMessageManager.delete(deltaMessage);
        } else {
            messagesBefore.addLast(deltaMessage);
            quoteProcessor.onNonMatchedUpdate(deltaMessage);
        }

        // An increase at a price discards every queued delta at that price on either side,
        // including the one just queued. Only non-positive deltas therefore remain waiting for
        // trades.
        if ( Decimal64Utils.isGreater(delta,Decimal64Utils.ZERO) ){

            keyForDelete.clear();
            for (int i = messagesBefore.getFirstKey(); i >= 0; i = messagesBefore.next(i) ) {

                MarketDeltaMessageInternal temp = messagesBefore.getElementByKey(i);

                if (Decimal64Utils.isEqual(temp.getPrice(),price)) {
                    keyForDelete.add(i);

                }
            }
            // Removal happens after the scan, through the saved keys, so the list is not changed
            // while it is walked.
            for (int i = 0; i < keyForDelete.size(); i++) {

                marketMessageManager.delete(messagesBefore.getElementByKey(keyForDelete.get(i)));
                messagesBefore.remove(keyForDelete.get(i));
            }




        }

        for (int i = 0; i < matchedTrades.size(); i++) {
            tradeManager.delete((Trade) matchedTrades.get(i));
        }



    }


    /**
     * Ends the wait of the oldest queued trade. The quote processor is told the trade found no
     * match, together with the current tracked size. priceSizeBook then gets oldSize − newSize
     * added (with oldSize 10 and current size 7, +3). Every queued trade at the same price and
     * side takes on this trade's oldSize. Callers must ensure trades is not empty.
     */
    void processFirstTradeAfterWindow () {

        @Decimal long price = trades.getFirst().price;
        QuoteSide tempQuoteSide = QuoteSide.BID;
        if (trades.getFirst().getAggressorSide() == AggressorSide.BUY) {
            tempQuoteSide = QuoteSide.ASK;
        }

        long newSize = priceSizeBook.getSize(price, tempQuoteSide);

        quoteProcessor.onNoMoreMatchedFoundTrade(trades.getFirst(), newSize);


        priceSizeBook.updateForPriceForDelta(price,Decimal64Utils.subtract(trades.getFirst().getOldSize(), newSize),tempQuoteSide);
        int firstKey = trades.getFirstKey();
        // The scan covers the first trade too, which only rewrites its own value before it is
        // released.
        for (; firstKey >= 0 ; firstKey = trades.next(firstKey)) {
            if ( GetOppositeSide(trades.getElementByKey(firstKey).getAggressorSide()) == tempQuoteSide && Decimal64Utils.isEqual(price, trades.getElementByKey(firstKey).getPrice()) ) {
                trades.getElementByKey(firstKey).setOldSize(trades.getFirst().getOldSize());
            }
        }
        tradeManager.delete(trades.getFirst());
        trades.removeFirst();
    }

    /**
     * lastTime is set here even when no trade is waiting, because the expiry of messagesBefore in
     * sendPackage depends on it.
     */
    void processTradesAfterWindow(long time) {
        lastTime = time;
        // Same two-part window as for messagesBefore: a trade stored at package 6, with timer 10
        // and a message window of 3, is flushed, since 10 − 6 = 4 > 3.
        while ((trades.getCount() != 0) && ((timer - trades.getFirst().getNumberOfMessage() > sizeOfWindowAfterInMessages) || lastTime - trades.getFirst().getTime() > sizeOfWindowAfterInTime)) {

            processFirstTradeAfterWindow();

        }
    }
    /**
     * Handles one trade. It skips trades with missing or NaN price or size and warns on zero size.
     * It fills in the aggressor side if absent, then looks through messagesBefore, oldest first,
     * for a delta at the same price on the side the aggressor hits. The first match is reported
     * and the trade released. With no match, the trade is queued, a timed flush is scheduled, and
     * its size is taken off priceSizeBook.
     */
    private void processTradeData (PackageHeader message     ,            int entryIndex) {

        boolean matched = false;
        TradeEntry tradeEntry = (TradeEntry)(message.getEntries().get(entryIndex));

        if ((!tradeEntry.hasPrice() || !tradeEntry.hasSize())
            || (Decimal64Utils.isNaN(tradeEntry.getPrice()) || Decimal64Utils.isNaN(tradeEntry.getSize()))

        )
        {
            return;
        }

        // A zero-size trade is ignored; the warning is logged only when the minimum severity is
        // not ERROR.
        if (Decimal64Utils.isZero(tradeEntry.getSize())) {

            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, "", exchangeId, timeProvider.getCurrentTime(), (BinaryAsciiString)null,(short)-1, "TradeEntry has too small size.");
                if (minSeverity != Severity.ERROR) {
                    logger.onLogEvent( this, Severity.WARNING,null, logBuilder);
                }
            }
            return;

        }

        // An empty side is given an infinite price, so that side inference still has a best bid
        // and a best ask to compare with.
        @Decimal  long tempAsk = Decimal64Utils.POSITIVE_INFINITY;
        @Decimal  long tempBid = Decimal64Utils.NEGATIVE_INFINITY;

        if (simpleL2Book.getSide(QuoteSide.ASK).size() > 0) tempAsk = simpleL2Book.getSide(QuoteSide.ASK).get(0).price;
        if (simpleL2Book.getSide(QuoteSide.BID).size() > 0) tempBid = simpleL2Book.getSide(QuoteSide.BID).get(0).price;

        if (!tradeEntry.hasSide()) tradeEntry.setSide(tradeHelper.leeReadyAlgorithm(tradeEntry,tempAsk,tempBid));
        tradeHelper.processTrade(tradeEntry);

        QuoteSide tempQuoteSide = QuoteSide.ASK;
        // Any side other than SELL is matched against asks.
        if (tradeEntry.getSide() == AggressorSide.SELL ) tempQuoteSide = QuoteSide.BID;



        int searchIndex = messagesBefore.getFirstKey();
        // The tracked size before this trade is stored with it; processFirstTradeAfterWindow later
        // needs it to undo the trade's effect.
        long oldSize = priceSizeBook.getSize(tradeEntry.getPrice(), tempQuoteSide);
        Trade trade = tradeManager.getNew().init(message.getTimeStampMs(), timer, tradeEntry.getPrice(), oldSize, tradeEntry.getSize(), tradeEntry.getSide() );



        while (searchIndex >= 0) {

            if (Decimal64Utils.isEqual(messagesBefore.getElementByKey(searchIndex).price, tradeEntry.getPrice()) && messagesBefore.getElementByKey(searchIndex).side == tempQuoteSide ) {
                quoteProcessor.onMatchedTrade(trade, messagesBefore.getElementByKey(searchIndex));
                matched = true;


                // A matched delta leaves the queue only once it has no quotes left, so one delta
                // can be matched by several trades.
                if (messagesBefore.getElementByKey(searchIndex).quotes.getCount() == 0) {

                    marketMessageManager.delete(messagesBefore.getElementByKey(searchIndex));
                    messagesBefore.remove(searchIndex);

                }

                tradeManager.delete(trade);
                break;
            }


            searchIndex = messagesBefore.next(searchIndex);

        }
        if (!matched) {
            trades.addLast(trade);
            // The breakpoint falls 1 past the time window, the first moment the strict age test
            // can flush the trade even if no package arrives. For example, a trade at 1000 with a
            // window of 50 gets a breakpoint at 1051, and 1051 − 1000 = 51 > 50.
            timeProvider.addBreakPoint( message.getTimeStampMs() + sizeOfWindowAfterInTime + 1,  message.getTimeStampMs() + sizeOfWindowAfterInTime + 1, processTradesConsumer,0  );

            quoteProcessor.onNonMatchedTrade(trade);
            // The unmatched trade's size is taken off the tracked size now;
            // processFirstTradeAfterWindow balances this when the trade expires.
            priceSizeBook.updateForPriceForDelta(tradeEntry.getPrice(), Decimal64Utils.negate(tradeEntry.getSize()), tempQuoteSide);
        }

    }

    /**
     * Takes every waiting trade whose price equals price and whose aggressor hit side out of
     * trades, oldest first, and returns them in the shared matchedTrades list. Callers own the
     * removed trades and must hand them back to tradeManager.
     */
    private ArrayList<lansaren.quoteflow.l2l3converter.interfaces.Trade> matchTrades(@Decimal   long price, QuoteSide side) {

        int firstKey = trades.getFirstKey();
        keyForDelete.clear();
        while (firstKey >= 0) {


            if (Decimal64Utils.isEqual(trades.getElementByKey(firstKey).getPrice(), price) && ((GetOppositeSide(trades.getElementByKey(firstKey).getAggressorSide()) == side)))  {
                keyForDelete.add(firstKey);
            }

            firstKey = trades.next(firstKey);
        }
        matchedTrades.clear();
        for ( int i = 0; i < keyForDelete.size(); i++) {

            int x = keyForDelete.get(i);
            matchedTrades.add(trades.getElementByKey(x));
            trades.remove(x);

        }
        return matchedTrades;
    }


    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> statisticCreator) {
        onEndTransformation.add(statisticCreator);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> statisticCollector) {
        onEndTransformation.remove(statisticCollector);
    }

    /**
     * Reset package sent by clear(); its entry list is built once in the constructor and reused.
     */
    ExtendedPackageHeader   bookResetEntrySnapshot    = new ExtendedPackageHeader();

    /**
     * Drops all state for this exchange. It empties both books, releases every waiting trade and
     * queued delta, resets the quote processor's full L3 book, and sends the reset downstream. It
     * then marks the converter as waiting for a snapshot. quoteProcessor must be a
     * QuoteProcessorExchange here, because of the cast.
     */
    public void clear() {
        simpleL2Book.clear();
        priceSizeBook.getSizeForPricesBid().clear();
        priceSizeBook.getSizeForPricesAsk().clear();

        // Pooled objects are released while the list is still walked; the list itself is emptied
        // only after the loop, so next() still sees every element.
        int idx = trades.getFirstKey();
        while (idx >= 0) {
            trades.getElementByKey(idx).extensions.clear();
            tradeManager.delete(trades.getElementByKey(idx));
            idx = trades.next(idx);
        }
        trades.clear();

        idx = messagesBefore.getFirstKey();

        while (idx >= 0) {
            marketMessageManager.delete(messagesBefore.getElementByKey(idx));
            idx = messagesBefore.next(idx);
        }

        messagesBefore.clear();

        // Symbol and exchange id are refreshed on each reset, since both can change after
        // construction.
        bookResetEntrySnapshot.setSymbol(symbol);
        ((BookResetEntry)bookResetEntrySnapshot.getEntries().get(0)).setExchangeId(exchangeId);
        ((QuoteProcessorExchange)quoteProcessor).l3Exchange.getFullBook().update(bookResetEntrySnapshot);

        // The reset goes through submitL3Header, so listeners and fullConverter see it like any
        // other output package.
        submitL3Header (bookResetEntrySnapshot);

        isWaitingForSnapshot = true;
    }
}
