/*
 * Kinds of book change: insert, delete, size decrease or increase, exchange clear, trade.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum OrderBookAction {        
    INSERT,
    DELETE,
    DECREASE,
    INCREASE,
    CLEAR_EXCHANGE,
    TRADE
}
