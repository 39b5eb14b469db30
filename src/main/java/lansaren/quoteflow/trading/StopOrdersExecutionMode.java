/*
 * Lists the ways a triggered stop order can pick its execution price.
 */
package lansaren.quoteflow.trading;

public enum StopOrdersExecutionMode {
    EXECUTE_BY_TRADE_PRICE,
    EXECUTE_BY_OPPOSITE_SIDE_PRICE,
    EXECUTE_BY_SAME_SIDE_PRICE,
    EXECUTE_BY_SAME_SIDE_OR_TRADE_PRICE
}
