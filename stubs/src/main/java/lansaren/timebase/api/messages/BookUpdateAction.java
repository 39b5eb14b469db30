// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): how a level-two entry changes the book.
package lansaren.timebase.api.messages;

public enum BookUpdateAction {
    INSERT,
    UPDATE,
    DELETE
}
