/*
 * Holds one order book quote (price, size, times, ids, side) and links it into an exchange book
 * through its level and a shared container. Setters and getters just store fields. hideQuote and
 * unhideQuote walk all four quote slots of the container and keep several things in step: level
 * totals, the book's total quantity, the best unhidden ask and bid, the unhidden counts and the
 * first unhidden key. getLastPackageUpdateType works out the update type from timestamps and
 * container slots instead of storing it. copyTo and clone copy state into another quote, and
 * compareTo orders quotes by side-dependent price, then time, then quote id.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteMutable;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteType;
import lansaren.quoteflow.orderbook.interfaces.UpdateType;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BinaryAsciiString;

/**
 * Contains information about one quote
 *
 */
public class OrderBookQuoteInternal implements OrderBookQuoteMutable {

    /**
     * Price and size are Decimal64 values packed into a long, so arithmetic and comparison on them
     * go through Decimal64Utils, as in hideQuote's subtract from the level size.
     */
    @Decimal
    long price;
    @Decimal
    long size;
    long time;
    long exchangeId;
    long lastUpdateTime;
    long numberOfOrders;
    /**
     * getLastPackageUpdateType compares the later of these two times with the book's
     * lastPackageEnd, and unhideQuote uses it to pick the first unhidden quote.
     * timeOfLastUpdateWithoutDecrease alone breaks ties for the best unhidden quote within one
     * level.
     */
    long timeOfLastUpdateWithoutDecrease, timeOfLastDecrease;
    BinaryAsciiString quoteId;
    BinaryAsciiString participantId;
    QuoteSide side;
    OrderBookQuoteType type;
    boolean isChanged;
    boolean isHidden;
    lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeOrderBook;
    int keyInLevel;
    int keyInHiddenQuotes;
    /**
     * Key of this quote in the exchange book's allQuotes list; hiding and unhiding compare it with
     * keyInAllQuotesOfFirstUnhiden.
     */
    int keyInAllQuotes;
    /**
     * When level is null, hideQuote and unhideQuote only set or clear container.needHide and leave
     * level and book totals alone.
     */
    OrderBookLevelMutable level;
    /**
     * Shared holder of four quote slots with presence flags, plus the extension array. Hiding,
     * unhiding, extensions and the update type all read it.
     */
    OrderBookQuoteContainer container;

    /**
     * Leaves every field at its Java default, so numberOfOrders is 0 and the ids are null, unlike
     * the boolean constructor, which sets numberOfOrders to 1.
     */
    public OrderBookQuoteInternal() {
    }

    @Override
    public void setPrice(@Decimal long price) {
        this.price = price;
    }

