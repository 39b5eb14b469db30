/*
 * Checks SimpleL2Book, which hands out one SimpleL2ExchangeBook per exchange id, fed with
 * universal-format level-two packages. The insert and update builders make level entries; side()
 * prints a side as price x size in the book's level order. The test loads vendor snapshots into
 * two exchanges, then applies inserts, updates and deletes to one of them. It checks the levels,
 * per-price sizes and the rebuilt snapshot, and how later periodical and vendor snapshots are
 * treated.
 */
package lansaren.quoteflow.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectArrayList;

import org.junit.jupiter.api.Test;

class SimpleL2BookTest {
    /**
     * Two exchange ids, so the test can check that books of different exchanges are kept apart.
     */
    private static final long NYSE = 1, ARCA = 2;

    private static long d(double x) {
        return Decimal64Utils.fromDouble(x);
    }

    private static PackageHeader pkg(PackageType type, BaseEntryInfo... entries) {
        PackageHeader h = new PackageHeader();
        h.setSymbol("AAPL");
        h.setTimeStampMs(1000);
        h.setPackageType(type);
        h.setEntries(new ObjectArrayList<>());
        for (BaseEntryInfo e : entries)
            h.getEntries().add(e);
        return h;
    }

    private static L2EntryNew insert(long ex, int level, QuoteSide side, double price, double size) {
        L2EntryNew e = new L2EntryNew();
        e.setExchangeId(ex);
        e.setLevel((short) level);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    /**
     * No exchange id is set here; the exchange book applies these entries by level and side.
     */
    private static L2EntryUpdate update(int level, QuoteSide side, BookUpdateAction action, double price, double size) {
        L2EntryUpdate e = new L2EntryUpdate();
        e.setLevel((short) level);
        e.setSide(side);
        e.setAction(action);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    /**
     * Walks the side in the order getSide returns it; an empty side gives "".
     */
    private static String side(SimpleL2ExchangeBook book, QuoteSide side) {
        StringBuilder sb = new StringBuilder();
        for (SimpleLevel l : book.getSide(side))
            sb.append(sb.length() == 0 ? "" : " ").append(Decimal64Utils.toString(l.price)).append('x').append(Decimal64Utils.toString(l.size));
        return sb.toString();
    }

    @Test
    void exchangeBooksFollowTheirL2Packages() {
        SimpleL2Book book = new SimpleL2Book();
        SimpleL2ExchangeBook nyse = book.getExchange(NYSE);
        nyse.update(pkg(PackageType.VENDOR_SNAPSHOT, insert(NYSE, 0, QuoteSide.ASK, 101, 5), insert(NYSE, 1, QuoteSide.ASK, 103, 3),
            insert(NYSE, 0, QuoteSide.BID, 99, 1), insert(NYSE, 1, QuoteSide.BID, 98, 1)));
        book.getExchange(ARCA).update(pkg(PackageType.VENDOR_SNAPSHOT, insert(ARCA, 0, QuoteSide.ASK, 50, 1)));
        // Inserting an ask at level 1 pushes 103 down to level 2. The bid update at level 1 runs
        // before the delete at level 0, so 98 takes size 6 and then moves up to level 0.
        nyse.update(pkg(PackageType.INCREMENTAL_UPDATE, insert(NYSE, 1, QuoteSide.ASK, 102, 2),
            update(1, QuoteSide.BID, BookUpdateAction.UPDATE, 98, 6), update(0, QuoteSide.BID, BookUpdateAction.DELETE, 99, 1)));
        assertSame(nyse, book.getExchange(NYSE));
        assertEquals("101x5 102x2 103x3", side(nyse, QuoteSide.ASK));
        assertEquals("98x6", side(nyse, QuoteSide.BID));
        assertEquals(d(6), nyse.getSize(d(98), QuoteSide.BID));
        // A price with no level reports zero, not NaN.
        assertEquals(d(0), nyse.getSize(d(99), QuoteSide.BID));
        // An update that moves a level to another price moves its size in the price totals too.
        nyse.update(pkg(PackageType.INCREMENTAL_UPDATE, update(0, QuoteSide.BID, BookUpdateAction.UPDATE, 97, 4)));
        assertEquals("97x4", side(nyse, QuoteSide.BID));
        assertEquals(d(0), nyse.getSize(d(98), QuoteSide.BID));
        assertEquals(d(4), nyse.getSize(d(97), QuoteSide.BID));
        // Restores 98x6 so the snapshot holds three asks and one bid.
        nyse.update(pkg(PackageType.INCREMENTAL_UPDATE, update(0, QuoteSide.BID, BookUpdateAction.UPDATE, 98, 6)));
        assertEquals("50x1", side(book.getExchange(ARCA), QuoteSide.ASK));
        assertEquals(4, nyse.getL2Snapshot().getEntries().size());
        L2EntryNew second = (L2EntryNew) nyse.getL2Snapshot().getEntries().get(1);
        // The snapshot entry at index 1 is ask level 1 and carries the exchange id of the book it
        // came from.
        assertEquals("1 102 2 ASK " + NYSE, second.getLevel() + " " + Decimal64Utils.toString(second.getPrice()) + " "
            + Decimal64Utils.toString(second.getSize()) + " " + second.getSide() + " " + second.getExchangeId());

        // Once initialized, a periodical snapshot is ignored and a vendor snapshot replaces the book.
        nyse.update(pkg(PackageType.PERIODICAL_SNAPSHOT, insert(NYSE, 0, QuoteSide.ASK, 10, 1)));
        assertEquals("101x5 102x2 103x3", side(nyse, QuoteSide.ASK));
        nyse.update(pkg(PackageType.VENDOR_SNAPSHOT, insert(NYSE, 0, QuoteSide.ASK, 101, 1)));
        assertEquals("101x1", side(nyse, QuoteSide.ASK));
        assertEquals(d(1), nyse.getSize(d(101), QuoteSide.ASK));
        assertEquals(d(0), nyse.getSize(d(102), QuoteSide.ASK));
        // The vendor snapshot held no bids, so the old 98 bid is gone from the price totals too.
        assertEquals(d(0), nyse.getSize(d(98), QuoteSide.BID));
    }
}
