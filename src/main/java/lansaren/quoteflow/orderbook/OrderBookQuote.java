/*
 * Holds one mutable order book quote: its price and size as decimal longs, timestamps, side, type,
 * quote and participant ids, hidden flag, order count, owning exchange book and an int-keyed map
 * of extension objects. Setters store the given references as they are, and getters return them.
 * copyTo moves the state into any other mutable quote, reusing the destination's id strings where
 * it has them, and clone is a fresh quote filled by copyTo. equals compares a chosen subset of
 * fields by value, and compareTo orders quotes by side-specific price priority, then time, then
 * quote id.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteMutable;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuoteType;
import lansaren.quoteflow.orderbook.interfaces.UpdateType;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.util.collections.generated.IntegerEnumeration;
import lansaren.util.collections.generated.IntegerToObjectHashMap;

import rtmath.containers.BinaryAsciiString;

public class OrderBookQuote implements OrderBookQuoteMutable {

    /**
     * Extension values keyed by int; a key that was never set reads back as null through
     * getExtension.
     */
    IntegerToObjectHashMap<Object> extensions = new IntegerToObjectHashMap<>();


    /**
     * Price and size hold Decimal64 values packed in a long, so they are compared through
     * Decimal64Utils rather than as plain numbers.
     */
    @Decimal
    private long price;
    @Decimal
    private long size;
    private long time;
    private long exchangeId;
    private long lastUpdateTime;
    private long numberOfOrders;
    private BinaryAsciiString quoteId;
    private BinaryAsciiString participantId;
    private QuoteSide side;
    private OrderBookQuoteType type;
    private boolean isChanged;
    /**
     * hideQuote, unhideQuote and setIsHidden all write this one flag.
     */
    private boolean isHidden;
    private lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook exchangeOrderBook;
    private UpdateType lastPackageUpdateType;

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
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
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

    @Override
    public void setLastPackageUpdateType(UpdateType updateType) {
        this.lastPackageUpdateType = updateType;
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
        return this.lastUpdateTime;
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

    @Override
    public UpdateType getLastPackageUpdateType() {
        return this.lastPackageUpdateType;
    }

    @Override
    public long getNumberOfOrders() {
        return this.numberOfOrders;
    }

    @Override
    public lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook getExchangeOrderBook() {
        return exchangeOrderBook;
    }

    @Override
    public Object getExtension(int key) {
        return extensions.get(key, null);
    }

    /**
     * A later call with the same key replaces the value stored before.
     */
    @Override
    public void setExtension(int key, Object value) {
        extensions.put(key, value);
    }

    @Override
    public void hideQuote(){
        this.isHidden = true;
    }

    @Override
    public void unhideQuote(){
        this.isHidden = false;
    }

    @Override
    public void copyTo(OrderBookQuoteMutable destination) {
        // Returning early keeps the in-place assign of an id string from copying an object onto
        // itself.
        if (destination == this)
            return;
        destination.setExchangeId(this.exchangeId);
        destination.setExchangeOrderBook(this.exchangeOrderBook);
        destination.setLastPackageUpdateType(this.getLastPackageUpdateType());
        destination.setIsHidden(this.isHidden);
        destination.setLastUpdateTime(this.lastUpdateTime);
        destination.setNumberOfOrders(this.numberOfOrders);
        // When the destination already has a participant id string, its content is overwritten in
        // place, so any other holder of that same object sees the new id. A new string is made
        // only when the destination has none. If both are null nothing changes.
        if (destination.getParticipantId() == null && this.getParticipantId() != null)
            destination.setParticipantId(new BinaryAsciiString().assign(this.getParticipantId()));
        else if (destination.getParticipantId() != null && this.getParticipantId() != null)
            destination.getParticipantId().assign(this.getParticipantId());
        else if (destination.getParticipantId() != null && this.getParticipantId() == null)
            destination.setParticipantId(null);
        destination.setPrice(this.price);
        destination.setSize(this.size);
        // Quote id follows the same rule: reuse and overwrite, allocate when absent, clear when
        // the source has none.
        if (destination.getQuoteId() == null && this.getQuoteId() != null)
            destination.setQuoteId(new BinaryAsciiString().assign(this.getQuoteId()));
        else if (destination.getQuoteId() != null && this.getQuoteId() != null)
            destination.getQuoteId().assign(this.getQuoteId());
        else if (destination.getQuoteId() != null && this.getQuoteId() == null)
            destination.setQuoteId(null);
        destination.setTime(this.time);
        destination.setQuoteSide(this.side);
        destination.setQuoteType(this.getQuoteType());
        // Destination's setExtension decides whether a key it already holds is kept or replaced.
        // On an OrderBookQuote the copied value replaces it.
        IntegerEnumeration enumeration = extensions.keys();
        while (enumeration.hasMoreElements()){
            int nextInt = enumeration.nextIntElement();
            destination.setExtension(nextInt, extensions.get(nextInt, null));
        }

    }

    @Override
    public OrderBookQuote clone(){
        // A new quote has null ids, so copyTo gives the clone its own id strings, while the
        // exchange book and extension values are shared with this quote.
        OrderBookQuote destination = new OrderBookQuote();
        this.copyTo(destination);
        return destination;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The quote id part is left out when no id is set, so output starts directly with the
        // price.
        if (quoteId != null)
            builder.append("QuoteId: ").append(quoteId.toString()).append(' ');
        builder.append("Price: ").append(Decimal64Utils.toString(price));
        builder.append(" Size: ").append(Decimal64Utils.toString(size));
        return builder.toString();
    }

    @Override
    public boolean equals(lansaren.quoteflow.orderbook.interfaces.OrderBookQuote other) {
        // Exchange id, quote type, exchange book, last package update type and extensions are not
        // compared. Price and size are compared as decimal values, and ids through
        // BinaryArrayUtils.
        return other.getQuoteSide() == getQuoteSide()
                && other.getIsHidden() == getIsHidden()
                && other.getLastUpdateTime() == getLastUpdateTime()
                && other.getNumberOfOrders() == getNumberOfOrders()
                && BinaryArrayUtils.equals(other.getQuoteId(), getQuoteId())
                && BinaryArrayUtils.equals(other.getParticipantId(), getParticipantId())
                && Decimal64Utils.isEqual(other.getPrice(), getPrice())
                && Decimal64Utils.isEqual(other.getSize(), getSize())
                && other.getTime() == getTime();
    }

    /**
     * Returns a negative value when this quote ranks before o. Quotes on the same side sort by
     * best price first, then by earlier time. Other cases fall through to time, then quote id.
     */
    int compareTo(lansaren.quoteflow.orderbook.interfaces.OrderBookQuote o) {
        if (o.getQuoteSide() == getQuoteSide()) {
            // Ask side puts the lower price first: ask 10 against ask 11 gives -1.
            if (getQuoteSide() == QuoteSide.ASK) {
                if (Decimal64Utils.isLess(getPrice(), o.getPrice()))
                    return -1;
                if (Decimal64Utils.isGreater(getPrice(), o.getPrice()))
                    return 1;
                if (getTime() < o.getTime())
                    return -1;
                if (getTime() > o.getTime())
                    return 1;
            } else {
                // Any side other than ASK, null included, puts the higher price first: bid 10
                // against bid 11 gives 1.
                if (Decimal64Utils.isGreater(getPrice(), o.getPrice()))
                    return -1;
                if (Decimal64Utils.isLess(getPrice(), o.getPrice()))
                    return 1;
                if (getTime() < o.getTime())
                    return -1;
                if (getTime() > o.getTime())
                    return 1;
            }
        }
        // Reached for quotes on different sides, or for quotes on one side with equal price and
        // equal time.
        if (getTime() < o.getTime())
            return -1;
        if (getTime() > o.getTime())
            return 1;
        // Ids compare char by char, and the first differing char decides the result.
        if (getQuoteId() != null && o.getQuoteId() != null) {
            int n = getQuoteId().length();
            int m = o.getQuoteId().length();
            int len = Math.min(n, m);
            for (int i = 0; i < len; i++) {
                int x = getQuoteId().charAt(i);
                int y = o.getQuoteId().charAt(i);
                if (x > y)
                    return 1;
                if (x < y)
                    return -1;
            }
            // When one id is a prefix of the other, the shorter sorts first: "AB" against "ABC"
            // gives n=2, m=3 and returns -1.
            if (n > m)
                return 1;
            if (n < m)
                return -1;
        }
        // Equal time with equal ids, or with either id null, counts as equal order.
        return 0;
    }


}