    @Override
    public void setSize(@Decimal long size) {
        this.size = size;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    @Override
    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public void setParticipantId(BinaryAsciiString participantId) {
        this.participantId = participantId;
    }

    @Override
    public void setQuoteSide(QuoteSide side) {
        this.side = side;
    }

    @Override
    public void setQuoteType(OrderBookQuoteType quoteType) {
        this.type = quoteType;
    }

    @Override
    public void setQuoteId(BinaryAsciiString quoteId) {
        this.quoteId = quoteId;
    }

    @Override
    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * Has no effect here, because getLastPackageUpdateType works out the value from timestamps and
     * container state on every read.
     */
    @Override
    public void setLastPackageUpdateType(UpdateType updateType) {

    }

    @Override
    public void setNumberOfOrders(long numberOfOrders) {
        this.numberOfOrders = numberOfOrders;
    }

    @Override
    public void setExchangeOrderBook(lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeOrderBook) {
        this.exchangeOrderBook = exchangeOrderBook;
    }

    @Override
    @Decimal
    public long getPrice() {
        return price;
    }

    @Override
    @Decimal
    public long getSize() {
        return size;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public BinaryAsciiString getParticipantId() {
        return participantId;
    }

    @Override
    public QuoteSide getQuoteSide() {
        return side;
    }

    @Override
    public OrderBookQuoteType getQuoteType() {
        return type;
    }

    @Override
    public BinaryAsciiString getQuoteId() {
        return quoteId;
    }

    @Override
    public boolean getIsHidden() {
        return isHidden;
    }

    /**
     * Returns NONE when the quote has no book or container, or when neither change time is after
     * lastPackageEnd. Otherwise the slots are checked in a fixed order, so a missing slot [0][0]
     * gives DELETE before the identity check runs. Example: with lastPackageEnd 100 and times 90
     * and 120 the maximum is 120, so the slots decide; with 90 and 95 the result is NONE.
     */
    @Override
    public UpdateType getLastPackageUpdateType() {
        if (exchangeOrderBook == null||container==null) return UpdateType.NONE;
        if (Math.max(timeOfLastUpdateWithoutDecrease, timeOfLastDecrease) <= ((ExchangeOrderBook) exchangeOrderBook).lastPackageEnd){
            return UpdateType.NONE;
        }
        if (!container.isPresent[0][0])return UpdateType.DELETE;
        if ((container.quotes[0][1] == this)||(container.quotes[1][1] == this))return UpdateType.NONE;
        if (!container.isPresent[0][1])return UpdateType.INSERT;
        return UpdateType.UPDATE;
    }

    @Override
    public long getNumberOfOrders() {
        return numberOfOrders;
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook getExchangeOrderBook() {
        return exchangeOrderBook;
    }

    /**
     * Extensions live on the container, so without one a read gives null and a write is dropped.
     */
    @Override
    public Object getExtension(int key) {
        if (container != null) return container.getExtension(key);
        return null;
    }

    @Override
    public void setExtension(int key, Object value) {
        if (container != null)
            container.setExtension(key, value);
    }

    /**
     * Requires container to be set, since all four slots are read without a null check. Only
     * present, unhidden slots are changed, so a second call subtracts nothing twice.
     */
    @Override
    public void hideQuote() {
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                OrderBookQuoteInternal tempQuote = container.quotes[i][j];
                if (!tempQuote.isHidden&&container.isPresent[i][j]) {
                    // The quote has no level yet, so only the pending flag is set.
                    if (tempQuote.level == null) container.needHide = true;
                    else {
                        ExchangeOrderBook exchangeBook = (ExchangeOrderBook) tempQuote.exchangeOrderBook;
                        exchangeBook.changeTotalQuantity(Decimal64Utils.negate(tempQuote.getSize()), tempQuote.getQuoteSide());
                        if (tempQuote == exchangeBook.bestUnhiddenQuoteAsk)
                            exchangeBook.bestUnhiddenQuoteAsk = exchangeBook.findNextUnhiddenAsk(tempQuote);
                        else if (tempQuote == exchangeBook.bestUnhiddenQuoteBid)
                            exchangeBook.bestUnhiddenQuoteBid = exchangeBook.findNextUnhiddenBid(tempQuote);
                        // Must come before the walk below, which stops at the first quote that is
                        // not hidden; otherwise the walk would stop at this very quote.
                        tempQuote.isHidden = true;
                        tempQuote.level.numberOfHiddenQuotes++;
                        tempQuote.level.size = Decimal64Utils.subtract(tempQuote.level.size, tempQuote.size);
                        tempQuote.level.numberOfOrders -= tempQuote.numberOfOrders;

                        // Moves keyInAllQuotesOfFirstUnhiden forward with allQuotes.next past
                        // hidden quotes, ending on an unhidden one or on -1. Example: for keys 4,
                        // 7, 9 with 4 and 7 hidden, the key moves from 4 to 9.
                        if (tempQuote.keyInAllQuotes == exchangeBook.keyInAllQuotesOfFirstUnhiden) {
                            for (int key1 = exchangeBook.keyInAllQuotesOfFirstUnhiden; key1 != -1; key1 = exchangeBook.keyInAllQuotesOfFirstUnhiden) {
                                if (!exchangeBook.allQuotes.getElementByKey(key1).isHidden) break;
                                exchangeBook.keyInAllQuotesOfFirstUnhiden = exchangeBook.allQuotes.next(key1);
                            }
                        }
                        if (tempQuote.side == QuoteSide.ASK) ((ExchangeOrderBook) tempQuote.exchangeOrderBook).numberOfUnhidenAskQuotes--;
                        else ((ExchangeOrderBook) tempQuote.exchangeOrderBook).numberOfUnhidenBidQuotes--;
                    }
                }
            }
    }

    /**
     * Mirrors hideQuote over the same four slots and also requires container. Each present hidden
     * quote adds its size and orders back to its level and book, and it can become the first
     * unhidden quote and the best quote on its side.
     */
    @Override
    public void unhideQuote() {
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                OrderBookQuoteInternal tempQuote = container.quotes[i][j];
                if (tempQuote.isHidden&&container.isPresent[i][j]) {
                    // Without a level, only the pending hide request is cleared.
                    if (tempQuote.level == null) container.needHide = false;
                    else {
                        tempQuote.isHidden = false;
                        tempQuote.level.numberOfHiddenQuotes--;
                        tempQuote.level.size = Decimal64Utils.add(tempQuote.level.size, tempQuote.size);
                        tempQuote.level.numberOfOrders += tempQuote.numberOfOrders;
                        ExchangeOrderBook exchangeBook = (ExchangeOrderBook) tempQuote.exchangeOrderBook;
                        // A negative key means no unhidden quote; otherwise the quote that comes
                        // earlier in the time-ordered list, by the later of its last update without
                        // decrease and its last decrease, becomes the first unhidden one.
                        if (exchangeBook.keyInAllQuotesOfFirstUnhiden < 0 || Math.max(tempQuote.timeOfLastUpdateWithoutDecrease, tempQuote.timeOfLastDecrease) < Math.max(exchangeBook.allQuotes.getElementByKey(exchangeBook.keyInAllQuotesOfFirstUnhiden).timeOfLastUpdateWithoutDecrease, exchangeBook.allQuotes.getElementByKey(exchangeBook.keyInAllQuotesOfFirstUnhiden).timeOfLastDecrease))
                            exchangeBook.keyInAllQuotesOfFirstUnhiden = tempQuote.keyInAllQuotes;
                        exchangeBook.changeTotalQuantity(tempQuote.getSize(), tempQuote.getQuoteSide());
                        // The quote becomes best on its side in three cases: there is no best yet,
                        // its level has a lower indexInSqrtDecomposition, or it sits at the same
                        // index with an earlier timeOfLastUpdateWithoutDecrease. Example: index 3
                        // beats index 5, and at index 3, time 10 beats time 12.
                        if (tempQuote.side == QuoteSide.ASK) {
                            if (exchangeBook.bestUnhiddenQuoteAsk == null || tempQuote.level.indexInSqrtDecomposition < exchangeBook.bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition
                                    || tempQuote.level.indexInSqrtDecomposition == exchangeBook.bestUnhiddenQuoteAsk.level.indexInSqrtDecomposition && tempQuote.timeOfLastUpdateWithoutDecrease < exchangeBook.bestUnhiddenQuoteAsk.timeOfLastUpdateWithoutDecrease)
                                exchangeBook.bestUnhiddenQuoteAsk = tempQuote;
                            ((ExchangeOrderBook) tempQuote.exchangeOrderBook).numberOfUnhidenAskQuotes++;
                        } else {
                            if (exchangeBook.bestUnhiddenQuoteBid == null || tempQuote.level.indexInSqrtDecomposition < exchangeBook.bestUnhiddenQuoteBid.level.indexInSqrtDecomposition ||
                                    (tempQuote.level.indexInSqrtDecomposition == exchangeBook.bestUnhiddenQuoteBid.level.indexInSqrtDecomposition && tempQuote.timeOfLastUpdateWithoutDecrease < exchangeBook.bestUnhiddenQuoteBid.timeOfLastUpdateWithoutDecrease))
                                exchangeBook.bestUnhiddenQuoteBid = tempQuote;
                            ((ExchangeOrderBook) tempQuote.exchangeOrderBook).numberOfUnhidenBidQuotes++;
                        }
                    }
                }
            }
    }

    /**
     * Writes through the destination's setters, so any OrderBookQuoteMutable can receive the copy;
     * copying onto itself returns at once.
     */
    @Override
    public void copyTo(OrderBookQuoteMutable destination) {
        if (destination == this) {
            return;
        }
        destination.setExchangeId(exchangeId);
        destination.setExchangeOrderBook(exchangeOrderBook);
        destination.setLastPackageUpdateType(getLastPackageUpdateType());
        destination.setIsHidden(isHidden);
        destination.setLastUpdateTime(lastUpdateTime);
        destination.setNumberOfOrders(numberOfOrders);
        // When the destination has its own BinaryAsciiString, the id is assigned into it;
        // otherwise a new instance is made. A null source clears the destination, and when both
        // are null nothing changes.
        if (destination.getParticipantId() == null && getParticipantId() != null) {
            destination.setParticipantId(new BinaryAsciiString().assign(getParticipantId()));
        } else if (destination.getParticipantId() != null && getParticipantId() != null) {
            destination.getParticipantId().assign(getParticipantId());
        } else if (destination.getParticipantId() != null && getParticipantId() == null) {
            destination.setParticipantId(null);
        }
        destination.setPrice(price);
        destination.setSize(size);
        if (destination.getQuoteId() == null && getQuoteId() != null) {
            destination.setQuoteId(new BinaryAsciiString().assign(getQuoteId()));
        } else if (destination.getQuoteId() != null && getQuoteId() != null) {
            destination.getQuoteId().assign(getQuoteId());
        } else if (destination.getQuoteId() != null && getQuoteId() == null) {
            destination.setQuoteId(null);
        }
        destination.setTime(time);
        destination.setQuoteSide(side);
        destination.setQuoteType(getQuoteType());
        // Copies extensions by index up to the smaller of the processor count and the extension
        // array length. Example: 3 processors and an array of 2 copy indices 0 and 1.
        if (container != null &&
                container.exchange != null &&
                container.exchange.orderBook != null &&
                container.exchange.orderBook.orderBookExtensionProcessors != null) {
            for (int i = 0; i < container.exchange.orderBook.orderBookExtensionProcessors.size(); i++) {
                if (container.extensions.length > i) {
                    destination.setExtension(i, container.extensions[i]);
                }
            }
        }
    }

    /**
     * The result is a new OrderBookQuote, not an OrderBookQuoteInternal, filled by copyTo.
     */
    @Override
    public OrderBookQuote clone() {
        OrderBookQuote destination = new OrderBookQuote();
        copyTo(destination);
        return destination;
    }

    /**
     * Output looks like "QuoteId: Q1 Price: 10.5 Size: 3", and the id part is left out when
     * quoteId is null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (quoteId != null) {
            builder.append("QuoteId: ").append(quoteId.toString()).append(' ');
        }

        builder.append("Price: ").append(Decimal64Utils.toString(price));
        builder.append(" Size: ").append(Decimal64Utils.toString(size));

        return builder.toString();
    }

    /**
     * Builds a zero-price, zero-size ask with an empty participant id and one order. A quote id,
     * with 0 appended, is allocated only when allocateQuoteId is true.
     */
    public OrderBookQuoteInternal(boolean allocateQuoteId) {
        price = Decimal64Utils.ZERO;
        size = Decimal64Utils.ZERO;
        time = 0;
        exchangeId = 0;
        participantId = new BinaryAsciiString();
        side = QuoteSide.ASK;

        if (allocateQuoteId) {
            quoteId = new BinaryAsciiString();
            quoteId.append(0);
        }

        lastUpdateTime = 0;
        isHidden = false;
        isChanged = false;
        numberOfOrders = 1;
    }


    /**
     * Takes an OrderBookQuote, so it does not override Object.equals. Exchange id, quote type and
     * exchange book are not compared. Price and size use Decimal64Utils.isEqual, because equal
     * decimal values can have different encodings.
     */
    @Override
    public boolean equals(lansaren.quoteflow.orderbook.interfaces.OrderBookQuote other) {
        return other.getQuoteSide() == this.getQuoteSide() &&
                other.getIsHidden() == this.getIsHidden() &&
                other.getLastUpdateTime() == this.getLastUpdateTime() &&
                other.getNumberOfOrders() == this.getNumberOfOrders() &&
                BinaryArrayUtils.equals(other.getQuoteId(), this.getQuoteId()) &&
                BinaryArrayUtils.equals(other.getParticipantId(), this.getParticipantId()) &&
                Decimal64Utils.isEqual(other.getPrice(), this.getPrice()) &&
                Decimal64Utils.isEqual(other.getSize(), this.getSize()) &&
                other.getTime() == this.getTime();
    }

    /**
     * Within one side, orders quotes best first: asks by rising price, bids by falling price, then
     * earlier time. Quotes on different sides are ordered by time only, and remaining ties go to
     * the quote id. Example: asks at 10.5 and 10.7 give -1 for 10.5, while bids at the same prices
     * give -1 for 10.7.
     */
    int compareTo(lansaren.quoteflow.orderbook.interfaces.OrderBookQuote o) {
        if (o.getQuoteSide() == this.getQuoteSide()) {
            if (this.getQuoteSide() == QuoteSide.ASK)  // Ascending by price
            {
                if (Decimal64Utils.isLess(this.getPrice(), o.getPrice())) return -1;
                else if (Decimal64Utils.isGreater(this.getPrice(), o.getPrice())) return 1;
                else {
                    if (this.getTime() < o.getTime()) return -1;
                    else if (this.getTime() > o.getTime()) return 1;
                }
            } else {
                if (Decimal64Utils.isGreater(this.getPrice(), o.getPrice())) return -1;
                else if (Decimal64Utils.isLess(this.getPrice(), o.getPrice())) return 1;
                else {
                    if (this.getTime() < o.getTime()) return -1;
                    else if (this.getTime() > o.getTime()) return 1;
                }
            }
        } else {
            if (this.getTime() < o.getTime()) return -1;
            else if (this.getTime() > o.getTime()) return 1;
        }

        // If either id is null, the tie stays and the result is 0. Otherwise ids are compared char
        // by char, so AB against AC gives -1 at index 1.
        if (this.getQuoteId() != null && o.getQuoteId() != null) {
            int n = this.getQuoteId().length();
            int m = o.getQuoteId().length();
            int len = Math.min(n, m);

            for (int i = 0; i < len; i++) {
                int x = this.getQuoteId().charAt(i);
                int y = o.getQuoteId().charAt(i);
                if (x > y) return 1;
                if (x < y) return -1;
            }

            // On an equal common prefix the longer id is greater
            if (n > m) return 1;
            if (n < m) return -1;
        }

        return 0;
    }
}
