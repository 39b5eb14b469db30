/*
 * Contract for a change at one price level on a quote side: time, message number, Decimal price
 * and delta. It carries the same int-keyed extension slots as Trade, with getNextFreeKey supplying
 * new keys.
 */
package lansaren.quoteflow.l2l3converter.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

public  interface MarketDeltaMessage {
    public long getTime();
    public void setTime(long time);
    public int getNumberOfMessage();
    public void setNumberOfMessage(int numberOfMessage);
    @Decimal
    public long getPrice();
    public void setPrice(@Decimal long price);
    public QuoteSide getSide();
    public void setSide(QuoteSide side);
    public int getNextFreeKey();
    public Object getExtensionByKey(int key);
    public void setExtensionByKey(int key, Object extension);
    @Decimal
    public long getDelta();
    public void setDelta(@Decimal long delta);
}
