// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): base class holding the fields every trade API message has.
package lansaren.timebase.api.messages.trade;

import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;

/**
 * Unset values: null for objects, Long.MIN_VALUE for source and destination ids, the sequence
 * number and the timestamp. copyFrom shares no string or attribute with its source: each string
 * is written into the string this message already holds for that field (StringBuilder,
 * BinaryAsciiString or MutableString), or else into a new string of the source string's kind, so
 * holders set before copyFrom (as the pooling factories do) are filled in place; attributes are
 * copied into new CustomAttributes in a new list.
 */
public abstract class TradeApiMessage implements TradeApiMessageInterface {
    private CharSequence symbol;
    private long timeStampMs = Long.MIN_VALUE;
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private long sequence = Long.MIN_VALUE;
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
    public long getTimeStampMs() {
        return timeStampMs;
    }

    @Override
    public void setTimeStampMs(long value) {
        timeStampMs = value;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    @Override
    public boolean hasSourceId() {
        return sourceId != Long.MIN_VALUE;
    }

    @Override
    public void setSourceId(long value) {
        sourceId = value;
    }

    @Override
    public long getDestinationId() {
        return destinationId;
    }

    @Override
    public boolean hasDestinationId() {
        return destinationId != Long.MIN_VALUE;
    }

    @Override
    public void setDestinationId(long value) {
        destinationId = value;
    }

    @Override
    public long getSequence() {
        return sequence;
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
    public void nullifyAttributes() {
        attributes = null;
    }

    @Override
    public void nullify() {
        symbol = null;
        timeStampMs = Long.MIN_VALUE;
        sourceId = Long.MIN_VALUE;
        destinationId = Long.MIN_VALUE;
        sequence = Long.MIN_VALUE;
        attributes = null;
    }

    @Override
    public TradeApiMessage copyFrom(TradeApiMessageInfo source) {
        symbol = copyText(symbol, source.getSymbol());
        timeStampMs = source.getTimeStampMs();
        sourceId = source.getSourceId();
        destinationId = source.getDestinationId();
        sequence = source.getSequence();
        attributes = copyOf(source.getAttributes());
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        if (hasSymbol()) {
            sb.append(" symbol=").append(symbol);
        }
        if (timeStampMs != Long.MIN_VALUE) {
            sb.append(" timeStampMs=").append(timeStampMs);
        }
        if (hasSourceId()) {
            sb.append(" sourceId=").append(sourceId);
        }
        if (hasDestinationId()) {
            sb.append(" destinationId=").append(destinationId);
        }
        if (sequence != Long.MIN_VALUE) {
            sb.append(" sequence=").append(sequence);
        }
        if (hasAttributes()) {
            sb.append(" attributes=[");
            for (int i = 0; i < attributes.size(); i++) {
                CustomAttributeInfo attribute = attributes.get(i);
                sb.append(i == 0 ? "" : ", ").append(attribute.getKey()).append('=').append(attribute.getValue());
            }
            sb.append(']');
        }
        return sb;
    }

    @Override
    public abstract TradeApiMessage clone();

    /**
     * Returns value copied into holder when holder is a mutable string other than value itself,
     * otherwise into a new string of value's kind; null when value is null.
     */
    public static CharSequence copyText(CharSequence holder, CharSequence value) {
        if (value == null) {
            return null;
        }
        if (holder != value) {
            if (holder instanceof StringBuilder) {
                ((StringBuilder) holder).setLength(0);
                ((StringBuilder) holder).append(value);
                return holder;
            }
            if (holder instanceof BinaryAsciiString) {
                ((BinaryAsciiString) holder).assign(value);
                return holder;
            }
            if (holder instanceof MutableString) {
                ((MutableString) holder).assign(value);
                return holder;
            }
        }
        if (value instanceof BinaryAsciiString) {
            return new BinaryAsciiString(value);
        }
        if (value instanceof MutableString) {
            return new MutableString(value);
        }
        return new StringBuilder(value);
    }

    /** A new list of new attributes with the same keys and values, or null for null. */
    public static ObjectArrayList<CustomAttributeInfo> copyOf(ObjectArrayList<CustomAttributeInfo> list) {
        if (list == null) {
            return null;
        }
        ObjectArrayList<CustomAttributeInfo> copy = new ObjectArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CustomAttributeInfo attribute = list.get(i);
            copy.add(attribute == null ? null : new CustomAttribute().copyFrom(attribute));
        }
        return copy;
    }
}
