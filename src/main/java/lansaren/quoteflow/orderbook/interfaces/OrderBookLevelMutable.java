/*
 * Writable price level that OrderBookLevel.copyTo fills and clone returns; it adds setters for
 * each read-only property except the hidden flag, with price and size as decimal-encoded longs.
 */
package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BufferedLinkedList;

public interface OrderBookLevelMutable extends OrderBookLevel
{
    void setQuotes(BufferedLinkedList<OrderBookQuote> quotes);

    void setSide(QuoteSide side);

    void setPrice(@Decimal long price);

    void setSize(@Decimal long size);

    void setNumberOfHiddenQuotes(int hiddenSize);

    void setIsChanged(boolean lastStateChanged);

    void setNumberOfOrders(long numberOfOrders);
}
