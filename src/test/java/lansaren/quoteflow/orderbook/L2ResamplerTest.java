/*
 * Drives both resampler kinds through one script and checks what their diff listener receives and
 * what their fixed book shows. Packages passed to process reach the listener and the fixed book
 * only at the next computeDiff. The first test nets several changes to one level, an
 * added-then-deleted level and two trades into one incremental package. The second switches an
 * exchange's feed off and on under CLEAR_EXCHANGE and checks that its updates are dropped until a
 * fresh snapshot.
 */
package lansaren.quoteflow.orderbook;

import static lansaren.quoteflow.orderbook.BookPackages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import org.junit.jupiter.api.Test;

class L2ResamplerTest {

    @Test
    void bothResamplersSendOneNetPackagePerInterval() {
        for (L2BaseResampler resampler : new L2BaseResampler[] {new L2Resampler("AAPL"), new L2SyncResampler("AAPL")}) {
            List<String> diffs = new ArrayList<>();
            // Records each package as its type followed by its entries, each written by the
            // entry's own toString(StringBuilder) and joined by "; ", so a whole package can be
            // compared as one string.
            resampler.addOnDiffComputedListener((prev, cur, pkg) -> {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ((PackageHeaderInfo) pkg).getEntries().size(); i++)
                    ((PackageHeaderInfo) pkg).getEntries().get(i).toString(sb.append(sb.length() == 0 ? "" : "; "));
                diffs.add(((PackageHeaderInfo) pkg).getPackageType() + ": " + sb);
            });

            // An increment before the exchange's snapshot is dropped.
            resampler.process((PackageHeaderInfo) inc(l2(NYSE, 0, ASK, 100, 1)));
            // False here, and false again at the next check even though two packages are sent
            // there, so the return value does not simply say whether the listener was called.
            assertFalse(resampler.computeDiff(1));
            assertTrue(diffs.isEmpty());

            resampler.process((PackageHeaderInfo) snap(l2(NYSE, 0, ASK, 101, 5), l2(NYSE, 1, ASK, 102, 3), l2(NYSE, 0, BID, 99, 4)));
            resampler.process((PackageHeaderInfo) snap(l2(ARCA, 0, ASK, 101, 2), l2(ARCA, 0, BID, 98, 1)));
            assertFalse(resampler.computeDiff(2));
            assertEquals(2, diffs.size());
            // Asks at one price are summed across exchanges: 101 is NYSE's 5 plus ARCA's 2.
            assertEquals("101x7 102x3", levels(resampler.getFixedBook().getAllAskLevels()));

            resampler.process((PackageHeaderInfo) inc(l2u(NYSE, 0, ASK, BookUpdateAction.UPDATE, 101, 6),
                l2u(NYSE, 0, ASK, BookUpdateAction.UPDATE, 101, 7), l2(NYSE, 1, BID, 98.5, 1)));
            resampler.process((PackageHeaderInfo) inc(l2(NYSE, 0, ASK, 100.5, 1), l2u(NYSE, 0, ASK, BookUpdateAction.DELETE, 100.5, 1)));
            resampler.process((PackageHeaderInfo) inc(buy(NYSE, 101, 1, null), buy(NYSE, 101, 2, null),
                l2u(ARCA, 0, BID, BookUpdateAction.DELETE, 98, 1)));
            // Netting, traced: NYSE's ask level 0 goes from 5 to 6 to 7 and is sent once as 7; the
            // ask at 100.5 added and deleted in the same interval is not sent at all; the two buys
            // of 1 and 2 at 101 become one trade of 3, listed first.
            assertTrue(resampler.computeDiff(3));
            assertEquals("INCREMENTAL_UPDATE: TradeEntry exchangeId=" + NYSE + " price=101 side=BUY size=3; "
                + "L2EntryUpdate exchangeId=" + NYSE + " price=101 size=7 level=0 action=UPDATE side=ASK; "
                + "L2EntryNew exchangeId=" + NYSE + " price=98.5 size=1 level=1 side=BID; "
                + "L2EntryUpdate exchangeId=" + ARCA + " price=98 level=0 action=DELETE side=BID", diffs.get(2));
            // 101 is now NYSE's 7 plus ARCA's 2; ARCA's bid at 98 is gone and NYSE's new 98.5
            // shows.
            assertEquals("101x9 102x3", levels(resampler.getFixedBook().getAllAskLevels()));
            assertEquals("99x4 98.5x1", levels(resampler.getFixedBook().getAllBidLevels()));
            assertEquals(3, resampler.getSequenceNumber());
            // Nothing arrived since the last interval, so no package is sent.
            assertFalse(resampler.computeDiff(4));
        }
    }

    @Test
    void feedStatusDropsAnExchangeUntilItIsAvailableAgain() {
        L2Resampler plain = new L2Resampler("AAPL");
        L2SyncResampler sync = new L2SyncResampler("AAPL");
        for (L2BaseResampler resampler : new L2BaseResampler[] {plain, sync}) {
            // The feed-status overload is bound through each resampler's own class.
            Consumer<SecurityFeedStatusMessage> status = resampler == plain ? plain::process : sync::process;
            resampler.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
            resampler.process((PackageHeaderInfo) snap(l2(NYSE, 0, ASK, 20, 10)));
            resampler.computeDiff(1);

            // The update pending when NYSE goes down is cleared, and the one after it dropped.
            resampler.process((PackageHeaderInfo) inc(l2u(NYSE, 0, ASK, BookUpdateAction.UPDATE, 20, 12)));
            status.accept(feed(NYSE, FeedStatus.NOT_AVAILABLE));
            resampler.process((PackageHeaderInfo) inc(l2u(NYSE, 0, ASK, BookUpdateAction.UPDATE, 20, 99)));
            // Neither the update to 12, pending when NYSE went down, nor the update to 99 after it
            // reaches the fixed book, which keeps the 20x10 from the first interval.
            assertFalse(resampler.computeDiff(2));
            assertEquals("20x10", levels(resampler.getFixedBook().getAllAskLevels()));

            status.accept(feed(NYSE, FeedStatus.AVAILABLE));
            // After AVAILABLE a new snapshot is accepted, and its 21x5 replaces the old level at
            // the next interval.
            resampler.process((PackageHeaderInfo) snap(l2(NYSE, 0, ASK, 21, 5)));
            resampler.computeDiff(3);
            assertEquals("21x5", levels(resampler.getFixedBook().getAllAskLevels()));
        }
    }
}
