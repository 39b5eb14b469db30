// Stand-in for the outside package rtmath.containers (not served by any registry): writes a time in milliseconds as UTC date-time text.
package rtmath.containers;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class DateTimeHelper {
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    private DateTimeHelper() {
    }

    /** Appends e.g. "2024-03-01 09:30:00.125" for the epoch milliseconds given. */
    public static MutableString append(MutableString out, long timeMs) {
        return out.append(FORMAT.format(Instant.ofEpochMilli(timeMs)));
    }
}
