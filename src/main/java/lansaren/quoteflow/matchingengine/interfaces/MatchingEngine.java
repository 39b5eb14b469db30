package lansaren.quoteflow.matchingengine.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.quoteflow.trading.interfaces.OrderGateway;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.Loggable;

/**
 * Matching engine that accepts orders as an order gateway and publishes market data.
 */
public interface MatchingEngine extends OrderGateway, Loggable {
    /**
     * Add listener for market data messages produced
     * by Matching Engine.
     */
    void addOnMarketDataListener(Consumer<PackageHeaderInfo> consumer);

    /**
     * Remove listener
     */
    void removeOnMarketDataListener(Consumer<PackageHeaderInfo> consumer);

    /**
     * Correct the order generating a trade for correction.
     *
     * @param quantity this amount will be sent to order listeners as executed.
     * @param price this price will be sent to order listeners as executed price.
     */
    void correctOrder(CharSequence orderId, long sourceId, @Decimal long price, @Decimal long quantity, @Decimal long averagePrice);

    /**
     * @return L2 snapshot.
     */
    PackageHeaderInfo getSnapshot();

    /**
     * Get Symbol of order book
     * @return order book symbol
     */
    CharSequence getSymbol();
}
