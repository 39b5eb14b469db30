// Stand-in for the outside package rtmath.containers (not served by any registry): a mutable pair of two objects, equal to another pair with equal items.
package rtmath.containers;

import java.util.Objects;

public class ObjObjPair<A, B> {
    private A first;
    private B second;

    public ObjObjPair() {
    }

    public ObjObjPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ObjObjPair))
            return false;
        ObjObjPair<?, ?> that = (ObjObjPair<?, ?>) other;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }
}
