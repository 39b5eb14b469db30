/*
 * Exercises the consolidated book across two exchanges: level-three, level-two and level-one
 * packages, trades, feed status changes, resets, snapshot handling, hidden quotes and copying
 * lists into arrays. Most tests build the book through the book helper, which sends each log call
 * into a shared list as severity and text. They then push packages through update and assert on
 * the printed quotes and levels, the totals and the counters. Several tests depend on the order of
 * calls: a book waiting for a snapshot drops incremental packages until one arrives, and the model
 * seen first decides which packages are accepted later.
 */
package lansaren.quoteflow.orderbook;

import static lansaren.quoteflow.orderbook.BookPackages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.QuoteEnumerateTypeByHide;
import lansaren.quoteflow.orderbook.interfaces.SnapshotDecision;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

import org.junit.jupiter.api.Test;

import rtmath.containers.generated.DecimalLongDecimalLongPair;

class FullOrderBookTest {

    /**
     * JUnit creates a new test instance per test method by default, so log lines never carry over
     * between tests.
     */
    private final List<String> log = new ArrayList<>();

    private FullOrderBook book(OrderBookWaitingSnapshotMode mode) {
        FullOrderBook book = new FullOrderBook("AAPL", mode);
        book.setLogger((sender, severity, e, text) -> log.add(severity + " " + text));
        return book;
    }

    @Test
    void l3PackagesOnTwoExchangesBuildTheConsolidatedBook() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        List<String> changes = new ArrayList<>();
        List<Long> newExchanges = new ArrayList<>();
        book.addOnOrderBookChangedListener((prev, cur) -> changes.add(quotes(prev.getAllAskQuotes()) + " -> " + quotes(cur.getAllAskQuotes())));
        book.addOnNewExchangeBookListener((fb, ex) -> newExchanges.add(ex.getExchangeId()));

        // a1 (size 5) and a3 (size 2) share the 101 level, so it shows 7. The four changes
        // asserted later match these two snapshots, the incremental package and the trade package,
        // one per package.
        book.update(snap(l3(NYSE, "a1", ASK, 101, 5), l3(NYSE, "a2", ASK, 102, 3), l3(NYSE, "a3", ASK, 101, 2),
            l3(NYSE, "b1", BID, 99, 4), l3(NYSE, "b2", BID, 98, 6)));
        book.update(snap(l3(ARCA, "c1", ASK, 100.5, 1), l3(ARCA, "c2", BID, 99, 2)));
        // Each exchange is reported once, when its first package arrives, and in arrival order.
        assertEquals(List.of(NYSE, ARCA), newExchanges);
        assertEquals("100.5x1 101x7 102x3", levels(book.getAllAskLevels()));
        // The bids at 99 from both exchanges add 4 and 2 into 6.
        assertEquals("99x6 98x6", levels(book.getAllBidLevels()));
        assertEquals("100.5x1 101x7", levels(book.getTopLevels(2, ASK)));
        assertEquals(2, book.getTopLevels(2, ASK).size());
        assertEquals("c1@100.5x1 a1@101x5", quotes(book.getTopQuotes(2, ASK)));
        assertEquals("c1", book.getBestAskQuote().getQuoteId().toString());
        assertEquals(d(99), book.getBestBidLevel().getPrice());
        assertEquals(d(7), book.getLevelByPrice(d(101), ASK).getSize());
        // Indexes are zero-based across the merged side: 100.5 is 0, 101 is 1 and 102 is 2.
        assertEquals(2, book.getIndexByPrice(d(102), ASK));
        assertEquals(d(101), book.getPriceByIndex(1, ASK));
        // Six units: c1 gives 1 and a1 gives 5, so the list stops at a1 and never reaches a3.
        assertEquals("c1@100.5x1 a1@101x5", quotes(book.getQuotesForVolume(d(6), ASK)));
        // c1 covers 100.5 of the 200, so a1 is needed for the rest and the list ends with it.
        assertEquals("c1@100.5x1 a1@101x5", quotes(book.getQuotesForMoney(d(200), ASK)));
        DecimalLongDecimalLongPair pair = book.getMoneyForVolume(d(3), ASK, new DecimalLongDecimalLongPair());
        // Three units cost 1 at 100.5 plus 2 at 101, which is 100.5 + 202 = 302.5; the second
        // value is the volume filled.
        assertEquals("302.5 3", str(pair.getFirst()) + " " + str(pair.getSecond()));

