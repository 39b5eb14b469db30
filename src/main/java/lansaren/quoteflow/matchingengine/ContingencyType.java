/*
 * Maps each contingency constant to the fixed code returned by getNumber: 1, 2, 3 or 100.
 */
package lansaren.quoteflow.matchingengine;

public enum ContingencyType {
    ONE_CANCELS_OTHER(1),
    ONE_SENDS_OTHER (2),
    ONE_UPDATES_OTHER (3),
    OSO_OUO (100)
    ;

    private final int value;
    public int getNumber() { return value; }

    /**
     * Overloads the enum's built-in valueOf(String). Any unknown code returns null rather than
     * throwing, so valueOf(4) gives null and callers must check for it.
     */
    public static ContingencyType valueOf(int value) {
        switch (value) {
            case 1: return ONE_CANCELS_OTHER;
            case 2: return ONE_SENDS_OTHER;
            case 3: return ONE_UPDATES_OTHER;
            case 100: return OSO_OUO;
            default: return null;
        }
    }

    ContingencyType(int value) {
        this.value = value;
    }
}
