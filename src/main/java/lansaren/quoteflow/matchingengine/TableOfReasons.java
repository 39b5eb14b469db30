/*
 * Fixed reason texts for rejecting or cancelling orders, kept as public constants so every report
 * uses the same wording. They are compile-time constants, so Java copies them into the code that
 * uses them, and changing one requires that code to be recompiled.
 */
package lansaren.quoteflow.matchingengine;

public class TableOfReasons {

    public static final String EXPIRED = "Order has been expired.";
    public static final String IOC_LEFT_OVER = "Cancellation of IOC leftover.";
    public static final String INSUFFICIENT_VOLUME = "Insufficient volume on the opposite side of the book.";
    public static final String FOK_CANNOT_BE_FILLED = "FOK order cannot be completely filled.";
    public static final String POST_ONLY_IMMEDIATE_EXEC = "Post Only order cannot be put in if it can be immediate executed";
    public static final String LINKED_OUO_ORDER_WAS_COMPLETELY_FILLED = "Linked OUO order was completely filled";
    public static final String LINKED_OSO_ORDER_WAS_CANCELLED = "Linked OSO order was cancelled";
    public static final String LINKED_OUO_ORDER_WAS_REJECTED = "Linked OUO order was rejected";
    public static final String RELATED_ORDER = "Cancel related order.";
    public static final String SELF_TRADING = "Self trading prevention.";
    public static final String CANCELLED_BY_REQUEST = "Cancelled by request.";
    public static final String LEFTOVER_CANCELLATION = "Cancel order with quantity which less than min order quantity";
    public static final String NOT_ENOUGH_BALANCE = "Not enough reserved balance";

}
