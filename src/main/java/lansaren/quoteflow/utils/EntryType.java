/*
 * Names seven kinds of entry: L1, new and updated L2 and L3 entries, trades and book resets.
 */
package lansaren.quoteflow.utils;

public enum EntryType {
    L1_ENTRY, L2_ENTRY_NEW, L2_ENTRY_UPDATE, L3_ENTRY_NEW, L3_ENTRY_UPDATE, TRADE, BOOK_RESET
}
