/*
 * Converts between order sides, quote sides and aggressor sides, and copies one price entry of a
 * package into a reusable OrderBookQuoteInternal. toQuote runs toQuoteWithoutQuoteId for the
 * price, size, time, exchange, order count and side, then adds the quote id and participant id.
 * The quote's id buffers are allocated only when missing, so the same quote object can be refilled
 * for each entry.
 */
package lansaren.quoteflow.utils;

import lansaren.quoteflow.orderbook.OrderBookQuoteInternal;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.universal.BasePriceEntryInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.BinaryAsciiString;

public class OrderBookHelpers {
    /**
     * BUY maps to BID, and all three sell kinds (SELL, SELL_SHORT, SELL_SHORT_EXEMPT) map to ASK;
     * any other Side leaves the switch and throws UnsupportedOperationException, and a null side
     * throws NullPointerException at the switch.
     */
    public static QuoteSide orderToQuoteSide(Side side) {
        switch (side) {
            case BUY:
                return QuoteSide.BID;
            case SELL:
                return QuoteSide.ASK;
            case SELL_SHORT:
                return QuoteSide.ASK;
            case SELL_SHORT_EXEMPT:
                return QuoteSide.ASK;
        }
        throw new UnsupportedOperationException();
    }


    /**
     * BID gives BUY and ASK gives SELL, so a round trip through orderToQuoteSide turns SELL_SHORT
     * into SELL; any other value throws.
     */
    public static Side quoteToOrderSide(QuoteSide side) {
        switch (side) {
            case BID:
                return Side.BUY;
            case ASK:
                return Side.SELL;
        }

        throw new UnsupportedOperationException();
    }


    /**
     * Only AggressorSide.BUY yields ASK; every other value, null included, yields BID.
     */
    public static QuoteSide getOppositeSide(AggressorSide side) {
        if (side == AggressorSide.BUY) {
            return QuoteSide.ASK;
        }
        return QuoteSide.BID;
    }

    /**
     * Any value other than BID, null included, yields BID.
     */
    public static QuoteSide getOppositeSide(QuoteSide side) {
        if (side == QuoteSide.BID) {
            return QuoteSide.ASK;
        }
        return QuoteSide.BID;
    }


    /**
     * Overwrites every quote field but the ids, so nothing from a previous entry survives in them;
     * both the quote time and the last update time take the package timestamp, and the hidden flag
     * is always reset to false.
     */
    public static void toQuoteWithoutQuoteId(PackageHeaderInfo header, BasePriceEntryInfo entry, OrderBookQuoteInternal quote) {
        quote.setSize(entry.getSize());
        quote.setPrice(entry.getPrice());
        quote.setTime(header.getTimeStampMs());
        quote.setExchangeId(entry.getExchangeId());
        quote.setIsHidden(false);

        quote.setLastUpdateTime(header.getTimeStampMs());


        // An entry without an order count is counted as a single order.
        if (entry.hasNumberOfOrders())
            quote.setNumberOfOrders(entry.getNumberOfOrders());
        else
            quote.setNumberOfOrders(1);

        // The side is read only from these five entry types; for any other BasePriceEntryInfo the
        // quote keeps whatever side it held before.
        if (entry instanceof L3EntryNew) {
            quote.setQuoteSide(((L3EntryNew) entry).getSide());
        } else if (entry instanceof L2EntryNew) {
            quote.setQuoteSide(((L2EntryNew) entry).getSide());
        } else if (entry instanceof L3EntryUpdate) {
            quote.setQuoteSide(((L3EntryUpdate) entry).getSide());
        } else if (entry instanceof L2EntryUpdate) {
            quote.setQuoteSide(((L2EntryUpdate) entry).getSide());
        } else if (entry instanceof L1Entry) {
            quote.setQuoteSide(((L1Entry) entry).getSide());
        }

    }

    public static void toQuote(PackageHeaderInfo header, BasePriceEntryInfo entry, OrderBookQuoteInternal quote) {
        toQuoteWithoutQuoteId(header, entry, quote);

        // Allocates the id buffer on first use only, so later calls write into the same string.
        if (quote.getQuoteId() == null)
            quote.setQuoteId(new BinaryAsciiString());
        BinaryArrayUtils.assign(quote.getQuoteId(), entry.getQuoteId());
        if (entry.hasParticipantId()) {
            if (quote.getParticipantId() == null)
                quote.setParticipantId(new BinaryAsciiString());
            BinaryArrayUtils.assign(quote.getParticipantId(), entry.getParticipantId());
        } else {
            // Without a participant id, the existing buffer is set to an empty string, so the
            // previous entry's participant does not remain.
            BinaryArrayUtils.assign(quote.getParticipantId(), "");
        }
    }
}
