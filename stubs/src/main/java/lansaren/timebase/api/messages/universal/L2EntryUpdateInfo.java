// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a level-two update entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;

public interface L2EntryUpdateInfo extends BasePriceEntryInfo {
    short getLevel();

    boolean hasLevel();

    BookUpdateAction getAction();

    boolean hasAction();

    QuoteSide getSide();

    boolean hasSide();
}
