// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): level-two entry that inserts a price level.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public class L2EntryNew extends BasePriceEntry implements L2EntryNewInfo {
    private short level = Short.MIN_VALUE;
    private QuoteSide side;

    @Override
    public short getLevel() {
        return level;
    }

    @Override
    public boolean hasLevel() {
        return level != Short.MIN_VALUE;
    }

    public void setLevel(short value) {
        level = value;
    }

    public void nullifyLevel() {
        level = Short.MIN_VALUE;
    }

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

    public L2EntryNew copyFrom(L2EntryNewInfo source) {
        copyPriceFrom(source);
        level = source.getLevel();
        side = source.getSide();
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (level != Short.MIN_VALUE) {
            sb.append(" level=").append(level);
        }
        if (side != null) {
            sb.append(" side=").append(side);
        }
        return sb;
    }

    @Override
    public L2EntryNew clone() {
        return new L2EntryNew().copyFrom(this);
    }
}
