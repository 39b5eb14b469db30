/*
 * Turns top-of-book (L1) and trade packages for one symbol and exchange into level-two output. It
 * keeps the last ask and bid price and size. After each package with L1 entries, it emits a
 * VENDOR_SNAPSHOT with at most one new L2 entry per side, or two book resets when neither side is
 * known. Trades are copied into a separate INCREMENTAL_UPDATE package. Packages that have any L2
 * or L3 new/update entry, or that are not package headers, go to listeners unchanged. Emitted
 * headers are pooled and cleared as soon as listeners return, and one counter numbers both emitted
 * packages and requested snapshots.
 */
package lansaren.quoteflow.l1l2converter;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.DataProcessor;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.ArrayList;

import rtmath.containers.CharSequenceUtils;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

public class L1L2ConverterExchange implements DataProcessor {

    /**
     * Listeners run in registration order, and each receives both pass-through messages and the
     * pooled output headers.
     */
    private final ArrayList<Consumer<MarketMessageInfo>> onMarketMessageConsumers = new ArrayList<>();

    private LogProcessor logger;
    private Severity minSeverity = Severity.WARNING;

    private final CharSequence symbol;
    private final long exchangeId;
    private final L1L2ConverterPools pools;
    /**
     * Raised once per processed package and once per getL2Snapshot call, so the snapshot and trade
     * packages built from one input carry the same value.
     */
    private long sequenceNo = 0;

    /**
     * Infinity marks a side with no quote: ask starts at +infinity and bid at -infinity.
     * appendSideToSnapshot skips any side whose price is infinite, so an incoming infinite price
     * also hides that side.
     */
    @Decimal
    private long lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
    @Decimal
    private long lastAskSize = Decimal64Utils.ZERO;
    @Decimal
    private long lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
    @Decimal
    private long lastBidSize  = Decimal64Utils.ZERO;

    public L1L2ConverterExchange(CharSequence symbol, long exchangeId, L1L2ConverterPools pools) {
        this.symbol = symbol;
        this.exchangeId = exchangeId;
        this.pools = pools;
    }

    public L1L2ConverterExchange(CharSequence symbol, long exchangeId) {
        this(symbol, exchangeId, new L1L2ConverterPools());
    }

    /**
     * Any failure, including the mixed-exchange check below, is caught and logged as ERROR when a
     * logger is set and is otherwise dropped; the package then yields no output.
     */
    @Override
    public void sendPackage(MarketMessageInfo message) {
        try {
            assert CharSequenceUtils.equals(message.getSymbol(), symbol);

            if (!isL1Data(message)) {
                notifyCallbacks(message);
                return;
            }

            PackageHeaderInfo packageHeader = (PackageHeaderInfo) message;

            // A header with no entries counts as L1 data but is dropped here, with no output and
            // no sequence change.
            if (packageHeader.getEntries().isEmpty()) {
                return;
            }

            long exchangeId = packageHeader.getEntries().get(0).getExchangeId();
            // Checked only when assertions are enabled; the loop below enforces one id per package
            // regardless.
            assert exchangeId == this.exchangeId;

            for (int i = 0; i < packageHeader.getEntries().size(); ++i) {
                // we support only one exchange id in package
                if (packageHeader.getEntries().get(i).getExchangeId() != exchangeId)
                    throw new UnsupportedOperationException("we support only one exchangeId in package");
            }

            internalProcessPackage(packageHeader);

        } catch (Throwable e) {
            if (logger != null)
                logger.onLogEvent(this, Severity.ERROR,e, "Error in L1L2Converter");
        }
    }

    /**
     * Builds a snapshot from stored quotes only. The returned header is the shared pooled object
     * and stays filled until the next processed package or snapshot request clears it, so callers
     * must copy what they need first.
     */
    public PackageHeaderInfo getL2Snapshot(PackageType packageType, InstrumentType instrumentType) {
        ++sequenceNo;
        pools.snapshotHeader.clear();
        pools.snapshotHeader.setPackageType(packageType);
        pools.snapshotHeader.setInstrumentType(instrumentType);
        pools.snapshotHeader.setSymbol(symbol);
        appendSideToSnapshot(QuoteSide.ASK);
        appendSideToSnapshot(QuoteSide.BID);

        // With no side known, the ask and bid book resets describe an empty book instead of
        // sending a package with no entries.
        if (pools.snapshotHeader.getEntries().size() == 0) {
            addBookResetEntryToHeader(pools.snapshotHeader);
        }

        pools.snapshotHeader.setSequenceNumber(sequenceNo);

        return pools.snapshotHeader;
    }

