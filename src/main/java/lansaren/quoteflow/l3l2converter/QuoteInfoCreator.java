/*
 * Tells the quote pool in L3L2ConverterPools how to make a single QuoteInfo and an array of the
 * requested length.
 */
package lansaren.quoteflow.l3l2converter;

import rtmath.containers.interfaces.MemoryManager;

class QuoteInfoCreator implements MemoryManager.Creator<QuoteInfo>{
    @Override
    public QuoteInfo create() {
        return new QuoteInfo();
    }

    @Override
    public QuoteInfo[] create(int size) {
        return new QuoteInfo[size];
    }
}
