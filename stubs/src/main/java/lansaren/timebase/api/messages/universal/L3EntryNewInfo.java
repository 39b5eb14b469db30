// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a level-three insert entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface L3EntryNewInfo extends BasePriceEntryInfo {
    QuoteSide getSide();

    boolean hasSide();

    InsertType getInsertType();

    boolean hasInsertType();

    CharSequence getInsertBeforeQuoteId();

    boolean hasInsertBeforeQuoteId();
}
