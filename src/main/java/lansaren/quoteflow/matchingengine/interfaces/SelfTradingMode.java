/*
 * Two constants selecting whether self trading is prevented or allowed.
 */
package lansaren.quoteflow.matchingengine.interfaces;

public enum SelfTradingMode {
    PREVENT_SELF_TRADING,
    NO_PREVENT_SELF_TRADING
}
