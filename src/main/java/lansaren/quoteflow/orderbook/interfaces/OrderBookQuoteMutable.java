/*
 * Writable quote that OrderBookQuote.copyTo fills and clone returns; it adds a setter for every
 * value the read-only quote exposes, including the owning exchange book. Extensions are already
 * settable through setExtension on the base type, and price and size take decimal-encoded longs.
 */
package lansaren.quoteflow.orderbook.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BinaryAsciiString;

public interface OrderBookQuoteMutable extends OrderBookQuote {
    void setPrice(@Decimal long price);

    void setSize(@Decimal long size);

    void setTime(long time);

    void setLastUpdateTime(long time);

    void setExchangeId(long exchangeId);

    void setParticipantId(BinaryAsciiString participantId);

    void setQuoteSide(QuoteSide quoteSide);

    void setQuoteType(OrderBookQuoteType quoteType);

    void setQuoteId(BinaryAsciiString quoteId);

    void setIsHidden(boolean hide);

    void setLastPackageUpdateType(UpdateType updateType);

    void setNumberOfOrders(long number);

    void setExchangeOrderBook(ExchangeOrderBook exchangeOrderBook);
}
