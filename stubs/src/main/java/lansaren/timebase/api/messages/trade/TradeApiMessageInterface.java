// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the fields every trade API message has.
package lansaren.timebase.api.messages.trade;

import lansaren.util.collections.generated.ObjectArrayList;

public interface TradeApiMessageInterface extends TradeApiMessageInfo {
    void setSymbol(CharSequence value);

    void setTimeStampMs(long value);

    void setSourceId(long value);

    void setDestinationId(long value);

    void setAttributes(ObjectArrayList<CustomAttributeInfo> value);

    void nullifyAttributes();

    /** Unsets every field. */
    void nullify();

    /** Copies every field the two types share; strings and attributes are copied, not shared. */
    TradeApiMessageInterface copyFrom(TradeApiMessageInfo source);
}
