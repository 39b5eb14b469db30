// Stand-in for the outside package lansaren.util.collections (not served by any registry): a set of char sequences compared by content.
package lansaren.util.collections;

import java.util.HashSet;

public class CharSequenceSet {
    // Contents are copied to Strings, so a mutable sequence can be reused after it is added.
    private final HashSet<String> items = new HashSet<>();

    public boolean addCharSequence(CharSequence value) {
        return items.add(value == null ? null : value.toString());
    }

    public boolean containsCharSequence(CharSequence value) {
        return items.contains(value == null ? null : value.toString());
    }

    public void clear() {
        items.clear();
    }
}
