package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.generated.DecimalLongDecimalLongPair;

/**
 * Represents higher level order book view without price levels.
 */
public interface QuoteBook {
    OrderBookQuote getBestAskQuote();
    OrderBookQuote getBestBidQuote();
    OrderBookQuote getBestQuote(QuoteSide quoteSide);

    OrderBookList<OrderBookQuote> getTopQuotes(int number, QuoteSide quoteSide);

    /**
     * Returns list of quotes that cover certain amount of money.
     * 
     * @param moneyRange - money size dfp decimal
     * @param orderSide - QuoteSide that wants to buy 
     * @return Book for given money range     
     */
    OrderBookList<OrderBookQuote> getQuotesForMoney(@Decimal long moneyRange, QuoteSide orderSide);
    /**
     * Volume counterpart of getQuotesForMoney, with the same side convention.
     */
    OrderBookList<OrderBookQuote> getQuotesForVolume(@Decimal long volume, QuoteSide orderSide);
        
    OrderBookList<OrderBookQuote> getAllAskQuotes();
    OrderBookList<OrderBookQuote> getAllBidQuotes();
    OrderBookList<OrderBookQuote> getAllQuotes(QuoteSide side);
    /**
     * Fills a caller-supplied out pair, so one pair can be reused across calls without allocating.
     */
    DecimalLongDecimalLongPair getMoneyForVolume(@Decimal long booksize, QuoteSide quoteSide, DecimalLongDecimalLongPair out);
    DecimalLongDecimalLongPair getVolumeForMoney(@Decimal long eligibleMoney, QuoteSide quoteSide, DecimalLongDecimalLongPair out);
    /**
     * Also declared by AggregateBook, so a class implementing both provides one isEmpty for both
     * views.
     */
    boolean isEmpty();
    
}
