/*
 * Turns one symbol's level-2 package feed into level-3 output, keeping one L2L3ConverterExchange
 * per exchange id, created on the first usable snapshot. sendPackage routes every message:
 * feed-status messages first update connection flags, anything that is not an L2-only package goes
 * straight to the listeners through submitL3Header, and L2 packages go to the exchange converter.
 * Each converter gets its own slice of the shared PriceSizeBook and SimpleL2Book. After a snapshot
 * is applied, checkEquals compares the rebuilt books with the snapshot entries and replays it on
 * mismatch. initConverterExchange copies depth, window and logger settings once, so setters should
 * run before exchanges are created.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.DataProcessor;
import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.DiffProcessor;
import lansaren.quoteflow.orderbook.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.utils.PriceSizeBook;
import lansaren.quoteflow.utils.SimpleL2Book;
import lansaren.quoteflow.utils.SimpleLevel;
import lansaren.timebase.api.messages.MarketMessage;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.LongHashSet;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

public class L2L3ConverterFull implements DataProcessor {
    /**
     * Set on every message passed to the listeners; the assert in sendPackage expects incoming
     * messages to carry this same symbol.
     */
    CharSequence symbol = "";

    /**
     * With this default, a status other than AVAILABLE only marks the exchange disconnected and
     * its books are kept; CLEAR_EXCHANGE also clears them.
     */
    private DisconnectBehaviour disconnectBehaviour = DisconnectBehaviour.KEEP_STALE_DATA;

    public boolean isFixedDepth(){
        return isFixedDepth;
    }
    public void setFixedDepth(boolean fixedDepth){
        isFixedDepth = fixedDepth;
    }
    /**
     * Copied into each new exchange converter at creation; changing it later affects only
     * exchanges created afterwards, as with depth and fixedDepthWindow.
     */
    boolean isFixedDepth = false;

    public int getDepth(){
        return depth;
    }
    public void setDepth(int depth){
        this.depth = depth;
    }
    int depth = 10;

    long fixedDepthWindow;

    lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorFull quoteProcessor;
    public long getFixedDepthWindow(){
        return fixedDepthWindow;
    }
    public void setFixedDepthWindow(long fixedDepthWindow){
        this.fixedDepthWindow = fixedDepthWindow;
    }
    /**
     * An exchange id that has no converter yet reports false.
     */
    public boolean isBrokenFeed(long exchangeId){
        L2L3ConverterExchange exchange = exchangeConverters.get(exchangeId, null);
        if (exchange!=null){
            return exchange.isBroken;
        }
        return false;
    }
    public lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorFull getQuoteProcessor() {
        return quoteProcessor;
    }
    public void setQuoteProcessor(lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorFull quoteProcessor) {
        this.quoteProcessor = quoteProcessor;
    }

    /**
     * Shared books; each exchange converter works on its own slice obtained with
     * getExchange(exchangeId).
     */
    PriceSizeBook priceSizeBook = new PriceSizeBook();
    SimpleL2Book simpleL2Book = new SimpleL2Book();
    /**
     * The four window sizes are passed unchanged to the constructor of every new
     * L2L3ConverterExchange.
     */
    int sizeOfWindowBeforeInMessages;
    int sizeOfWindowAfterInMessages;
    long sizeOfWindowAfterInTime;
    long sizeOfWindowBeforeInTime;
    TimeProvider timeProvider;

    public TimeProvider getTimeProvider() {
        return timeProvider;
    }
    public void setTimeProvider(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }
    LongHashSet exchangeIds = new LongHashSet();

    LongToObjectHashMap <L2L3ConverterExchange> exchangeConverters = new LongToObjectHashMap<> ();
    /**
     * Listeners are called in the order they were added.
     */
    ArrayList<Consumer<MarketMessageInfo> > onEndTransformation = new ArrayList<Consumer<MarketMessageInfo>>();


    /**
     * Leaves quoteProcessor and timeProvider null until their setters are called.
     */
    L2L3ConverterFull(){}
    public L2L3ConverterFull(CharSequence symbol, long sizeOfWindowAfterInTime, int sizeOfWindowAfterInMessages, long sizeOfWindowBeforeInTime, int sizeOfWindowBeforeInMessages, TimeProvider timeProvider)
    {
        this.sizeOfWindowAfterInTime = sizeOfWindowAfterInTime;
        this.sizeOfWindowAfterInMessages = sizeOfWindowAfterInMessages;
        this.sizeOfWindowBeforeInTime = sizeOfWindowBeforeInTime;
        this.sizeOfWindowBeforeInMessages = sizeOfWindowBeforeInMessages;
        this.symbol = symbol;
        this.timeProvider = timeProvider;
        quoteProcessor = new QuoteProcessorFull(symbol, timeProvider);
    }
    public L2L3ConverterFull(CharSequence symbol, long sizeOfWindowAfterInTime, int sizeOfWindowAfterInMessages, long sizeOfWindowBeforeInTime, int sizeOfWindowBeforeInMessages, TimeProvider timeProvider, lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorFull processor)
    {
        this.sizeOfWindowAfterInTime = sizeOfWindowAfterInTime;
        this.sizeOfWindowAfterInMessages = sizeOfWindowAfterInMessages;
        this.sizeOfWindowBeforeInTime = sizeOfWindowBeforeInTime;
        this.sizeOfWindowBeforeInMessages = sizeOfWindowBeforeInMessages;
        this.symbol = symbol;
        this.timeProvider = timeProvider;
        // A null processor falls back to the default QuoteProcessorFull, just as in the shorter
        // constructor.
        if (processor == null){
            quoteProcessor = new QuoteProcessorFull(symbol, timeProvider);
        }else{
            quoteProcessor = processor;
        }
    }


    /**
     * Each converter gets its own DiffProcessor but shares this object's time provider, logger and
     * severity threshold.
     */
    void initConverterExchange(L2L3ConverterExchange converter, long exchangeId){
        converter.diffProcessor = new DiffProcessor(symbol);
        converter.fullConverter = this;
        converter.priceSizeBook = priceSizeBook.getExchange(exchangeId);
        converter.simpleL2Book = simpleL2Book.getExchange(exchangeId);
        converter.timeProvider = timeProvider;
        converter.exchangeId = exchangeId;
        converter.isFixedDepth = isFixedDepth;
        converter.depth = depth;
        converter.fixedDepthWindow = fixedDepthWindow;
        converter.logger = logger;
        converter.minSeverity =  minSeverity;
    }

    public L2L3ConverterExchange getExchange (long exchangeId){
        L2L3ConverterExchange converter = null;
        converter = exchangeConverters.get(exchangeId, null);
        return converter;
    }
    MutableString logBuilder = new MutableString();
    LogProcessor logger;
    /**
     * Sets the symbol, then calls every listener; a listener that throws is logged (only when a
     * logger is set) and the loop goes on, so one failing listener does not stop the rest.
     */
    void submitL3Header(MarketMessageInfo header){
        ((MarketMessage)header).setSymbol(symbol);
        for (int i = 0; i < onEndTransformation.size(); ++i) {
            try {
                onEndTransformation.get(i).accept(header);
            }catch (Throwable e){
                if (logger!= null) {
                    LogMessageGenerator.generateLogMessage(logBuilder, "", Long.MIN_VALUE, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short) -1, "error in L2L3ConverterExchange event");
                    logger.onLogEvent(this, Severity.ERROR, e, logBuilder);
                }
            }
        }
    }
    public void setLogger (LogProcessor logger){
        this.logger = logger;
    }
    /**
     * Default threshold, copied into each exchange converter when it is created.
     */
    Severity minSeverity = Severity.WARNING;
    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }
    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }
    @Override
    public void sendPackage(MarketMessageInfo message) {
        try {
            // Checked only when assertions are enabled; otherwise a message for another symbol is
            // processed as usual.
            assert (message.hasSymbol() && CharSequenceUtils.equals(symbol, message.getSymbol()));

            if (message instanceof SecurityFeedStatusMessage) {
                processFeedStatusMessage((SecurityFeedStatusMessage) message);
            }
            // Packages with L3 or L1 entries and all non-package messages skip conversion and
            // reach the listeners with only the symbol set.
            if (!(message instanceof PackageHeader) || !isL2Data(message)) {
                submitL3Header(message);
                return;
            }
            PackageHeader messageheader = (PackageHeader) message;
            // An empty package throws here; the catch below logs it and the package is dropped.
            if (messageheader.getEntries() == null | messageheader.getEntries().size() == 0) {
                throw new UnsupportedOperationException("Invalid PackageHeader. PackageHeader must have at least one entry.");
            }
            // All entries must share the first entry's exchange id; for ids 1, 1, 2 the check
            // fails at index 2 and the whole package is dropped.
            long exchangeId = messageheader.getEntries().get(0).getExchangeId();
            for (int i = 1; i < messageheader.getEntries().size(); ++i) {
                if (messageheader.getEntries().get(i).getExchangeId() != (exchangeId)) {
                    throw new UnsupportedOperationException("We support only one exchangeId in package");
                }
            }

            L2L3ConverterExchange exchange = getExchange(exchangeId);
            // While an exchange is disconnected, every L2 package for it is dropped until an
            // AVAILABLE status arrives.
            if (exchange != null && !exchange.isConnected) {
                return;
            }
            boolean isL2Data = isL2Data(messageheader);
            // A missing, broken or waiting exchange can only be (re)started by a non-incremental
            // package, since increments cannot be applied without a base book.
            if (exchange == null || exchange.isBroken || exchange.isWaitingForSnapshot) {
                if (messageheader.getPackageType() == PackageType.INCREMENTAL_UPDATE) {
                    return;
                }
                if (!isL2Data) {
                    return;
                }
                if (exchange == null) {
                    // The new converter gets the per-exchange quote processor taken from the
                    // shared quoteProcessor.
                    exchange = new L2L3ConverterExchange(sizeOfWindowAfterInTime, sizeOfWindowAfterInMessages, sizeOfWindowBeforeInTime, sizeOfWindowBeforeInMessages, timeProvider, quoteProcessor.getExchangeQuoteProcessor(exchangeId));
                    initConverterExchange(exchange, exchangeId);
                    exchangeConverters.put(exchangeId, exchange);
                }

                // Both flags are cleared before the snapshot is applied, so the increments that
                // follow it are processed.
                exchange.isBroken = false;
                exchange.isWaitingForSnapshot = false;
            } else {
                // An exchange that is already in sync ignores periodical snapshots; other package
                // types still reach it and are checked below.
                if (messageheader.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
                    return;
                }
            }


            exchange.sendPackage(message);
            // Increments stop here; only packages that reach this point are checked against the
            // rebuilt books.
            if (messageheader.getPackageType() == PackageType.INCREMENTAL_UPDATE || !isL2Data) {
                return;
            }

            if (messageheader.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
                // Pending trades are drained one at a time until the count reaches zero, then the
                // trade queue is cleared.
                while (exchange.trades.getCount() > 0) {
                    exchange.processFirstTradeAfterWindow();
                }
                exchange.trades.clear();
            }

            // If the rebuilt books disagree with the snapshot, the exchange is cleared and the
            // snapshot is replayed once. The replay is not checked again, and the exchange is in
            // sync again afterwards, so later increments are applied.
            if (!checkEquals(messageheader, exchange)) {
                exchange.clear();
                exchange.sendPackage(message);
                exchange.isWaitingForSnapshot = false;
            }
        }catch (Throwable e){
            if (logger != null) {
                LogMessageGenerator.generateLogMessage(logBuilder, "", Long.MIN_VALUE, timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short)-1, "error in L2L3ConverterFull package processing.");
                logger.onLogEvent(this,Severity.ERROR, e, logBuilder);
            }
        }
    }
    /**
     * Unknown exchange ids are ignored, so a status that arrives before the first snapshot has no
     * effect. AVAILABLE after a disconnect also sets isWaitingForSnapshot, so increments are
     * dropped until the next snapshot; AVAILABLE on a connected exchange changes nothing.
     */
    private void processFeedStatusMessage(SecurityFeedStatusMessage message) {

        L2L3ConverterExchange exchange = getExchange(message.getExchangeId());
        if (exchange == null) {
            return;
        }
        if (message.getStatus() == FeedStatus.AVAILABLE) {
            if (!exchange.isConnected) {
                exchange.isConnected = true;
                exchange.isWaitingForSnapshot = true;
            }
        } else {
            if (this.disconnectBehaviour == DisconnectBehaviour.CLEAR_EXCHANGE) {
                exchange.isConnected = false;
                exchange.clear();
            } else {
                exchange.isConnected = false;
            }
        }
    }
    /**
     * Runs cheap count checks first, then per-level checks, and returns false at the first
     * mismatch. It assumes the quote processor is a QuoteProcessorExchange and all entries are
     * L2EntryNewInfo; a failed cast throws and is logged by sendPackage.
     */
    boolean checkEquals(PackageHeader messageheader, L2L3ConverterExchange exchange) {
        long askLength = 0;
        long bidLength = 0;
        ExchangeOrderBook exchangeOrderBook = ((QuoteProcessorExchange)exchange.quoteProcessor).l3Exchange;

        // The total number of levels on both sides of SimpleL2Book must equal the number of
        // snapshot entries.
        int levels = exchange.simpleL2Book.getSide(QuoteSide.ASK).size() + exchange.simpleL2Book.getSide(QuoteSide.BID).size();
        if (levels != messageheader.getEntries().size()) {
            return false;
        }

        // The L3 book's count of distinct price levels must equal the number of distinct side and
        // price runs in the snapshot.
        int differentLevels = exchangeOrderBook.getAllAskLevels().size() + exchangeOrderBook.getAllBidLevels().size();
        if (differentLevels != getDifferentLevels(messageheader.getEntries())) {
            return false;
        }

        for (int i = 0; i < messageheader.getEntries().size(); ++i){
            L2EntryNewInfo entryNewInfo = (L2EntryNewInfo)  messageheader.getEntries().get(i);
            // A level index past the end of the side counts as a mismatch instead of throwing an
            // index error.
            if (exchange.simpleL2Book.getSide(entryNewInfo.getSide()).size() <= entryNewInfo.getLevel()){
                return false;
            }
            SimpleLevel level = exchange.simpleL2Book.getSide(entryNewInfo.getSide()).get(entryNewInfo.getLevel());
            if (Decimal64Utils.isNotEqual(level.price, entryNewInfo.getPrice()) || Decimal64Utils.isNotEqual(level.size, entryNewInfo.getSize())){
                return false;
            }
        }

        // The price-to-size maps must hold exactly as many prices as the L3 book, and each L3
        // level size must equal the mapped size at its price.
        if (differentLevels != exchange.priceSizeBook.getSizeForPricesAsk().size() + exchange.priceSizeBook.getSizeForPricesBid().size()) {
            return false;
        }
        for (OrderBookLevel level : exchangeOrderBook.getAllAskLevels()) {
            if (Decimal64Utils.isNotEqual(exchange.priceSizeBook.getSizeForPricesAsk().get(level.getPrice()), level.getSize())) {
                return false;
            }
        }
        for (OrderBookLevel level : exchangeOrderBook.getAllBidLevels()) {
            if (Decimal64Utils.isNotEqual(exchange.priceSizeBook.getSizeForPricesBid().get(level.getPrice()), level.getSize())) {
                return false;
            }
        }
        return true;
    }
    /**
     * Counts places where an entry differs in price or side from the one before it, plus one. For
     * ask 101, ask 101, bid 100 only index 2 differs, giving 2. Only neighbouring entries are
     * compared, so an equal price that appears again after a different one is counted twice.
     */
    private int getDifferentLevels(ObjectArrayList<BaseEntryInfo> entries) {
        int count = 0;
        for (int i = 1; i < entries.size(); i ++) {
            if (!Decimal64Utils.isEqual(((L2EntryNewInfo)entries.get(i)).getPrice(), ((L2EntryNewInfo)entries.get(i-1)).getPrice()) || ((L2EntryNewInfo)entries.get(i)).getSide() != ((L2EntryNewInfo)entries.get(i-1)).getSide()) {
                count += 1;
            }
        }
        return count + 1;
    }
    /**
     * Returns false for non-packages and for any package holding an L3 new, L3 update or L1 entry;
     * all other entries, or none at all, give true.
     */
    private boolean isL2Data(MarketMessageInfo message) {
        if(!(message instanceof PackageHeaderInfo)) {
            return false;
        }
        PackageHeaderInfo messageHeader = (PackageHeaderInfo)message;
        for (int i =0; i <messageHeader.getEntries().size(); i++){
            BaseEntryInfo entry = messageHeader.getEntries().get(i);
            if (entry instanceof L3EntryNewInfo || entry instanceof L3EntryUpdateInfo || entry instanceof L1EntryInfo){
                return false;
            }
        }
        return true;
    }

    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onEndTransformation.add(consumer);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        // Removes only the first equal entry, so a consumer added twice is still called once
        // afterwards.
        onEndTransformation.remove(consumer);

    }

    public DisconnectBehaviour getDisconnectBehaviour() {
        return disconnectBehaviour;
    }
    public void setDisconnectBehaviour(DisconnectBehaviour disconnectBehaviour) {
        this.disconnectBehaviour = disconnectBehaviour;
    }
}
