// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a key/value attribute (e.g. a FIX tag) carried by a message.
package lansaren.timebase.api.messages.trade;

public interface CustomAttributeInfo {
    long getKey();

    boolean hasKey();

    CharSequence getValue();

    boolean hasValue();
}
