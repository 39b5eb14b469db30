/*
 * Two states: the order book is waiting, or not waiting, for a snapshot.
 */
package lansaren.quoteflow.orderbook;

public enum OrderBookWaitingSnapshotMode {
    WAITING_FOR_SNAPSHOT,
    NOT_WAITING_FOR_SNAPSHOT
}
