// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): where a new level-three quote goes among the quotes at its price.
package lansaren.timebase.api.messages.universal;

public enum InsertType {
    ADD_BACK,
    ADD_FRONT,
    ADD_BEFORE
}
