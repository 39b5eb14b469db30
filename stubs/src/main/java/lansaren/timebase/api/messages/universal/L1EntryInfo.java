// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a top-of-book entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface L1EntryInfo extends BasePriceEntryInfo {
    QuoteSide getSide();

    boolean hasSide();

    boolean isNational();

    boolean hasIsNational();
}
