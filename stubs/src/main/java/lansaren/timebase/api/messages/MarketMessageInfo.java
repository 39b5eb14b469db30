// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): read view of the fields every market message has.
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RecordInfo;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

public interface MarketMessageInfo extends RecordInfo {
    CharSequence getSymbol();

    boolean hasSymbol();

    InstrumentType getInstrumentType();

    long getTimeStampMs();

    long getNanoTime();

    short getCurrencyCode();

    boolean hasCurrencyCode();

    BinaryArrayReadOnly getEntitlementId();

    boolean hasEntitlementId();

    long getOriginalTimestamp();

    boolean hasOriginalTimestamp();

    long getSequenceNumber();

    boolean hasSequenceNumber();

    long getSourceId();

    boolean hasSourceId();

    /** Appends the class name and every set field to sb and returns sb. */
    StringBuilder toString(StringBuilder sb);
}
