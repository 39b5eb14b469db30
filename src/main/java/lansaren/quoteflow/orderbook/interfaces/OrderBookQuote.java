package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BinaryAsciiString;

/**
 * Basic quote object. Note that it contains statics only.
 */
public interface OrderBookQuote {
    @Decimal
    long getPrice();
    
    @Decimal
    long getSize();
    
    long getTime();
    /**
     * getTime is when the quote was added. This is when it last changed.
     */
    long getLastUpdateTime();
    
    long getExchangeId();
    BinaryAsciiString getParticipantId();
    QuoteSide getQuoteSide();
    OrderBookQuoteType getQuoteType();
    
    /**
     * Ids are unique only within one exchange, so FullBook looks quotes up by id together with
     * exchange id.
     */
    BinaryAsciiString getQuoteId();
            
    boolean getIsHidden();
        
    UpdateType getLastPackageUpdateType();
    
    long getNumberOfOrders();
    
    /**
     * Returns the extension bound to the quote.
     *  
     * @param id extension id. See {@link FullBook#associateCustomData(OrderBookExtensionProcessor)}.
     * @return associated extension. This object is not interpreted by the order book.
     */
    Object getExtension(int id);
    
    /**
     * Sets the extension data.
     * 
     * @param id extension id. See {@link FullBook#associateCustomData(OrderBookExtensionProcessor)}.
     * @param extension extension object. This object is not interpreted by the order book.
     */
    void setExtension(int id, Object extension);
    
    /**
     * Back reference to the owning exchange book, which answers getIsHidden for the whole
     * exchange.
     */
    ExchangeOrderBook getExchangeOrderBook();
      
    /**
     * Changes are reported through the hidden-quote listeners of the exchange book and full book.
     */
    void hideQuote();
    void unhideQuote();

    /**
     * Copy the quote to the mutable representation passed as an argument
     */
    void copyTo(OrderBookQuoteMutable quoteCopy);

    /**
     * clone allocates a new mutable copy. copyTo fills a caller-owned one.
     */
    OrderBookQuoteMutable clone();

    /**
     * Performs deep equality by comparing all fields
     */
    boolean equals(OrderBookQuote quote);
}
