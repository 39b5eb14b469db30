// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): the list type that ObjectArrayList implements.
package lansaren.util.collections.generated;

import java.util.List;

public interface ObjectList<T> extends List<T> {
}
