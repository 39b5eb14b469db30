package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

/**
 * Callbacks for user data registered through FullBook.associateCustomData. Keep each quote's data
 * under the returned id with setExtension and read it with getExtension; the book never interprets
 * it. Updates may arrive without changed values. On removal the quote is not yet marked deleted,
 * so its fields are still readable.
 */
public interface OrderBookExtensionProcessor 
{
    /**
     * Invoked at the CREATED package that made an order to added to the order book for the first time.
     * 
     * @param quote freshly created quote.
     * @param phi header of the package for the quote above.
     * @param entry may be null.
     * @param customData custom data passed from updating layer.
     * @param customDataOffset offset of the data in customData.
     */
    void onQuoteCreated(OrderBookQuote quote, PackageHeaderInfo phi, BaseEntryInfo entry, Object[] customData, int customDataOffset);


    /**
     * Invoked at the REPLACE package that updated the specified quote. This call may arrive to the user code even if
     * no actual modifications (different from the previous values) were done to the quote.
     * 
     * @param quote freshly updated quote.
     * @param phi header of the package for the quote above.
     * @param entry may be null.
     * @param customData custom data passed from updating layer.
     * @param customDataOffset offset of the data in customData.
     */
    void onQuoteUpdated(OrderBookQuote quote, PackageHeaderInfo phi, BaseEntryInfo entry, Object[] customData, int customDataOffset);


    /**
     * Invoked at the REMOVE package that removed the specified quote from the order book.
     * 
     * @param quote freshly updated quote, still not marked as deleted.
     * @param phi header of the package for the quote above.
     * @param entry may be null.
     * @param customData custom data passed from updating layer.
     * @param customDataOffset offset of the data in customData.
     */
    void onQuoteRemoved(OrderBookQuote quote, PackageHeaderInfo phi, BaseEntryInfo entry, Object[] customData, int customDataOffset);
}
