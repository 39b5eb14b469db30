// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): an array-backed object list on top of java.util.ArrayList.
package lansaren.util.collections.generated;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectArrayList<T> extends ArrayList<T> implements ObjectList<T> {

    public ObjectArrayList() {
    }

    public ObjectArrayList(Collection<? extends T> source) {
        super(source);
    }

    // Public here, unlike ArrayList: removes the elements from fromIndex (inclusive) to toIndex (exclusive).
    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
