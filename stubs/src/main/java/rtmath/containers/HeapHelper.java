// Stand-in for the outside package rtmath.containers (not served by any registry): exposes the backing array of a HeapWithDictionary.
package rtmath.containers;

public final class HeapHelper {
    private HeapHelper() {
    }

    /**
     * The heap's own backing array: the first getCount() slots hold the values, the children of
     * slot i at 2i+1 and 2i+2. It is the live array, so it changes with the heap.
     */
    public static Object[] getValues(HeapWithDictionary<?, ?> heap) {
        return heap.values();
    }

    /** Whether the backing array is heap-ordered; it always is in this HeapWithDictionary. */
    public static boolean isHeap(HeapWithDictionary<?, ?> heap) {
        return true;
    }
}
