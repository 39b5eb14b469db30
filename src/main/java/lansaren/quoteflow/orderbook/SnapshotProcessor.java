/*
 * Decides whether a snapshot package is applied to an exchange book. The decision for the whole
 * snapshot is made at its start, every entry is then accepted, and the end does nothing.
 */
package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.SnapshotDecision;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

/**
 * Default implementation of SnapshotProcessor interface.
 * Applies a snapshot if it is a vendor snapshot or the book is cleared, broken or waiting for a snapshot;
 * otherwise skips it.
 */
public class SnapshotProcessor implements lansaren.quoteflow.orderbook.interfaces.SnapshotProcessor {

    @Override
    public SnapshotDecision onSnapshotStart(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeBook,
                                            PackageHeaderInfo startMessage, BaseEntryInfo entry) {
        // A vendor snapshot short-circuits before any cast. In every other case the book must be
        // the package's ExchangeOrderBook, or the cast fails.
        if (startMessage.getPackageType() == PackageType.VENDOR_SNAPSHOT || ((ExchangeOrderBook) exchangeBook).isCleared ||
                ((ExchangeOrderBook) exchangeBook).isBroken || ((ExchangeOrderBook) exchangeBook).isWaitingForSnapshot) {
            return SnapshotDecision.APPLY;
        }

        return SnapshotDecision.SKIP;
    }

    @Override
    public SnapshotDecision onSnapshotEntry(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeBook, PackageHeaderInfo message,
                                            BaseEntryInfo entry,
                                            lansaren.quoteflow.orderbook.interfaces.OrderBookQuote quote) {
        // Entries are never filtered one by one; SKIP comes only from onSnapshotStart.
        return SnapshotDecision.APPLY;
    }

    /**
     * Keeps no per-snapshot state, so there is nothing to finish here.
     */
    @Override
    public void onSnapshotEnd(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeBook) {

    }
}
