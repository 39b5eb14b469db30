/*
 * Maintains an L2 book for one exchange as two lists of levels, applying packages of L2 new and
 * update entries by level index. Every insert, update and removal also adjusts the inherited
 * per-price totals, so those totals always sum the sizes of the current levels at each price.
 * Level objects come from and go back to the shared memory manager. getL2Snapshot writes the
 * current levels into one reused vendor-snapshot package.
 */
package lansaren.quoteflow.utils;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

import java.util.ArrayList;

import rtmath.containers.interfaces.MemoryManager;

public class SimpleL2ExchangeBook extends PriceSizeExchangeBook {
    /**
     * List position is the level number that entries refer to; inserting or removing a level
     * shifts the levels after it.
     */
    private ArrayList<SimpleLevel> asks = new ArrayList<SimpleLevel>();
    private ArrayList<SimpleLevel> bids = new ArrayList<SimpleLevel>();
    /**
     * Set by SimpleL2Book.getExchange; every level operation and clear calls it, so it must be set
     * first.
     */
    MemoryManager<SimpleLevel> memoryManager;
    /**
     * Snapshot package, created on the first getL2Snapshot call and refilled on each later one.
     */
    ExtendedPackageHeader header;
    long exchangeId;
    private boolean isInitialized = false;


    /**
     * Any side other than ASK, null included, returns the bid list.
     */
    public ArrayList<SimpleLevel> getSide(QuoteSide side) {
        if (side == QuoteSide.ASK) {
            return asks;
        } else {
            return bids;
        }
    }

    /**
     * Periodical snapshots are ignored once the book is initialized. A vendor snapshot, or the
     * first package of any type, clears the levels and the price totals first.
     */
    public void update(PackageHeaderInfo headerInfo) {
        if (headerInfo.getPackageType() == PackageType.PERIODICAL_SNAPSHOT && isInitialized) {
            return;
        }

        boolean clearBook = headerInfo.getPackageType() == PackageType.VENDOR_SNAPSHOT;
        if (!isInitialized)
            clearBook = true;
        if (clearBook) {
            for (int i = 0; i < asks.size(); i++) {
                memoryManager.delete(asks.get(i));
            }

            for (int i = 0; i < bids.size(); i++) {
                memoryManager.delete(bids.get(i));
            }

            asks.clear();
            bids.clear();
            this.getSizeForPricesAsk().clear();
            this.getSizeForPricesBid().clear();
        }
        // Entries of other types in the package, such as L1 or trade entries, are skipped.
        for (int i = 0; i < headerInfo.getEntries().size(); i++) {
            if (headerInfo.getEntries().get(i) instanceof L2EntryNew) {
                L2EntryNew entryNew = (L2EntryNew) headerInfo.getEntries().get(i);
                insertLevel(entryNew.getPrice(), entryNew.getSize(), entryNew.getLevel(), entryNew.getSide(), headerInfo.getTimeStampMs());
            } else if (headerInfo.getEntries().get(i) instanceof L2EntryUpdate) {
                L2EntryUpdate entryUpdate = (L2EntryUpdate) headerInfo.getEntries().get(i);
                // Any action other than DELETE overwrites the level in place.
                if (entryUpdate.getAction() == BookUpdateAction.DELETE) {
                    removeLevel(entryUpdate.getLevel(), entryUpdate.getSide());
                } else {
                    updateLevel(entryUpdate.getPrice(), entryUpdate.getSize(), entryUpdate.getLevel(), entryUpdate.getSide(), headerInfo.getTimeStampMs());
                }
            }
        }
        isInitialized = true;
    }


    /**
     * ArrayList.add shifts the level at that index and all later ones up by one; for bids [a, b],
     * inserting at 1 gives [a, new, b], and an index above the list size throws
     * IndexOutOfBoundsException.
     */
    public void insertLevel(@Decimal long price, @Decimal long size, int level, QuoteSide side, long time) {
        if (side == QuoteSide.ASK) {
            asks.add(level, memoryManager.getNew().init(price, size, time));
        } else {
            bids.add(level, memoryManager.getNew().init(price, size, time));
        }
        updateForPriceForDelta(price, size, side);
    }

    /**
     * The level's old size leaves the total of its old price and its new size joins the total of
     * its new price; for example, a size change from 10 to 7 at one price applies -3.
     */
    public void updateLevel(@Decimal long price, @Decimal long size, int level, QuoteSide side, long time) {
        if (side == QuoteSide.ASK) {
            updateForPriceForDelta(asks.get(level).price, Decimal64Utils.negate(asks.get(level).size), side);
            asks.get(level).size = size;
            asks.get(level).price = price;
            asks.get(level).time = time;
        } else {
            updateForPriceForDelta(bids.get(level).price, Decimal64Utils.negate(bids.get(level).size), side);
            bids.get(level).size = size;
            bids.get(level).price = price;
            bids.get(level).time = time;
        }
        updateForPriceForDelta(price, size, side);
    }


    /**
     * The old size leaves its price total before the level goes back to the manager, and
     * ArrayList.remove then shifts all later levels down by one.
     */
    public void removeLevel(int level, QuoteSide side) {
        if (side == QuoteSide.ASK) {
            updateForPriceForDelta(asks.get(level).price, Decimal64Utils.negate(asks.get(level).size), side);
            memoryManager.delete(asks.get(level));
            asks.remove(level);
        } else {
            updateForPriceForDelta(bids.get(level).price, Decimal64Utils.negate(bids.get(level).size), side);
            memoryManager.delete(bids.get(level));
            bids.remove(level);
        }
    }

    /**
     * Levels are numbered by list position and cast to short; numberOfOrders is always written as
     * 1 because levels store no order count.
     */
    private void appendToSnapshot(ExtendedPackageHeader snapshot, ArrayList<SimpleLevel> list, QuoteSide side) {
        for (int i = 0; i < list.size(); i++) {
            L2EntryNew entryNew = snapshot.addNew(EntryType.L2_ENTRY_NEW);
            entryNew.setLevel((short) i);
            entryNew.setPrice(list.get(i).price);
            entryNew.setSize(list.get(i).size);
            entryNew.setNumberOfOrders(1);
            entryNew.setSide(side);
            entryNew.setExchangeId(exchangeId);
        }
    }


    /**
     * Each call clears and refills the same package object, so a snapshot taken earlier changes
     * when this is called again.
     */
    public PackageHeaderInfo getL2Snapshot() {
        if (header == null) {
            header = new ExtendedPackageHeader();
            header.setPackageType(PackageType.VENDOR_SNAPSHOT);
        }
        header.clear();
        appendToSnapshot(header, asks, QuoteSide.ASK);
        appendToSnapshot(header, bids, QuoteSide.BID);
        return header;
    }

    /**
     * Empties the levels and the price totals, and marks the book uninitialized. The next package
     * then clears and rebuilds the book.
     */
    public void clear() {
        for (int i = 0; i < asks.size(); i++) {
            memoryManager.delete(asks.get(i));
        }

        for (int i = 0; i < bids.size(); i++) {
            memoryManager.delete(bids.get(i));
        }

        asks.clear();
        bids.clear();
        isInitialized = false;
        this.getSizeForPricesAsk().clear();
        this.getSizeForPricesBid().clear();
    }
}