    public PackageHeaderInfo getL2Snapshot() {
        return getL2Snapshot(PackageType.VENDOR_SNAPSHOT, InstrumentType.CUSTOM);
    }

    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onMarketMessageConsumers.add(consumer);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onMarketMessageConsumers.remove(consumer);
    }

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    /**
     * Package-private so the multi-exchange converter can feed packages after its own checks.
     * VENDOR_SNAPSHOT forgets both stored sides before reading entries, so a side absent from the
     * snapshot disappears. PERIODICAL_SNAPSHOT is ignored, with no output and no sequence change.
     */
    void internalProcessPackage(PackageHeaderInfo header)
    {
        try {
            if (header.getPackageType() == PackageType.VENDOR_SNAPSHOT) clear();
            else if (header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) return;
            ++sequenceNo;
            // getL2Snapshot leaves its entries in the pooled header, so it is emptied first.
            pools.snapshotHeader.clear();
            boolean hasL1Entry = false;
            boolean hasTradeEntry = false;

            // Entries that are neither L1 nor trade, such as incoming book resets, are skipped.
            for (int i = 0; i < header.getEntries().size(); ++i) {
                if (header.getEntries().get(i) instanceof L1EntryInfo) {
                    L1EntryInfo entry = (L1EntryInfo) header.getEntries().get(i);
                    processL1Entry(entry);
                    // Set even when processL1Entry ignores an incomplete entry, so the unchanged
                    // snapshot is sent again.
                    hasL1Entry = true;
                } else if (header.getEntries().get(i) instanceof TradeEntry) {
                    TradeEntry tradeEntry = (TradeEntry) header.getEntries().get(i);
                    processTradeEntry(tradeEntry);
                    hasTradeEntry = true;
                }
            }

            // Example: a bid of 99 x 2 is stored, and a package holds an ask L1 entry of 101 x 3
            // and a trade. Listeners get a VENDOR_SNAPSHOT with ask 101 x 3 and bid 99 x 2, then
            // an INCREMENTAL_UPDATE with the trade, both with the same sequence number.
            if (hasL1Entry) {
                pools.snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
                appendSideToSnapshot(QuoteSide.ASK);
                appendSideToSnapshot(QuoteSide.BID);
                if (pools.snapshotHeader.getEntries().size() == 0) {
                    addBookResetEntryToHeader(pools.snapshotHeader);
                }
                initAndSendHeader(pools.snapshotHeader, header);
            }

            if (hasTradeEntry) {
                pools.tradeEntryHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);
                initAndSendHeader(pools.tradeEntryHeader, header);
            }

            // A vendor snapshot with neither kind of entry has already cleared the stored sides,
            // so listeners get book resets rather than nothing.
            if (!hasL1Entry && !hasTradeEntry && header.getPackageType() == PackageType.VENDOR_SNAPSHOT) {
                // if it is empty snapshot
                pools.snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
                addBookResetEntryToHeader(pools.snapshotHeader);
                initAndSendHeader(pools.snapshotHeader, header);
            }

        } catch(Throwable ex) {
            // Logged as ERROR only when a logger is set; otherwise the failure is swallowed.
            if (logger != null)
                logger.onLogEvent(this, Severity.ERROR, ex, "Error in L3L2Converter");
        }
    }

    /**
     * Each listener has its own try block, so one that throws is logged and the rest still receive
     * the message.
     */
    private void notifyCallbacks(MarketMessageInfo messageInfo) {
        for (int i = 0; i < onMarketMessageConsumers.size(); i++) {
            try {
                onMarketMessageConsumers.get(i).accept(messageInfo);
            } catch (Throwable ex) {
                if (logger != null)
                    logger.onLogEvent(this, Severity.ERROR, ex, "Error in L1L2Converter callback");
            }
        }
    }

    /**
     * Copies time, symbol and instrument type from the source package, stamps the current sequence
     * number, and sends only if there are entries. The header is cleared afterwards either way,
     * which is the only place the trade header is emptied.
     */
    private void initAndSendHeader(ExtendedPackageHeader destinationHeader, MarketMessageInfo sourceHeader) {
        destinationHeader.setTimeStampMs(sourceHeader.getTimeStampMs());
        destinationHeader.setSymbol(sourceHeader.getSymbol());
        destinationHeader.setInstrumentType(sourceHeader.getInstrumentType());
        destinationHeader.setSequenceNumber(sequenceNo);
        if (destinationHeader.getEntries().size() > 0) notifyCallbacks(destinationHeader);
        destinationHeader.clear();
    }

    /**
     * Entries lacking side, price or size are ignored, and any side other than ASK updates the
     * bid. Several entries for one side in a package leave only the last one stored.
     */
    private void processL1Entry(L1EntryInfo entry)
    {
        if (!entry.hasSide() || !entry.hasPrice() || !entry.hasSize()) return;

        if (entry.getSide() == QuoteSide.ASK) { //ASK
            lastAskPrice = entry.getPrice();
            lastAskSize = entry.getSize();
        } else {
            lastBidPrice = entry.getPrice();
            lastBidSize = entry.getSize();
        }
    }

    /**
     * A non-header message is not L1 data. A header is L1 data unless some entry is an L2 or L3
     * new/update entry, so an empty header, or one holding only resets or trades, counts as L1.
     */
    private boolean isL1Data(MarketMessageInfo message) {
        if (!(message instanceof PackageHeaderInfo)) return false;

        PackageHeaderInfo messageHeader = (PackageHeaderInfo) message;
        for (int i = 0; i < messageHeader.getEntries().size(); ++i) {
            BaseEntryInfo entry = messageHeader.getEntries().get(i);
            if (entry instanceof L3EntryNewInfo || entry instanceof L3EntryUpdateInfo
                    || entry instanceof L2EntryNewInfo || entry instanceof L2EntryUpdateInfo) {
                return false;
            }
        }
        return true;
    }

    private void processTradeEntry(TradeEntry packageHeaderTradeEntry)
    {
        // Appends to the pooled trade header, which is sent once after the whole entry loop, so
        // every trade in a package goes out together.
        TradeEntry tradeEntry = (TradeEntry) pools.tradeEntryHeader.addNew(EntryType.TRADE);
        tradeEntry.setSide(packageHeaderTradeEntry.getSide());
        tradeEntry.setPrice(packageHeaderTradeEntry.getPrice());
        tradeEntry.setSize(packageHeaderTradeEntry.getSize());
        tradeEntry.setExchangeId(packageHeaderTradeEntry.getExchangeId());
    }

    private void addBookResetEntryToHeader(ExtendedPackageHeader packageHeader) {
        // Both resets use this converter's exchange id and the LEVEL_TWO model.
        BookResetEntry askBookResetEntry =  (BookResetEntry) packageHeader.addNew(EntryType.BOOK_RESET);
        askBookResetEntry.setExchangeId(exchangeId);
        askBookResetEntry.setSide(QuoteSide.ASK);
        askBookResetEntry.setModelType(DataModelType.LEVEL_TWO);

        BookResetEntry bidBookResetEntry =  (BookResetEntry) packageHeader.addNew(EntryType.BOOK_RESET);
        bidBookResetEntry.setExchangeId(exchangeId);
        bidBookResetEntry.setSide(QuoteSide.BID);
        bidBookResetEntry.setModelType(DataModelType.LEVEL_TWO);
    }

    private void appendSideToSnapshot(QuoteSide side) {
        if (side == QuoteSide.ASK) {
            if (!Decimal64Utils.isInfinity(lastAskPrice)) {
                PackageHeaderFillerUtil.addL2EntryNew(pools.snapshotHeader, exchangeId, lastAskPrice, lastAskSize, (short) 0, side, 1);
            }
        } else {
            if (!Decimal64Utils.isInfinity(lastBidPrice)) {
                PackageHeaderFillerUtil.addL2EntryNew(pools.snapshotHeader, exchangeId, lastBidPrice, lastBidSize, (short) 0, side, 1);
            }
        }
    }

    /**
     * Called only for vendor snapshots; it restores the infinite markers so neither side is
     * reported until a new L1 entry arrives.
     */
    private void clear() {
        lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
        lastAskSize = Decimal64Utils.ZERO;
        lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
        lastBidSize  = Decimal64Utils.ZERO;
    }
}
