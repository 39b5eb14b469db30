/*
 * Checks that a diff computed between two books turns the earlier book into the later one once it
 * is applied to the earlier book. The check runs twice. First it uses simple L2 books filled by
 * vendor snapshots, then full order books filled by incremental level packages, and each diff is
 * fed back into the earlier book before its contents are asserted.
 */
package lansaren.quoteflow.orderbook;

import static lansaren.quoteflow.orderbook.BookPackages.*;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.quoteflow.utils.SimpleL2Book;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import org.junit.jupiter.api.Test;

class DiffProcessorTest {

    @Test
    void diffTurnsThePreviousStateIntoTheCurrentOne() {
        SimpleL2Book previous = new SimpleL2Book();
        SimpleL2Book current = new SimpleL2Book();
        // The earlier asks are 100x1 101x2 103x3. The later asks drop 100, resize 101 to 5, add
        // 102 and keep 103; on the bid side 99 shrinks from 4 to 1 and 98x6 is new.
        previous.getExchange(NYSE).update((PackageHeaderInfo) snap(l2(NYSE, 0, ASK, 100, 1), l2(NYSE, 1, ASK, 101, 2), l2(NYSE, 2, ASK, 103, 3), l2(NYSE, 0, BID, 99, 4)));
        current.getExchange(NYSE).update((PackageHeaderInfo) snap(l2(NYSE, 0, ASK, 101, 5), l2(NYSE, 1, ASK, 102, 2), l2(NYSE, 2, ASK, 103, 3),
            l2(NYSE, 0, BID, 99, 1), l2(NYSE, 1, BID, 98, 6)));
        DiffProcessor diff = new DiffProcessor("AAPL");
        // The last argument becomes the diff's timestamp, as the next assertion checks.
        diff.computeDiff(previous, current, NYSE, 5);
        assertEquals(5, diff.getLastDiff().getTimeStampMs());
        // Five is the number of prices that differ: ask 100 removed, 101 resized, 102 added, bid
        // 99 resized and 98 added, while 103x3 is the same in both.
        assertEquals(5, diff.getLastDiff().getEntries().size());
        previous.getExchange(NYSE).update(diff.getLastDiff());
        assertEquals(current.getExchange(NYSE).getSide(ASK).size(), previous.getExchange(NYSE).getSide(ASK).size());
        assertEquals(d(5), previous.getExchange(NYSE).getSize(d(101), ASK));
        // A price that is gone reads back as size 0.
        assertEquals(d(0), previous.getExchange(NYSE).getSize(d(100), ASK));
        assertEquals(d(6), previous.getExchange(NYSE).getSize(d(98), BID));

        FullOrderBook before = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        FullOrderBook after = new FullOrderBook("AAPL", OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        before.update(inc(l2(NYSE, 0, ASK, 100, 1), l2(NYSE, 1, ASK, 101, 2), l2(NYSE, 0, BID, 99, 4)));
        after.update(inc(l2(NYSE, 0, ASK, 101, 3), l2(NYSE, 0, BID, 99, 4), l2(NYSE, 1, BID, 98, 4)));
        diff.computeDiff(before, after, NYSE, 7, ParticipantIdDecisionMode.NOT_SAVE);
        // Three prices differ here: ask 100 is gone, ask 101 grows from 2 to 3 and bid 98 is new,
        // while bid 99x4 is unchanged.
        assertEquals(3, diff.getLastDiff().getEntries().size());
        // The cast picks the update(MarketMessageInfo) overload, the same one the feed packages go
        // through.
        before.update((MarketMessageInfo) diff.getLastDiff());
        assertEquals("101x3", levels(before.getAllAskLevels()));
        assertEquals("99x4 98x4", levels(before.getAllBidLevels()));
    }
}
