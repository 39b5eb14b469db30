// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): entry that resets the book of one exchange for one data model.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;

/**
 * Unset values: null for objects, Long.MIN_VALUE for longs, Decimal64Utils.NaN for decimals,
 * Short.MIN_VALUE for the level. copyFrom copies strings into new StringBuilders.
 */
public class BookResetEntry extends BaseEntry implements BookResetEntryInfo {
    private DataModelType modelType;
    private QuoteSide side;

    @Override
    public DataModelType getModelType() {
        return modelType;
    }

    @Override
    public boolean hasModelType() {
        return modelType != null;
    }

    public void setModelType(DataModelType value) {
        modelType = value;
    }

    public void nullifyModelType() {
        modelType = null;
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

    public BookResetEntry copyFrom(BookResetEntryInfo source) {
        copyBaseFrom(source);
        modelType = source.getModelType();
        side = source.getSide();
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (modelType != null) {
            sb.append(" modelType=").append(modelType);
        }
        if (side != null) {
            sb.append(" side=").append(side);
        }
        return sb;
    }

    @Override
    public BookResetEntry clone() {
        return new BookResetEntry().copyFrom(this);
    }
}
