package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BufferedLinkedList;

/**
 * One price on one side of the book. Iterating the level walks its quotes.
 */
public interface OrderBookLevel extends Iterable<OrderBookQuote> {
    /** 
     * Returns QuoteSide enum value that defines type of a given price level.
     *
     * @return QuoteSide.BID if the level is placed in bid side, otherwise - QuoteSide.ASK
     */
    QuoteSide getSide();

    boolean getIsChanged();
    
    @Decimal
    long getPrice();
    
    @Decimal
    long getSize();
    
    /**
     * A level can hold hidden quotes without being hidden itself. See getNumberOfHiddenQuotes for
     * the count.
     */
    boolean getIsHidden();
    
    /**
     * Returns number of quotes that were hidden in exchange books and should not be visible in venues and 
     * brokers. 
     * ( 0 - if no exchanges hidden
     *   container size, if all exchanges hedden
     *   some value in other case)
     * @return Number of hidden quotes
     */
    int getNumberOfHiddenQuotes();
    
    /**
     * Counts orders, which can differ from the number of quotes in the level.
     */
    long getNumberOfOrders();

    BufferedLinkedList<OrderBookQuote> getQuotes();

    /**
     * Copy the level to the mutable representation passed as an argument
     */
    void copyTo(OrderBookLevelMutable levelCopy);
    
    /**
     * clone allocates a new mutable copy. copyTo fills one the caller owns, so it can be reused.
     */
    OrderBookLevelMutable clone();
    
    /**
     * Performs deep equality by comparing all fields including list of quotes
     * @param level Object to compare to
     * @return Is two objects equal
     */
    boolean equals(OrderBookLevel level);
}
