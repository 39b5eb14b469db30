/*
 * Converts legacy market messages into universal packages and hands them to registered consumers.
 * sendPackage routes each message by its runtime type to a process method. That method fills one
 * reused ExtendedPackageHeader with trade, L1 or L2 entries, passes it to every consumer through
 * callListeners and then clears it; status messages go out in two reused status objects instead.
 * Level2Message entries accumulate until a message flagged last, and a legacy snapshot spans a bid
 * message followed by an ask message; while it is open, the isSnapshot flag drops incremental L2,
 * BBO and trade input. Prices and sizes become Decimal64 values rounded with a configured
 * precision.
 */
package lansaren.quoteflow;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Action;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.TradeMessage;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.service.ExchangeStatusChangeMessage;
import lansaren.timebase.api.messages.service.MarketStatus;
import lansaren.timebase.api.messages.service.MarketStatusMessage;
import lansaren.timebase.api.messages.service.SourceStatus;
import lansaren.timebase.api.messages.service.SourceStatusMessage;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.ArrayList;
import java.util.List;

import rtmath.containers.MutableString;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

public class LegacyToUniversalConverter implements DataProcessor {

    /**
     * Default step of 1 × 10^-9 (mantissa 1, nine decimal places), used for both prices and sizes
     * by the no-argument constructor.
     */
    @Decimal
    public static final long DEFAULT_PRICE_PRECISION = Decimal64Utils.fromFixedPoint(1, 9);
    @Decimal
    public static final long DEFAULT_SIZE_PRECISION = Decimal64Utils.fromFixedPoint(1, 9);

    /**
     * Listeners in registration order; duplicates are kept, so a consumer added twice is called
     * twice per package.
     */
    private List<Consumer<MarketMessageInfo>> consumers = new ArrayList<Consumer<MarketMessageInfo>>();

    /**
     * Single package object reused by every L2, trade and BBO conversion: entries are added, the
     * header is published, then cleared. Consumers receive this same object, so anything they keep
     * from it past accept is overwritten by the next conversion. Entries left by an unfinished
     * Level2Message run stay here and go out with whichever package is published next.
     */
    private ExtendedPackageHeader       header              = new ExtendedPackageHeader();
    /**
     * Reused for every connection status conversion and overwritten on the next one, so consumers
     * see the same instance each time.
     */
    private SourceStatusMessage         sourceStatusMessage = new SourceStatusMessage();
    /**
     * Reused for every exchange status conversion in the same way as sourceStatusMessage.
     */
    private MarketStatusMessage         marketStatusMessage = new MarketStatusMessage();

    private LogProcessor      logger;
    /**
     * Buffer that the callback error text is written into before logging, reused across errors.
     */
    private MutableString     logMessage = new MutableString();
    /**
     * True from the first side of a legacy snapshot until its ask side is published; while set,
     * the incremental L2, BBO and trade paths return without publishing.
     */
    private boolean isSnapshot = false;

    /**
     * Positive Decimal64 precision applied to every converted price; validated in the constructor.
     */
    @Decimal
    private long pricePrecision;
    @Decimal
    private long sizePrecision;

    public LegacyToUniversalConverter() {
        this(DEFAULT_PRICE_PRECISION, DEFAULT_SIZE_PRECISION);
    }

