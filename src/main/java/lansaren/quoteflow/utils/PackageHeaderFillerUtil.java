/*
 * Appends typed entries (L1, L2 new and update, L3 new and update, trade) to an
 * ExtendedPackageHeader and fills their fields from the arguments. Each add method obtains its
 * entry from header.addNew with the matching EntryType and returns it, so callers can set further
 * fields. Id strings are assigned into the entry's own BinaryAsciiString, which is allocated only
 * when the entry has none. Trade match ids come from one static counter shared by every call.
 */
package lansaren.quoteflow.utils;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.TradeEntry;

import rtmath.containers.BinaryAsciiString;

public class PackageHeaderFillerUtil {

    /**
     * Trade counter for match ids, starting at zero; addTradeEntry reads it, then increments it,
     * so match ids differ between trades within one process run.
     */
    static long timer = 0;

    /**
     * Same mapping as OrderBookHelpers.orderToQuoteSide: every sell kind gives ASK, BUY gives BID,
     * and other values throw.
     */
    public static QuoteSide orderToQuoteSide(Side side) {
        switch (side) {
            case BUY:
                return QuoteSide.BID;
            case SELL:
                return QuoteSide.ASK;
            case SELL_SHORT:
                return QuoteSide.ASK;
            case SELL_SHORT_EXEMPT:
                return QuoteSide.ASK;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Fills side, price, exchange and size; other L1 fields are left as addNew returned them.
     */
    public static L1Entry addL1Entry(ExtendedPackageHeader header, long exchangeId, @Decimal long price, @Decimal long size, QuoteSide side) {
        L1Entry l1Entry = header.addNew(EntryType.L1_ENTRY);
        l1Entry.setSide(side);
        l1Entry.setPrice(price);
        l1Entry.setExchangeId(exchangeId);
        l1Entry.setSize(size);
        return l1Entry;
    }

    /**
     * The level is the list index SimpleL2ExchangeBook.insertLevel uses, so it must not exceed the
     * current number of levels on that side.
     */
    public static L2EntryNew addL2EntryNew(ExtendedPackageHeader header, long exchangeId, @Decimal long price, @Decimal long size, short level, QuoteSide side, long numberOfOrders) {
        L2EntryNew entryNew = header.addNew(EntryType.L2_ENTRY_NEW);
        entryNew.setPrice(price);
        entryNew.setSize(size);
        entryNew.setLevel(level);
        entryNew.setExchangeId(exchangeId);
        entryNew.setNumberOfOrders(numberOfOrders);
        entryNew.setSide(side);
        return entryNew;
    }

    /**
     * SimpleL2ExchangeBook.update removes the level when action is DELETE and overwrites it with
     * price and size for any other action.
     */
    public static L2EntryUpdate addL2EntryUpdate(ExtendedPackageHeader header, long exchangeId, @Decimal long price, @Decimal long size, short level, QuoteSide side, BookUpdateAction action, long numberOfOrders) {
        L2EntryUpdate entryUpdate = header.addNew(EntryType.L2_ENTRY_UPDATE);
        entryUpdate.setPrice(price);
        entryUpdate.setSize(size);
        entryUpdate.setLevel(level);
        entryUpdate.setSide(side);
        entryUpdate.setNumberOfOrders(numberOfOrders);
        entryUpdate.setAction(action);
        entryUpdate.setExchangeId(exchangeId);
        return entryUpdate;
    }

    /**
     * The quote id buffer is allocated only when the entry has none, then assigned from quoteId.
     */
    public static L3EntryUpdate addL3EntryUpdate(ExtendedPackageHeader packageHeader, BinaryAsciiString quoteId, long exchangeId, @Decimal long price, @Decimal long size, QuoteSide side, QuoteUpdateAction action) {
        L3EntryUpdate entryUpdate = packageHeader.addNew(EntryType.L3_ENTRY_UPDATE);
        if (entryUpdate.getQuoteId() == null)
            entryUpdate.setQuoteId(new BinaryAsciiString());
        ((BinaryAsciiString) entryUpdate.getQuoteId()).assign(quoteId);
        entryUpdate.setExchangeId(exchangeId);
        entryUpdate.setSize(size);
        entryUpdate.setSide(side);
        entryUpdate.setAction(action);
        entryUpdate.setPrice(price);
        return entryUpdate;
    }

    /**
     * Argument order differs from addL3EntryUpdate: price comes first, then exchangeId, both plain
     * long, so swapping them still compiles and silently stores wrong values.
     */
    public static L3EntryNew addL3EntryNew(ExtendedPackageHeader packageHeader, @Decimal long price, long exchangeId, BinaryAsciiString quoteId, QuoteSide side, @Decimal long size, long numberOfOrders, InsertType type) {
        L3EntryNew entryNew = packageHeader.addNew(EntryType.L3_ENTRY_NEW);
        entryNew.setPrice(price);
        entryNew.setExchangeId(exchangeId);
        if (entryNew.getQuoteId() == null)
            entryNew.setQuoteId(new BinaryAsciiString());
        ((BinaryAsciiString) entryNew.getQuoteId()).assign(quoteId);
        entryNew.setSide(side);
        entryNew.setNumberOfOrders(numberOfOrders);
        entryNew.setInsertType(type);
        entryNew.setSize(size);
        return entryNew;
    }

    /**
     * Fills price, size, exchange, both order ids and aggressor side, and also stamps a match id
     * from the shared counter.
     */
    public static TradeEntry addTradeEntry(ExtendedPackageHeader packageHeader, @Decimal long price, @Decimal long size, long exchangeId, BinaryAsciiString sellerOrderId,
                                           BinaryAsciiString buyerOrderId, AggressorSide side) {
        TradeEntry tradeEntry = packageHeader.addNew(EntryType.TRADE);
        tradeEntry.setPrice(price);
        tradeEntry.setSize(size);
        tradeEntry.setExchangeId(exchangeId);
        if (tradeEntry.getMatchId() == null) {
            tradeEntry.setMatchId(new BinaryAsciiString());
        }
        ((BinaryAsciiString) tradeEntry.getMatchId()).clear().appendFastHex(timer);
        timer++;
        if (tradeEntry.getSellerOrderId() == null) {
            tradeEntry.setSellerOrderId(new BinaryAsciiString());
        }
        ((BinaryAsciiString) tradeEntry.getSellerOrderId()).assign(sellerOrderId);
        if (tradeEntry.getBuyerOrderId() == null) {
            tradeEntry.setBuyerOrderId(new BinaryAsciiString());
        }
        ((BinaryAsciiString) tradeEntry.getBuyerOrderId()).assign(buyerOrderId);
        tradeEntry.setSide(side);
        return tradeEntry;
    }


}
