// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of the fields of a book entry with a price.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;

public interface BasePriceEntryInfo extends BaseEntryInfo {
    @Decimal long getPrice();

    boolean hasPrice();

    @Decimal long getSize();

    boolean hasSize();

    long getNumberOfOrders();

    boolean hasNumberOfOrders();

    CharSequence getParticipantId();

    boolean hasParticipantId();

    CharSequence getQuoteId();

    boolean hasQuoteId();
}
