/*
 * Holds the result of addIfNotExist: the found or created level, and whether it was inserted.
 */
package lansaren.quoteflow.orderbook;

class SqrtDecompositionReturn {
    OrderBookLevelMutable level = null;
    boolean isInsert = false;

    public SqrtDecompositionReturn() {

    }
}
