// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): write view of the state of one position.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.util.collections.generated.ObjectArrayList;

public interface PositionInterface extends PositionInfo {
    void setSymbol(CharSequence value);

    void setPositionId(CharSequence value);

    void setTraderId(CharSequence value);

    void setAccount(CharSequence value);

    void setSize(@Decimal long value);

    void setAttributes(ObjectArrayList<CustomAttributeInfo> value);

    /** Unsets every field. */
    void nullify();

    /** Copies every field; strings and attributes are copied, not shared. */
    PositionInterface copyFrom(PositionInfo source);
}
