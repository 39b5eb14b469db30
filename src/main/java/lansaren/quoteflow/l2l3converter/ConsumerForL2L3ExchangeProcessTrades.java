/*
 * Runs the trade step of one exchange converter once a pair arrives: the pair's long first value
 * is passed to processTradesAfterWindow. Any Throwable is caught and logged as an error through
 * the converter's own log builder and logger. This keeps a failing trade step from reaching the
 * caller.
 */
package lansaren.quoteflow.l2l3converter;

import lansaren.quoteflow.LogMessageGenerator;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.Severity;

class ConsumerForL2L3ExchangeProcessTrades implements Consumer<LongObjPair>{
    L2L3ConverterExchange converterExchange;
    ConsumerForL2L3ExchangeProcessTrades( L2L3ConverterExchange exchange) {
        converterExchange = exchange;
    }
    @Override
    public void accept(LongObjPair pair) {
        try {
            converterExchange.processTradesAfterWindow(pair.getFirst());
        } catch (Throwable e) {
            LogMessageGenerator.generateLogMessage(converterExchange.logBuilder, "", Long.MIN_VALUE, converterExchange.timeProvider.getCurrentTime(), (BinaryAsciiString) null, (short)-1, "error in L2L3ConverterExchange event");
            converterExchange.logger.onLogEvent(this,Severity.ERROR, e, converterExchange.logBuilder);
        }
    }
}
