// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): base class of the book entries with a price.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

/**
 * Unset values: null for objects, Long.MIN_VALUE for longs, Decimal64Utils.NaN for decimals,
 * Short.MIN_VALUE for the level. copyFrom copies strings into new StringBuilders.
 */
public abstract class BasePriceEntry extends BaseEntry implements BasePriceEntryInfo {
    private @Decimal long price = Decimal64Utils.NaN;
    private @Decimal long size = Decimal64Utils.NaN;
    private long numberOfOrders = Long.MIN_VALUE;
    private CharSequence participantId;
    private CharSequence quoteId;

    @Override
    public @Decimal long getPrice() {
        return price;
    }

    @Override
    public boolean hasPrice() {
        return price != Decimal64Utils.NaN;
    }

    public void setPrice(@Decimal long value) {
        price = value;
    }

    public void nullifyPrice() {
        price = Decimal64Utils.NaN;
    }

    @Override
    public @Decimal long getSize() {
        return size;
    }

    @Override
    public boolean hasSize() {
        return size != Decimal64Utils.NaN;
    }

    public void setSize(@Decimal long value) {
        size = value;
    }

    public void nullifySize() {
        size = Decimal64Utils.NaN;
    }

    @Override
    public long getNumberOfOrders() {
        return numberOfOrders;
    }

    @Override
    public boolean hasNumberOfOrders() {
        return numberOfOrders != Long.MIN_VALUE;
    }

    public void setNumberOfOrders(long value) {
        numberOfOrders = value;
    }

    public void nullifyNumberOfOrders() {
        numberOfOrders = Long.MIN_VALUE;
    }

    @Override
    public CharSequence getParticipantId() {
        return participantId;
    }

    @Override
    public boolean hasParticipantId() {
        return participantId != null;
    }

    public void setParticipantId(CharSequence value) {
        participantId = value;
    }

    public void nullifyParticipantId() {
        participantId = null;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    @Override
    public boolean hasQuoteId() {
        return quoteId != null;
    }

    public void setQuoteId(CharSequence value) {
        quoteId = value;
    }

    public void nullifyQuoteId() {
        quoteId = null;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (price != Decimal64Utils.NaN) {
            sb.append(" price=").append(Decimal64Utils.toString(price));
        }
        if (size != Decimal64Utils.NaN) {
            sb.append(" size=").append(Decimal64Utils.toString(size));
        }
        if (numberOfOrders != Long.MIN_VALUE) {
            sb.append(" numberOfOrders=").append(numberOfOrders);
        }
        if (participantId != null) {
            sb.append(" participantId=").append(participantId);
        }
        if (quoteId != null) {
            sb.append(" quoteId=").append(quoteId);
        }
        return sb;
    }

    protected void copyPriceFrom(BasePriceEntryInfo source) {
        copyBaseFrom(source);
        price = source.getPrice();
        size = source.getSize();
        numberOfOrders = source.getNumberOfOrders();
        participantId = copyOf(source.getParticipantId());
        quoteId = copyOf(source.getQuoteId());
    }
}
