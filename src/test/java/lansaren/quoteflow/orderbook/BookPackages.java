/*
 * Builds the feed messages that the order book tests push into books, and turns book contents back
 * into short strings to assert on. Each entry builder fills one universal entry with an exchange
 * id, a side, and a Decimal64 price and size converted from double. pkg wraps any number of
 * entries in one package header with a fixed symbol and a timestamp of 1000 ms; snap and inc only
 * choose the package type. levels and quotes walk a book list once and print each item, so their
 * text format is what every expected string in the tests is written against.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.service.FeedStatus;
import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.BinaryAsciiString;

/**
 * Builds the packages a feed would send (symbol AAPL, time 1000 ms) and prints book contents
 * compactly, for the order book tests.
 */
final class BookPackages {
    /**
     * Exchange ids are alphanumeric codes packed into a long, the same type the entries' exchange
     * id setter and the book lookups take, so these two constants keep the per-exchange books
     * apart.
     */
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");
    static final QuoteSide ASK = QuoteSide.ASK;
    static final QuoteSide BID = QuoteSide.BID;

    /**
     * Every price and size passes through here, so tests compare book values with d(x) as two
     * Decimal64 longs rather than as doubles.
     */
    static long d(double x) {
        return Decimal64Utils.fromDouble(x);
    }

    /** Typed as MarketMessageInfo so that FullOrderBook.update(MarketMessageInfo) is called, as a caller would. */
    static MarketMessageInfo pkg(PackageType type, BaseEntryInfo... entries) {
        // Entries go in argument order into a list made for this package alone; a call with no
        // entries yields a package whose list is empty.
        PackageHeader header = new PackageHeader();
        header.setSymbol("AAPL");
        // This is 1000 ms after the epoch; a logged warning prints it as 1970-01-01 00:00:01.000,
        // which FullOrderBookTest checks.
        header.setTimeStampMs(1000);
        header.setPackageType(type);
        header.setEntries(new ObjectArrayList<>());
        for (BaseEntryInfo e : entries)
            header.getEntries().add(e);
        return header;
    }

    static MarketMessageInfo snap(BaseEntryInfo... entries) {
        return pkg(PackageType.VENDOR_SNAPSHOT, entries);
    }

    static MarketMessageInfo inc(BaseEntryInfo... entries) {
        return pkg(PackageType.INCREMENTAL_UPDATE, entries);
    }

    static L3EntryNew l3(long ex, String id, QuoteSide side, double price, double size) {
        // Puts the order at the back of its price level, with no quote to insert before.
        return l3(ex, id, side, price, size, InsertType.ADD_BACK, null);
    }

    static L3EntryNew l3(long ex, String id, QuoteSide side, double price, double size, InsertType type, String beforeId) {
        L3EntryNew e = new L3EntryNew();
        e.setExchangeId(ex);
        e.setQuoteId(id);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        e.setInsertType(type);
        // Set only when a before-id is given; the tests pair it with ADD_BEFORE and the id of a
        // quote already in the book.
        if (beforeId != null)
            e.setInsertBeforeQuoteId(new BinaryAsciiString().assign(beforeId));
        return e;
    }

    static L3EntryUpdate l3u(long ex, String id, QuoteSide side, QuoteUpdateAction action, double price, double size) {
        L3EntryUpdate e = new L3EntryUpdate();
        e.setExchangeId(ex);
        e.setQuoteId(id);
        e.setSide(side);
        e.setAction(action);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    static L2EntryNew l2(long ex, int level, QuoteSide side, double price, double size) {
        L2EntryNew e = new L2EntryNew();
        e.setExchangeId(ex);
        // Levels are zero-based depth indexes, narrowed to the short the entry takes.
        e.setLevel((short) level);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    static L2EntryUpdate l2u(long ex, int level, QuoteSide side, BookUpdateAction action, double price, double size) {
        L2EntryUpdate e = new L2EntryUpdate();
        e.setExchangeId(ex);
        e.setLevel((short) level);
        e.setSide(side);
        e.setAction(action);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    static L1Entry l1(long ex, QuoteSide side, double price, double size) {
        L1Entry e = new L1Entry();
        e.setExchangeId(ex);
        e.setSide(side);
        e.setPrice(d(price));
        e.setSize(d(size));
        return e;
    }

    /** A trade by an aggressive buyer against the resting ask sellerOrderId. */
    static TradeEntry buy(long ex, double price, double size, String sellerOrderId) {
        TradeEntry e = new TradeEntry();
        e.setExchangeId(ex);
        e.setSide(AggressorSide.BUY);
        e.setPrice(d(price));
        e.setSize(d(size));
        // Only the seller id is set, which matches a buyer taking a resting ask; the tests expect
        // the book to shrink or remove that quote on the same exchange.
        e.setSellerOrderId(sellerOrderId);
        return e;
    }

    static SecurityFeedStatusMessage feed(long ex, FeedStatus status) {
        SecurityFeedStatusMessage m = new SecurityFeedStatusMessage();
        m.setSymbol("AAPL");
        m.setExchangeId(ex);
        m.setStatus(status);
        return m;
    }

    /** "price x size" per level, by iterating the list. */
    static String levels(Iterable<OrderBookLevel> list) {
        StringBuilder sb = new StringBuilder();
        // A space goes before every item but the first, so asks 101 size 7 and 102 size 3 print as
        // 101x7 102x3, and an empty list prints as an empty string.
        for (OrderBookLevel l : list)
            sb.append(sb.length() == 0 ? "" : " ").append(Decimal64Utils.toString(l.getPrice())).append('x').append(Decimal64Utils.toString(l.getSize()));
        return sb.toString();
    }

    /** "id@price x size" per quote, by iterating the list; hidden quotes get an H. */
    static String quotes(Iterable<OrderBookQuote> list) {
        StringBuilder sb = new StringBuilder();
        // Level-one quotes print their side where the id stands, as in ASK@100x2, and a hidden
        // quote ends with H, as in a1@101x6H.
        for (OrderBookQuote q : list)
            sb.append(sb.length() == 0 ? "" : " ").append(q.getQuoteId()).append('@').append(Decimal64Utils.toString(q.getPrice()))
                .append('x').append(Decimal64Utils.toString(q.getSize())).append(q.getIsHidden() ? "H" : "");
        return sb.toString();
    }

    static String str(long decimal) {
        return Decimal64Utils.toString(decimal);
    }

    /**
     * Never instantiated; the tests reach the members through a static import.
     */
    private BookPackages() {
    }
}
