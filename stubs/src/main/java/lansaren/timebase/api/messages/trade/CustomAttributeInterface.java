// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a key/value attribute carried by a message.
package lansaren.timebase.api.messages.trade;

public interface CustomAttributeInterface extends CustomAttributeInfo {
    void setKey(long value);

    void setValue(CharSequence value);

    CustomAttributeInterface copyFrom(CustomAttributeInfo source);
}
