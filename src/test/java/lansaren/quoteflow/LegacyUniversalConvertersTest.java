/*
 * Tests two converters in both directions: LegacyToUniversalConverter turns legacy market messages
 * into universal package headers, and UniversalToLegacyConverter turns package headers back into
 * legacy messages. Each test registers end-of-transformation listeners that collect the output,
 * feeds input through sendPackage and compares the collected strings or objects. The first test
 * chains both converters, so every universal package is converted back at once and the round trip
 * can be checked. The other tests cover buffering until a last flag, pairing of bid and ask
 * snapshot halves, pass-through, listener failures, per-exchange splitting and refusal of calls
 * made from inside a callback.
 */
package lansaren.quoteflow;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.*;
import lansaren.timebase.api.messages.service.*;
import lansaren.timebase.api.messages.universal.*;
import lansaren.util.collections.generated.ObjectArrayList;
import org.junit.jupiter.api.Test;
import rtmath.containers.AlphanumericUtils;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LegacyUniversalConvertersTest {
    /**
     * Exchange codes packed into longs by AlphanumericUtils; ex() compares ids against these two
     * to print readable names in the expected strings.
     */
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");

    /** One line per legacy message: type, exchange and the fields the job converts. */
    static String legacy(MarketMessageInfo m) {
        // The instanceof checks decide the text format; any type not matched falls through to its
        // simple class name.
        if (m instanceof BestBidOfferMessage) {
            BestBidOfferMessage b = (BestBidOfferMessage) m;
            return "BBO " + ex(b.getBidExchangeId()) + " bid " + b.getBidPrice() + "x" + b.getBidSize()
                    + " ask " + b.getOfferPrice() + "x" + b.getOfferSize();
        }
        if (m instanceof L2Message) {
            L2Message l = (L2Message) m;
            // Each action adds its action, its side glued to its level and price x size, so one
            // INSERT on ask level 0 reads " INSERT ask0 100.0x1.0".
            StringBuilder sb = new StringBuilder("L2 " + ex(l.getExchangeId()) + (l.isSnapshot() ? " snap" : " incr"));
            for (Level2Action a : l.getActions())
                sb.append(" ").append(a.getAction()).append(a.isAsk() ? " ask" : " bid").append(a.getLevel())
                        .append(" ").append(a.getPrice()).append("x").append(a.getSize());
            return sb.toString();
        }
        if (m instanceof TradeMessage) {
            TradeMessage t = (TradeMessage) m;
            return "Trade " + ex(t.getExchangeId()) + " " + t.getPrice() + "x" + t.getSize() + " " + t.getAggressorSide();
        }
        if (m instanceof MarketStatusMessage)
            return "Market " + ex(((MarketStatusMessage) m).getExchangeId()) + " " + ((MarketStatusMessage) m).getStatus();
        return m.getClass().getSimpleName();
    }

    static String ex(long id) {
        // Any id other than the two known codes prints as its raw long value.
        return id == NYSE ? "NYSE" : id == ARCA ? "ARCA" : String.valueOf(id);
    }

    static Level2Message level2(long exchange, double price, double size, int depth, boolean ask, BookUpdateAction action, boolean last) {
        Level2Message m = new Level2Message();
        m.setSymbol("AAPL");
        m.setExchangeId(exchange);
        m.setPrice(price);
        m.setSize(size);
        m.setDepth((short) depth);
        m.setIsAsk(ask);
        m.setAction(action);
        // The converter keeps Level2 entries until one arrives with this flag set, as the
        // assertion after the third send checks.
        m.setIsLast(last);
        return m;
    }

    /**
     * Only levels 0 and 2 are filled; a NaN price and size at level 2 gives no entry for that
     * level, so the ask half of the round trip yields only ask0.
     */
    static L2SnapshotMessage snapshot(boolean ask, double price0, double size0, double price2, double size2) {
        L2SnapshotMessage s = new L2SnapshotMessage();
        s.setSymbol("AAPL");
        s.setExchangeId(NYSE);
        s.setIsAsk(ask);
        s.setPrice0(price0);
        s.setSize0(size0);
        s.setPrice2(price2);
        s.setSize2(size2);
        return s;
    }

    static TradeMessage trade(double price, double size) {
        TradeMessage t = new TradeMessage();
        t.setSymbol("AAPL");
        t.setExchangeId(NYSE);
        t.setPrice(price);
        t.setSize(size);
        t.setAggressorSide(AggressorSide.BUY);
        return t;
    }

    /**
     * Both sides are put on NYSE, but legacy() prints only the bid exchange.
     */
    static BestBidOfferMessage bbo(double bid, double bidSize, double ask, double askSize) {
        BestBidOfferMessage b = new BestBidOfferMessage();
        b.setSymbol("AAPL");
        b.setBidPrice(bid);
        b.setBidSize(bidSize);
        b.setBidExchangeId(NYSE);
        b.setOfferPrice(ask);
        b.setOfferSize(askSize);
        b.setOfferExchangeId(NYSE);
        return b;
    }

    @Test
    void legacyMessagesGoToUniversalPackagesAndBackToLegacy() {
        LegacyToUniversalConverter toUniversal = new LegacyToUniversalConverter();
        UniversalToLegacyConverter toLegacy = new UniversalToLegacyConverter();
        List<String> universal = new ArrayList<>();
        List<String> out = new ArrayList<>();
        // Forwarding inside the listener means out receives legacy messages in the order the
        // universal packages were emitted.
        toUniversal.addOnEndTransformationListener(m -> {
            universal.add(m.toString(new StringBuilder()).toString());
            toLegacy.sendPackage(m);
        });
        toLegacy.addOnEndTransformationListener(m -> out.add(legacy(m)));

        // A BBO is emitted at once, so universal holds one package before the Level2 sends.
        toUniversal.sendPackage(bbo(99.5, 10, 100.25, 5));
        toUniversal.sendPackage(level2(NYSE, 100, 1, 0, true, BookUpdateAction.INSERT, false));
        toUniversal.sendPackage(level2(NYSE, 99, 2, 1, false, BookUpdateAction.UPDATE, false));
        assertEquals(1, universal.size(), "Level2 entries wait for the last flag");
        // The last flag flushes all three Level2 entries as one package; converting it back splits
        // it by exchange into an NYSE message with two actions and a separate ARCA message.
        toUniversal.sendPackage(level2(ARCA, 102, 3, 0, true, BookUpdateAction.INSERT, true));
        // The bid half is held until the ask half arrives on the next line; together they form one
        // snapshot package listing bids before asks.
        toUniversal.sendPackage(snapshot(false, 99, 3, 97, 1));
        toUniversal.sendPackage(snapshot(true, 101, 2, Double.NaN, Double.NaN));
        // A legacy L2Message with one DELETE action at level 1 round-trips as a DELETE for ARCA.
        L2Message l2 = new L2Message();
        l2.setSymbol("AAPL");
        l2.setExchangeId(ARCA);
        l2.setActions(new ObjectArrayList<>());
        Level2Action delete = new Level2Action();
        delete.setAction(BookUpdateAction.DELETE);
        delete.setLevel((short) 1);
        delete.setPrice(97);
        delete.setSize(0);
        l2.getActions().add(delete);
        toUniversal.sendPackage(l2);
        toUniversal.sendPackage(trade(100.5, 7));
        // An exchange DISCONNECTED status comes back as a MarketStatusMessage with
        // VENDOR_DISCONNECTED.
        ExchangeStatusChangeMessage status = new ExchangeStatusChangeMessage();
        status.setSymbol("AAPL");
        status.setExchangeId(NYSE);
        status.setStatus(ExchangeStatus.DISCONNECTED);
        toUniversal.sendPackage(status);

        assertTrue(universal.get(1).contains("packageType=INCREMENTAL_UPDATE entries=[L2EntryNew"), universal.get(1));
        assertTrue(universal.get(2).contains("VENDOR_SNAPSHOT"), universal.get(2));
        assertEquals(List.of(
                "BBO NYSE bid 99.5x10.0 ask 100.25x5.0",
                "L2 NYSE incr INSERT ask0 100.0x1.0 UPDATE bid1 99.0x2.0",
                "L2 ARCA incr INSERT ask0 102.0x3.0",
                "L2 NYSE snap INSERT bid0 99.0x3.0 INSERT bid2 97.0x1.0 INSERT ask0 101.0x2.0",
                "L2 ARCA incr DELETE bid1 97.0x0.0",
                "Trade NYSE 100.5x7.0 BUY",
                "Market NYSE VENDOR_DISCONNECTED"), out);
    }

    @Test
    void pendingSnapshotHoldsBackOtherInputAndAskCompletesIt() {
        LegacyToUniversalConverter converter = new LegacyToUniversalConverter();
        List<String> out = new ArrayList<>();
        converter.addOnEndTransformationListener(m -> out.add(m.toString(new StringBuilder()).toString()));

        // Buffered because its last flag is false; its price 100 never appears in the output.
        converter.sendPackage(level2(NYSE, 100, 1, 0, true, BookUpdateAction.INSERT, false));
        converter.sendPackage(snapshot(false, 99, 3, Double.NaN, Double.NaN));
        // A second bid half while one is pending does not replace the first: price 50 is absent
        // from the result and price 99 is present.
        converter.sendPackage(snapshot(false, 50, 1, Double.NaN, Double.NaN));
        // The trade, the BBO and the Level2 entry with last set all arrive while the bid half
        // waits; none of them shows up in the single package emitted afterwards.
        converter.sendPackage(trade(100, 1));
        converter.sendPackage(bbo(1, 1, 2, 2));
        converter.sendPackage(level2(NYSE, 1, 1, 0, true, BookUpdateAction.INSERT, true));
        assertTrue(out.isEmpty(), "nothing goes out while the bid half of a snapshot waits");
        converter.sendPackage(snapshot(true, 101, 2, Double.NaN, Double.NaN));
        assertEquals(1, out.size());
        // The regex requires the bid price 99 before the ask price 101 inside one VENDOR_SNAPSHOT
        // package.
        assertTrue(out.get(0).matches(".*VENDOR_SNAPSHOT entries=\\[L2EntryNew[^\\[]*price=99 .*price=101 .*"), out.get(0));
        assertFalse(out.get(0).contains("price=100 ") || out.get(0).contains("price=50 "), out.get(0));

        // An ask with no pending bid goes out alone; then increments are accepted again.
        converter.sendPackage(snapshot(true, 102, 1, Double.NaN, Double.NaN));
        // A NaN size with the last flag set produces no package, so the next output is the trade
        // and price 5 is missing.
        converter.sendPackage(level2(NYSE, 5, Double.NaN, 0, true, BookUpdateAction.INSERT, true));
        converter.sendPackage(trade(100, 1));
        assertEquals(3, out.size());
        assertTrue(out.get(1).contains("VENDOR_SNAPSHOT entries=[L2EntryNew") && out.get(1).contains("price=102"), out.get(1));
        assertTrue(out.get(2).contains("INCREMENTAL_UPDATE entries=[TradeEntry") && !out.get(2).contains("price=5 "), out.get(2));
    }

    @Test
    void otherMessagesPassThroughAndFailingListenerDoesNotStopOthers() {
        LegacyToUniversalConverter converter = new LegacyToUniversalConverter();
        List<Object> out = new ArrayList<>();
        List<CharSequence> log = new ArrayList<>();
        // The logger keeps only the text, so each logged event adds one entry.
        converter.setLogger((sender, severity, e, text) -> log.add(text));
        // The first listener always throws; the second still receives every result, which out
        // shows.
        converter.addOnEndTransformationListener(m -> { throw new IllegalStateException("listener"); });
        converter.addOnEndTransformationListener(out::add);

        ConnectionStatusChangeMessage connection = new ConnectionStatusChangeMessage();
        connection.setSymbol("AAPL");
        connection.setStatus(ConnectionStatus.LIVE_BEGIN);
        // Through its own overload the connection message becomes a SourceStatusMessage carrying
        // LIVE_BEGIN.
        converter.sendPackage(connection);
        assertEquals(SourceStatus.LIVE_BEGIN, ((SourceStatusMessage) out.get(0)).getStatus());
        // The cast selects the MarketMessageInfo overload, which hands the same object on without
        // conversion.
        converter.sendPackage((MarketMessageInfo) connection);
        assertSame(connection, out.get(1), "through the MarketMessageInfo overload it passes unchanged");
        // One log entry per send, each from the throwing listener.
        assertEquals(2, log.size());
    }

    @Test
    void universalPackageSplitsPerExchangeWithTradesFirst() {
        UniversalToLegacyConverter converter = new UniversalToLegacyConverter();
        List<String> out = new ArrayList<>();
        // Sequence numbers continue across sendPackage calls on the same converter: 0 to 3 here,
        // then 4 and 5 below.
        converter.addOnEndTransformationListener(m -> out.add(legacy(m) + " #" + m.getSequenceNumber()));

        ExtendedPackageHeader h = header(PackageType.INCREMENTAL_UPDATE);
        PackageHeaderFillerUtil.addL1Entry(h, NYSE, Decimal64Utils.fromDouble(99), Decimal64Utils.fromDouble(4), QuoteSide.BID);
        PackageHeaderFillerUtil.addL2EntryNew(h, ARCA, Decimal64Utils.fromDouble(101), Decimal64Utils.fromDouble(2), (short) 0, QuoteSide.ASK, 1);
        PackageHeaderFillerUtil.addL2EntryUpdate(h, NYSE, Decimal64Utils.fromDouble(98), Decimal64Utils.fromDouble(1), (short) 1, QuoteSide.BID, BookUpdateAction.UPDATE, 1);
        // Added last, yet emitted first: trades come out before the per-exchange book messages.
        TradeEntry t = h.addNew(EntryType.TRADE);
        t.setExchangeId(ARCA);
        t.setPrice(Decimal64Utils.fromDouble(100));
        t.setSize(Decimal64Utils.fromDouble(3));
        t.setSide(AggressorSide.SELL);
        converter.sendPackage(h);
        // NYSE, whose L1 entry comes first in the package, is emitted before ARCA; within NYSE the
        // L2 update precedes the BBO, and the missing ask side reads NaNxNaN in an incremental
        // package.
        assertEquals(List.of(
                "Trade ARCA 100.0x3.0 SELL #0",
                "L2 NYSE incr UPDATE bid1 98.0x1.0 #1",
                "BBO NYSE bid 99.0x4.0 ask NaNxNaN #2",
                "L2 ARCA incr INSERT ask0 101.0x2.0 #3"), out);

        // In a snapshot package a reset gives an empty L2 snapshot, and a missing BBO side reads
        // as size 0; an empty package gives nothing.
        out.clear();
        ExtendedPackageHeader s = header(PackageType.VENDOR_SNAPSHOT);
        // A reset with no levels becomes an L2 snapshot for ARCA that carries no actions.
        BookResetEntry reset = s.addNew(EntryType.BOOK_RESET);
        reset.setExchangeId(ARCA);
        PackageHeaderFillerUtil.addL1Entry(s, NYSE, Decimal64Utils.fromDouble(99), Decimal64Utils.fromDouble(4), QuoteSide.BID);
        converter.sendPackage(s);
        // A package with no entries emits nothing and uses up no sequence number, since the BBO
        // still gets 5.
        converter.sendPackage(header(PackageType.INCREMENTAL_UPDATE));
        assertEquals(List.of("L2 ARCA snap #4", "BBO NYSE bid 99.0x4.0 ask NaNx0.0 #5"), out);
    }

    @Test
    void reentrantCallFromListenerIsRefusedAndL3EntriesAreDropped() {
        UniversalToLegacyConverter converter = new UniversalToLegacyConverter();
        List<String> out = new ArrayList<>();
        List<String> log = new ArrayList<>();
        converter.setLogger((sender, severity, e, text) -> log.add(severity + " " + (e == null ? text : e.getMessage())));
        converter.addOnEndTransformationListener(m -> {
            out.add(legacy(m));
            // Only during the first callback does the listener call sendPackage on the same
            // converter; that call is refused and logged instead of being processed.
            if (out.size() == 1) converter.sendPackage(header(PackageType.INCREMENTAL_UPDATE));
        });
        // The second listener still runs after the refused nested call.
        converter.addOnEndTransformationListener(m -> out.add("second " + legacy(m)));

        ExtendedPackageHeader h = header(PackageType.INCREMENTAL_UPDATE);
        // The L3 entry is dropped with a WARNING log entry; only the L2 entry reaches the
        // listeners.
        PackageHeaderFillerUtil.addL3EntryNew(h, Decimal64Utils.fromDouble(1), NYSE, new rtmath.containers.BinaryAsciiString().assign("q"),
                QuoteSide.BID, Decimal64Utils.fromDouble(1), 1, InsertType.ADD_BACK);
        PackageHeaderFillerUtil.addL2EntryNew(h, NYSE, Decimal64Utils.fromDouble(99), Decimal64Utils.fromDouble(1), (short) 0, QuoteSide.BID, 1);
        converter.sendPackage(h);
        assertEquals(List.of("L2 NYSE incr INSERT bid0 99.0x1.0", "second L2 NYSE incr INSERT bid0 99.0x1.0"), out);
        assertEquals(2, log.size(), log.toString());
        // The first log entry is the L3 warning and the second, about the call from the callback,
        // is the refused nested send.
        assertTrue(log.get(0).startsWith("WARNING") && log.get(1).contains("from callback"), log.toString());

        // out now holds two entries, so the first listener no longer makes a nested call and both
        // listeners run again.
        converter.sendPackage(h);
        assertEquals(4, out.size(), "the converter accepts packages again after the callback");
    }

    /**
     * Gives a header for AAPL with the given type and no entries; the tests add entries through
     * PackageHeaderFillerUtil or addNew.
     */
    static ExtendedPackageHeader header(PackageType type) {
        ExtendedPackageHeader h = new ExtendedPackageHeader();
        h.setSymbol("AAPL");
        h.setPackageType(type);
        return h;
    }
}
