// Stand-in for the host's clock (the host that drives a backtest is not part of this build), for tests and the example: a simulated TimeProvider that fires breakpoints when its time is set.
package rtmath.containers;

import java.util.HashMap;
import java.util.PriorityQueue;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.TimeProvider;

/**
 * The caller moves the time with setTime or advance, in milliseconds. Every breakpoint due up to
 * the new time then fires, earliest first and those with equal times in the order they were
 * added; while one fires, getCurrentTime gives its time (or the current time, for one added in
 * the past). Its consumer gets a pair of (breakpoint time, payload). A consumer may add or delete
 * breakpoints, the firing one included; one it adds that is due by the new time fires in the same
 * call. A breakpoint added outside setTime fires on the next setTime or advance, even advance(0).
 * The last argument of addBreakPoint is ignored: the library passes 0 for events and expiries and
 * 1 for its ten-minute link and id timeouts, and none of its code depends on it.
 */
public class SimulatedTimeProvider implements TimeProvider {
    private static final class BreakPoint {
        final long time;
        final long index;
        final Object payload;
        final Consumer<LongObjPair> consumer;

        BreakPoint(long time, long index, Object payload, Consumer<LongObjPair> consumer) {
            this.time = time;
            this.index = index;
            this.payload = payload;
            this.consumer = consumer;
        }
    }

    private final PriorityQueue<BreakPoint> queue = new PriorityQueue<>((a, b) ->
            a.time != b.time ? Long.compare(a.time, b.time) : Long.compare(a.index, b.index));
    private final HashMap<Long, BreakPoint> pending = new HashMap<>();
    private long currentTime;
    private long nextIndex = 1;
    private boolean firing;

    public SimulatedTimeProvider(long startTime) {
        currentTime = startTime;
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    /** Returns the breakpoint's index, 1 or more. */
    @Override
    public long addBreakPoint(long time, Object payload, Consumer<LongObjPair> consumer, int priority) {
        BreakPoint breakPoint = new BreakPoint(time, nextIndex++, payload, consumer);
        queue.add(breakPoint);
        pending.put(breakPoint.index, breakPoint);
        return breakPoint.index;
    }

    /** Drops the breakpoint; an index that already fired or was deleted is ignored. */
    @Override
    public void deleteBreakPoint(long index) {
        BreakPoint breakPoint = pending.remove(index);
        if (breakPoint != null)
            queue.remove(breakPoint);
    }

    /**
     * Fires every breakpoint due up to time, then sets the clock to time. The time cannot go
     * back, and a consumer cannot call this while it fires.
     */
    public void setTime(long time) {
        if (firing)
            throw new IllegalStateException("setTime called from a breakpoint consumer");
        if (time < currentTime)
            throw new IllegalArgumentException("time " + time + " is before the current time " + currentTime);
        firing = true;
        try {
            while (!queue.isEmpty() && queue.peek().time <= time) {
                BreakPoint breakPoint = queue.poll();
                pending.remove(breakPoint.index);
                currentTime = Math.max(currentTime, breakPoint.time);
                breakPoint.consumer.accept(new LongObjPair<>(breakPoint.time, breakPoint.payload));
            }
            currentTime = time;
        } finally {
            firing = false;
        }
    }

    /** setTime(getCurrentTime() + milliseconds). */
    public void advance(long milliseconds) {
        setTime(currentTime + milliseconds);
    }
}
