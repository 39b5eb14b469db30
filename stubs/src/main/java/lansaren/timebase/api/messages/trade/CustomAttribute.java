// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a key/value attribute carried by a message.
package lansaren.timebase.api.messages.trade;

/**
 * Unset values: Long.MIN_VALUE for the key, null for the value.
 */
public class CustomAttribute implements CustomAttributeInterface {
    private long key = Long.MIN_VALUE;
    private CharSequence value;

    @Override
    public long getKey() {
        return key;
    }

    @Override
    public boolean hasKey() {
        return key != Long.MIN_VALUE;
    }

    @Override
    public void setKey(long value) {
        key = value;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public void setValue(CharSequence value) {
        this.value = value;
    }

    /**
     * Copies the key, and the value into the string this attribute already holds (or a new one), so
     * the value is not shared with source.
     */
    @Override
    public CustomAttribute copyFrom(CustomAttributeInfo source) {
        key = source.getKey();
        value = TradeApiMessage.copyText(value, source.getValue());
        return this;
    }
}
