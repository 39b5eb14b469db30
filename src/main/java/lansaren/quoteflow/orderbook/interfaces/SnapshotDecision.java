/*
 * Answer a SnapshotProcessor gives at snapshot start and per entry: apply or skip.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum SnapshotDecision
{
    APPLY,
    SKIP
};
