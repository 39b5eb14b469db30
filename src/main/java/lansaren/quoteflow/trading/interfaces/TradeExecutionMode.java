package lansaren.quoteflow.trading.interfaces;

/** How on-exchange orders will interact with market quotes */
public enum TradeExecutionMode {
    /**
     * our orders will be matched by market orders first, then market quote will be emulated, and after that our orders are matched
     * with market quote to check if they can be executed too.
     */
    OUR_ORDERS_BEFORE_MARKET_QUOTE,
    /**
     * Market quote will be processed first and our orders will be left on the book to check if they can be executed later
     */
    OUR_ORDERS_AFTER_MARKET_QUOTE
}
