/*
 * Mutable price level holding size, price and timestamp, reused through a memory manager; init
 * sets all three and returns this so it can follow getNew in one expression.
 */
package lansaren.quoteflow.utils;

import com.epam.deltix.dfp.Decimal;

public class SimpleLevel {
    public @Decimal
    long size;
    public @Decimal
    long price;
    public long time;


    public SimpleLevel init(@Decimal long price, @Decimal long size, long time) {
        this.price = price;
        this.size = size;
        this.time = time;
        return this;
    }

}
