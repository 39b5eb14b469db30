/*
 * Checks the L3-to-L2 converters, which add up order-by-order books per exchange into price
 * levels. Depending on L3ReduceType they emit L2 level changes, L1 best quotes or both. Tests
 * build packages of L3 new and update entries with add and change, send them through sendPackage,
 * and compare the listener output rendered by text. The full converter keeps one book per exchange
 * id and throws on packages that mix exchanges, while the exchange converter serves one exchange
 * and logs such packages. getL2Snapshot rebuilds a level snapshot from the held book.
 */
package lansaren.quoteflow.l3l2converter;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.UniversalToLegacyConverter;
import lansaren.quoteflow.l3l2converter.interfaces.L3ReduceType;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.*;
import lansaren.timebase.api.messages.universal.*;
import org.junit.jupiter.api.Test;
import rtmath.containers.AlphanumericUtils;
import rtmath.containers.BinaryAsciiString;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class L3L2ConverterTest {
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");

    /** Package type and entries as "new/UPDATE/DELETE side level price x size", "L1 ...", "trade", "reset". */
    static String text(MarketMessageInfo m) {
        // The cast means only package headers may be passed in, so the third test sends other
        // messages around it.
        PackageHeaderInfo h = (PackageHeaderInfo) m;
        StringBuilder sb = new StringBuilder(String.valueOf(h.getPackageType()));
        for (BaseEntryInfo e : h.getEntries()) {
            if (e instanceof L2EntryNew) {
                L2EntryNew n = (L2EntryNew) e;
                // Side and level are joined, so "BID1" is the second bid level.
                sb.append(" new ").append(n.getSide()).append(n.getLevel()).append(" ").append(num(n.getPrice())).append("x").append(num(n.getSize()));
            } else if (e instanceof L2EntryUpdate) {
                L2EntryUpdate u = (L2EntryUpdate) e;
                sb.append(" ").append(u.getAction()).append(" ").append(u.getSide()).append(u.getLevel()).append(" ").append(num(u.getPrice())).append("x").append(num(u.getSize()));
            } else if (e instanceof L1Entry) {
                L1Entry l = (L1Entry) e;
                sb.append(" L1 ").append(l.getSide()).append(" ").append(num(l.getPrice())).append("x").append(num(l.getSize()));
            } else if (e instanceof TradeEntry) {
                sb.append(" trade ").append(num(((TradeEntry) e).getPrice()));
            } else if (e instanceof BookResetEntry) {
                sb.append(" reset ").append(((BookResetEntry) e).getSide());
            }
        }
        // Entries of any other type add nothing to the line.
        return sb.toString();
    }

    static String num(long d) {
        return Decimal64Utils.toString(d);
    }

    static long d(String s) {
        return Decimal64Utils.parse(s);
    }

    static BinaryAsciiString id(String s) {
        // Quote ids and the ids named by trades are given as BinaryAsciiString.
        return new BinaryAsciiString().assign(s);
    }

    static ExtendedPackageHeader pkg(PackageType type) {
        ExtendedPackageHeader h = new ExtendedPackageHeader();
        h.setSymbol("AAPL");
        h.setPackageType(type);
        return h;
    }

    static ExtendedPackageHeader add(ExtendedPackageHeader h, long exchange, String quoteId, QuoteSide side, String price, String size) {
        // Each order is added with ADD_BACK. Returning h lets one package collect several orders
        // or be sent at once.
        PackageHeaderFillerUtil.addL3EntryNew(h, d(price), exchange, id(quoteId), side, d(size), 1, InsertType.ADD_BACK);
        return h;
    }

    static ExtendedPackageHeader change(long exchange, String quoteId, QuoteSide side, String price, String size, QuoteUpdateAction action) {
        ExtendedPackageHeader h = pkg(PackageType.INCREMENTAL_UPDATE);
        // Holds one L3 update naming the order by quote id, in a new incremental package.
        PackageHeaderFillerUtil.addL3EntryUpdate(h, id(quoteId), exchange, d(price), d(size), side, action);
        return h;
    }

    @Test
    void l3OrdersReduceToL2AndL1PerExchange() {
        // With L1_AND_L2, each input yields an L2 package followed by a separate L1 package.
        L3L2ConverterFull converter = new L3L2ConverterFull("AAPL", L3ReduceType.L1_AND_L2);
        List<String> out = new ArrayList<>();
        converter.addOnEndTransformationListener(m -> out.add(text(m)));

        ExtendedPackageHeader snapshot = pkg(PackageType.VENDOR_SNAPSHOT);
        add(snapshot, NYSE, "a1", QuoteSide.ASK, "101", "5");
        add(snapshot, NYSE, "a2", QuoteSide.ASK, "101", "2");
        add(snapshot, NYSE, "b1", QuoteSide.BID, "99", "4");
        // a1 and a2 rest at 101, so the ask level shows their sum, 5 + 2 = 7.
        converter.sendPackage(snapshot);
        // 100 is better than 101, so the new order opens ask level 0, and its L1 package lists
        // only the ask, the side that changed.
        converter.sendPackage(add(pkg(PackageType.INCREMENTAL_UPDATE), NYSE, "a3", QuoteSide.ASK, "100", "1"));
        converter.sendPackage(change(NYSE, "b1", QuoteSide.BID, "99", "3", QuoteUpdateAction.MODIFY));
        ExtendedPackageHeader trade = pkg(PackageType.INCREMENTAL_UPDATE);
        // The trade names a3 and takes its whole size of 1.
        PackageHeaderFillerUtil.addTradeEntry(trade, d("100"), d("1"), NYSE, id("a3"), id(""), AggressorSide.BUY);
        // The trade and the removal of level 100 share one package, and L1 falls back to 101x7.
        converter.sendPackage(trade);
        // Cancelling a1 takes 5 from 7, leaving 101x2.
        converter.sendPackage(change(NYSE, "a1", QuoteSide.ASK, "101", "0", QuoteUpdateAction.CANCEL));
        // ARCA has its own book, so its first bid sits at level 0 there, whatever NYSE holds.
        converter.sendPackage(add(pkg(PackageType.INCREMENTAL_UPDATE), ARCA, "x1", QuoteSide.BID, "98", "2"));

        assertEquals(List.of(
                "VENDOR_SNAPSHOT new ASK0 101x7 new BID0 99x4",
                "INCREMENTAL_UPDATE L1 ASK 101x7 L1 BID 99x4",
                "INCREMENTAL_UPDATE new ASK0 100x1",
                "INCREMENTAL_UPDATE L1 ASK 100x1",
                "INCREMENTAL_UPDATE UPDATE BID0 99x3",
                "INCREMENTAL_UPDATE L1 BID 99x3",
                "INCREMENTAL_UPDATE trade 100 DELETE ASK0 100x0",
                "INCREMENTAL_UPDATE L1 ASK 101x7",
                "INCREMENTAL_UPDATE UPDATE ASK0 101x2",
                "INCREMENTAL_UPDATE L1 ASK 101x2",
                "INCREMENTAL_UPDATE new BID0 98x2",
                "INCREMENTAL_UPDATE L1 BID 98x2"), out);
        assertEquals("VENDOR_SNAPSHOT new ASK0 101x2 new BID0 99x3", text(converter.getL2Snapshot(NYSE)));
        // An exchange never seen gives resets of both sides, with the requested package type.
        assertEquals("PERIODICAL_SNAPSHOT reset ASK reset BID",
                text(converter.getL2Snapshot(AlphanumericUtils.fromString("BATS"), PackageType.PERIODICAL_SNAPSHOT, null)));
    }

    @Test
    void l1OutputIsIncrementalSoLegacyBboLeavesUnchangedSideUnset() {
        // With L1 only, no L2 entries are sent.
        L3L2ConverterExchange exchange = new L3L2ConverterExchange("AAPL", NYSE, L3ReduceType.L1);
        UniversalToLegacyConverter legacy = new UniversalToLegacyConverter();
        List<String> out = new ArrayList<>();
        exchange.addOnEndTransformationListener(m -> out.add(text(m)));
        // The second listener feeds each output into the legacy converter, which turns it into
        // BestBidOfferMessage objects.
        exchange.addOnEndTransformationListener(legacy::sendPackage);
        List<BestBidOfferMessage> bbo = new ArrayList<>();
        legacy.addOnEndTransformationListener(m -> bbo.add((BestBidOfferMessage) m));

        ExtendedPackageHeader first = pkg(PackageType.INCREMENTAL_UPDATE);
        add(first, NYSE, "a1", QuoteSide.ASK, "101", "5");
        add(first, NYSE, "b1", QuoteSide.BID, "99", "4");
        exchange.sendPackage(first);
        exchange.sendPackage(change(NYSE, "a1", QuoteSide.ASK, "101", "3", QuoteUpdateAction.MODIFY));
        // The modify changes only the ask, so the second package holds just the ask entry.
        assertEquals(List.of("INCREMENTAL_UPDATE L1 ASK 101x5 L1 BID 99x4", "INCREMENTAL_UPDATE L1 ASK 101x3"), out);
        assertEquals(3.0, bbo.get(1).getOfferSize());
        // Because the L1 output is incremental, the legacy message sets only the offer size and
        // leaves the bid size unset.
        assertFalse(bbo.get(1).hasBidSize(), "the unchanged bid must not read as an empty side");

        // A vendor snapshot also gives an incremental L1 package.
        out.clear();
        exchange.sendPackage(add(pkg(PackageType.VENDOR_SNAPSHOT), NYSE, "b2", QuoteSide.BID, "98", "1"));
        // The snapshot holds only a bid, so the ask side is reported as price Infinity and size 0,
        // and the output type is still INCREMENTAL_UPDATE.
        assertEquals(List.of("INCREMENTAL_UPDATE L1 ASK Infinityx0 L1 BID 98x1"), out);
    }

    @Test
    void fixedDepthReduceTypesSnapshotsAndRejectedPackages() {
        // The output below shows two visible levels per side with these arguments.
        L3L2ConverterExchange l2 = new L3L2ConverterExchange("AAPL", NYSE, true, 2);
        List<Object> out = new ArrayList<>();
        List<Throwable> log = new ArrayList<>();
        l2.setLogger((sender, severity, e, t) -> log.add(e));
        l2.addOnEndTransformationListener(m -> out.add(m instanceof PackageHeaderInfo ? text(m) : m));

        ExtendedPackageHeader book = pkg(PackageType.INCREMENTAL_UPDATE);
        add(book, NYSE, "b1", QuoteSide.BID, "10", "1");
        add(book, NYSE, "b2", QuoteSide.BID, "9", "1");
        add(book, NYSE, "b3", QuoteSide.BID, "8", "1");
        // Only 10 and 9 are emitted, and 8 stays hidden beyond the two shown levels.
        l2.sendPackage(book);
        // A new level inside the window pushes the last visible one out, and a deleted visible
        // level lets the first hidden one in.
        l2.sendPackage(add(pkg(PackageType.INCREMENTAL_UPDATE), NYSE, "b4", QuoteSide.BID, "9.5", "2"));
        // Deleting level 0 moves 9.5 up without its own entry and brings the hidden 9 back in as
        // the new level 1.
        l2.sendPackage(change(NYSE, "b1", QuoteSide.BID, "10", "0", QuoteUpdateAction.CANCEL));
        // In the second package 9.5 lands at level 1, so 9 is deleted there and 9.5 inserted,
        // keeping two levels.
        assertEquals(List.of(
                "INCREMENTAL_UPDATE new BID0 10x1 new BID1 9x1",
                "INCREMENTAL_UPDATE DELETE BID1 9x1 new BID1 9.5x2",
                "INCREMENTAL_UPDATE DELETE BID0 10x0 new BID1 9x1"), out);
        // The snapshot shows just the two visible levels, in price order.
        assertEquals("VENDOR_SNAPSHOT new BID0 9.5x2 new BID1 9x1", text(l2.getL2Snapshot()));
        out.clear();

        // Periodical snapshots are ignored; an empty vendor snapshot resets both sides.
        l2.sendPackage(add(pkg(PackageType.PERIODICAL_SNAPSHOT), NYSE, "z", QuoteSide.ASK, "1", "1"));
        ExtendedPackageHeader empty = pkg(PackageType.VENDOR_SNAPSHOT);
        ((BookResetEntry) empty.addNew(EntryType.BOOK_RESET)).setExchangeId(NYSE);
        // Only this package produces output; the periodical one before it gives none.
        l2.sendPackage(empty);
        assertEquals(List.of("VENDOR_SNAPSHOT reset ASK reset BID"), out);

        // Other messages pass through; a package mixing exchanges is logged by the exchange
        // converter and thrown by the full converter.
        out.clear();
        TradeMessage other = new TradeMessage();
        other.setSymbol("AAPL");
        // The legacy message passes through unchanged.
        l2.sendPackage(other);
        ExtendedPackageHeader mixed = add(pkg(PackageType.INCREMENTAL_UPDATE), NYSE, "m1", QuoteSide.ASK, "11", "1");
        add(mixed, ARCA, "m2", QuoteSide.ASK, "12", "1");
        // The mixed package is logged and produces no output.
        l2.sendPackage(mixed);
        assertEquals(List.of(other), out);
        assertInstanceOf(UnsupportedOperationException.class, log.get(0));
        L3L2ConverterFull full = new L3L2ConverterFull("AAPL", L3ReduceType.L2);
        // The same package makes the full converter throw instead.
        assertThrows(UnsupportedOperationException.class, () -> full.sendPackage(mixed));
    }

    @Test
    void updateOfUnknownQuoteIdLeavesNothingForTheNextPackage() {
        L3L2ConverterFull converter = new L3L2ConverterFull("AAPL", L3ReduceType.L2);
        List<String> out = new ArrayList<>();
        converter.addOnEndTransformationListener(m -> out.add(text(m)));
        ExtendedPackageHeader first = add(pkg(PackageType.INCREMENTAL_UPDATE), NYSE, "q9", QuoteSide.BID, "98", "5");
        // zz was never added, so this modify finds no order.
        PackageHeaderFillerUtil.addL3EntryUpdate(first, id("zz"), NYSE, d("98"), d("1"), QuoteSide.BID, QuoteUpdateAction.MODIFY);
        converter.sendPackage(first);
        converter.sendPackage(add(pkg(PackageType.INCREMENTAL_UPDATE), ARCA, "a1", QuoteSide.ASK, "103", "1"));
        // The update of the unknown id adds nothing, and the ARCA package right after carries only
        // its own new level.
        assertEquals(List.of("INCREMENTAL_UPDATE new BID0 98x5", "INCREMENTAL_UPDATE new ASK0 103x1"), out);
    }
}
