/*
 * Two choices: don't save participant ids, or save them from snapshots.
 */
package lansaren.quoteflow.orderbook;

public enum ParticipantIdDecisionMode {
    NOT_SAVE, SAVE_FROM_SNAPSHOT
}
