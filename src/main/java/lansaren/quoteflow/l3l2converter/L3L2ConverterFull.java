/*
 * Routes market messages for one symbol. Messages that are not package headers go straight to the
 * registered listeners. Package headers go to a per-exchange converter chosen by the exchange id
 * of their entries. Each converter is created on first use. It takes the shared L2 book, pools,
 * depth settings, reduce type, logger and minimal severity from this object, and its output goes
 * back through the same listener list. Those settings are copied when the converter is created, so
 * call setLogger and setMinimalSeverityToLog before the first package for an exchange arrives.
 */
package lansaren.quoteflow.l3l2converter;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.DataProcessor;
import lansaren.quoteflow.l3l2converter.interfaces.L3ReduceType;
import lansaren.quoteflow.utils.SimpleL2Book;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.util.ArrayList;

import rtmath.containers.CharSequenceUtils;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

public class L3L2ConverterFull implements DataProcessor{

    /**
     * Per-exchange converters keyed by exchange id; entries are added only by getExchange.
     */
    private LongToObjectHashMap<L3L2ConverterExchange> exchanges = new LongToObjectHashMap<>();

    private ArrayList<Consumer<MarketMessageInfo>> onMarketMessageConsumers = new ArrayList<>();

    /**
     * One book for all exchanges; each converter receives the entry book.getExchange returns for
     * its id.
     */
    private SimpleL2Book book;

    private LogProcessor logger;

    private boolean isFixedDepth = false;

    private int depth;

    private CharSequence symbol;

    private L3ReduceType conversionType;

    private L3L2ConverterPools pools;

    /**
     * The book draws its levels from pools.simpleLevelMemoryManager, so converters built with the
     * same pools object share those allocators.
     */
    public L3L2ConverterFull(CharSequence symbol, boolean isFixedDepth, int depth, L3ReduceType conversionType, L3L2ConverterPools pools){
        this.symbol = symbol;
        this.isFixedDepth = isFixedDepth;
        this.depth = depth;
        this.conversionType = conversionType;
        this.pools = pools;
        this.book = new SimpleL2Book(pools.simpleLevelMemoryManager);
    }

    /**
     * Builds a fresh pool set used by this converter alone.
     */
    public L3L2ConverterFull(CharSequence symbol, boolean isFixedDepth, int depth, L3ReduceType conversionType){
        this(symbol, isFixedDepth, depth, conversionType, new L3L2ConverterPools());
    }

    /**
     * Defaults to a depth of 10 with isFixedDepth false.
     */
    public L3L2ConverterFull(CharSequence symbol, L3ReduceType conversionType){
        this(symbol, false, 10, conversionType);
    }

    public L3L2ConverterFull(CharSequence symbol){
        this(symbol, false, 10, L3ReduceType.L2);
    }

    public L3L2ConverterFull(CharSequence symbol, boolean isFixedDepth, int depth){
        this(symbol, isFixedDepth, depth, L3ReduceType.L2);
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    /**
     * Goes through getExchange, so asking for an exchange not seen before also creates and
     * registers its converter.
     */
    public PackageHeaderInfo getL2Snapshot(long exchangeId){
        return getExchange(exchangeId).getL2Snapshot();
    }

    public PackageHeaderInfo getL2Snapshot(long exchangeId, PackageType packageType, InstrumentType instrumentType){
        return getExchange(exchangeId).getL2Snapshot(packageType, instrumentType);
    }

    /**
     * Listeners run in registration order. A throwable from one is logged when a logger is set,
     * and is dropped silently otherwise, so the remaining listeners still run.
     */
    private void notifyCallbacks(final MarketMessageInfo messageInfo){
        for (int i = 0; i < onMarketMessageConsumers.size(); i++) {
            try{
                onMarketMessageConsumers.get(i).accept(messageInfo);
            }catch (Throwable e){
                if (logger != null){
                    logger.onLogEvent(this, Severity.ERROR, e, "Error in L3L2Converter callback");
                }
            }
        }
    }

    private L3L2ConverterExchange getExchange(long exchangeId){
        L3L2ConverterExchange exchange = exchanges.get(exchangeId, null);
        if (exchange == null){
            exchange = new L3L2ConverterExchange();
            // Output is sent through notifyCallbacks rather than to a copied list, so listeners
            // added to this object later still receive it.
            exchange.addOnEndTransformationListener(message -> notifyCallbacks(message));
            exchange.exchangeOrderBook = book.getExchange(exchangeId);
            exchange.converterFull = this;
            exchange.exchangeId = exchangeId;
            // These values are copied at creation; later setter calls on this object do not reach
            // converters that already exist.
            exchange.logger = logger;
            exchange.minSeverity = minSeverity;
            exchange.isFixedDepth = isFixedDepth;
            exchange.depth = depth;
            exchange.symbol = symbol;
            exchange.conversionType = conversionType;
            exchange.pools = pools;
            exchanges.put(exchangeId, exchange);
        }
        return exchange;
    }

    @Override
    public void sendPackage(MarketMessageInfo message){
        // Checked only when assertions are enabled.
        assert (CharSequenceUtils.equals(message.getSymbol(), symbol));
        if (!(message instanceof  PackageHeaderInfo)){
            notifyCallbacks(message);
            return;
        }
        PackageHeaderInfo packageHeader = (PackageHeaderInfo)message;
        // An empty package is dropped without notifying anyone.
        if (packageHeader.getEntries().size() == 0){
            return;
        }
        // The first entry's exchange id defines the package. Any entry with another id throws
        // before getExchange runs, so a mixed package creates and changes nothing.
        long exchangeId = packageHeader.getEntries().get(0).getExchangeId();
        for (int i = 0; i < packageHeader.getEntries().size(); i++) {
            if (packageHeader.getEntries().get(i).getExchangeId() != exchangeId) {
                throw new UnsupportedOperationException("we support only one exchangeId in package");
            }
        }
        L3L2ConverterExchange exchangeConverter = getExchange(exchangeId);
        exchangeConverter.internalProcessPackage(packageHeader);
    }

    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer){
        this.onMarketMessageConsumers.add(consumer);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer){
        // ArrayList.remove uses equals, which for lambdas is identity, so the same instance that
        // was added must be passed.
        this.onMarketMessageConsumers.remove(consumer);
    }

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Default is WARNING; it is handed to each exchange converter when that converter is created.
     */
    Severity minSeverity = Severity.WARNING;

    public void setMinimalSeverityToLog(Severity minSeverity){
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog(){
        return minSeverity;
    }
}
