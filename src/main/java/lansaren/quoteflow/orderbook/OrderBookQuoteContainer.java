/*
 * Groups four OrderBookQuoteInternal objects in a 2 by 2 grid with matching presence flags. Every
 * quote in the grid points back to this container and shares the container's quoteId and
 * participantId objects. nextContainer links containers into a chain, and extensions holds objects
 * by int key in a growable array.
 */
package lansaren.quoteflow.orderbook;

import rtmath.containers.BinaryAsciiString;

/**
 *
 * Helper class holding the OrderBookQuoteInternal instances that share
 * one quote id and participant id.
 *
 */
class OrderBookQuoteContainer {
    OrderBookQuoteInternal[][] quotes = new OrderBookQuoteInternal[2][2];
    boolean [][] isPresent = new boolean[2][2];
    long numberOfLastSnapshot;
    ExchangeOrderBook exchange;
    ExchangeOrderBook previousExchange;
    BinaryAsciiString quoteId = new BinaryAsciiString();
    BinaryAsciiString quoteIdForSearch = new BinaryAsciiString();
    BinaryAsciiString participantId = new BinaryAsciiString();
    OrderBookQuoteContainer nextContainer;
    boolean needHide = false;
    boolean notNeedDelete = false;
    Object [] extensions = new Object[10];

    /**
     * A key at or past the array length grows it to twice the key: key 10 on a length of 10 gives
     * length 20. A negative key throws ArrayIndexOutOfBoundsException.
     */
    public void setExtension(int key, Object obj){
        if (extensions.length <= key) {
            Object [] newExtensions = new Object[key << 1];
            System.arraycopy(extensions, 0, newExtensions, 0, extensions.length);
            extensions = newExtensions;
        }
        extensions[key] = obj;
    }

    public Object getExtension(int key){
        // Keys beyond the array read as null without growing it.
        if (extensions.length <= key)
            return null;
        return extensions[key];
    }

    public OrderBookQuoteContainer() {
        quotes[0][0] = new OrderBookQuoteInternal(false);
        // All four quotes hold the container's own id objects. Assigning into quoteId or
        // participantId updates every quote at once, but replacing these fields with a new object
        // does not.
        quotes[0][0].quoteId = quoteId;
        quotes[0][0].participantId = participantId;
        quotes[0][1] = new OrderBookQuoteInternal(false);
        quotes[0][1].quoteId = quoteId;
        quotes[0][1].participantId = participantId;

        quotes[1][0] = new OrderBookQuoteInternal(false);
        quotes[1][0].quoteId = quoteId;
        quotes[1][0].participantId = participantId;
        quotes[1][1] = new OrderBookQuoteInternal(false);
        quotes[1][1].quoteId = quoteId;
        quotes[1][1].participantId = participantId;

        quotes[0][0].container = this;
        quotes[0][1].container = this;
        quotes[1][0].container = this;
        quotes[1][1].container = this;

        this.isPresent[0][0] = false;
        this.isPresent[0][1] = false;
        this.isPresent[1][0] = false;
        this.isPresent[1][1] = false;
    }
}
