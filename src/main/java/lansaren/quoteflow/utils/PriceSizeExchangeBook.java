/*
 * Keeps the total size at each price for the ask and bid sides of one exchange, in two Decimal64
 * maps whose default value is zero. updateForPriceForDelta applies signed changes and drops prices
 * whose total is no longer positive, so a stored price always has a positive size. getSize returns
 * zero for a price not present.
 */
package lansaren.quoteflow.utils;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.generated.DecimalLongToDecimalLongHashMap;

public class PriceSizeExchangeBook {
    private DecimalLongToDecimalLongHashMap sizeForPricesAsk = new DecimalLongToDecimalLongHashMap(Decimal64Utils.ZERO); //price, size
    private DecimalLongToDecimalLongHashMap sizeForPricesBid = new DecimalLongToDecimalLongHashMap(Decimal64Utils.ZERO); //price, size

    public DecimalLongToDecimalLongHashMap getSizeForPricesAsk() {
        return sizeForPricesAsk;
    }

    public DecimalLongToDecimalLongHashMap getSizeForPricesBid() {
        return sizeForPricesBid;
    }

    /**
     * Any side other than ASK, null included, reads the bid totals.
     */
    public @Decimal
    long getSize(@Decimal long price, QuoteSide side) {
        if (side == QuoteSide.ASK) {
            return sizeForPricesAsk.get(price);
        } else {
            return sizeForPricesBid.get(price);
        }
    }

    /**
     * Example: old total 10 and delta -3 stores 7; old 10 and delta -10 gives 0, so the price is
     * removed; an absent price with delta -5 stores nothing, and with delta 4 stores 4.
     */
    public void updateForPriceForDelta(@Decimal long price, @Decimal long delta, QuoteSide side) {
        DecimalLongToDecimalLongHashMap sizes = sizeForPricesAsk;
        if (side == QuoteSide.BID) {
            sizes = sizeForPricesBid;
        }
        long oldSize = sizes.get(price);
        if (!Decimal64Utils.isZero(oldSize)) {
            long newSize = Decimal64Utils.add(oldSize, delta);
            sizes.remove(price);
            if (Decimal64Utils.isGreater(newSize, Decimal64Utils.ZERO)) {
                sizes.set(price, newSize);
            }
        } else {
            if (Decimal64Utils.isGreater(delta, Decimal64Utils.ZERO)) {
                sizes.set(price, delta);
            }
        }
    }
}
