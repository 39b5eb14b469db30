package lansaren.quoteflow.trading;

/**
 * Chooses how simulated orders are filled against the order book.
 */
public enum ExecutionMode {

    /**
     * Fill depends only on the status of the orderbook, orders are not inserted into the order book.
     * Partial fill possible. In this mode depending on the size of your order you may be executed at prices that have never been in the order book.
     */
    PESSIMISTIC,
    /**
     * Fill your order within only one step if there is matching quote on the other side of the order book, from the moment the order hits the exchange
     */
    OPTIMISTIC
}
