// Stand-in for the outside package rtmath.containers (not served by any registry): a reusable text buffer, equal to another MutableString with the same text.
package rtmath.containers;

public class MutableString implements CharSequence {
    private final StringBuilder text = new StringBuilder();

    public MutableString() {
    }

    public MutableString(CharSequence value) {
        assign(value);
    }

    public MutableString clear() {
        text.setLength(0);
        return this;
    }

    /** Replaces the text; null leaves it empty. */
    public MutableString assign(CharSequence value) {
        if (value == this)
            return this;
        text.setLength(0);
        if (value != null)
            text.append(value);
        return this;
    }

    public MutableString assign(UUID value) {
        text.setLength(0);
        text.append(value.toString());
        return this;
    }

    public MutableString append(CharSequence value) {
        text.append(value);
        return this;
    }

    public MutableString append(char value) {
        text.append(value);
        return this;
    }

    /** Appends the number in decimal. */
    public MutableString append(long value) {
        text.append(value);
        return this;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new MutableString(text.subSequence(start, end));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableString && CharSequenceUtils.equals(this, (MutableString) other);
    }

    @Override
    public int hashCode() {
        return CharSequenceUtils.hashCode(this);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
