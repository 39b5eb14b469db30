/*
 * Classifies a trade as buyer- or seller-initiated from its price, the best bid and ask, and the
 * last two distinct trade prices. processTrade should run after each trade is classified; running
 * it first would make the tick test compare a trade with its own price. Both prices start at zero.
 */
package lansaren.quoteflow.l2l3converter;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;

public class LeeReady {
    @Decimal long lastTradePrice = Decimal64Utils.ZERO;
    @Decimal long previousLastTradePrice = Decimal64Utils.ZERO;
    /**
     * With ask 101 and bid 99 the mid is 100, so a trade at 100.5 is BUY. A trade at exactly 100
     * after a last price of 99.5 is also BUY. If it equals both stored prices, the final branch
     * returns SELL.
     */
    public AggressorSide leeReadyAlgorithm(TradeEntryInfo entry, @Decimal long bestAsk, @Decimal long  bestBid){
        // quote rule: compare against the mid price
        @Decimal long  middlePrice = Decimal64Utils.average(bestAsk, bestBid);
        if (Decimal64Utils.isGreater(entry.getPrice(), middlePrice)){
            return AggressorSide.BUY;
        }
        if ( Decimal64Utils.isLess(entry.getPrice(), middlePrice)){
            return AggressorSide.SELL;
        }
        // tick test: compare against the last trade price
        if (Decimal64Utils.isGreater(entry.getPrice(), lastTradePrice))
            return AggressorSide.BUY;
        if (Decimal64Utils.isLess(entry.getPrice(), lastTradePrice))
            return AggressorSide.SELL;
        // zero tick: fall back to the previous distinct trade price
        if (Decimal64Utils.isGreater(entry.getPrice(), previousLastTradePrice))
            return AggressorSide.BUY;
        else
            return AggressorSide.SELL;

    }
    /**
     * The stored prices move only when the price changes; trades at 100, 100, 101 leave last at
     * 101 and previous at 100.
     */
    public void processTrade(TradeEntryInfo trade){
        if (Decimal64Utils.isNotEqual(trade.getPrice(), lastTradePrice)){
            previousLastTradePrice = lastTradePrice;
            lastTradePrice = trade.getPrice();
        }
    }
}
