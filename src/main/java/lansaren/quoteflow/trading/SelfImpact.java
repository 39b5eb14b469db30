/*
 * Tells routing whether the user's own quotes may be chosen.
 */
package lansaren.quoteflow.trading;

public enum SelfImpact {
    SELF_IMPACT, NO_SELF_IMPACT;
}
