// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a set of long values on top of java.util.HashSet.
package lansaren.util.collections.generated;

import java.util.HashSet;

public class LongHashSet extends HashSet<Long> {
}
