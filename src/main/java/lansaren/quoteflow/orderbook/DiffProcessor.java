/*
 * Computes incremental level-2 updates that turn one state of an order book side into another, and
 * writes them into a single reused PackageHeader of type INCREMENTAL_UPDATE. Each computeDiff
 * overload first empties the header through clearHeaderForSend. It then runs a per-side merge,
 * asks first and bids second: sendSideDiff for OrderBookQuoteInternal lists,
 * sendSideDiffSimpleLevel for SimpleLevel lists. Entry objects come from two APMemoryManager pools
 * and are handed back on the next clear. An attached FullOrderBook can force a full rebuild
 * through its quote-id mode, and the list-based overload applies every produced entry to it.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.L2QuoteIdMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookAction;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.utils.SimpleL2Book;
import lansaren.quoteflow.utils.SimpleL2ExchangeBook;
import lansaren.quoteflow.utils.SimpleLevel;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import rtmath.containers.APMemoryManager;

/**
 * DiffProcessor allows building {@link PackageHeader} between
 * state of an order book, and a order book snapshot.
 *
 */
public class DiffProcessor {

    /**
     * Optional attached book; it is null with the one-argument constructor. When set, sendSideDiff
     * reads its l2QuoteIdMode and the list-based computeDiff applies each produced entry to it.
     */
    FullOrderBook _book;
    /**
     * Single output package reused across calls. Every computeDiff empties its entry list first,
     * so callers must consume getLastDiff before computing the next diff.
     */
    PackageHeader headerForSend = new PackageHeader();

    /**
     * Pools that supply insert and update entries; clearHeaderForSend returns each entry to the
     * pool matching its class.
     */
    APMemoryManager<L2EntryNew> l2EntryNewMemManager = new APMemoryManager<>(L2EntryNew.class);
    APMemoryManager<L2EntryUpdate> l2EntryUpdateMemManager = new APMemoryManager<>(L2EntryUpdate.class);

    /**
     * Scratch lists filled by the FullOrderBook overload of computeDiff and emptied after each
     * use, so no quotes stay referenced between calls.
     */
    ArrayList<OrderBookQuoteInternal> askSnapshot = new ArrayList<>();
    ArrayList<OrderBookQuoteInternal> askBook = new ArrayList<>();

    ArrayList<OrderBookQuoteInternal> bidSnapshot = new ArrayList<>();
    ArrayList<OrderBookQuoteInternal> bidBook = new ArrayList<>();

    /**
     * Written into the header on every clear.
     */
    CharSequence symbol;

    /**
     * Without a book, sendSideDiff never rebuilds for quote ids and no entries are applied back.
     */
    public DiffProcessor(CharSequence symbol) {

        _book = null;
        this.symbol = symbol;
        // Type and entry list are set once here; later calls only clear and refill the list.
        headerForSend.setPackageType(PackageType.INCREMENTAL_UPDATE);
        headerForSend.setEntries(new ObjectArrayList<>());
    }

    /**
     * With a book attached, its quote-id mode is consulted and the list-based computeDiff feeds
     * the produced entries into it.
     */
    public DiffProcessor(CharSequence symbol, FullOrderBook book) {

        _book = book;
        this.symbol = symbol;
        headerForSend.setPackageType(PackageType.INCREMENTAL_UPDATE);
        headerForSend.setEntries(new ObjectArrayList<>());
    }

    /**
     * Fills price, size, order count and level. Any entry that is not an L2EntryNew is cast to
     * L2EntryUpdate, so only these two classes may be passed. For updates, DELETE maps to
     * BookUpdateAction.DELETE and every other action, INCREASE and DECREASE included, maps to
     * UPDATE.
     */
    private void initMessage(BasePriceEntry entry, @Decimal long price, @Decimal long size,
                             int level, OrderBookAction action, long timestamp, long numberOfOrders) {

        entry.setPrice(price);
        entry.setSize(size);
        entry.setNumberOfOrders(numberOfOrders);
        if (entry instanceof L2EntryNew) {
            ((L2EntryNew) entry).setLevel((short) level);
        } else {
            ((L2EntryUpdate) entry).setLevel((short) level);

            if (action == OrderBookAction.DELETE)
                ((L2EntryUpdate) entry).setAction(BookUpdateAction.DELETE);
            else
                ((L2EntryUpdate) entry).setAction(BookUpdateAction.UPDATE);
        }
    }