        // a4 goes to the front of the 101 level, a5 goes just before a3, a1 shrinks to 4, b2 is
        // replaced at 98 with size 7 and a2 is cancelled.
        book.update(inc(l3(NYSE, "a4", ASK, 101, 1, InsertType.ADD_FRONT, null),
            l3(NYSE, "a5", ASK, 101, 1, InsertType.ADD_BEFORE, "a3"),
            l3u(NYSE, "a1", ASK, QuoteUpdateAction.MODIFY, 101, 4),
            l3u(NYSE, "b2", BID, QuoteUpdateAction.REPLACE, 98, 7),
            l3u(NYSE, "a2", ASK, QuoteUpdateAction.CANCEL, 102, 3)));
        assertEquals("c1@100.5x1 a4@101x1 a1@101x4 a5@101x1 a3@101x2", quotes(book.getAllAskQuotes()));
        assertEquals("b1@99x4 c2@99x2 b2@98x7", quotes(book.getAllBidQuotes()));
        // The trade takes the whole of a4 and 2 of a1.
        book.update(inc(buy(NYSE, 101, 1, "a4"), buy(NYSE, 101, 2, "a1")));
        assertEquals("c1@100.5x1 a1@101x2 a5@101x1 a3@101x2", quotes(book.getAllAskQuotes()));
        assertEquals("a1@101x2 a5@101x1 a3@101x2", quotes(book.getExchange(NYSE).getAllAskQuotes()));
        // The asks left are 1 + 2 + 1 + 2 = 6 and the bids are 4 + 2 + 7 = 13.
        assertEquals(d(6), book.getAskTotalQuantity());
        assertEquals(d(13), book.getBidTotalQuantity());
        // Seven quotes: c1, a1, a5 and a3 on the ask side and b1, c2 and b2 on the bid side.
        assertEquals(7, book.getAllQuotesCount());
        // Nine inserts are the seven snapshot quotes plus a4 and a5. Three updates fit the modify,
        // the replace and the partial trade on a1. Two deletes fit the cancel of a2 and the trade
        // that takes all of a4.
        assertEquals("9 3 2 2", book.getTotalInsertCount() + " " + book.getTotalUpdateCount() + " " + book.getTotalDeleteCount() + " " + book.getSnapshotsCount());
        assertEquals(4, changes.size());
        assertEquals("c1@100.5x1 a4@101x1 a1@101x4 a5@101x1 a3@101x2 -> c1@100.5x1 a1@101x2 a5@101x1 a3@101x2", changes.get(3));
    }

    @Test
    void mistakesTheBookChecksForAreDroppedCountedAndLogged() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        // No snapshot has come yet, so the insert is dropped and not counted, although the
        // exchange book already exists to be asked about.
        book.update(inc(l3(NYSE, "x", ASK, 101, 1)));
        assertTrue(book.getExchange(NYSE).isWaitingForSnapshot());
        assertTrue(book.isEmpty());
        assertEquals(0, book.getTotalInsertCount());

        book.update(snap(l3(NYSE, "a1", ASK, 101, 5)));
        assertFalse(book.getExchange(NYSE).isWaitingForSnapshot());
        // The modify and the cancel of an unknown id and a second insert of a1 each fail once, and
        // a1 keeps its size of 5.
        book.update(inc(l3u(NYSE, "zz", ASK, QuoteUpdateAction.MODIFY, 101, 1),
            l3u(NYSE, "zz", ASK, QuoteUpdateAction.CANCEL, 101, 1), l3(NYSE, "a1", ASK, 101, 1)));
        assertEquals("1 1 1", book.getFailedInsertCount() + " " + book.getFailedUpdateCount() + " " + book.getFailedDeleteCount());
        assertEquals("a1@101x5", quotes(book.getAllAskQuotes()));

        // A trade against an order the book does not hold is warned about with the package time.
        log.clear();
        book.update(inc(buy(NYSE, 101, 1, "nope")));
        assertEquals(1, log.size());
        // The time text is the package's 1000 ms timestamp.
        assertTrue(log.get(0).contains("no quote for trade") && log.get(0).contains("1970-01-01 00:00:01.000"), log.get(0));

        // A package of another model than the inferred one is dropped with one warning.
        book.update(inc(l2(NYSE, 0, ASK, 100, 1)));
        // The level-two entry would have put a 100 ask in front; the book still holds only a1.
        assertEquals("a1@101x5", quotes(book.getAllAskQuotes()));
        // This warning is the second log line, after the trade warning.
        assertTrue(log.get(1).contains("more than one model"), log.get(1));
    }

    @Test
    void vendorSnapshotAfterTradesReconcilesQuotesAtTheirOwnPrices() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        book.update(snap(l3(NYSE, "a1", ASK, 101, 5), l3(NYSE, "a2", ASK, 102, 1), l3(NYSE, "b1", BID, 99, 4), l3(NYSE, "b2", BID, 98, 1)));
        // The trades leave pooled update entries priced at 101 behind.
        book.update(inc(buy(NYSE, 101, 1, "a1")));
        // This snapshot lists a1 at 6 and leaves out a2, resizes b1 to 1 and b2 to 3, and adds n1.
        // The book ends with exactly the snapshot's quotes although the trade had changed a1.
        book.update(snap(l3(NYSE, "a1", ASK, 101, 6), l3(NYSE, "b1", BID, 99, 1), l3(NYSE, "b2", BID, 98, 3), l3(NYSE, "n1", BID, 97, 1)));
        assertEquals("a1@101x6", quotes(book.getAllAskQuotes()));
        assertEquals("b1@99x1 b2@98x3 n1@97x1", quotes(book.getAllBidQuotes()));
        // The bids total 1 + 3 + 1 = 5.
        assertEquals(d(5), book.getBidTotalQuantity());

        // A periodical snapshot is skipped while the exchange is live, yet counted.
        book.update(pkg(PackageType.PERIODICAL_SNAPSHOT, l3(NYSE, "q", ASK, 50, 1)));
        assertEquals("a1@101x6", quotes(book.getAllAskQuotes()));
        // Three snapshots: the two vendor snapshots that were applied and the periodical one that
        // was skipped.
        assertEquals(3, book.getSnapshotsCount());
    }

    @Test
    void l2PackagesAndABrokenFeedRepairedByASnapshot() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        book.update(snap(l2(NYSE, 0, ASK, 101, 5), l2(NYSE, 1, ASK, 102, 3), l2(NYSE, 0, BID, 99, 4), l2(NYSE, 1, BID, 98, 1)));
        // The asks at 101 from both exchanges sum to 5 + 2 = 7, and the other exchange's bid at
        // 100 becomes the best bid.
        book.update(snap(l2(ARCA, 0, ASK, 101, 2), l2(ARCA, 0, BID, 100, 1)));
        assertEquals("101x7 102x3", levels(book.getAllAskLevels()));
        assertEquals("100x1", levels(book.getTopLevels(1, BID)));

        // The insert at level 0 shifts the old ask levels down, so 101 is at level 1 and 102 at
        // level 2 when level 2 is set to 7. The delete at bid level 0 removes 99.
        book.update(inc(l2(NYSE, 0, ASK, 100.5, 1), l2u(NYSE, 2, ASK, BookUpdateAction.UPDATE, 102, 7),
            l2u(NYSE, 0, BID, BookUpdateAction.DELETE, 99, 4)));
        assertEquals("100.5x1 101x7 102x7", levels(book.getAllAskLevels()));
        assertEquals("100x1 98x1", levels(book.getAllBidLevels()));
        // The total is 1 + 7 + 7 = 15, where the 7 at 101 is 5 plus the other exchange's 2.
        assertEquals(d(15), book.getAskTotalQuantity());

        // An update of a level that does not exist is only logged; an unsorted insert breaks the feed.
        book.update(inc(l2u(NYSE, 9, ASK, BookUpdateAction.UPDATE, 102, 7)));
        assertFalse(book.isBrokenFeed(NYSE));
        // An insert of 103 at level 0 would sit above the 100.5 ask, so that side would be out of
        // price order, and the feed is marked broken.
        book.update(inc(l2(NYSE, 0, ASK, 103, 1)));
        assertTrue(book.isBrokenFeed(NYSE));
        // Unlike the live case in the vendor snapshot test, this periodical snapshot is applied.
        // It replaces the exchange's levels outright, so the bid at 98 disappears.
        book.update(pkg(PackageType.PERIODICAL_SNAPSHOT, l2(NYSE, 0, ASK, 101, 5), l2(NYSE, 1, ASK, 102.5, 3), l2(NYSE, 0, BID, 99.5, 2)));
        assertFalse(book.isBrokenFeed(NYSE));
        assertEquals("101x5 102.5x3", levels(book.getExchange(NYSE).getAllAskLevels()));
        assertEquals("100x1 99.5x2", levels(book.getAllBidLevels()));
        // The total is 5 + 3 from this exchange plus 2 at 101 from the other.
        assertEquals(d(10), book.getAskTotalQuantity());
    }

    @Test
    void l1QuotesReplaceEachOtherAndASnapshotWipesTheExchange() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        book.update(inc(l1(NYSE, ASK, 101, 5), l1(NYSE, BID, 99, 4), l1(ARCA, ASK, 100.5, 1)));
        // There is one level-one quote per exchange and side, so this 100x2 ask replaces 101x5
        // rather than joining it.
        book.update(inc(l1(NYSE, ASK, 100, 2)));
        assertEquals("ASK@100x2 ASK@100.5x1", quotes(book.getAllAskQuotes()));
        // The ask total is 2 + 1.
        assertEquals(d(3), book.getAskTotalQuantity());
        // The snapshot empties the exchange first, so its bid 99x4 is gone even though the
        // snapshot carries only an ask.
        book.update(snap(l1(NYSE, ASK, 102, 2)));
        assertEquals("ASK@100.5x1 ASK@102x2", quotes(book.getAllAskQuotes()));
        assertTrue(book.getAllBidQuotes().isEmpty());
    }

    @Test
    void disconnectKeepsOrClearsTheExchangeAndReconnectWaitsForASnapshot() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        book.update(snap(l3(NYSE, "a", ASK, 101, 5)));
        book.update(snap(l3(ARCA, "b", ASK, 102, 5)));
        // With the behaviour in force here, the exchange keeps its quotes during the outage and
        // the insert of a2 is ignored.
        book.update(feed(NYSE, FeedStatus.NOT_AVAILABLE));
        book.update(inc(l3(NYSE, "a2", ASK, 101, 1)));
        assertEquals("a@101x5 b@102x5", quotes(book.getAllAskQuotes()));
        // Coming back makes the exchange wait for a snapshot again, so the next incremental insert
        // is dropped.
        book.update(feed(NYSE, FeedStatus.AVAILABLE));
        assertTrue(book.getExchange(NYSE).isWaitingForSnapshot());
        book.update(inc(l3(NYSE, "a3", ASK, 101, 1)));
        assertEquals("a@101x5 b@102x5", quotes(book.getAllAskQuotes()));
        // The periodical snapshot is applied here because the exchange is waiting for one.
        book.update(pkg(PackageType.PERIODICAL_SNAPSHOT, l3(NYSE, "a", ASK, 101, 4)));
        assertEquals("a@101x4 b@102x5", quotes(book.getAllAskQuotes()));

        // CLEAR_EXCHANGE makes an outage remove the exchange's quotes and its share of the totals.
        book.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
        book.update(feed(NYSE, FeedStatus.NOT_AVAILABLE));
        assertEquals("b@102x5", quotes(book.getAllAskQuotes()));
        assertEquals(d(5), book.getAskTotalQuantity());
        book.update(feed(NYSE, FeedStatus.AVAILABLE));
        book.update(snap(l3(NYSE, "a5", ASK, 100, 1)));
        assertEquals("a5@100x1 b@102x5", quotes(book.getAllAskQuotes()));

        // A book reset empties its exchange at once.
        BookResetEntry reset = new BookResetEntry();
        reset.setExchangeId(ARCA);
        reset.setModelType(DataModelType.LEVEL_THREE);
        // The reset names the level-three model and the second exchange, so only b goes.
        book.update(inc(reset));
        assertEquals("a5@100x1", quotes(book.getAllAskQuotes()));
        assertEquals(d(1), book.getAskTotalQuantity());
    }

    @Test
    void snapshotProcessorDecidesOverTheQuotesASnapshotLeavesOut() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        List<String> calls = new ArrayList<>();
        // The processor is set after this first snapshot, so it sees only the second one.
        book.update(snap(l3(NYSE, "keep", ASK, 100, 1), l3(NYSE, "drop", ASK, 100, 2)));
        book.setSnapshotProcessor(new lansaren.quoteflow.orderbook.interfaces.SnapshotProcessor() {
            public SnapshotDecision onSnapshotStart(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook ob, PackageHeaderInfo phi, BaseEntryInfo e) {
                calls.add("start");
                return SnapshotDecision.APPLY;
            }

            public SnapshotDecision onSnapshotEntry(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook ob, PackageHeaderInfo phi, BaseEntryInfo e, OrderBookQuote q) {
                // The entry is null for a quote the book holds that the snapshot does not carry,
                // and that is how the test tells the two calls apart.
                calls.add(e == null ? "left out " + q.getQuoteId() : "entry");
                // SKIP for a left-out quote keeps it in the book, and APPLY removes it, as happens
                // to drop.
                return e == null && q.getQuoteId().toString().equals("keep") ? SnapshotDecision.SKIP : SnapshotDecision.APPLY;
            }

            public void onSnapshotEnd(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook ob) {
                calls.add("end");
            }
        });
        book.update(snap(l3(NYSE, "new", ASK, 99, 1)));
        // The order is start, then each snapshot entry, then each left-out quote, then end.
        assertEquals(List.of("start", "entry", "left out keep", "left out drop", "end"), calls);
        assertEquals("new@99x1 keep@100x1", quotes(book.getAllAskQuotes()));
    }

    @Test
    void hiddenQuotesLeaveTheTotalsAndAreReportedOnceAPackage() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        List<String> fullBookHidden = new ArrayList<>();
        List<String> exchangeHidden = new ArrayList<>();
        List<Long> hiddenExchanges = new ArrayList<>();
        book.addOnHiddenQuoteChangedListener((fb, q) -> fullBookHidden.add(q.getQuoteId() + "x" + str(q.getSize())));
        book.addOnHiddenExchangeChangedListener((fb, ex) -> hiddenExchanges.add(ex.getExchangeId()));
        book.update(inc(l3(NYSE, "a1", ASK, 101, 5), l3(NYSE, "a2", ASK, 102, 3), l3(NYSE, "b1", BID, 99, 4),
            l3(ARCA, "c1", ASK, 101, 1), l3(ARCA, "c2", BID, 98, 2)));
        lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook nyse = book.getExchange(NYSE);
        nyse.addOnHiddenQuoteChangedListener((ex, q) -> exchangeHidden.add(q.getQuoteId() + "x" + str(q.getSize())));

        // Hiding a1 takes it out of the listed quotes and the level size. The 101 level shows only
        // c1's 1, and the asks total 1 + 3 = 4.
        nyse.getQuoteById("a1").hideQuote();
        assertEquals("c1@101x1 a2@102x3", quotes(book.getAllAskQuotes()));
        assertEquals(d(1), book.getLevelByPrice(d(101), ASK).getSize());
        // The level still counts the hidden quote it holds.
        assertEquals(1, book.getAllAskLevels().getObjectAt(0).getNumberOfHiddenQuotes());
        assertEquals(d(4), book.getAskTotalQuantity());
        // A modify and a replace of the hidden a1 fire the hidden-quote listeners of the book and
        // of the exchange once each, and leave the totals alone.
        book.update(inc(l3u(NYSE, "a1", ASK, QuoteUpdateAction.MODIFY, 101, 4)));
        book.update(inc(l3u(NYSE, "a1", ASK, QuoteUpdateAction.REPLACE, 101, 6)));
        assertEquals(d(4), book.getAskTotalQuantity());
        // The cast reaches the exchange book class of this package; its total is 3 because only a2
        // counts while a1 is hidden.
        assertEquals(d(3), ((ExchangeOrderBook) nyse).getAskTotalQuantity());
        assertEquals(List.of("a1x4", "a1x6"), fullBookHidden);
        assertEquals(List.of("a1x4", "a1x6"), exchangeHidden);
        // In time order with ALL, the replaced a1 comes last and carries the H mark.
        assertEquals("a2@102x3 b1@99x4 c1@101x1 c2@98x2 a1@101x6H", quotes(book.getAllQuotesByTime(QuoteEnumerateTypeByHide.ALL)));
        book.update(inc(l3u(NYSE, "a1", ASK, QuoteUpdateAction.CANCEL, 101, 6)));
        // Cancelling the hidden a1 leaves the total at 4, since a1 was never in it.
        assertEquals(d(4), book.getAskTotalQuantity());

        book.update(inc(l3(NYSE, "a1", ASK, 101, 5)));
        nyse.getQuoteById("a1").hideQuote();
        nyse.getQuoteById("a1").unhideQuote();
        // A new a1 of 5 that is hidden and then unhidden counts again: 4 + 5 = 9.
        assertEquals(d(9), book.getAskTotalQuantity());

        nyse.hideExchange();
        assertTrue(nyse.getIsHidden());
        // Hiding the exchange takes all its quotes out of the consolidated lists.
        assertEquals("c1@101x1", quotes(book.getAllAskQuotes()));
        assertEquals("c2@98x2", quotes(book.getAllBidQuotes()));
        book.update(inc(l3(NYSE, "a9", ASK, 100, 1)));
        // The package for the hidden exchange fires the hidden-exchange listener once.
        assertEquals(List.of(NYSE), hiddenExchanges);
        assertEquals("c1@101x1", quotes(book.getAllAskQuotes()));
        assertEquals("c1@101x1 c2@98x2", quotes(book.getAllQuotesByTime(QuoteEnumerateTypeByHide.UNHIDDEN)));
        assertEquals(d(1), book.getAskTotalQuantity());
        nyse.unhideExchange();
        // Unhiding brings back every quote, including a9, which arrived while the exchange was
        // hidden. The asks total 1 + 1 + 5 + 3 = 10 and the bids 4 + 2 = 6.
        assertEquals("a9@100x1 c1@101x1 a1@101x5 a2@102x3", quotes(book.getAllAskQuotes()));
        assertEquals(d(10), book.getAskTotalQuantity());
        assertEquals(d(6), book.getBidTotalQuantity());
    }

    @Test
    void decreaseOfAHiddenQuoteLeavesItsLevelAlone() {
        // With the model given, the levels listed are the ones kept, not ones summed from quotes.
        FullOrderBook book = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_THREE);
        book.update(snap(l3(NYSE, "a1", BID, 5, 10), l3(NYSE, "a2", BID, 5, 20)));
        book.update(snap(l3(ARCA, "c1", BID, 5, 7)));
        // Hiding a1 leaves the level at 20 + 7 = 27, and modifying a1 to 6 while it is hidden does
        // not change that.
        book.getQuoteById("a1", NYSE).hideQuote();
        book.update(inc(l3u(NYSE, "a1", BID, QuoteUpdateAction.MODIFY, 5, 6)));
        assertEquals("5x27", levels(book.getAllBidLevels()));
        // Unhiding adds back the new size: 27 + 6 = 33.
        book.getQuoteById("a1", NYSE).unhideQuote();
        assertEquals("5x33", levels(book.getAllBidLevels()));
    }

    @Test
    void unhiddenQuoteReturnsToItsPlaceInTimeAfterADecrease() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        book.update(inc(l3(NYSE, "a1", BID, 10, 5), l3(NYSE, "a2", BID, 10, 5)));
        // a1 shrinks to 3 before it is hidden. After unhiding, it lists after a2 in both the
        // exchange and the consolidated time order.
        book.update(inc(l3u(NYSE, "a1", BID, QuoteUpdateAction.MODIFY, 10, 3)));
        book.getQuoteById("a1", NYSE).hideQuote();
        book.getQuoteById("a1", NYSE).unhideQuote();
        assertEquals("a2@10x5 a1@10x3", quotes(book.getExchange(NYSE).getAllQuotesByTime(QuoteEnumerateTypeByHide.UNHIDDEN)));
        assertEquals("a2@10x5 a1@10x3", quotes(book.getAllQuotesByTime(QuoteEnumerateTypeByHide.UNHIDDEN)));
    }

    @Test
    void listsCopyIntoTypedArrays() {
        FullOrderBook book = book(OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        book.update(inc(l3(NYSE, "b1", BID, 99, 4), l3(NYSE, "b2", BID, 98, 2), l3(ARCA, "b3", BID, 99, 1)));
        OrderBookLevel[] levels = book.getAllBidLevels().toArray(new OrderBookLevel[0]);
        // Two levels: 99 merges b1 and b3 across the exchanges, and 98 comes second.
        assertEquals(2, levels.length);
        assertEquals(d(98), levels[1].getPrice());
        OrderBookQuote[] quotes = book.getAllBidQuotes().toArray(new OrderBookQuote[3]);
        // The quotes run b1 and then b3 at 99, followed by b2, so index 1 is b3.
        assertEquals("b3", quotes[1].getQuoteId().toString());
        // A level copied into one used before holds only its own quotes.
        lansaren.quoteflow.orderbook.interfaces.OrderBookLevelMutable copy = levels[1].clone();
        // The clone of the 98 level holds b2, and copying the 99 level over it leaves only b1 and
        // b3.
        levels[0].copyTo(copy);
        assertEquals("b1@99x4 b3@99x1", quotes(copy.getQuotes()));
    }
}
