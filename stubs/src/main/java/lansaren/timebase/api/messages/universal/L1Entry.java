// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): top-of-book entry for one side of one exchange.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public class L1Entry extends BasePriceEntry implements L1EntryInfo {
    private QuoteSide side;
    private Boolean isNational;

    @Override
    public QuoteSide getSide() {
        return side;
    }

    @Override
    public boolean hasSide() {
        return side != null;
    }

    public void setSide(QuoteSide value) {
        side = value;
    }

    public void nullifySide() {
        side = null;
    }

    @Override
    public boolean isNational() {
        return isNational != null && isNational;
    }

    @Override
    public boolean hasIsNational() {
        return isNational != null;
    }

    public void setIsNational(boolean value) {
        isNational = value;
    }

    public void nullifyIsNational() {
        isNational = null;
    }

    public L1Entry copyFrom(L1EntryInfo source) {
        copyPriceFrom(source);
        side = source.getSide();
        isNational = source.hasIsNational() ? Boolean.valueOf(source.isNational()) : null;
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (side != null) {
            sb.append(" side=").append(side);
        }
        if (isNational != null) {
            sb.append(" isNational=").append(isNational);
        }
        return sb;
    }

    @Override
    public L1Entry clone() {
        return new L1Entry().copyFrom(this);
    }
}
