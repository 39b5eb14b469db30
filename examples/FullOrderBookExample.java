/*
 * Builds a level-two order book for one symbol from two exchanges' quotes, applies one incremental
 * package, and prints the top ask and bid levels after each stage. The helpers header, newEntry
 * and add build each package. main then feeds the packages to book.update in order, snapshots
 * first and the increment after. print reads the levels back through getTopLevels.
 */
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectArrayList;
import rtmath.containers.AlphanumericUtils;

/**
 * Feeds a FullOrderBook an L2 snapshot and increments on two exchanges and prints the best levels.
 * Run after `mvn -q compile` with: java -cp target/classes examples/FullOrderBookExample.java
 */
public class FullOrderBookExample {
    /**
     * Exchange ids are alphanumeric codes held in a long, the form the entries' exchange ids take.
     */
    static final long NYSE = AlphanumericUtils.fromString("NYSE");
    static final long ARCA = AlphanumericUtils.fromString("ARCA");

    public static void main(String[] args) {
        FullOrderBook book = new FullOrderBook("AAPL", DataModelType.LEVEL_TWO);

        // A snapshot per exchange: two levels a side.
        for (long exchange : new long[]{NYSE, ARCA}) {
            PackageHeader snapshot = header(PackageType.VENDOR_SNAPSHOT, 1000);
            // ARCA quotes sit 0.01 above NYSE at every level; for example, the best bid is 100.00
            // on NYSE and 100.01 on ARCA.
            double shift = exchange == NYSE ? 0 : 0.01;
            add(snapshot, newEntry(exchange, QuoteSide.BID, 0, 100.00 + shift, 300));
            add(snapshot, newEntry(exchange, QuoteSide.BID, 1, 99.99 + shift, 500));
            add(snapshot, newEntry(exchange, QuoteSide.ASK, 0, 100.02 + shift, 200));
            add(snapshot, newEntry(exchange, QuoteSide.ASK, 1, 100.03 + shift, 400));
            // Each exchange gets its own snapshot package, and both carry timestamp 1000.
            book.update(snapshot);
        }
        print("after the snapshots", book);

        // Increments: NYSE improves its bid, ARCA's best ask is taken out.
        PackageHeader increment = header(PackageType.INCREMENTAL_UPDATE, 1001);
        // Level 0 is the best-bid position, so NYSE's new 100.015 bid sits above its 100.00
        // snapshot bid.
        add(increment, newEntry(NYSE, QuoteSide.BID, 0, 100.015, 100));
        // The DELETE names ARCA's level-0 ask by index, and its price and size repeat that level's
        // snapshot values: 100.02 + 0.01 = 100.03, size 200.
        L2EntryUpdate delete = new L2EntryUpdate();
        delete.setExchangeId(ARCA);
        delete.setSide(QuoteSide.ASK);
        delete.setLevel((short) 0);
        delete.setPrice(Decimal64Utils.fromDouble(100.03));
        delete.setSize(Decimal64Utils.fromDouble(200));
        delete.setAction(BookUpdateAction.DELETE);
        add(increment, delete);
        book.update(increment);
        print("after the increments", book);
    }

    static PackageHeader header(PackageType type, long time) {
        PackageHeader header = new PackageHeader();
        header.setSymbol("AAPL");
        header.setTimeStampMs(time);
        header.setPackageType(type);
        // add appends to this list, so it must be set before any entry is added.
        header.setEntries(new ObjectArrayList<>());
        return header;
    }

    static void add(PackageHeader header, lansaren.timebase.api.messages.universal.BaseEntryInfo entry) {
        header.getEntries().add(entry);
    }

    /**
     * level is narrowed to short, and price and size pass through double on their way to
     * Decimal64.
     */
    static L2EntryNew newEntry(long exchange, QuoteSide side, int level, double price, double size) {
        L2EntryNew entry = new L2EntryNew();
        entry.setExchangeId(exchange);
        entry.setSide(side);
        entry.setLevel((short) level);
        entry.setPrice(Decimal64Utils.fromDouble(price));
        entry.setSize(Decimal64Utils.fromDouble(size));
        return entry;
    }

    static void print(String title, FullOrderBook book) {
        System.out.println(title + ":");
        for (QuoteSide side : new QuoteSide[]{QuoteSide.ASK, QuoteSide.BID}) {
            // Asks print before bids, with up to three levels a side.
            for (OrderBookLevel level : book.getTopLevels(3, side))
                System.out.println("  " + side + " " + Decimal64Utils.toString(level.getPrice())
                        + " x " + Decimal64Utils.toString(level.getSize()) + " (" + level.getNumberOfOrders() + " orders)");
        }
    }
}
