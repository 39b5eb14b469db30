package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.MarketMessageInfo;

import rtmath.containers.interfaces.BiConsumer;
import rtmath.containers.interfaces.ListReadOnly;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Loggable;

/**
 * Keeps track of every register exchange
 */
public interface FullBook extends ListReadOnly<ExchangeOrderBook>, AggregateBook, QuoteBook, OrderBookDebug, Loggable
{

    CharSequence    getSymbol();

    /*Searchers */
    ExchangeOrderBook  getExchange(long id);

    /**
     * Single entry point for market data. Routing to exchange books happens behind it.
     */
    void update(MarketMessageInfo marketMessageInfo);

    /**
     * Quote ids are looked up together with the exchange id, since each exchange book keeps its
     * own ids.
     */
    OrderBookQuote getQuoteById(CharSequence quoteId, long exchangeId);
        
    /**
     * Consulted at snapshot start and at each entry to apply or skip, then told when the snapshot
     * ends.
     */
    void setSnapshotProcessor(SnapshotProcessor snapshotProcessor);    
    /*Loggable*/
    void setLogger(LogProcessor logger);
    
    /* EVENTS */
    void addOnOrderBookChangedListener(BiConsumer<FullBook,FullBook> listener);
    void removeOnOrderBookChangedListener(BiConsumer<FullBook,FullBook> listener);
    
    //On excange and quote hidden state change
    void addOnHiddenQuoteChangedListener(BiConsumer<FullBook,OrderBookQuote> listener);
    void removeOnHiddenQuoteChangedListener(BiConsumer<FullBook,OrderBookQuote> listener);
    
    /**
     * Fires when an exchange book is hidden or unhidden, changing what reaches the combined book.
     */
    void addOnHiddenExchangeChangedListener(BiConsumer<FullBook,ExchangeOrderBook> listener);
    void removeOnHiddenExchangeChangedListener(BiConsumer<FullBook,ExchangeOrderBook> listener);

    /**
     * Fires when a new exchange book is added, so listeners can subscribe to its own events.
     */
    void addOnNewExchangeBookListener(BiConsumer<FullBook,ExchangeOrderBook> listener);
    void removeOnNewExchangeBookListener(BiConsumer<FullBook,ExchangeOrderBook> listener);
        
    /**
     * Register an extension processor, allowing to specify a set of additional user-defined fileds
     * to be associated with every quote of the order book.
     * 
     * @param proc extansion facility object to add
     * @return id of the extension fields of this type. See also {@link OrderBookQuote#getExtension(int)}.
     */
    int associateCustomData(OrderBookExtensionProcessor proc);
}