    /**
     * True when price1 ranks behind price2 on the side: higher for asks, lower for bids. For
     * example, asks 101 then 100 give true, meaning the pair is out of order. Any side other than
     * ASK is treated as bid.
     */
    boolean comparePrices(@Decimal long price1, @Decimal long price2, QuoteSide side) {
        if (side == QuoteSide.ASK) {
            return Decimal64Utils.isGreater(price1, price2);
        } else {
            return Decimal64Utils.isLess(price1, price2);
        }
    }

    /**
     * @return - last computed header for update;
     */
    public PackageHeader getLastDiff() {

        // The same instance is returned every time and is refilled by each computeDiff.
        return headerForSend;
    }

    void sendSideDiffSimpleLevel(List<SimpleLevel> sideSnapshot, List<SimpleLevel> sideBook,
                                 QuoteSide side, long exchangeId) {

        // A book side that is not sorted best-first cannot be merged level by level, so it is
        // wiped and rebuilt from the snapshot.
        for (int i = 1; i < sideBook.size(); i++) {
            if (comparePrices(sideBook.get(i - 1).price, sideBook.get(i).price, side)) {

                // delete existing levels in reverse order
                for (int j = sideBook.size() - 1; j >= 0; j--) {
                    // Deleting from the deepest level first keeps the indices of shallower levels
                    // valid, so each delete can name level j as it still stands.
                    L2EntryUpdate entryUpdate = l2EntryUpdateMemManager.getNew();
                    entryUpdate.setExchangeId(exchangeId);
                    initMessage(entryUpdate, sideBook.get(j).price, sideBook.get(j).size, j, OrderBookAction.DELETE, 0, 0);
                    entryUpdate.setSide(side);
                    headerForSend.getEntries().add(entryUpdate);
                }
                // Inserts go top-down with level j, so each one lands at the end of the side being
                // rebuilt.
                for (int j = 0; j < sideSnapshot.size(); j++) {
                    L2EntryNew entryNew = l2EntryNewMemManager.getNew();
                    entryNew.setExchangeId(exchangeId);
                    initMessage(entryNew, sideSnapshot.get(j).price, sideSnapshot.get(j).size, j, OrderBookAction.INSERT, sideSnapshot.get(j).time, 1);
                    entryNew.setSide(side);
                    headerForSend.getEntries().add(entryNew);
                }

                return;
            }
        }

        // Merge of two best-first sorted lists. ptr walks the old book, i walks the snapshot, and
        // level is the position the next entry takes in the book as already changed by the emitted
        // entries. Example for asks, book 100,101,102 and snapshot 100,102,103: 100 matches and
        // sends nothing, 101 is deleted at level 1, 102 matches, and 103 is inserted at level 2.
        int ptr = 0;
        int level = 0;
        for (int i = 0; i < sideSnapshot.size(); i++) {
            // The book level ranks ahead of the current snapshot price, so it is absent from the
            // snapshot. It is deleted at level, and level does not advance because later levels
            // shift up. i steps back so the same snapshot entry is compared with the next book
            // level.
            if (ptr < sideBook.size() && comparePrices(sideSnapshot.get(i).price, sideBook.get(ptr).price, side)) {
                // delete level in book
                L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                entry.setExchangeId(exchangeId);
                initMessage(entry, sideBook.get(ptr).price, sideBook.get(ptr).size, level, OrderBookAction.DELETE, 0, 0);
                headerForSend.getEntries().add(entry);
                entry.setSide(side);
                ptr++;
                i--;
                continue;
            }
            // Same price on both sides: a larger size is sent as INCREASE, otherwise a DECREASE is
            // sent only when the size differs. Either way both pointers and level advance.
            if (ptr < sideBook.size() && Decimal64Utils.isEqual(sideSnapshot.get(i).price, sideBook.get(ptr).price)) {
                if (Decimal64Utils.isGreater(sideSnapshot.get(i).size, sideBook.get(ptr).size)) {
                    // increase order
                    L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                    entry.setExchangeId(exchangeId);
                    initMessage(entry, sideSnapshot.get(i).price, sideSnapshot.get(i).size, level, OrderBookAction.INCREASE, sideSnapshot.get(i).time, 1);
                    headerForSend.getEntries().add(entry);
                    entry.setSide(side);

                    level++;
                    ptr++;
                } else {
                    // size decrease
                    if (Decimal64Utils.isNotEqual(sideSnapshot.get(i).price, sideBook.get(ptr).price)
                            || Decimal64Utils.isNotEqual(sideSnapshot.get(i).size, sideBook.get(ptr).size)) {

                        L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                        entry.setExchangeId(exchangeId);
                        initMessage(entry, sideSnapshot.get(i).price, sideSnapshot.get(i).size, level, OrderBookAction.DECREASE, sideSnapshot.get(i).time, 1);
                        headerForSend.getEntries().add(entry);
                        entry.setSide(side);
                    }

                    level++;
                    ptr++;
                }
                continue;
            }

            // create new entry
            L2EntryNew entry = l2EntryNewMemManager.getNew();
            // Reached when the book is used up or the snapshot price ranks ahead of the book
            // level. The level is new and pushes the remaining book levels down.
            entry.setExchangeId(exchangeId);
            initMessage(entry, sideSnapshot.get(i).price, sideSnapshot.get(i).size, level, OrderBookAction.INSERT, sideSnapshot.get(i).time, 1);
            entry.setSide(side);
            headerForSend.getEntries().add(entry);
            level++;
        }

        // Book levels still unvisited when the snapshot ends have no match. Each is deleted at the
        // same level, because every delete moves the next one up into that slot.
        for (; ptr < sideBook.size(); ptr++) {
            // delete level in book
            L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
            entry.setExchangeId(exchangeId);
            initMessage(entry, sideBook.get(ptr).price, sideBook.get(ptr).size, level, OrderBookAction.DELETE, sideBook.get(ptr).time, 1);
            headerForSend.getEntries().add(entry);
            entry.setSide(side);
        }
    }

