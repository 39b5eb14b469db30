package lansaren.quoteflow.trading.interfaces;

/**
 * Used by L1 trading simulator to check if executed order can happen on the current quotes
 */
public enum L1SimulatorMode {
    /** Order will count as executed only if market quotes cross with our prices. E.g. if we sell order at price P, it will
     * be executed if new bid price goes above P, but not if it will be equal to P **/
    CROSS,
    /** Order will count as executed not only if market price crosses with ours, but also if it just touches it. Thus if we
     * sell order at price P, it will be executed if bid reaches P **/
    TOUCH
}
