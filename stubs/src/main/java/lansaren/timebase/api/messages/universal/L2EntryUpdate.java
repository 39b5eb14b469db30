// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): level-two entry that updates or deletes a price level.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;

public class L2EntryUpdate extends BasePriceEntry implements L2EntryUpdateInfo {
    private short level = Short.MIN_VALUE;
    private BookUpdateAction action;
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
    public BookUpdateAction getAction() {
        return action;
    }

    @Override
    public boolean hasAction() {
        return action != null;
    }

    public void setAction(BookUpdateAction value) {
        action = value;
    }

    public void nullifyAction() {
        action = null;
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

    public L2EntryUpdate copyFrom(L2EntryUpdateInfo source) {
        copyPriceFrom(source);
        level = source.getLevel();
        action = source.getAction();
        side = source.getSide();
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (level != Short.MIN_VALUE) {
            sb.append(" level=").append(level);
        }
        if (action != null) {
            sb.append(" action=").append(action);
        }
        if (side != null) {
            sb.append(" side=").append(side);
        }
        return sb;
    }

    @Override
    public L2EntryUpdate clone() {
        return new L2EntryUpdate().copyFrom(this);
    }
}
