// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): the state of one position.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.util.collections.generated.ObjectArrayList;

import static lansaren.timebase.api.messages.trade.TradeApiMessage.copyOf;
import static lansaren.timebase.api.messages.trade.TradeApiMessage.copyText;

/**
 * Every field is unset when null, the size when NaN.
 * copyFrom shares no string or attribute with its source: each string is written into the string
 * this object already holds for that field (StringBuilder, BinaryAsciiString or MutableString),
 * or else into a new string of the source string's kind; attributes are copied into new
 * CustomAttributes in a new list.
 */
public class Position implements PositionInterface {
    private CharSequence symbol;
    private CharSequence positionId;
    private CharSequence traderId;
    private CharSequence account;
    @Decimal private long size = Decimal64Utils.NaN;
    private ObjectArrayList<CustomAttributeInfo> attributes;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public boolean hasSymbol() {
        return symbol != null;
    }

    @Override
    public void setSymbol(CharSequence value) {
        symbol = value;
    }

    @Override
    public CharSequence getPositionId() {
        return positionId;
    }

    @Override
    public boolean hasPositionId() {
        return positionId != null;
    }

    @Override
    public void setPositionId(CharSequence value) {
        positionId = value;
    }

    @Override
    public CharSequence getTraderId() {
        return traderId;
    }

    @Override
    public boolean hasTraderId() {
        return traderId != null;
    }

    @Override
    public void setTraderId(CharSequence value) {
        traderId = value;
    }

    @Override
    public CharSequence getAccount() {
        return account;
    }

    @Override
    public boolean hasAccount() {
        return account != null;
    }

    @Override
    public void setAccount(CharSequence value) {
        account = value;
    }

    @Override
    public @Decimal long getSize() {
        return size;
    }

    @Override
    public void setSize(@Decimal long value) {
        size = value;
    }

    @Override
    public ObjectArrayList<CustomAttributeInfo> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        return attributes != null;
    }

    @Override
    public void setAttributes(ObjectArrayList<CustomAttributeInfo> value) {
        attributes = value;
    }

    @Override
    public void nullify() {
        symbol = null;
        positionId = null;
        traderId = null;
        account = null;
        size = Decimal64Utils.NaN;
        attributes = null;
    }

    @Override
    public Position copyFrom(PositionInfo source) {
        symbol = copyText(symbol, source.getSymbol());
        positionId = copyText(positionId, source.getPositionId());
        traderId = copyText(traderId, source.getTraderId());
        account = copyText(account, source.getAccount());
        size = source.getSize();
        attributes = copyOf(source.getAttributes());
        return this;
    }
}
