// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): how long an order stays active.
package lansaren.timebase.api.messages.trade;

public enum TimeInForce {
    DAY,
    GOOD_TILL_CANCEL,
    IMMEDIATE_OR_CANCEL,
    FILL_OR_KILL,
    GOOD_TILL_DATE
}
