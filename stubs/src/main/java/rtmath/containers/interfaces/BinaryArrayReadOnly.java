// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): a sequence of bytes that can only be read.
package rtmath.containers.interfaces;

public interface BinaryArrayReadOnly {
    int size();

    byte get(int index);
}
