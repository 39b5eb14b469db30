// Stand-in for the outside package rtmath.containers (not served by any registry): a priority queue whose top is the item the comparator ranks first.
package rtmath.containers;

import java.util.Comparator;
import java.util.PriorityQueue;

public class Heap<T> {
    private final PriorityQueue<T> queue;

    public Heap(Comparator<? super T> comparator) {
        queue = new PriorityQueue<>(comparator);
    }

    public void add(T item) {
        queue.add(item);
    }

    /** The top item, or null when empty. */
    public T peek() {
        return queue.peek();
    }

    /** Removes and returns the top item, or null when empty. */
    public T pop() {
        return queue.poll();
    }

    public int getCount() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }
}
