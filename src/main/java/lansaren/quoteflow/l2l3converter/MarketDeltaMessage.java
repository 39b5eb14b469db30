/*
 * Mutable holder for one price-level change: time, message number, side, price and delta, plus a
 * map of extension objects keyed by integer. Keys for new extensions come from getNextFreeKey,
 * which always returns a key above every one set through setExtensionByKey or handed out before.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;
import lansaren.util.collections.generated.IntegerToObjectHashMap;

public class MarketDeltaMessage implements lansaren.quoteflow.l2l3converter.interfaces.MarketDeltaMessage{
    long time;
    int numberOfMessage;
    int lastKey = 0;
    @Decimal
    long price;
    @Decimal
    long delta;
    QuoteSide side;
    IntegerToObjectHashMap<Object> extensions = new IntegerToObjectHashMap<>();

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getNumberOfMessage() {
        return numberOfMessage;
    }

    public void setNumberOfMessage(int numberOfMessage) {
        this.numberOfMessage = numberOfMessage;
    }

    @Decimal
    public long getPrice() {
        return price;
    }

     public void setPrice(@Decimal long price) {
        this.price = price;
    }

    public QuoteSide getSide() {
        return side;
    }

    public void setSide(QuoteSide side) {
        this.side = side;
    }

    /**
     * Pre-increments, so the first call on a fresh message returns 1, and keys at or below 0 are
     * never handed out.
     */
    public int getNextFreeKey(){
        return ++lastKey;
    }

    public Object getExtensionByKey(int key){
        return extensions.get(key, null);
    }

    /**
     * An existing key is removed and then put again, so the new object replaces the old one.
     * Raising lastKey keeps later free keys above it: with lastKey 0, setting key 5 makes the next
     * free key 6.
     */
    public void setExtensionByKey(int key, Object extension){
        if (extensions.containsKey(key)){
            extensions.remove(key);
        }
        extensions.put(key, extension);
        if (key > lastKey){
            lastKey = key;
        }
    }

    @Decimal
    public long getDelta() {
        return delta;
    }

    public void setDelta(@Decimal long delta) {
        this.delta = delta;
    }
}
