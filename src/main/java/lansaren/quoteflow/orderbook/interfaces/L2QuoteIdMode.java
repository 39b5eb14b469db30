package lansaren.quoteflow.orderbook.interfaces;

/**
 * This enum lists possible modes that could be used to process level2 data
 */
public enum L2QuoteIdMode {
    /**
     * REWRITE always replaces the level2 quote id. NO_REWRITE_IF_EXIST keeps an id already
     * present.
     */
    REWRITE,
    NO_REWRITE_IF_EXIST,
}