    /**
     * Same merge as sendSideDiffSimpleLevel over OrderBookQuoteInternal quotes. It also compares
     * order counts and carries them into entries, and it takes the full-rebuild path in more
     * cases.
     */
    void sendSideDiff(List<OrderBookQuoteInternal> sideSnapshot, List<OrderBookQuoteInternal> sideBook, QuoteSide side, long exchangeId, ParticipantIdDecisionMode safeParticipantIdMode) {

        boolean needClearAndAppend = false;
        for (int i = 1; i < sideBook.size(); i++) {
            if (comparePrices(sideBook.get(i - 1).getPrice(), sideBook.get(i).getPrice(), side)) {
                needClearAndAppend = true;
                break;
            }
        }

        // A full delete-and-reinsert also runs when the attached book keeps existing quote ids or
        // when participant ids are to be kept, because the merge path's entries set neither field.
        boolean needUpdateQuoteId = (_book != null) && (_book.l2QuoteIdMode == L2QuoteIdMode.NO_REWRITE_IF_EXIST);

        if (needClearAndAppend || (needUpdateQuoteId) || (safeParticipantIdMode != ParticipantIdDecisionMode.NOT_SAVE)) {

            // delete existing levels in reverse order
            for (int j = sideBook.size() - 1; j >= 0; j--) {
                L2EntryUpdate entryUpdate = l2EntryUpdateMemManager.getNew();
                entryUpdate.setExchangeId(exchangeId);
                initMessage(entryUpdate, sideBook.get(j).getPrice(), sideBook.get(j).getSize(), j, OrderBookAction.DELETE, 0, 0);

                entryUpdate.setSide(side);
                headerForSend.getEntries().add(entryUpdate);
            }
            for (int j = 0; j < sideSnapshot.size(); j++) {
                L2EntryNew entryNew = l2EntryNewMemManager.getNew();
                entryNew.setExchangeId(exchangeId);

                // Participant ids are copied only in SAVE_FROM_SNAPSHOT mode. Other modes that are
                // not NOT_SAVE still take this rebuild path without copying them.
                if (safeParticipantIdMode == ParticipantIdDecisionMode.SAVE_FROM_SNAPSHOT) {
                    entryNew.setParticipantId(sideSnapshot.get(j).getParticipantId());
                }

                initMessage(entryNew, sideSnapshot.get(j).getPrice(), sideSnapshot.get(j).getSize(), j,
                        OrderBookAction.INSERT, sideSnapshot.get(j).getTime(), sideSnapshot.get(j).getNumberOfOrders());

                entryNew.setSide(side);

                // The snapshot's quote id is carried over only when the attached book is in
                // NO_REWRITE_IF_EXIST mode.
                if (needUpdateQuoteId) {
                    entryNew.setQuoteId(sideSnapshot.get(j).getQuoteId());
                }

                headerForSend.getEntries().add(entryNew);
            }

            return;
        }

        int ptr = 0;
        int level = 0;
        for (int i = 0; i < sideSnapshot.size(); i++) {
            if (ptr < sideBook.size() && comparePrices(sideSnapshot.get(i).getPrice(), sideBook.get(ptr).getPrice(), side)) {
                // delete level in book
                L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                entry.setExchangeId(exchangeId);
                initMessage(entry, sideBook.get(ptr).getPrice(), sideBook.get(ptr).getSize(), level, OrderBookAction.DELETE, 0, 0);

                headerForSend.getEntries().add(entry);
                entry.setSide(side);
                ptr++;
                i--;
                continue;
            }
            if (ptr < sideBook.size() && Decimal64Utils.isEqual(sideSnapshot.get(i).getPrice(), sideBook.get(ptr).getPrice())) {
                // Equal size with a different order count is also sent as INCREASE. initMessage
                // turns both INCREASE and DECREASE into UPDATE, so either way the entry carries
                // the snapshot's price, size and order count.
                if (Decimal64Utils.isGreater(sideSnapshot.get(i).getSize(), sideBook.get(ptr).getSize())
                        || (Decimal64Utils.isEqual(sideSnapshot.get(i).getSize(), sideBook.get(ptr).getSize()) && sideSnapshot.get(i).getNumberOfOrders() != sideBook.get(ptr).getNumberOfOrders()))
                { // increase order
                    L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                    entry.setExchangeId(exchangeId);
                    initMessage(entry, sideSnapshot.get(i).getPrice(), sideSnapshot.get(i).getSize(), level, OrderBookAction.INCREASE, sideSnapshot.get(i).getTime(), sideSnapshot.get(i).getNumberOfOrders());
                    headerForSend.getEntries().add(entry);
                    entry.setSide(side);

                    level++;
                    ptr++;
                } else {
                    // size decrease
                    if (sideSnapshot.get(i).getNumberOfOrders() != sideBook.get(ptr).getNumberOfOrders()
                            || Decimal64Utils.isNotEqual(sideSnapshot.get(i).getPrice(), sideBook.get(ptr).getPrice())
                            || Decimal64Utils.isNotEqual(sideSnapshot.get(i).getSize(), sideBook.get(ptr).getSize())) {

                        // A smaller size is sent as DECREASE. An equal size with an equal order
                        // count leaves the level unchanged and sends nothing.
                        L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
                        entry.setExchangeId(exchangeId);
                        initMessage(entry, sideSnapshot.get(i).getPrice(), sideSnapshot.get(i).getSize(), level, OrderBookAction.DECREASE, sideSnapshot.get(i).getTime(), sideSnapshot.get(i).getNumberOfOrders());
                        headerForSend.getEntries().add(entry);
                        entry.setSide(side);
                    }

                    level++;
                    ptr++;
                }
                continue;
            }

            // create new entry
            L2EntryNew entry = l2EntryNewMemManager.getNew();
            entry.setExchangeId(exchangeId);
            initMessage(entry, sideSnapshot.get(i).getPrice(), sideSnapshot.get(i).getSize(), level, OrderBookAction.INSERT, sideSnapshot.get(i).getTime(), sideSnapshot.get(i).getNumberOfOrders());

            entry.setSide(side);
            headerForSend.getEntries().add(entry);
            level++;
        }

        // Unmatched book levels are deleted at the same level, each delete shifting the next one
        // into that slot. Unlike the rebuild path, these deletes carry the book's time and order
        // count.
        for (; ptr < sideBook.size(); ptr++) {
            // delete level in book
            L2EntryUpdate entry = l2EntryUpdateMemManager.getNew();
            entry.setExchangeId(exchangeId);
            initMessage(entry, sideBook.get(ptr).getPrice(), sideBook.get(ptr).getSize(), level,
                    OrderBookAction.DELETE, sideBook.get(ptr).getTime(), sideBook.get(ptr).getNumberOfOrders());

            headerForSend.getEntries().add(entry);
            entry.setSide(side);
        }
    }

