// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): legacy message carrying one level-two change.
package lansaren.timebase.api.messages;

/**
 * Unset values: NaN for prices and sizes, Integer.MIN_VALUE for order counts, Long.MIN_VALUE for
 * exchange ids, null for objects.
 */
public class Level2Message extends MarketMessage {
    private double price = Double.NaN;
    private double size = Double.NaN;
    private short depth = Short.MIN_VALUE;
    private int numOfOrders = Integer.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private boolean isAsk;
    private BookUpdateAction action;
    private boolean isLast;

    public double getPrice() {
        return price;
    }

    public void setPrice(double value) {
        price = value;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double value) {
        size = value;
    }

    public short getDepth() {
        return depth;
    }

    public void setDepth(short value) {
        depth = value;
    }

    public int getNumOfOrders() {
        return numOfOrders;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public boolean isAsk() {
        return isAsk;
    }

    public void setIsAsk(boolean value) {
        isAsk = value;
    }

    public BookUpdateAction getAction() {
        return action;
    }

    public void setAction(BookUpdateAction value) {
        action = value;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean value) {
        isLast = value;
    }
}
