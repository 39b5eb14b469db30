// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a level-two insert entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface L2EntryNewInfo extends BasePriceEntryInfo {
    short getLevel();

    boolean hasLevel();

    QuoteSide getSide();

    boolean hasSide();
}
