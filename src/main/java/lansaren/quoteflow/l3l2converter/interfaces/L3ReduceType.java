/*
 * Output choice handed to each exchange converter; the shorter constructors default to L2.
 */
package lansaren.quoteflow.l3l2converter.interfaces;

public enum L3ReduceType {
    L1_AND_L2,
    L2,
    L1
}
