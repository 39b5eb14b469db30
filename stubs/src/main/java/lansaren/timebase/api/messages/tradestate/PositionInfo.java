// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): read view of the state of one position.
package lansaren.timebase.api.messages.tradestate;

import lansaren.timebase.api.messages.common.ApiMessageInfo;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.util.collections.generated.ObjectArrayList;

public interface PositionInfo extends ApiMessageInfo {
    CharSequence getSymbol();

    boolean hasSymbol();

    CharSequence getPositionId();

    boolean hasPositionId();

    CharSequence getTraderId();

    boolean hasTraderId();

    ObjectArrayList<CustomAttributeInfo> getAttributes();

    boolean hasAttributes();
}
