// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): an enumeration of primitive int values.
package lansaren.util.collections.generated;

public interface IntegerEnumeration {
    boolean hasMoreElements();

    int nextIntElement();
}
