// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): legacy top-of-book message with one bid and one offer.
package lansaren.timebase.api.messages;

/**
 * Unset values: NaN for prices and sizes, Integer.MIN_VALUE for order counts, Long.MIN_VALUE for
 * exchange ids, null for objects.
 */
public class BestBidOfferMessage extends MarketMessage {
    private double bidPrice = Double.NaN;
    private double bidSize = Double.NaN;
    private int bidNumOfOrders = Integer.MIN_VALUE;
    private long bidExchangeId = Long.MIN_VALUE;
    private CharSequence bidQuoteId;
    private double offerPrice = Double.NaN;
    private double offerSize = Double.NaN;
    private int offerNumOfOrders = Integer.MIN_VALUE;
    private long offerExchangeId = Long.MIN_VALUE;
    private CharSequence offerQuoteId;
    private boolean isNational;

    public double getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(double value) {
        bidPrice = value;
    }

    public double getBidSize() {
        return bidSize;
    }

    public boolean hasBidSize() {
        return !Double.isNaN(bidSize);
    }

    public void setBidSize(double value) {
        bidSize = value;
    }

    public int getBidNumOfOrders() {
        return bidNumOfOrders;
    }

    public void setBidNumOfOrders(int value) {
        bidNumOfOrders = value;
    }

    public long getBidExchangeId() {
        return bidExchangeId;
    }

    public void setBidExchangeId(long value) {
        bidExchangeId = value;
    }

    public void setBidQuoteId(CharSequence value) {
        bidQuoteId = value;
    }

    public void nullifyBidQuoteId() {
        bidQuoteId = null;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public void setOfferPrice(double value) {
        offerPrice = value;
    }

    public double getOfferSize() {
        return offerSize;
    }

    public boolean hasOfferSize() {
        return !Double.isNaN(offerSize);
    }

    public void setOfferSize(double value) {
        offerSize = value;
    }

    public int getOfferNumOfOrders() {
        return offerNumOfOrders;
    }

    public void setOfferNumOfOrders(int value) {
        offerNumOfOrders = value;
    }

    public long getOfferExchangeId() {
        return offerExchangeId;
    }

    public void setOfferExchangeId(long value) {
        offerExchangeId = value;
    }

    public void setOfferQuoteId(CharSequence value) {
        offerQuoteId = value;
    }

    public void nullifyOfferQuoteId() {
        offerQuoteId = null;
    }

    public boolean isNational() {
        return isNational;
    }

    public void setIsNational(boolean value) {
        isNational = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        bidPrice = Double.NaN;
        bidSize = Double.NaN;
        bidNumOfOrders = Integer.MIN_VALUE;
        bidExchangeId = Long.MIN_VALUE;
        bidQuoteId = null;
        offerPrice = Double.NaN;
        offerSize = Double.NaN;
        offerNumOfOrders = Integer.MIN_VALUE;
        offerExchangeId = Long.MIN_VALUE;
        offerQuoteId = null;
        isNational = false;
    }
}