    /**
     * Returns every entry of the previous diff to the pool matching its class. It then empties the
     * list and stamps the header with the symbol and time, so each computeDiff starts from an
     * empty package.
     */
    void clearHeaderForSend(CharSequence symbol, long time) {
        for (int i = 0; i < headerForSend.getEntries().size(); i++) {
            if (headerForSend.getEntries().get(i) instanceof L2EntryNew) {
                l2EntryNewMemManager.delete((L2EntryNew) headerForSend.getEntries().get(i));
            } else {
                l2EntryUpdateMemManager.delete((L2EntryUpdate) headerForSend.getEntries().get(i));
            }
        }
        headerForSend.getEntries().clear();
        headerForSend.setOriginalTimestamp(time);
        headerForSend.setTimeStampMs(time);
        headerForSend.setSymbol(symbol);
    }

    /**
     * Diffs caller-supplied lists, asks before bids, so every ask entry precedes every bid entry
     * in the header.
     */
    public void computeDiff(List<OrderBookQuoteInternal> askSnapshot, List<OrderBookQuoteInternal> askBook,
                            List<OrderBookQuoteInternal> bidSnapshot, List<OrderBookQuoteInternal> bidBook,
                            long exchangeId, long time, ParticipantIdDecisionMode safeParticipantIdMode) {
        clearHeaderForSend(symbol, time);

        sendSideDiff(askSnapshot, askBook, QuoteSide.ASK, exchangeId, safeParticipantIdMode);
        sendSideDiff(bidSnapshot, bidBook, QuoteSide.BID, exchangeId, safeParticipantIdMode);

        // When a book is attached, each produced entry is applied to it in header order; the other
        // two overloads apply nothing.
        if (_book != null)
            for (int i = 0; i < headerForSend.getEntries().size(); i++)
                _book.update(headerForSend, (BasePriceEntry) headerForSend.getEntries().get(i));
    }