    /**
     * Rejects zero or negative precision with IllegalArgumentException: pricePrecision 0.01 is
     * accepted, while 0 throws because isLessOrEqual(0, ZERO) is true.
     */
    public LegacyToUniversalConverter(@Decimal long pricePrecision, @Decimal long sizePrecision) {
        if (Decimal64Utils.isLessOrEqual(pricePrecision, Decimal64Utils.ZERO)) {
            throw new IllegalArgumentException("Parameter 'pricePrecision' must be a finite positive number");
        }
        if (Decimal64Utils.isLessOrEqual(sizePrecision, Decimal64Utils.ZERO)) {
            throw new IllegalArgumentException("Parameter 'sizePrecision' must be a finite positive number");
        }

        this.pricePrecision = pricePrecision;
        this.sizePrecision = sizePrecision;

        // Starting package type; the snapshot path switches to VENDOR_SNAPSHOT and puts
        // INCREMENTAL_UPDATE back after publishing.
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);
    }

    /**
     * Optional; while it is null, callback and conversion errors are swallowed without any log
     * entry.
     */
    public void setLogger(LogProcessor logger) { this.logger = logger; }

    /**
     * Converts the double to Decimal64 and rounds it with pricePrecision through the project's own
     * Decimal64Utils. It is written fully qualified because the imported dfp class has the same
     * simple name.
     */
    @Decimal
    private long convertPrice(double price) {
        return lansaren.quoteflow.utils.Decimal64Utils.round(Decimal64Utils.fromDouble(price), pricePrecision);
    }

    /**
     * Same conversion as convertPrice, but rounded with sizePrecision.
     */
    @Decimal
    private long convertSize(double size) {
        return lansaren.quoteflow.utils.Decimal64Utils.round(Decimal64Utils.fromDouble(size), sizePrecision);
    }

    /**
     * Adds one incremental L2 entry per legacy message and publishes only when a message is
     * flagged last, so a run of messages describing one update becomes one package.
     */
    private void processL2Message(Level2Message message) {
        if(isSnapshot) {
            return;
        }

        // A NaN size drops the message before the header is touched, so its isLast flag does not
        // publish the pending entries either.
        if(Double.isNaN(message.getSize())) {
            return;
        }

        //Fill header
        header.setSymbol(message.getSymbol());
        header.setInstrumentType(message.getInstrumentType());
        // Header fields are rewritten by every message of a run, so the published package carries
        // the symbol and timestamps of the last message added.
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);

        header.setTimeStampMs(message.getTimeStampMs());

        header.setOriginalTimestamp(message.getOriginalTimestamp());

        //New Entry
        if(message.getAction() == BookUpdateAction.INSERT) {
            L2EntryNew entry = header.addNew(EntryType.L2_ENTRY_NEW);

            entry.setLevel(message.getDepth());
            entry.setPrice(convertPrice(message.getPrice()));
            entry.setSize(convertSize(message.getSize()));
            entry.setNumberOfOrders(message.getNumOfOrders());
            entry.setExchangeId(message.getExchangeId());

            if(message.isAsk()) {
                entry.setSide(QuoteSide.ASK);
            } else {
                entry.setSide(QuoteSide.BID);
            }

            //Update
        } else {
            L2EntryUpdate entry = header.addNew(EntryType.L2_ENTRY_UPDATE);

            entry.setLevel(message.getDepth());
            entry.setPrice(convertPrice(message.getPrice()));
            entry.setSize(convertSize(message.getSize()));
            entry.setNumberOfOrders(message.getNumOfOrders());
            entry.setExchangeId(message.getExchangeId());
            entry.setAction(message.getAction());

            if(message.isAsk()) {
                entry.setSide(QuoteSide.ASK);
            } else {
                entry.setSide(QuoteSide.BID);
            }
        }

        // Publish, then clear so the next run starts from an empty header.
        if(message.isLast()) {
            callListeners(header);
            header.clear();
        }
    }

    /**
     * Builds one VENDOR_SNAPSHOT package from a two-message legacy snapshot: a bid message opens
     * it, and an ask message completes and publishes it. For example, a bid with levels 0-2 set
     * followed by an ask with levels 0-1 set yields one package of five new-level entries.
     */
    private void processL2Snapshot(L2SnapshotMessage message) {
        // While a snapshot is open, any further bid message is ignored, so only the first bid side
        // is kept.
        if(isSnapshot && !message.isAsk()) {
            return;
        }

        // Opening a snapshot clears the header, discarding entries left by unfinished incremental
        // input.
        if(!isSnapshot) {
            header.clear();
        }

        isSnapshot = true;

        //Fill header
        header.setSymbol(message.getSymbol());
        header.setInstrumentType(message.getInstrumentType());
        header.setPackageType(PackageType.VENDOR_SNAPSHOT);

        header.setTimeStampMs(message.getTimeStampMs());

        header.setOriginalTimestamp(message.getOriginalTimestamp());

        // Each of the ten fixed levels is added only when its size is not NaN. The level number
        // comes from the field index rather than the position in the package, so gaps are
        // possible: sizes set only at 0 and 3 give entries for levels 0 and 3.
        if(!Double.isNaN(message.getSize0())) {
            L2EntryNew entr0 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr0.setLevel((short)0);
            entr0.setPrice(convertPrice(message.getPrice0()));
            entr0.setSize(convertSize(message.getSize0()));
            entr0.setNumberOfOrders(message.getNumOfOrders0());
            entr0.setExchangeId(message.getExchangeId());
            entr0.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize1())) {
            L2EntryNew entr1 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr1.setLevel((short)1);
            entr1.setPrice(convertPrice(message.getPrice1()));
            entr1.setSize(convertSize(message.getSize1()));
            entr1.setNumberOfOrders(message.getNumOfOrders1());
            entr1.setExchangeId(message.getExchangeId());
            entr1.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize2())) {
            L2EntryNew entr2 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr2.setLevel((short)2);
            entr2.setPrice(convertPrice(message.getPrice2()));
            entr2.setSize(convertSize(message.getSize2()));
            entr2.setNumberOfOrders(message.getNumOfOrders2());
            entr2.setExchangeId(message.getExchangeId());
            entr2.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize3())) {
            L2EntryNew entr3 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr3.setLevel((short)3);
            entr3.setPrice(convertPrice(message.getPrice3()));
            entr3.setSize(convertSize(message.getSize3()));
            entr3.setNumberOfOrders(message.getNumOfOrders3());
            entr3.setExchangeId(message.getExchangeId());
            entr3.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize4())) {
            L2EntryNew entr4 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr4.setLevel((short)4);
            entr4.setPrice(convertPrice(message.getPrice4()));
            entr4.setSize(convertSize(message.getSize4()));
            entr4.setNumberOfOrders(message.getNumOfOrders4());
            entr4.setExchangeId(message.getExchangeId());
            entr4.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize5())) {
            L2EntryNew entr5 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr5.setLevel((short)5);
            entr5.setPrice(convertPrice(message.getPrice5()));
            entr5.setSize(convertSize(message.getSize5()));
            entr5.setNumberOfOrders(message.getNumOfOrders5());
            entr5.setExchangeId(message.getExchangeId());
            entr5.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize6())) {
            L2EntryNew entr6 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr6.setLevel((short)6);
            entr6.setPrice(convertPrice(message.getPrice6()));
            entr6.setSize(convertSize(message.getSize6()));
            entr6.setNumberOfOrders(message.getNumOfOrders6());
            entr6.setExchangeId(message.getExchangeId());
            entr6.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize7())) {
            L2EntryNew entr7 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr7.setLevel((short)7);
            entr7.setPrice(convertPrice(message.getPrice7()));
            entr7.setSize(convertSize(message.getSize7()));
            entr7.setNumberOfOrders(message.getNumOfOrders7());
            entr7.setExchangeId(message.getExchangeId());
            entr7.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize8())) {
            L2EntryNew entr8 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr8.setLevel((short)8);
            entr8.setPrice(convertPrice(message.getPrice8()));
            entr8.setSize(convertSize(message.getSize8()));
            entr8.setNumberOfOrders(message.getNumOfOrders8());
            entr8.setExchangeId(message.getExchangeId());
            entr8.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        if(!Double.isNaN(message.getSize9())) {
            L2EntryNew entr9 = header.addNew(EntryType.L2_ENTRY_NEW);
            entr9.setLevel((short)9);
            entr9.setPrice(convertPrice(message.getPrice9()));
            entr9.setSize(convertSize(message.getSize9()));
            entr9.setNumberOfOrders(message.getNumOfOrders9());
            entr9.setExchangeId(message.getExchangeId());
            entr9.setSide(message.isAsk() ? QuoteSide.ASK : QuoteSide.BID);
        }

        // The ask side closes the snapshot: the flag is reset, the package is published, and the
        // default type is restored before clearing. An ask message arriving with no open snapshot
        // therefore opens and publishes a one-sided snapshot by itself.
        if(message.isAsk()) {
            isSnapshot = false;
            callListeners(header);
            header.setPackageType(PackageType.INCREMENTAL_UPDATE);
            header.clear();
        }
    }

    /**
     * Publishes each trade as its own single-entry package, using the aggressor side as the entry
     * side.
     */
    private void processTrade(TradeMessage tradeMessage) {
        header.setSymbol(tradeMessage.getSymbol());
        header.setInstrumentType(tradeMessage.getInstrumentType());

        // Trades arriving during an open snapshot, or with a NaN size, are dropped without
        // publishing.
        if(isSnapshot || Double.isNaN(tradeMessage.getSize())) {
            return;
        }

        TradeEntry tr = header.addNew(EntryType.TRADE);
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);

        header.setOriginalTimestamp(tradeMessage.getOriginalTimestamp());

        tr.setPrice(convertPrice(tradeMessage.getPrice()));
        tr.setSize(convertSize(tradeMessage.getSize()));
        tr.setExchangeId(tradeMessage.getExchangeId());
        tr.setSide(tradeMessage.getAggressorSide());

        header.setTimeStampMs(tradeMessage.getTimeStampMs());

        callListeners(header);
        header.clear();
    }

    /**
     * Copies a connection status into the reused SourceStatusMessage, maps the status one-to-one
     * onto SourceStatus and publishes it, without touching the header or the snapshot flag.
     */
    private void processSourceStatusChange(ConnectionStatusChangeMessage connectionStatus) {
        sourceStatusMessage.setSymbol(connectionStatus.getSymbol());
        sourceStatusMessage.setInstrumentType(connectionStatus.getInstrumentType());
        sourceStatusMessage.setTimeStampMs(connectionStatus.getTimeStampMs());
        sourceStatusMessage.setNanoTime(connectionStatus.getNanoTime());
        sourceStatusMessage.setReason(connectionStatus.getCause());

        switch (connectionStatus.getStatus()) {
            case INITIAL:
                sourceStatusMessage.setStatus(SourceStatus.INITIAL);
                break;
            case CONNECTED_BY_USER:
                sourceStatusMessage.setStatus(SourceStatus.CONNECTED_BY_USER);
                break;
            case AUTOMATICALLY_RESTORED:
                sourceStatusMessage.setStatus(SourceStatus.AUTOMATICALLY_RESTORED);
                break;
            case DISCONNECTED_BY_USER:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_USER);
                break;
            case DISCONNECTED_BY_COMPLETED_BATCH:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_COMPLETED_BATCH);
                break;
            case DISCONNECTED_BY_VENDOR_AND_RECONNECTING:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_VENDOR_AND_RECONNECTING);
                break;
            case DISCONNECTED_BY_VENDOR_AND_HALTED:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_VENDOR_AND_HALTED);
                break;
            case DISCONNECTED_BY_ERROR_AND_RECONNECTING:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_ERROR_AND_RECONNECTING);
                break;
            case DISCONNECTED_BY_ERROR_AND_HALTED:
                sourceStatusMessage.setStatus(SourceStatus.DISCONNECTED_BY_ERROR_AND_HALTED);
                break;
            case RECOVERING_BEGIN:
                sourceStatusMessage.setStatus(SourceStatus.RECOVERING_BEGIN);
                break;
            case LIVE_BEGIN:
                sourceStatusMessage.setStatus(SourceStatus.LIVE_BEGIN);
                break;
            // A status outside the mapped set throws before anything is published.
            default:
                throw new UnsupportedOperationException();
        }

        callListeners(sourceStatusMessage);
    }

    /**
     * Maps an exchange status onto MarketStatus: CONNECTED becomes MARKET_OPENED_AND_CONNECTED and
     * DISCONNECTED becomes VENDOR_DISCONNECTED. Any other value throws, which sendPackage catches
     * and logs.
     */
    private void processExchangeStatusChange(ExchangeStatusChangeMessage exchangeStatus) {
        marketStatusMessage.setSymbol(exchangeStatus.getSymbol());
        marketStatusMessage.setInstrumentType(exchangeStatus.getInstrumentType());
        marketStatusMessage.setTimeStampMs(exchangeStatus.getTimeStampMs());
        marketStatusMessage.setNanoTime(exchangeStatus.getNanoTime());
        marketStatusMessage.setReason(exchangeStatus.getCause());
        marketStatusMessage.setExchangeId(exchangeStatus.getExchangeId());

        switch (exchangeStatus.getStatus()) {
            case INITIAL:
                marketStatusMessage.setStatus(MarketStatus.INITIAL);
                break;
            case CONNECTED:
                marketStatusMessage.setStatus(MarketStatus.MARKET_OPENED_AND_CONNECTED);
                break;
            case DISCONNECTED:
                marketStatusMessage.setStatus(MarketStatus.VENDOR_DISCONNECTED);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        callListeners(marketStatusMessage);
    }

    /**
     * Turns a best bid/offer into up to two L1 entries, ask first and then bid. Only the price
     * decides whether a side is added. If both prices are NaN, the header is still published with
     * no entries.
     */
    private void processBBO(BestBidOfferMessage message) {
        if(isSnapshot){
            return;
        }

        header.setSymbol(message.getSymbol());
        header.setInstrumentType(message.getInstrumentType());
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);
        header.setTimeStampMs(message.getTimeStampMs());
        header.setOriginalTimestamp(message.getOriginalTimestamp());

        if(!Double.isNaN(message.getOfferPrice())) {
            L1Entry entry = header.addNew(EntryType.L1_ENTRY);
            entry.setIsNational(message.isNational());
            entry.setSide(QuoteSide.ASK);
            entry.setPrice(convertPrice(message.getOfferPrice()));
            entry.setSize(convertSize(message.getOfferSize()));
            entry.setNumberOfOrders(message.getOfferNumOfOrders());
            entry.setExchangeId(message.getOfferExchangeId());
        }

        if(!Double.isNaN(message.getBidPrice())) {
            L1Entry entry = header.addNew(EntryType.L1_ENTRY);
            entry.setIsNational(message.isNational());
            entry.setSide(QuoteSide.BID);
            entry.setPrice(convertPrice(message.getBidPrice()));
            entry.setSize(convertSize(message.getBidSize()));
            entry.setNumberOfOrders(message.getBidNumOfOrders());
            entry.setExchangeId(message.getBidExchangeId());
        }

        callListeners(header);
        header.clear();
    }

    /**
     * Converts a multi-action L2 message into one package that is published every time, even when
     * it has no actions.
     */
    private void processL2Message(L2Message message) {
        if(isSnapshot){
            return;
        }

        header.setSymbol(message.getSymbol());
        header.setInstrumentType(message.getInstrumentType());
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);
        header.setTimeStampMs(message.getTimeStampMs());
        header.setOriginalTimestamp(message.getOriginalTimestamp());

        // A snapshot with no actions becomes a LEVEL_TWO book reset for the message's exchange; a
        // snapshot with actions carries them as entries under VENDOR_SNAPSHOT.
        if(message.isSnapshot()){
            header.setPackageType(PackageType.VENDOR_SNAPSHOT);

            if(message.getActions() == null || message.getActions().size() == 0) {
                BookResetEntry entry = header.addNew(EntryType.BOOK_RESET);
                entry.setExchangeId(message.getExchangeId());
                entry.setModelType(DataModelType.LEVEL_TWO);
            }
        }

        if(message.getActions() != null) {
            for(int i = 0; i < message.getActions().size(); i++) {
                Level2Action action = message.getActions().get(i);

                BasePriceEntry entry;

                // INSERT maps to a new-level entry and any other action to an update entry. Price,
                // size and order count are set through BasePriceEntry, then level and side through
                // the concrete type.
                if(action.getAction() == BookUpdateAction.INSERT) {
                    entry = header.addNew(EntryType.L2_ENTRY_NEW);
                } else {
                    entry = header.addNew(EntryType.L2_ENTRY_UPDATE);
                }

                entry.setPrice(convertPrice(action.getPrice()));
                entry.setSize(convertSize(action.getSize()));
                entry.setNumberOfOrders(action.getNumOfOrders());

                if(entry instanceof L2EntryNew) {
                    L2EntryNew entryNew = (L2EntryNew)entry;
                    entryNew.setLevel(action.getLevel());
                    // Side defaults to ASK and is switched to BID for non-ask actions.
                    entryNew.setSide(QuoteSide.ASK);

                    if(!action.isAsk()) {
                        entryNew.setSide(QuoteSide.BID);
                    }
                } else {
                    L2EntryUpdate entryUpdate = (L2EntryUpdate)entry;
                    entryUpdate.setLevel(action.getLevel());
                    entryUpdate.setAction(action.getAction());
                    entryUpdate.setSide(QuoteSide.ASK);

                    if(!action.isAsk()) {
                        entryUpdate.setSide(QuoteSide.BID);
                    }
                }

                // Exchange id is taken from the message rather than the action, so all entries of
                // one package share it.
                entry.setExchangeId(message.getExchangeId());
            }
        }

        callListeners(header);
        header.clear();
    }

    /**
     * Calls each consumer in order. A Throwable from one consumer is caught so later consumers
     * still receive the message, and it is logged with a fixed text only when a logger is set.
     */
    private void callListeners(MarketMessageInfo marketMessage) {
        // The index loop rereads size() on each pass, so a consumer added during dispatch is also
        // called for the current message.
        for(int i = 0; i < consumers.size(); i++) {
            try {
                consumers.get(i).accept(marketMessage);
            } catch (Throwable e) {
                if(logger != null) {
                    LogMessageGenerator.generateLogMessage(logMessage, marketMessage.getSymbol(), Long.MIN_VALUE,
                            marketMessage.getTimeStampMs(), null, (short)(-1), "Error in callback");
                    logger.onLogEvent(this, Severity.ERROR, e, logMessage);
                }
            }
        }
    }

    /**
     * Overload chosen at compile time by the argument's static type; a connection status passed as
     * MarketMessageInfo goes to the other sendPackage instead. This path has no catch, so an
     * unmapped status throws to the caller.
     */
    public void sendPackage(ConnectionStatusChangeMessage message) {
        processSourceStatusChange(message);
    }

    /**
     * Routes by runtime type; checks run in order and the first match wins. Types not listed are
     * passed to consumers unchanged. Any Throwable from conversion is logged when a logger is set
     * and dropped otherwise, so the caller never sees it.
     */
    @Override
    public void sendPackage(MarketMessageInfo message) {
        try {
            if (message instanceof Level2Message) {
                processL2Message((Level2Message) message);
            } else if (message instanceof L2SnapshotMessage) {
                processL2Snapshot((L2SnapshotMessage) message);
            } else if (message instanceof TradeMessage) {
                processTrade((TradeMessage) message);
            } else if (message instanceof ExchangeStatusChangeMessage) {
                processExchangeStatusChange((ExchangeStatusChangeMessage)message);
            } else if (message instanceof BestBidOfferMessage) {
                processBBO((BestBidOfferMessage)message);
            } else if (message instanceof L2Message) {
                processL2Message((L2Message)message);
            } else {
                callListeners(message);
            }
        } catch (Throwable e) {
            if(logger != null) {
                logger.onLogEvent(this, Severity.ERROR, e,
                        "LegacyToUniversalConverter: Error while conversion message of type " +
                                message.getClass());
            }
        }
    }

    /**
     * Consumers added later are called after earlier ones for every published package and status
     * message.
     */
    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        consumers.add(consumer);
    }

    /**
     * List.remove drops only the first equal entry, so a consumer added twice needs two removals.
     */
    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        consumers.remove(consumer);
    }

    /**
     * Threshold exposed through the Loggable accessors below; defaults to WARNING.
     */
    private Severity minSeverity = Severity.WARNING;
    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }
    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }
}
