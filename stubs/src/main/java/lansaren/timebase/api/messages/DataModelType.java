// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): the depth model of a book: top of book, price levels or single quotes.
package lansaren.timebase.api.messages;

public enum DataModelType {
    LEVEL_ONE,
    LEVEL_TWO,
    LEVEL_THREE
}