    /**
     * Diffs one exchange of two SimpleL2Books, with currentBook as the target and previousBook as
     * the state to transform. getExchange's result is used without a null check, so both books
     * must hold exchangeId.
     */
    public void computeDiff(SimpleL2Book previousBook, SimpleL2Book currentBook, long exchangeId, long time) {

        clearHeaderForSend(symbol, time);

        SimpleL2ExchangeBook previousExchange = previousBook.getExchange(exchangeId);
        SimpleL2ExchangeBook currentExchange = currentBook.getExchange(exchangeId);

        ArrayList<SimpleLevel> previousAsk = previousExchange.getSide(QuoteSide.ASK);
        ArrayList<SimpleLevel> previousBid = previousExchange.getSide(QuoteSide.BID);

        ArrayList<SimpleLevel> currentAsk = currentExchange.getSide(QuoteSide.ASK);
        ArrayList<SimpleLevel> currentBid = currentExchange.getSide(QuoteSide.BID);

        sendSideDiffSimpleLevel(currentAsk, previousAsk, QuoteSide.ASK, exchangeId);
        sendSideDiffSimpleLevel(currentBid, previousBid, QuoteSide.BID, exchangeId);

        askBook.clear();
        bidBook.clear();

        askSnapshot.clear();
        bidSnapshot.clear();
    }

    /**
     * Copies both books' quotes for the exchange into the scratch lists, casting each to
     * OrderBookQuoteInternal. It runs the same per-side merge as the list overload, then empties
     * the lists. Nothing is applied to the attached book here, though its quote-id mode still
     * steers sendSideDiff.
     */
    public void computeDiff(FullOrderBook previousBook, FullOrderBook currentBook,
                            long exchangeId, long time, ParticipantIdDecisionMode safeParticipantIdMode) {
        clearHeaderForSend(symbol, time);

        ExchangeOrderBook previousExchange = previousBook.getExchange(exchangeId);
        ExchangeOrderBook currentExchange = currentBook.getExchange(exchangeId);

        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> previousAsk = previousExchange.getAllAskQuotes();
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> previousBid = previousExchange.getAllBidQuotes();

        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> currentAsk = currentExchange.getAllAskQuotes();
        OrderBookList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> currentBid = currentExchange.getAllBidQuotes();

        for (int i = 0; i < previousAsk.size(); i++)
            askBook.add((OrderBookQuoteInternal) previousAsk.getObjectAt(i));

        for (int i = 0; i < previousBid.size(); i++)
            bidBook.add((OrderBookQuoteInternal) previousBid.getObjectAt(i));

        for (int i = 0; i < currentAsk.size(); i++)
            askSnapshot.add((OrderBookQuoteInternal) currentAsk.getObjectAt(i));

        for (int i = 0; i < currentBid.size(); i++)
            bidSnapshot.add((OrderBookQuoteInternal) currentBid.getObjectAt(i));

        sendSideDiff(askSnapshot, askBook, QuoteSide.ASK, exchangeId, safeParticipantIdMode);
        sendSideDiff(bidSnapshot, bidBook, QuoteSide.BID, exchangeId, safeParticipantIdMode);

        askBook.clear();
        bidBook.clear();

        askSnapshot.clear();
        bidSnapshot.clear();
    }

}
