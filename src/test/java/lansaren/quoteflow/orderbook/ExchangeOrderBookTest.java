/*
 * Checks the per-exchange view of a full order book built from level-three quotes on two
 * exchanges. The view lists only its own quotes and levels, and fires its change listener only for
 * packages that touch its exchange. It also writes L2 and L3 snapshots, and the L3 snapshot is
 * replayed into a new book to show that it rebuilds the same quotes.
 */
package lansaren.quoteflow.orderbook;

import static lansaren.quoteflow.orderbook.BookPackages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

import org.junit.jupiter.api.Test;

class ExchangeOrderBookTest {

    @Test
    void exchangeBookAnswersForItsOwnQuotesAndWritesSnapshotsThatReplay() {
        FullOrderBook book = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        // The id a1 exists on both exchanges with different sizes; lookups are per exchange, so
        // each view finds its own a1.
        book.update(inc(l3(NYSE, "a1", ASK, 101, 5), l3(NYSE, "a2", ASK, 102, 3), l3(NYSE, "b1", BID, 99, 4),
            l3(ARCA, "a1", ASK, 100, 1), l3(ARCA, "c2", BID, 98, 2)));
        ExchangeOrderBook nyse = book.getExchange(NYSE);
        List<String> changes = new ArrayList<>();
        // The listener records the ask quotes of the earlier and the later state, so the test sees
        // both sides of a change.
        nyse.addOnOrderBookChangedListener((prev, cur) -> changes.add(quotes(prev.getAllAskQuotes()) + " -> " + quotes(cur.getAllAskQuotes())));

        assertEquals("a1@101x5 a2@102x3", quotes(nyse.getAllAskQuotes()));
        assertEquals("101x5 102x3", levels(nyse.getAllAskLevels()));
        assertEquals(d(99), nyse.getBestBidLevel().getPrice());
        assertEquals(d(5), nyse.getQuoteById("a1").getSize());
        assertEquals(d(1), book.getExchange(ARCA).getQuoteById("a1").getSize());
        assertNull(nyse.getQuoteById("c2"));
        assertSame(book, nyse.getFullBook());

        // A new ask at 100.5 sorts ahead of 101, so a3 leads in the later state.
        book.update(inc(l3(NYSE, "a3", ASK, 100.5, 2)));
        assertEquals(List.of("a1@101x5 a2@102x3 -> a3@100.5x2 a1@101x5 a2@102x3"), changes);
        book.update(inc(l3(ARCA, "c3", BID, 97, 1)));
        // There is still one change, because that package touched only the other exchange.
        assertEquals(1, changes.size());

        PackageHeaderInfo l2 = nyse.getL2Snapshot();
        assertEquals(PackageType.VENDOR_SNAPSHOT, l2.getPackageType());
        // Four entries: the three ask levels 100.5, 101 and 102 and the bid level 99. Index 1 is
        // the ask at level 1, which is 101 with size 5.
        assertEquals(4, l2.getEntries().size());
        L2EntryNew second = (L2EntryNew) l2.getEntries().get(1);
        assertEquals("1 101 5", second.getLevel() + " " + str(second.getPrice()) + " " + str(second.getSize()));

        FullOrderBook copy = new FullOrderBook("AAPL");
        copy.update((MarketMessageInfo) nyse.getL3Snapshot());
        // The replayed quotes keep the same order, with a3 in front.
        assertEquals("a3@100.5x2 a1@101x5 a2@102x3", quotes(copy.getAllAskQuotes()));
        assertEquals("b1@99x4", quotes(copy.getExchange(NYSE).getAllBidQuotes()));
    }
}
