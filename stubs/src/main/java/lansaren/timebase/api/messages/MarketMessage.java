// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): base class holding the fields every market message has.
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RecordInfo;
import rtmath.containers.BinaryArray;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

/**
 * Unset values: null for objects, Long.MIN_VALUE for longs (timestamps included), Short.MIN_VALUE
 * for the currency code. Setters keep the given references; copyFrom copies strings and the
 * entitlement id into new objects.
 */
public class MarketMessage implements MarketMessageInfo {
    protected CharSequence symbol;
    protected InstrumentType instrumentType;
    protected long timeStampMs = Long.MIN_VALUE;
    protected long nanoTime = Long.MIN_VALUE;
    protected short currencyCode = Short.MIN_VALUE;
    protected BinaryArrayReadOnly entitlementId;
    protected long originalTimestamp = Long.MIN_VALUE;
    protected long sequenceNumber = Long.MIN_VALUE;
    protected long sourceId = Long.MIN_VALUE;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public boolean hasSymbol() {
        return symbol != null;
    }

    public void setSymbol(CharSequence value) {
        symbol = value;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType value) {
        instrumentType = value;
    }

    @Override
    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(long value) {
        timeStampMs = value;
    }

    @Override
    public long getNanoTime() {
        return nanoTime;
    }

    public void setNanoTime(long value) {
        nanoTime = value;
    }

    @Override
    public short getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public boolean hasCurrencyCode() {
        return currencyCode != Short.MIN_VALUE;
    }

    public void setCurrencyCode(short value) {
        currencyCode = value;
    }

    public void nullifyCurrencyCode() {
        currencyCode = Short.MIN_VALUE;
    }

    @Override
    public BinaryArrayReadOnly getEntitlementId() {
        return entitlementId;
    }

    @Override
    public boolean hasEntitlementId() {
        return entitlementId != null;
    }

    public void setEntitlementId(BinaryArrayReadOnly value) {
        entitlementId = value;
    }

    public void nullifyEntitlementId() {
        entitlementId = null;
    }

    @Override
    public long getOriginalTimestamp() {
        return originalTimestamp;
    }

    @Override
    public boolean hasOriginalTimestamp() {
        return originalTimestamp != Long.MIN_VALUE;
    }

    public void setOriginalTimestamp(long value) {
        originalTimestamp = value;
    }

    public void nullifyOriginalTimestamp() {
        originalTimestamp = Long.MIN_VALUE;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public boolean hasSequenceNumber() {
        return sequenceNumber != Long.MIN_VALUE;
    }

    public void setSequenceNumber(long value) {
        sequenceNumber = value;
    }

    public void nullifySequenceNumber() {
        sequenceNumber = Long.MIN_VALUE;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    @Override
    public boolean hasSourceId() {
        return sourceId != Long.MIN_VALUE;
    }

    public void setSourceId(long value) {
        sourceId = value;
    }

    public void nullifySourceId() {
        sourceId = Long.MIN_VALUE;
    }

    /** Unsets every field. */
    public void nullify() {
        symbol = null;
        instrumentType = null;
        timeStampMs = Long.MIN_VALUE;
        nanoTime = Long.MIN_VALUE;
        currencyCode = Short.MIN_VALUE;
        entitlementId = null;
        originalTimestamp = Long.MIN_VALUE;
        sequenceNumber = Long.MIN_VALUE;
        sourceId = Long.MIN_VALUE;
    }

    /** Copies the market message fields of template, if it is a market message. */
    public MarketMessage copyFrom(RecordInfo template) {
        if (template instanceof MarketMessageInfo) {
            MarketMessageInfo source = (MarketMessageInfo) template;
            symbol = copyOf(source.getSymbol());
            instrumentType = source.getInstrumentType();
            timeStampMs = source.getTimeStampMs();
            nanoTime = source.getNanoTime();
            currencyCode = source.getCurrencyCode();
            entitlementId = copyOf(source.getEntitlementId());
            originalTimestamp = source.getOriginalTimestamp();
            sequenceNumber = source.getSequenceNumber();
            sourceId = source.getSourceId();
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        if (symbol != null) {
            sb.append(" symbol=").append(symbol);
        }
        if (instrumentType != null) {
            sb.append(" instrumentType=").append(instrumentType);
        }
        if (timeStampMs != Long.MIN_VALUE) {
            sb.append(" timeStampMs=").append(timeStampMs);
        }
        if (nanoTime != Long.MIN_VALUE) {
            sb.append(" nanoTime=").append(nanoTime);
        }
        if (currencyCode != Short.MIN_VALUE) {
            sb.append(" currencyCode=").append(currencyCode);
        }
        if (entitlementId != null) {
            sb.append(" entitlementId=").append(entitlementId);
        }
        if (originalTimestamp != Long.MIN_VALUE) {
            sb.append(" originalTimestamp=").append(originalTimestamp);
        }
        if (sequenceNumber != Long.MIN_VALUE) {
            sb.append(" sequenceNumber=").append(sequenceNumber);
        }
        if (sourceId != Long.MIN_VALUE) {
            sb.append(" sourceId=").append(sourceId);
        }
        return sb;
    }

    /** A new StringBuilder with the same characters, or null for null. */
    protected static CharSequence copyOf(CharSequence value) {
        return value == null ? null : new StringBuilder(value);
    }

    /** A new BinaryArray with the same bytes, or null for null. */
    protected static BinaryArrayReadOnly copyOf(BinaryArrayReadOnly value) {
        if (value == null) {
            return null;
        }
        BinaryArray copy = new BinaryArray();
        copy.append(value);
        return copy;
    }
}
