/*
 * Checks how the L1-to-L2 converters turn best-bid and best-ask quotes into one-level books per
 * exchange. Each test builds packages with the l1 and trade helpers and passes them to
 * sendPackage. What reaches the end-transformation listener is recorded as compact strings made by
 * text. The full converter keeps a book and a sequence counter for each exchange id, while the
 * exchange converter serves one fixed exchange. Snapshots requested through getL2Snapshot are
 * compared directly rather than through the listener.
 */
package lansaren.quoteflow.l1l2converter;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import org.junit.jupiter.api.Test;
import rtmath.containers.AlphanumericUtils;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class L1L2ConverterTest {
    /**
     * Exchange ids are packed into longs by AlphanumericUtils, so they can be passed as the
     * exchange argument of the helpers and converters.
     */
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");
    /**
     * Decimal64 value of one, used for every quote and trade size, so each level prints as "x1".
     */
    static final long ONE = Decimal64Utils.fromDouble(1);

    /** Package type, sequence number and the entries as "side price x size", or "reset side". */
    static String text(MarketMessageInfo m) {
        // The cast assumes every message given here is an ExtendedPackageHeader, which is why the
        // third test keeps raw objects in its list instead of calling this.
        ExtendedPackageHeader h = (ExtendedPackageHeader) m;
        StringBuilder sb = new StringBuilder(h.getPackageType() + " #" + h.getSequenceNumber());
        for (Object e : h.getEntries()) {
            if (e instanceof BookResetEntry) sb.append(" reset ").append(((BookResetEntry) e).getSide());
            else if (e instanceof TradeEntry) sb.append(" trade ").append(Decimal64Utils.toString(((TradeEntry) e).getPrice()));
            else {
                String s = ((lansaren.timebase.api.messages.universal.BaseEntryInfo) e).toString(new StringBuilder()).toString();
                // Other entries are read from their toString output. The pattern rewrites price,
                // size and side as "side pricexsize", and text that does not fit the pattern is
                // appended unchanged.
                sb.append(" ").append(s.replaceAll(".*price=(\\S+) size=(\\S+).*side=(\\S+).*", "$3 $1x$2"));
            }
        }
        return sb.toString();
    }

    static ExtendedPackageHeader l1(PackageType type, long exchange, String ask, String bid) {
        ExtendedPackageHeader h = new ExtendedPackageHeader();
        h.setSymbol("AAPL");
        h.setPackageType(type);
        // A null price leaves that side out of the package; the ask is added before the bid, each
        // with size one.
        if (ask != null) PackageHeaderFillerUtil.addL1Entry(h, exchange, Decimal64Utils.parse(ask), ONE, QuoteSide.ASK);
        if (bid != null) PackageHeaderFillerUtil.addL1Entry(h, exchange, Decimal64Utils.parse(bid), ONE, QuoteSide.BID);
        return h;
    }

    static ExtendedPackageHeader trade(long exchange, String price) {
        ExtendedPackageHeader h = new ExtendedPackageHeader();
        h.setSymbol("AAPL");
        h.setPackageType(PackageType.INCREMENTAL_UPDATE);
        // The package holds a single BUY trade of size one and no quote entries.
        TradeEntry t = h.addNew(EntryType.TRADE);
        t.setExchangeId(exchange);
        t.setPrice(Decimal64Utils.parse(price));
        t.setSize(ONE);
        t.setSide(AggressorSide.BUY);
        return h;
    }

    @Test
    void l1QuotesBecomeOneLevelSnapshotsPerExchange() {
        L1L2ConverterFull converter = new L1L2ConverterFull("AAPL");
        List<String> out = new ArrayList<>();
        converter.addOnEndTransformationListener(m -> out.add(text(m)));

        // NYSE gets its first one-level snapshot, numbered #1 in its own sequence.
        converter.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "101", "99"));
        // ARCA also starts at #1 because sequence numbers are counted per exchange; its package
        // carries only the bid.
        converter.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, ARCA, null, "98"));
        // Only the ask changes, yet the output still holds the earlier bid 99, because the
        // converter keeps each side until it is replaced.
        converter.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "100.5", null));
        ExtendedPackageHeader both = trade(NYSE, "100.5");
        PackageHeaderFillerUtil.addL1Entry(both, NYSE, Decimal64Utils.parse("100.75"), ONE, QuoteSide.ASK);
        // One package with both a trade and an L1 ask yields two outputs: first the updated
        // snapshot #3, then the trade passed on as an incremental update with the same number #3.
        converter.sendPackage(both);

        assertEquals(List.of(
                "VENDOR_SNAPSHOT #1 ASK 101x1 BID 99x1",
                "VENDOR_SNAPSHOT #1 BID 98x1",
                "VENDOR_SNAPSHOT #2 ASK 100.5x1 BID 99x1",
                "VENDOR_SNAPSHOT #3 ASK 100.75x1 BID 99x1",
                "INCREMENTAL_UPDATE #3 trade 100.5"), out);
        // Requesting a snapshot advances the exchange's counter, so ARCA's last number #1 becomes
        // #2.
        assertEquals("VENDOR_SNAPSHOT #2 BID 98x1", text(converter.getL2Snapshot(ARCA)));
        // An exchange never seen yields resets of both sides, carrying the requested package type
        // and number #1.
        assertEquals("PERIODICAL_SNAPSHOT #1 reset ASK reset BID",
                text(converter.getL2Snapshot(AlphanumericUtils.fromString("BATS"), PackageType.PERIODICAL_SNAPSHOT, null)));
    }

    @Test
    void packageAfterGetL2SnapshotDoesNotRepeatOldLevels() {
        L1L2ConverterExchange exchange = new L1L2ConverterExchange("AAPL", NYSE);
        List<String> out = new ArrayList<>();
        exchange.addOnEndTransformationListener(m -> out.add(text(m)));
        exchange.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "101", "99"));
        // The requested snapshot takes #2, so the next package sent to the listener is #3.
        assertEquals("VENDOR_SNAPSHOT #2 ASK 101x1 BID 99x1", text(exchange.getL2Snapshot()));
        exchange.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, null, "99.5"));
        // Only the current two levels appear, so building the snapshot in between left no extra
        // entries in the next package.
        assertEquals("VENDOR_SNAPSHOT #3 ASK 101x1 BID 99.5x1", out.get(1));

        // The converters of a full converter share the pooled header.
        L1L2ConverterFull full = new L1L2ConverterFull("AAPL");
        out.clear();
        full.addOnEndTransformationListener(m -> out.add(text(m)));
        full.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "101", null));
        // The result is discarded; the call is there to show that building the NYSE snapshot
        // leaves nothing behind in later ARCA output.
        full.getL2Snapshot(NYSE);
        // With both prices null this package has no L1 entries, so the book reset added next makes
        // it an empty vendor snapshot for ARCA.
        ExtendedPackageHeader emptySnapshot = l1(PackageType.VENDOR_SNAPSHOT, ARCA, null, null);
        ((BookResetEntry) emptySnapshot.addNew(EntryType.BOOK_RESET)).setExchangeId(ARCA);
        full.sendPackage(emptySnapshot);
        full.getL2Snapshot(NYSE);
        full.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, ARCA, null, "98"));
        // There are only three listener outputs, because the getL2Snapshot calls add none, and
        // ARCA's bid package carries neither the NYSE ask nor the reset.
        assertEquals(List.of("VENDOR_SNAPSHOT #1 ASK 101x1", "VENDOR_SNAPSHOT #1 reset ASK reset BID",
                "VENDOR_SNAPSHOT #2 BID 98x1"), out);
    }

    @Test
    void snapshotsOtherDataAndMixedExchanges() {
        L1L2ConverterFull full = new L1L2ConverterFull("AAPL");
        List<Object> out = new ArrayList<>();
        full.addOnEndTransformationListener(out::add);

        full.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "101", "99"));
        // A vendor snapshot replaces the book; a periodical one is ignored.
        full.sendPackage(l1(PackageType.VENDOR_SNAPSHOT, NYSE, null, "98"));
        // The book first had 101/99, then was replaced by the vendor snapshot holding only bid 98,
        // so the ask is gone and the periodical 1/1 never appears.
        full.sendPackage(l1(PackageType.PERIODICAL_SNAPSHOT, NYSE, "1", "1"));
        // #3 matches the two applied packages plus this request.
        assertEquals("VENDOR_SNAPSHOT #3 BID 98x1", text(full.getL2Snapshot(NYSE)));
        out.clear();

        // Packages with L2 entries and other messages pass through unchanged.
        ExtendedPackageHeader l2 = new ExtendedPackageHeader();
        l2.setSymbol("AAPL");
        PackageHeaderFillerUtil.addL2EntryNew(l2, NYSE, ONE, ONE, (short) 0, QuoteSide.BID, 1);
        full.sendPackage(l2);
        lansaren.timebase.api.messages.TradeMessage legacy = new lansaren.timebase.api.messages.TradeMessage();
        legacy.setSymbol("AAPL");
        full.sendPackage(legacy);
        // Both messages reach the listener, in the order they were sent.
        assertEquals(List.of(l2, legacy), out);

        // Mixed exchange ids: the full converter throws, the exchange converter logs and drops.
        ExtendedPackageHeader mixed = l1(PackageType.INCREMENTAL_UPDATE, NYSE, "101", null);
        PackageHeaderFillerUtil.addL1Entry(mixed, ARCA, ONE, ONE, QuoteSide.BID);
        assertThrows(UnsupportedOperationException.class, () -> full.sendPackage(mixed));
        L1L2ConverterExchange exchange = new L1L2ConverterExchange("AAPL", NYSE);
        List<Throwable> log = new ArrayList<>();
        // The logger keeps only the exception argument.
        exchange.setLogger((sender, severity, e, t) -> log.add(e));
        exchange.addOnEndTransformationListener(out::add);
        exchange.sendPackage(mixed);
        // The count is still two: the exchange converter writes into the same list and sent
        // nothing for the mixed package.
        assertEquals(2, out.size());
        assertInstanceOf(UnsupportedOperationException.class, log.get(0));
    }

    @Test
    void l1EntryThatEmptiesTheLastSideSendsBookResets() {
        L1L2ConverterExchange exchange = new L1L2ConverterExchange("AAPL", NYSE);
        List<String> out = new ArrayList<>();
        exchange.addOnEndTransformationListener(m -> out.add(text(m)));
        exchange.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "102", null));
        // An infinite ask price empties the ask side, and with the bid already empty the whole
        // book is empty, so both sides are reset.
        exchange.sendPackage(l1(PackageType.INCREMENTAL_UPDATE, NYSE, "Infinity", null));
        assertEquals(List.of("VENDOR_SNAPSHOT #1 ASK 102x1", "VENDOR_SNAPSHOT #2 reset ASK reset BID"), out);
    }
}
