// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of the fields every package entry has.
package lansaren.timebase.api.messages.universal;

public interface BaseEntryInfo {
    long getContractId();

    boolean hasContractId();

    long getExchangeId();

    boolean hasExchangeId();

    boolean isImplied();

    boolean hasIsImplied();

    /** A new entry of the same class with the same field values; strings are copied. */
    BaseEntryInfo clone();

    /** Appends the class name and every set field to sb and returns sb. */
    StringBuilder toString(StringBuilder sb);
}
