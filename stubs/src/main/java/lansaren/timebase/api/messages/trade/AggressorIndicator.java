// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): whether the order of a trade took or provided liquidity.
package lansaren.timebase.api.messages.trade;

public enum AggressorIndicator {
    ORDER_INITIATOR_IS_AGGRESSOR,
    ORDER_INITIATOR_IS_PASSIVE
}
