// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a level-three update entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;

public interface L3EntryUpdateInfo extends BasePriceEntryInfo {
    QuoteSide getSide();

    boolean hasSide();

    QuoteUpdateAction getAction();

    boolean hasAction();
}
