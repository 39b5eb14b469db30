// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): one level-two change inside an L2Message.
package lansaren.timebase.api.messages;

/**
 * Unset values: NaN for prices and sizes, Integer.MIN_VALUE for order counts, Long.MIN_VALUE for
 * exchange ids, null for objects.
 */
public class Level2Action {
    private short level = Short.MIN_VALUE;
    private boolean isAsk;
    private BookUpdateAction action;
    private double price = Double.NaN;
    private double size = Double.NaN;
    private int numOfOrders = Integer.MIN_VALUE;
    private CharSequence quoteId;

    public short getLevel() {
        return level;
    }

    public void setLevel(short value) {
        level = value;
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

    public int getNumOfOrders() {
        return numOfOrders;
    }

    public void setNumOfOrders(int value) {
        numOfOrders = value;
    }

    public void setQuoteId(CharSequence value) {
        quoteId = value;
    }

    public void nullifyQuoteId() {
        quoteId = null;
    }
}
