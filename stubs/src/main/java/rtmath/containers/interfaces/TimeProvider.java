// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): the clock a host hands in; breakpoints call a consumer when the time reaches them.
package rtmath.containers.interfaces;

import rtmath.containers.generated.LongObjPair;

public interface TimeProvider {
    /** The current time in milliseconds. */
    long getCurrentTime();

    /**
     * Calls consumer with (time, payload) once the clock reaches time, and returns an index that
     * deleteBreakPoint takes.
     */
    long addBreakPoint(long time, Object payload, Consumer<LongObjPair> consumer, int priority);

    void deleteBreakPoint(long index);
}
