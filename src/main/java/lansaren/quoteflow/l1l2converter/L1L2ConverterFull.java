/*
 * Spreads L1 and trade packages for one symbol across one L1L2ConverterExchange per exchange id,
 * each created on first use and kept in a hash map keyed by that id. Packages with L2 or L3
 * new/update entries, or that are not package headers, go straight to this object's listeners. L1
 * packages are checked for a single exchange id and then handed to that exchange's converter,
 * whose output is forwarded to the same listeners. All per-exchange converters share one pools
 * object, so every emitted or snapshot header is one of the same two objects.
 */
package lansaren.quoteflow.l1l2converter;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.DataProcessor;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

import java.util.ArrayList;

import rtmath.containers.CharSequenceUtils;
import rtmath.containers.generated.LongToObjHashMap;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

public class L1L2ConverterFull implements DataProcessor {

    private final CharSequence symbol;
    private LogProcessor logger;
    private Severity minSeverity = Severity.WARNING;

    private final ArrayList<Consumer<MarketMessageInfo>> onMarketMessageConsumers = new ArrayList<>();
    private final LongToObjHashMap<L1L2ConverterExchange> exchangeConverters = new LongToObjHashMap<>(null);
    private final L1L2ConverterPools pools;

    public L1L2ConverterFull(CharSequence symbol) {
        this.symbol = symbol;
        this.pools = new L1L2ConverterPools();
    }

    public L1L2ConverterFull(CharSequence symbol, L1L2ConverterPools pools) {
        this.symbol = symbol;
        this.pools = pools;
    }


    /**
     * Nothing here is caught: a package mixing exchange ids throws UnsupportedOperationException
     * to the caller. Failures inside an exchange converter's processing are logged by that
     * converter.
     */
    @Override
    public void sendPackage(MarketMessageInfo message) {
        assert CharSequenceUtils.equals(message.getSymbol(), symbol);

        // packages with L2 or L3 entries are passed through unchanged
        if (!isL1Data(message)) {
            notifyCallbacks(message);
            return;
        }

        PackageHeaderInfo packageHeader = (PackageHeaderInfo) message;

        // Empty headers are dropped before any converter is created.
        if (packageHeader.getEntries().size() == 0) {
            return;
        }

        long exchangeId = packageHeader.getEntries().get(0).getExchangeId();

        for (int i = 0; i < packageHeader.getEntries().size(); ++i) {
            // we support only one exchange id in package
            if (packageHeader.getEntries().get(i).getExchangeId() != exchangeId)
                throw new UnsupportedOperationException("we support only one exchangeId in package");
        }

        // Calling internalProcessPackage directly skips the exchange converter's own checks, which
        // were already made above.
        L1L2ConverterExchange exchangeConverter = getExchange(exchangeId);
        exchangeConverter.internalProcessPackage(packageHeader);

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
     * An unseen exchange id creates its converter, whose snapshot is then two book resets. The
     * result is the shared pooled header, overwritten by the next package on any exchange.
     */
    public PackageHeaderInfo getL2Snapshot(long exchangeId) {
        L1L2ConverterExchange exchangeConverter = getExchange(exchangeId);
        return exchangeConverter.getL2Snapshot();
    }

    public PackageHeaderInfo getL2Snapshot(long exchangeId, PackageType packageType, InstrumentType instrumentType) {
        L1L2ConverterExchange exchangeConverter = getExchange(exchangeId);
        return exchangeConverter.getL2Snapshot(packageType, instrumentType);
    }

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
     * The code treats an index equal to getReservedSpace() as a newly reserved slot and fills it
     * with the key and a new converter. Logger and severity are copied once at creation, so later
     * setter calls reach only converters created afterwards.
     */
    private L1L2ConverterExchange getExchange(long exchangeId) {
        long index = exchangeConverters.locateOrReserve(exchangeId);
        L1L2ConverterExchange exchangeConverter;
        if (index == exchangeConverters.getReservedSpace()) {
            exchangeConverter = new L1L2ConverterExchange(symbol, exchangeId, pools);
            // Routes this exchange's output into the combined listener list, so adding or removing
            // a listener here affects all exchanges.
            exchangeConverter.addOnEndTransformationListener(message -> notifyCallbacks(message));
            exchangeConverter.setLogger(logger);
            exchangeConverter.setMinimalSeverityToLog(minSeverity);

            exchangeConverters.setKeyAt(index, exchangeId);
            exchangeConverters.setValueAt(index, exchangeConverter);
        } else {
            exchangeConverter = exchangeConverters.getValueAt(index);
        }
        return exchangeConverter;
    }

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
}
