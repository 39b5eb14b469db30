/*
 * Callback that takes the order held as the second element of a pair and passes it to
 * QFMatchingEngine.onGTDConsumer. The cast throws if that element is not an MEOrder.
 */
package lansaren.quoteflow.matchingengine;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

class GTDConsumer implements Consumer<LongObjPair> {

    private QFMatchingEngine engine;

    GTDConsumer(QFMatchingEngine engine) {
        this.engine = engine;
    }

    @Override
    public void accept(LongObjPair longObjPair) {
        engine.onGTDConsumer((MEOrder)longObjPair.getSecond());
    }
}
