/*
 * Callback that passes the string held as the pair's second element to
 * QFMatchingEngine.onIdConsumer and ignores the long first element. The constructor is
 * package-private.
 */
package lansaren.quoteflow.matchingengine;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

public class IdConsumer implements Consumer<LongObjPair> {

    private QFMatchingEngine engine;

    IdConsumer(QFMatchingEngine engine) {
        this.engine = engine;
    }

    @Override
    public void accept(LongObjPair longObjPair) {
        engine.onIdConsumer(((BinaryAsciiString)longObjPair.getSecond()));
    }
}
