// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the fields every trade API message has.
package lansaren.timebase.api.messages.trade;

import lansaren.timebase.api.messages.common.ApiMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;

public interface TradeApiMessageInfo extends ApiMessageInfo {
    CharSequence getSymbol();

    boolean hasSymbol();

    long getTimeStampMs();

    long getSourceId();

    boolean hasSourceId();

    long getDestinationId();

    boolean hasDestinationId();

    long getSequence();

    ObjectArrayList<CustomAttributeInfo> getAttributes();

    boolean hasAttributes();

    /** Appends a readable form of the message (its type and set fields) to sb and returns sb. */
    StringBuilder toString(StringBuilder sb);

    TradeApiMessageInfo clone();
}
