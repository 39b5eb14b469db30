// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): read view of the state of one position.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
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

    CharSequence getAccount();

    boolean hasAccount();

    @Decimal
    long getSize();

    ObjectArrayList<CustomAttributeInfo> getAttributes();

    boolean hasAttributes();
}
