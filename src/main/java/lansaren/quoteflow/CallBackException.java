/*
 * Checked exception that carries a callback's failure message together with its underlying cause.
 */
package lansaren.quoteflow;

public class CallBackException extends Exception {

    public CallBackException(String message, Throwable innerException) {
        super(message, innerException);
    }

}
