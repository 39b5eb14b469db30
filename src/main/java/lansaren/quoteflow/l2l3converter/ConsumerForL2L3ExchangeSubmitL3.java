/*
 * Forwards each message it accepts to the exchange converter's submitL3Header, so the message
 * takes the converter's output path.
 */
package lansaren.quoteflow.l2l3converter;

import lansaren.timebase.api.messages.MarketMessageInfo;

import rtmath.containers.interfaces.Consumer;

class ConsumerForL2L3ExchangeSubmitL3 implements Consumer<MarketMessageInfo>{
    L2L3ConverterExchange l2L3ConverterExchange;
    ConsumerForL2L3ExchangeSubmitL3(L2L3ConverterExchange exchange) {
        l2L3ConverterExchange = exchange;
    }
    @Override
    public void accept(MarketMessageInfo message) {
        l2L3ConverterExchange.submitL3Header(message);
    }
}
