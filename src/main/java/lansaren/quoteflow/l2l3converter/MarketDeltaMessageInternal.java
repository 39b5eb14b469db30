/*
 * Reusable delta message that also carries a list of quote pairs, stored in the extension map
 * under key -1, which getNextFreeKey never returns.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BufferedLinkedList;
import rtmath.containers.generated.LongDecimalLongPair;

class MarketDeltaMessageInternal extends MarketDeltaMessage {

    public MarketDeltaMessageInternal(){

    }
    /**
     * Resets every field and empties both the extensions and the quote list so one instance can be
     * reused, then stores the list again at key -1. lastKey is not reset, so free keys keep rising
     * across reuses.
     */
    MarketDeltaMessageInternal initInternal(long time, int numberOfMessage, @Decimal long price, @Decimal long delta, QuoteSide side){
        this.time = time;
        this.numberOfMessage = numberOfMessage;
        this.price = price;
        this.side = side;
        this.delta = delta;
        extensions.clear();
        quotes.clear();
        extensions.put(-1, quotes);
        return this;
    }

    /**
     * Emptied by each initInternal, so pairs from an earlier use never carry into the next one.
     */
    BufferedLinkedList<LongDecimalLongPair> quotes = new BufferedLinkedList<>(10);


}
