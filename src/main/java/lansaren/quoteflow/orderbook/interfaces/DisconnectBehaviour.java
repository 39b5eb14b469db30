/*
 * Two disconnect options: clear the exchange's data or keep stale data.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum DisconnectBehaviour
{
    CLEAR_EXCHANGE,
    KEEP_STALE_DATA,
};
