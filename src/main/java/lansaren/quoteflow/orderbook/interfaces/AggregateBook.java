/*
 * Read-only view of an order book grouped into price levels on each side: best level, top N
 * levels, lookup by price, and full side lists. Prices are decimal-encoded longs, and the index
 * and price lookups convert between a level's position on its side and its price.
 */
package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

public interface AggregateBook {        
    OrderBookLevel getBestAskLevel();
    OrderBookLevel getBestBidLevel();
    OrderBookLevel getBestLevel(QuoteSide quoteSide);
    OrderBookList<OrderBookLevel> getTopLevels(int number, QuoteSide quoteSide);
    OrderBookLevel getLevelByPrice(@Decimal long price, QuoteSide quoteSide);

    OrderBookList<OrderBookLevel> getAllAskLevels();    
    OrderBookList<OrderBookLevel> getAllBidLevels();

    /**
     Returns all levels for QuoteSide
     @param side QuoteSide.BID or QuoteSide.ASK
     @return List of levels
     */
    OrderBookList<OrderBookLevel> getAllLevels(QuoteSide side);

    int getIndexByPrice(@Decimal long price, QuoteSide quoteSide);        
    @Decimal
    long getPriceByIndex(int index, QuoteSide quoteSide);

    boolean isEmpty();    
}
