package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.interfaces.BiConsumer;

/*
* Keeps track of every Quote list for given exchange. Controls if exchange is excluded from the total book.
 */
public interface ExchangeOrderBook extends QuoteBook, AggregateBook, OrderBookDebug {
    /**
     * True while this exchange book waits for a snapshot before its quotes are usable.
     */
    boolean isWaitingForSnapshot();        

    /**
     * If exchange is hidden no quotes from such exchagne would go to main order book
     * @return True if exchange hidden
     */
    boolean getIsHidden();

    CharSequence getSymbol();
    /**
     * The same id is used by FullBook.getExchange and FullBook.getQuoteById to find this book.
     */
    long getExchangeId();

    /**
     * Returns Full book this Exchange Book belongs to
     */
    FullBook getFullBook();
    
    /* Manipulations */
    /**
     * Hides this exchange so that its quotes are not included into order book
     */
    void hideExchange();

    /**
     * Unhides this exchange so that its quotes are included into order book
     */
    void unhideExchange();

    /*Searchers */
    OrderBookQuote getQuoteById(CharSequence quoteId);
    MarketMessageInfo getLastMessage();

    // Snapshots
    PackageHeaderInfo getL2Snapshot();
    /**
     * Snapshots come in two depths, L2 by level and L3 by quote, each as a package header.
     */
    PackageHeaderInfo getL3Snapshot();
    
    /* EVENTS */        
    void addOnOrderBookChangedListener(BiConsumer<ExchangeOrderBook,ExchangeOrderBook> listener);        
    /**
     * Fires for quote hide changes within this exchange only.
     */
    void addOnHiddenQuoteChangedListener(BiConsumer<ExchangeOrderBook,OrderBookQuote> listener);

    /**
     * Pass the same listener instance that was given to the matching add method.
     */
    void removeOnOrderBookChangedListener(BiConsumer<ExchangeOrderBook,ExchangeOrderBook> listener);
    void removeOnHiddenQuoteChangedListener(BiConsumer<ExchangeOrderBook,OrderBookQuote> listener);
}
