/*
 * Checks how an extension processor registered with FullOrderBook.associateCustomData follows each
 * L3 quote. The book calls onQuoteCreated, onQuoteUpdated and onQuoteRemoved with the quote, and
 * the processor keeps its value in the quote's extension slot under the id returned at
 * registration. The book is built not to wait for a snapshot, so increments apply at once. One
 * test traces a quote through create, modify, copy and cancel; the other checks that a new quote
 * does not inherit a removed quote's value.
 */
package lansaren.quoteflow.orderbook;

import static lansaren.quoteflow.orderbook.BookPackages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import lansaren.quoteflow.orderbook.interfaces.OrderBookExtensionProcessor;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteMutable;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import org.junit.jupiter.api.Test;

class OrderBookCustomDataTest {

    @Test
    void extensionProcessorKeepsDataOnEachQuoteThroughItsLife() {
        FullOrderBook book = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        List<String> calls = new ArrayList<>();
        // Builds a history per quote: "n" plus the size on creation, then " u" plus the new size
        // on each update, read from data[id], which holds the quote's current value for this
        // processor.
        int first = book.associateCustomData(new OrderBookExtensionProcessor() {
            public void onQuoteCreated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
                q.setExtension(id, "n" + str(q.getSize()));
            }

            public void onQuoteUpdated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
                q.setExtension(id, data[id] + " u" + str(q.getSize()));
            }

            public void onQuoteRemoved(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
                calls.add("removed " + q.getQuoteId() + "x" + str(q.getSize()) + " " + q.getExtension(id));
            }
        });
        int second = book.associateCustomData(new OrderBookExtensionProcessor() {
            public void onQuoteCreated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
                q.setExtension(id, "second");
            }

            public void onQuoteUpdated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
            }

            public void onQuoteRemoved(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
            }
        });
        // Ids are handed out in registration order, starting at 0.
        assertEquals("0 1", first + " " + second);

        // The same quote id on two exchanges gives two separate quotes, each with its own
        // extensions.
        book.update(inc(l3(NYSE, "a1", ASK, 101, 5), l3(ARCA, "a1", ASK, 102, 3)));
        // Both MODIFY and REPLACE reach onQuoteUpdated: NYSE goes from 5 to 4 and ARCA from 3 to
        // 9.
        book.update(inc(l3u(NYSE, "a1", ASK, QuoteUpdateAction.MODIFY, 101, 4), l3u(ARCA, "a1", ASK, QuoteUpdateAction.REPLACE, 102, 9)));
        OrderBookQuote nyse = book.getQuoteById("a1", NYSE);
        assertEquals("n5 u4", nyse.getExtension(first));
        assertEquals("n3 u9", book.getQuoteById("a1", ARCA).getExtension(first));
        // Each processor's slot is separate, so the second value sits beside the first untouched.
        assertEquals("second", nyse.getExtension(second));

        // A copy carries the extensions, and a later copy or set replaces them.
        OrderBookQuoteMutable copy = nyse.clone();
        assertEquals("n5 u4", copy.getExtension(first));
        // copyTo then overwrites the copy's extensions with the source's current ones.
        nyse.setExtension(second, "changed");
        nyse.copyTo(copy);
        assertEquals("changed", copy.getExtension(second));
        copy.setExtension(second, "mine");
        assertEquals("mine", copy.getExtension(second));

        // The cancel calls onQuoteRemoved while the quote still has its last size of 4 and its
        // extension, and only then does the quote leave the book.
        book.update(inc(l3u(NYSE, "a1", ASK, QuoteUpdateAction.CANCEL, 101, 4)));
        assertEquals(List.of("removed a1x4 n5 u4"), calls);
        assertNull(book.getQuoteById("a1", NYSE));
    }

    @Test
    void quoteInAReusedContainerStartsWithoutData() {
        FullOrderBook book = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        int id = book.associateCustomData(new OrderBookExtensionProcessor() {
            public void onQuoteCreated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
                if (q.getQuoteSide() == BID)
                    q.setExtension(id, "bid-mark");
            }

            public void onQuoteUpdated(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
            }

            public void onQuoteRemoved(OrderBookQuote q, PackageHeaderInfo phi, BaseEntryInfo e, Object[] data, int id) {
            }
        });
        // q2 is a bid and gets the mark; after its cancel, the ask q4 gets nothing from the
        // processor, so the null proves that no value left by q2 carries into it.
        book.update(inc(l3(NYSE, "q2", BID, 99, 1)));
        book.update(inc(l3u(NYSE, "q2", BID, QuoteUpdateAction.CANCEL, 99, 1)));
        book.update(inc(l3(NYSE, "q4", ASK, 101, 1)));
        assertNull(book.getQuoteById("q4", NYSE).getExtension(id));
    }
}
