/*
 * Checks the L2-to-L3 full converter, which turns level books, level increments and trades into a
 * stream of single orders with quote ids. A simulated clock supplies time: tests move it with
 * setTime, and the converter reacts to it for delayed steps such as restoring a level after an
 * unmatched trade. Each test gets a fresh converter, output list and log. listen attaches the
 * logger and a listener that stores package headers as text strings and any other message as the
 * object itself. Exchanges are tracked one by one, with a wait for a first snapshot and a
 * broken-feed state.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import rtmath.containers.AlphanumericUtils;
import rtmath.containers.SimulatedTimeProvider;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class L2L3ConverterFullTest {
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");

    /**
     * Starts at 1000, matching the time stamps of the first packages.
     */
    SimulatedTimeProvider clock = new SimulatedTimeProvider(1000);
    L2L3ConverterFull converter = new L2L3ConverterFull("AAPL", 50, 3, 50, 3, clock);
    List<Object> out = new ArrayList<>();
    List<CharSequence> log = new ArrayList<>();

    @BeforeEach
    void listen() {
        // Each entry is the log text followed by the exception when there is one, so tests can
        // search the message.
        converter.setLogger((sender, severity, e, text) -> log.add(text + (e == null ? "" : " " + e)));
        // Other messages are stored as they are, so pass-through can be checked by equality with
        // the sent object.
        converter.addOnEndTransformationListener(m -> out.add(m instanceof PackageHeader ? text((PackageHeader) m) : m));
    }

    /** Time and entries as "new/MODIFY/CANCEL side price x size id", "trade side price x size", "reset". */
    static String text(PackageHeader h) {
        StringBuilder sb = new StringBuilder("@" + h.getTimeStampMs());
        for (BaseEntryInfo e : h.getEntries()) {
            if (e instanceof L3EntryNew) {
                L3EntryNew n = (L3EntryNew) e;
                // Quote ids of new orders are printed only for ADD_BEFORE inserts, and then as the
                // id the order is placed in front of.
                sb.append(" new ").append(n.getSide()).append(" ").append(num(n.getPrice())).append("x").append(num(n.getSize()))
                        .append(n.getInsertType() == InsertType.ADD_BEFORE ? " before " + n.getInsertBeforeQuoteId() : "");
            } else if (e instanceof L3EntryUpdate) {
                L3EntryUpdate u = (L3EntryUpdate) e;
                sb.append(" ").append(u.getAction()).append(" ").append(u.getSide()).append(" ").append(num(u.getPrice()))
                        .append("x").append(num(u.getSize())).append(" id ").append(u.getQuoteId());
            } else if (e instanceof TradeEntry) {
                TradeEntry t = (TradeEntry) e;
                // Trades print the aggressor side with price and size.
                sb.append(" trade ").append(t.getSide()).append(" ").append(num(t.getPrice())).append("x").append(num(t.getSize()));
            } else if (e instanceof BookResetEntry) {
                sb.append(" reset");
            } else {
                // Any entry type not matched above, such as an L1 entry, prints as "other".
                sb.append(" other");
            }
        }
        return sb.toString();
    }

    static String num(long d) {
        return Decimal64Utils.toString(d);
    }

    static long d(String s) {
        return Decimal64Utils.parse(s);
    }

    static ExtendedPackageHeader pkg(PackageType type, long time) {
        ExtendedPackageHeader h = new ExtendedPackageHeader();
        h.setSymbol("AAPL");
        h.setPackageType(type);
        h.setTimeStampMs(time);
        return h;
    }

    /**
     * Builds a three-level book: asks 101x5 at level 0 and 102x7 at level 1, and bid 99x4 at level
     * 0. In the outputs these become quote ids 0, 1 and 2, in that order.
     */
    static ExtendedPackageHeader snapshot(long time) {
        ExtendedPackageHeader s = pkg(PackageType.VENDOR_SNAPSHOT, time);
        PackageHeaderFillerUtil.addL2EntryNew(s, NYSE, d("101"), d("5"), (short) 0, QuoteSide.ASK, 1);
        PackageHeaderFillerUtil.addL2EntryNew(s, NYSE, d("102"), d("7"), (short) 1, QuoteSide.ASK, 1);
        PackageHeaderFillerUtil.addL2EntryNew(s, NYSE, d("99"), d("4"), (short) 0, QuoteSide.BID, 1);
        return s;
    }

    static ExtendedPackageHeader update(long time, String price, String size, QuoteSide side, BookUpdateAction action) {
        ExtendedPackageHeader h = pkg(PackageType.INCREMENTAL_UPDATE, time);
        // Always changes level 0 of the NYSE book.
        PackageHeaderFillerUtil.addL2EntryUpdate(h, NYSE, d(price), d(size), (short) 0, side, action, 1);
        return h;
    }

    static ExtendedPackageHeader trade(long time, String price, String size, AggressorSide side) {
        ExtendedPackageHeader h = pkg(PackageType.INCREMENTAL_UPDATE, time);
        TradeEntry t = h.addNew(EntryType.TRADE);
        t.setExchangeId(NYSE);
        t.setPrice(d(price));
        t.setSize(d(size));
        t.setSide(side);
        return h;
    }

    @Test
    void l2SnapshotIncrementsAndTradesBecomeOrderByOrderStream() {
        // Each level of the snapshot becomes one new order.
        converter.sendPackage(snapshot(1000));
        clock.setTime(1010);
        ExtendedPackageHeader increment = update(1010, "101", "3", QuoteSide.ASK, BookUpdateAction.UPDATE);
        PackageHeaderFillerUtil.addL2EntryNew(increment, NYSE, d("99.5"), d("1"), (short) 0, QuoteSide.BID, 1);
        // The ask falling from 5 to 3 becomes a MODIFY of order 0, the one made for 101x5, while
        // the new bid level becomes a new order.
        converter.sendPackage(increment);
        // The trade matches the earlier decrease of 2 at 101: the cancelled quote is put back
        // ahead of the resting one and traded.
        clock.setTime(1020);
        converter.sendPackage(trade(1020, "101", "2", AggressorSide.BUY));
        // An unmatched trade is filled at once, and when its window runs out on the clock the
        // level is restored.
        clock.setTime(1030);
        // No decrease at 102 came before this trade, so it goes out alone and order 1 is left
        // untouched.
        converter.sendPackage(trade(1030, "102", "3", AggressorSide.BUY));
        // Moving the clock alone, with no package sent, makes the converter emit the restoring
        // order stamped 1081.
        clock.setTime(1100);

        // The order put back at 101 keeps stamp 1000 and is emitted just ahead of its trade.
        assertEquals(List.of(
                "@1000 new ASK 101x5 new ASK 102x7 new BID 99x4",
                "@1010 MODIFY ASK 101x3 id 0 new BID 99.5x1",
                "@1000 new ASK 101x2 before 0",
                "@1020 trade BUY 101x2",
                "@1030 trade BUY 102x3",
                "@1081 new ASK 102x3"), out);
    }

    @Test
    void incrementsWaitForSnapshotAndOtherMessagesPassThrough() {
        // Before any snapshot the increment is held back and nothing is output.
        converter.sendPackage(update(1000, "101", "3", QuoteSide.ASK, BookUpdateAction.UPDATE));
        assertTrue(out.isEmpty());
        ExtendedPackageHeader l1 = pkg(PackageType.INCREMENTAL_UPDATE, 1000);
        PackageHeaderFillerUtil.addL1Entry(l1, NYSE, d("1"), d("1"), QuoteSide.BID);
        // L1 entries are not converted, so the package comes out with one "other" entry.
        converter.sendPackage(l1);
        SecurityFeedStatusMessage status = new SecurityFeedStatusMessage();
        status.setSymbol("AAPL");
        status.setExchangeId(ARCA);
        status.setStatus(FeedStatus.NOT_AVAILABLE);
        // The status for ARCA passes through as the same object.
        converter.sendPackage(status);
        assertEquals(List.of("@1000 other", status), out);

        // A package without entries is rejected and logged.
        converter.sendPackage(pkg(PackageType.VENDOR_SNAPSHOT, 1000));
        // Rejecting the empty snapshot adds exactly one log line.
        assertEquals(1, log.size());
        assertTrue(log.get(0).toString().contains("at least one entry"), log.get(0).toString());
    }

    @Test
    void brokenOrDisconnectedExchangeDropsIncrementsUntilNextSnapshot() {
        converter.sendPackage(snapshot(1000));
        out.clear();
        // A price of 50 at ask level 0 does not fit the held 101, so NYSE is marked broken.
        converter.sendPackage(update(1000, "50", "3", QuoteSide.ASK, BookUpdateAction.UPDATE));
        assertTrue(converter.isBrokenFeed(NYSE));
        // While the feed is broken, even a fitting increment gives no output.
        converter.sendPackage(update(1000, "101", "3", QuoteSide.ASK, BookUpdateAction.UPDATE));
        assertTrue(out.isEmpty());
        // This book equals the held one: the snapshot clears the broken state and emits nothing,
        // which is why out still holds only the MODIFY below.
        converter.sendPackage(snapshot(1000));
        assertFalse(converter.isBrokenFeed(NYSE));
        converter.sendPackage(update(1000, "101", "3", QuoteSide.ASK, BookUpdateAction.UPDATE));
        assertEquals(List.of("@1000 MODIFY ASK 101x3 id 0"), out);

        SecurityFeedStatusMessage status = new SecurityFeedStatusMessage();
        status.setSymbol("AAPL");
        status.setExchangeId(NYSE);
        status.setStatus(FeedStatus.NOT_AVAILABLE);
        converter.sendPackage(status);
        status.setStatus(FeedStatus.AVAILABLE);
        // The same message object is reused, first as NOT_AVAILABLE and then as AVAILABLE.
        converter.sendPackage(status);
        out.clear();
        converter.sendPackage(update(1000, "101", "2", QuoteSide.ASK, BookUpdateAction.UPDATE));
        assertTrue(out.isEmpty(), "after reconnecting the exchange waits for a snapshot");
        converter.sendPackage(snapshot(1000));
        // The snapshot is compared with the held book, which still has 101x3, so only the missing
        // 2 at 101 goes out, as a new order; the other levels were kept through the disconnect.
        assertEquals(List.of("@1000 new ASK 101x2"), out);
    }

    @Test
    void snapshotThatFailsTheCheckIsReplayedAndIncrementsGoOn() {
        // Equal ask prices that are not next to each other in the snapshot fail the level check.
        ExtendedPackageHeader odd = pkg(PackageType.VENDOR_SNAPSHOT, 1000);
        PackageHeaderFillerUtil.addL2EntryNew(odd, NYSE, d("101"), d("5"), (short) 0, QuoteSide.ASK, 1);
        PackageHeaderFillerUtil.addL2EntryNew(odd, NYSE, d("99"), d("4"), (short) 0, QuoteSide.BID, 1);
        PackageHeaderFillerUtil.addL2EntryNew(odd, NYSE, d("101"), d("2"), (short) 1, QuoteSide.ASK, 1);
        converter.sendPackage(odd);
        // The second output resets the book, and the third replays it with the two 101 asks
        // grouped ahead of the bid.
        assertTrue(out.get(1).toString().endsWith(" reset"), out.toString());
        assertEquals("@1000 new ASK 101x5 new ASK 101x2 new BID 99x4", out.get(2));
        out.clear();
        converter.sendPackage(update(1010, "101", "3", QuoteSide.ASK, BookUpdateAction.UPDATE));
        // After the replay, increments apply to the replayed orders again, and the change at 101
        // comes out as a cancel of order 4.
        assertEquals(List.of("@1010 CANCEL ASK 101x0 id 4"), out);
    }

    @Test
    void fixedDepthDeletesHiddenLevelOutOfViewLongerThanWindow() {
        // With these settings the test shows two levels per side kept in view, and a hidden level
        // removed once it has been out of view longer than 100.
        converter.setFixedDepth(true);
        converter.setDepth(2);
        converter.setFixedDepthWindow(100);
        converter.sendPackage(snapshot(1000));
        clock.setTime(1010);
        ExtendedPackageHeader push = pkg(PackageType.INCREMENTAL_UPDATE, 1010);
        PackageHeaderFillerUtil.addL2EntryUpdate(push, NYSE, d("102"), d("0"), (short) 1, QuoteSide.ASK, BookUpdateAction.DELETE, 1);
        PackageHeaderFillerUtil.addL2EntryNew(push, NYSE, d("100.5"), d("1"), (short) 0, QuoteSide.ASK, 1);
        // With depth 2, deleting 102 at level 1 while 100.5 arrives is taken as 102 leaving view,
        // so its order 1 is not cancelled yet.
        converter.sendPackage(push);
        out.clear();
        clock.setTime(1200);
        // At 1200, 190 after the push and so past the 100 window, the hidden order is cancelled
        // first, stamped with this package's time, before the bid change.
        converter.sendPackage(update(1200, "99", "3", QuoteSide.BID, BookUpdateAction.UPDATE));
        assertEquals(List.of("@1200 CANCEL ASK 102x0 id 1", "@1200 MODIFY BID 99x3 id 2"), out);
    }
}
