// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): write view of the state of one position.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.util.collections.generated.ObjectArrayList;

public interface PositionInterface extends PositionInfo {
    void setSymbol(CharSequence value);

    void nullifySymbol();

    void setPositionId(CharSequence value);

    void nullifyPositionId();

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setSize(@Decimal long value);

    void nullifySize();

    void setAttributes(ObjectArrayList<CustomAttributeInfo> value);

    void nullifyAttributes();

    /** Unsets every field. */
    void nullify();

    /** Copies every field; strings and attributes are copied, not shared. */
    PositionInterface copyFrom(PositionInfo source);
}
