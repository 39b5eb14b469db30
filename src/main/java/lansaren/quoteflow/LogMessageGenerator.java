package lansaren.quoteflow;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.DateTimeHelper;
import rtmath.containers.MutableString;

/**
 * Builds the text of a log line into a reused builder. Parts that are not given are left out:
 * Long.MIN_VALUE for no exchange, -1 for no time, null for no quote id, -1 for no level.
 */
public class LogMessageGenerator {

    public static MutableString generateLogMessage(MutableString out, CharSequence symbol, long exchangeId, long timeMs,
                                                   CharSequence quoteId, short level, CharSequence text) {
        out.clear();
        if (timeMs != -1)
            DateTimeHelper.append(out.append("Time: "), timeMs).append(' ');
        out.append("Symbol: ").append(symbol).append(' ');
        if (quoteId != null)
            out.append("QuoteId: ").append(quoteId).append(' ');
        if (exchangeId != Long.MIN_VALUE) {
            out.append("Exchange Id: ");
            // Exchange ids with any of the top four bits set are written as alphanumeric text,
            // others as a plain number.
            if ((int) (exchangeId >>> 60) != 0)
                AlphanumericUtils.appendAlphanumeric(out, exchangeId);
            else
                out.append(exchangeId);
            out.append(' ');
        }
        if (level != -1)
            out.append("Level: ").append((int) level).append(' ');
        return out.append("Message: ").append(text);
    }
}
