// Stand-in for the outside package rtmath.containers (not served by any registry): a pool that reuses released objects as they are, without resetting them.
package rtmath.containers;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;

import rtmath.containers.interfaces.MemoryManager;

public class APMemoryManager<T> implements MemoryManager<T> {
    private final Creator<T> creator;
    private final ArrayDeque<T> free = new ArrayDeque<>();
    private int total;

    /** Makes new objects with the class's no-argument constructor. */
    public APMemoryManager(Class<T> type) {
        this(reflectiveCreator(type));
    }

    public APMemoryManager(Creator<T> creator) {
        this.creator = creator;
    }

    /** The most recently released object, or a new one when none is free. */
    @Override
    public T getNew() {
        T item = free.pollLast();
        if (item == null) {
            item = creator.create();
            total++;
        }
        return item;
    }

    /** Takes the object back; null is ignored. */
    @Override
    public void delete(T item) {
        if (item != null)
            free.addLast(item);
    }

    /** Objects this pool has made so far. */
    public int getTotalObjectsCount() {
        return total;
    }

    /** Objects waiting in the pool. */
    public int getFreeObjectsCount() {
        return free.size();
    }

    private static <T> Creator<T> reflectiveCreator(Class<T> type) {
        final Constructor<T> constructor;
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-argument constructor", e);
        }
        return new Creator<T>() {
            @Override
            public T create() {
                try {
                    return constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + type.getName(), e);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] create(int size) {
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }
}
