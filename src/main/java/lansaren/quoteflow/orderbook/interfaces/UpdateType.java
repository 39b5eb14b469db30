/*
 * Last package change to a quote, from getLastPackageUpdateType: insert, update, delete or none.
 */
package lansaren.quoteflow.orderbook.interfaces;

public enum UpdateType
{
    INSERT,
    UPDATE,
    DELETE,
    NONE
}
