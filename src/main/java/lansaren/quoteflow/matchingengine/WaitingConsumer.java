/*
 * Casts each accepted pair's second element to MEOrder and hands it to the engine's
 * onWaitingConsumer; the pair's long is ignored.
 */
package lansaren.quoteflow.matchingengine;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

public class WaitingConsumer implements Consumer<LongObjPair> {
    private QFMatchingEngine engine;

    WaitingConsumer(QFMatchingEngine engine) {
        this.engine = engine;
    }

    @Override
    public void accept(LongObjPair longObjPair) {
        engine.onWaitingConsumer((MEOrder) longObjPair.getSecond());
    }
}
