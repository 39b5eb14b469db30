// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a callback taking three values.
package rtmath.containers.generated;

@FunctionalInterface
public interface ObjObjObjConsumer<A, B, C> {
    void accept(A first, B second, C third);
}
