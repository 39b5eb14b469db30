/*
 * Tells the order pool how to make a single MEOrder and an array of the requested length.
 */
package lansaren.quoteflow.matchingengine;

import rtmath.containers.interfaces.MemoryManager;

public class MEOrderCreator implements MemoryManager.Creator<MEOrder> {
    @Override
    public MEOrder create() {
        return new MEOrder();
    }

    @Override
    public MEOrder[] create(int i) {
        return new MEOrder[i];
    }
}
