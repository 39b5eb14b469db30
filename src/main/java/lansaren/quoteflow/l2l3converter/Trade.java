/*
 * A reusable trade record: time, message number, price, old and new size (Decimal64 values packed
 * into long) and aggressor side, plus arbitrary extension objects stored under int keys. init sets
 * every core field in one call and returns the same instance, so one object can be refilled.
 * Extension keys share one counter: getNextFreeKey advances it, and setExtensionByKey raises it to
 * any larger key stored, so keys it hands out stay above those set explicitly.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.AggressorSide;
import lansaren.util.collections.generated.IntegerToObjectHashMap;

public class Trade implements lansaren.quoteflow.l2l3converter.interfaces.Trade {
    long time;
    int numberOfMessage;
    @Decimal
    long oldSize;
    @Decimal
    long size;
    @Decimal
    long price;
    AggressorSide aggressorSide;

    /**
     * Highest extension key handed out or stored; starting at 0 makes the first free key 1.
     */
    int lastKey = 0; // last know extension key;
    IntegerToObjectHashMap<Object> extensions = new IntegerToObjectHashMap<Object>();

    public Trade() {
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int getNumberOfMessage() {
        return numberOfMessage;
    }

    public void setNumberOfMessage(int numberOfMessage) {
        this.numberOfMessage = numberOfMessage;
    }

    @Decimal
    public long getOldSize() {
        return oldSize;
    }

    public void setOldSize(@Decimal long oldSize) {
        this.oldSize = oldSize;
    }

    @Decimal
    public long getSize() {
        return size;
    }

    public void setSize(@Decimal long size) {
        this.size = size;
    }

    @Decimal
    public long getPrice() {
        return price;
    }

    public void setPrice(@Decimal long price) {
        this.price = price;
    }

    public AggressorSide getAggressorSide() {
        return aggressorSide;
    }

    public void setAggressorSide(AggressorSide side) {
        this.aggressorSide = side;
    }

    @Override
    public int getNextFreeKey() {
        // Pre-increment: with lastKey 3 the caller gets 4, and 4 becomes the new high mark.
        lastKey++;
        return lastKey;
    }

    @Override
    public Object getExtensionByKey(int key) {
        // Returns null when nothing is stored under the key.
        return extensions.get(key, null);
    }

    @Override
    public void setExtensionByKey(int key, Object extension) {
        // The old entry is removed before the put, so each key holds only one value.
        if (extensions.containsKey(key)) {
            extensions.remove(key);
        }

        extensions.put(key, extension);
        // Storing key 7 while lastKey is 2 moves lastKey to 7, so the next free key is 8.
        if (lastKey < key) {
            lastKey = key;
        }
    }

    /**
     * The extensions map and lastKey are left as they are, so extensions survive when the object
     * is reused.
     */
    public Trade init(long time, int numberOfMessage, @Decimal long price, @Decimal long  oldSize, @Decimal long size, AggressorSide side) {
        this.time = time;
        this.price = price;
        this.numberOfMessage = numberOfMessage;
        this.oldSize = oldSize;
        this.aggressorSide = side;
        this.size = size;
        return this;
    }
}
