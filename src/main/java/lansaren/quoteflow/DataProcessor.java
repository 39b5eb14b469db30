/*
 * Accepts market messages via sendPackage and hands results to consumers registered or removed
 * through the listener methods.
 */
package lansaren.quoteflow;

import lansaren.timebase.api.messages.MarketMessageInfo;

import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.Loggable;

public interface DataProcessor extends Loggable {
    void sendPackage(MarketMessageInfo message);

    void addOnEndTransformationListener(Consumer<MarketMessageInfo> h);

    void removeOnEndTransformationListener(Consumer<MarketMessageInfo> h);
}
