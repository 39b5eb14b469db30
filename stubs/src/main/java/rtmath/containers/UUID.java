// Stand-in for the outside package rtmath.containers (not served by any registry): a reusable 128-bit random id, written as 36-char text.
package rtmath.containers;

public class UUID {
    private long mostSignificantBits;
    private long leastSignificantBits;

    /** The all-zero id until randomize is called. */
    public UUID() {
    }

    public static UUID random() {
        UUID result = new UUID();
        result.randomize();
        return result;
    }

    /** Takes a new random (version 4) value. */
    public UUID randomize() {
        java.util.UUID value = java.util.UUID.randomUUID();
        mostSignificantBits = value.getMostSignificantBits();
        leastSignificantBits = value.getLeastSignificantBits();
        return this;
    }

    /** The usual form, e.g. 123e4567-e89b-42d3-a456-426614174000. */
    @Override
    public String toString() {
        return new java.util.UUID(mostSignificantBits, leastSignificantBits).toString();
    }
}
