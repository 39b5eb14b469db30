/*
 * Pooled record of one quote: decimal price and size, side, and the key string held in keyInMap.
 */
package lansaren.quoteflow.l3l2converter;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BinaryAsciiString;

class QuoteInfo {

    BinaryAsciiString keyInMap;
    @Decimal long size;
    @Decimal long price;
    QuoteSide side;
}
