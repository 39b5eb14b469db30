// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): legacy message for one trade.
package lansaren.timebase.api.messages;

/**
 * Unset values: NaN for prices and sizes, Integer.MIN_VALUE for order counts, Long.MIN_VALUE for
 * exchange ids, null for objects.
 */
public class TradeMessage extends MarketMessage {
    private double price = Double.NaN;
    private double size = Double.NaN;
    private long exchangeId = Long.MIN_VALUE;
    private AggressorSide aggressorSide;
    private CharSequence condition;
    private MarketEventType eventType;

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

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public AggressorSide getAggressorSide() {
        return aggressorSide;
    }

    public void setAggressorSide(AggressorSide value) {
        aggressorSide = value;
    }

    public void setCondition(CharSequence value) {
        condition = value;
    }

    public void nullifyCondition() {
        condition = null;
    }

    public void setEventType(MarketEventType value) {
        eventType = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        price = Double.NaN;
        size = Double.NaN;
        exchangeId = Long.MIN_VALUE;
        aggressorSide = null;
        condition = null;
        eventType = null;
    }
}
