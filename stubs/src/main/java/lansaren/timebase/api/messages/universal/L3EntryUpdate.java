// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): level-three entry that changes or removes a quote.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;

public class L3EntryUpdate extends BasePriceEntry implements L3EntryUpdateInfo {
    private QuoteSide side;
    private QuoteUpdateAction action;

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
    public QuoteUpdateAction getAction() {
        return action;
    }

    @Override
    public boolean hasAction() {
        return action != null;
    }

    public void setAction(QuoteUpdateAction value) {
        action = value;
    }

    public void nullifyAction() {
        action = null;
    }

    public L3EntryUpdate copyFrom(L3EntryUpdateInfo source) {
        copyPriceFrom(source);
        side = source.getSide();
        action = source.getAction();
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (side != null) {
            sb.append(" side=").append(side);
        }
        if (action != null) {
            sb.append(" action=").append(action);
        }
        return sb;
    }

    @Override
    public L3EntryUpdate clone() {
        return new L3EntryUpdate().copyFrom(this);
    }
}
