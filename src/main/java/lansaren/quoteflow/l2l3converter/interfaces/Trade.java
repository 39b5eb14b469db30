/*
 * Contract for a trade record: time, message number, Decimal price, old and new size, and
 * aggressor side. It also holds extension objects under int keys, with getNextFreeKey allocating
 * new ones. The converter's Trade class implements it.
 */
package lansaren.quoteflow.l2l3converter.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.AggressorSide;

public interface Trade {
    public long getTime();
    public void setTime(long time);
    public int getNumberOfMessage();
    public void setNumberOfMessage(int numberOfMessage);
    @Decimal
    public long getOldSize();
    public void setOldSize(@Decimal long oldSize);
    @Decimal
    public long getSize();
    public void setSize(@Decimal long size);
    @Decimal
    public long getPrice();
    public void setPrice(@Decimal long price);
    public AggressorSide getAggressorSide();
    public void setAggressorSide(AggressorSide side);
    public int getNextFreeKey();
    public Object getExtensionByKey(int key);
    public void setExtensionByKey(int key, Object extension);
}
