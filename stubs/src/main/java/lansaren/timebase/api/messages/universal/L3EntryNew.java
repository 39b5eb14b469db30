// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): level-three entry that adds a quote.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public class L3EntryNew extends BasePriceEntry implements L3EntryNewInfo {
    private QuoteSide side;
    private InsertType insertType;
    private CharSequence insertBeforeQuoteId;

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
    public InsertType getInsertType() {
        return insertType;
    }

    @Override
    public boolean hasInsertType() {
        return insertType != null;
    }

    public void setInsertType(InsertType value) {
        insertType = value;
    }

    public void nullifyInsertType() {
        insertType = null;
    }

    @Override
    public CharSequence getInsertBeforeQuoteId() {
        return insertBeforeQuoteId;
    }

    @Override
    public boolean hasInsertBeforeQuoteId() {
        return insertBeforeQuoteId != null;
    }

    public void setInsertBeforeQuoteId(CharSequence value) {
        insertBeforeQuoteId = value;
    }

    public void nullifyInsertBeforeQuoteId() {
        insertBeforeQuoteId = null;
    }

    public L3EntryNew copyFrom(L3EntryNewInfo source) {
        copyPriceFrom(source);
        side = source.getSide();
        insertType = source.getInsertType();
        insertBeforeQuoteId = copyOf(source.getInsertBeforeQuoteId());
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (side != null) {
            sb.append(" side=").append(side);
        }
        if (insertType != null) {
            sb.append(" insertType=").append(insertType);
        }
        if (insertBeforeQuoteId != null) {
            sb.append(" insertBeforeQuoteId=").append(insertBeforeQuoteId);
        }
        return sb;
    }

    @Override
    public L3EntryNew clone() {
        return new L3EntryNew().copyFrom(this);
    }
}
