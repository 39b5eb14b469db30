// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a book reset entry.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;

public interface BookResetEntryInfo extends BaseEntryInfo {
    DataModelType getModelType();

    boolean hasModelType();

    QuoteSide getSide();

    boolean hasSide();
}
