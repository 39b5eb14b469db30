/*
 * Snapshot callbacks for one exchange book, installed through FullBook.setSnapshotProcessor; the
 * start and per-entry calls each return a SnapshotDecision, while onSnapshotEnd returns nothing.
 */
package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

public interface SnapshotProcessor {
    SnapshotDecision onSnapshotStart(ExchangeOrderBook orderBook, PackageHeaderInfo phi, BaseEntryInfo snapBasic);
    SnapshotDecision onSnapshotEntry(ExchangeOrderBook orderBook, PackageHeaderInfo phi, BaseEntryInfo snapBasic, OrderBookQuote quote);
    void onSnapshotEnd(ExchangeOrderBook orderBook);
}
