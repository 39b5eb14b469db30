package lansaren.quoteflow.orderbook;

/**
 * Switch between version of API
 */
enum APIMode {
    /**
     * Only two modes exist: the current API and the previous one.
     */
    CURRENT,
    PREVIOUS;
}
