/*
 * Three possible results of matching an aggressor order: matched, or stopped by self-trading or by
 * balance.
 */
package lansaren.quoteflow.matchingengine;

public enum AggressorMatchStatus {
    MATCHED, SELF_TRADING, NOT_ENOUGH_BALANCE
}
