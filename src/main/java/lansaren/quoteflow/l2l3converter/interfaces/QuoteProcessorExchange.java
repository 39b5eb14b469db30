/*
 * Callback contract for one exchange's processor. Book updates and trades arrive as matched pairs,
 * as unmatched items, or with a note that no more matches were found. Calls are bracketed by
 * onBeginPackage and onEndPackage using the package header. Registered listeners receive
 * MarketMessageInfo messages sent on to the converter.
 */
package lansaren.quoteflow.l2l3converter.interfaces;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import java.util.ArrayList;

import rtmath.containers.interfaces.Consumer;

public interface QuoteProcessorExchange {
    public long getExchangeId();

    public void setExchangeId(long exchangeId);

    // list of listener
    public void addOnSendPackageToConverterListener(Consumer<MarketMessageInfo> listener);
    public void removeOnSendPackageToConverterListener(Consumer<MarketMessageInfo> listener);

    public void onMatchedUpdate(MarketDeltaMessage update, ArrayList<Trade> matched); // send found trades as matches
    /**
     * Pairs one trade with one update, the mirror of onMatchedUpdate.
     */
    public void onMatchedTrade(Trade trade, MarketDeltaMessage updateMessage);

    public void onNonMatchedUpdate(MarketDeltaMessage update);
    public void onNonMatchedTrade(Trade trade);

    public void onNoMoreMatchedFoundMessage(MarketDeltaMessage update);
    /**
     * Volume is a Decimal64 value packed into a long.
     */
    public void onNoMoreMatchedFoundTrade(Trade trade, @Decimal long volume);

    public void onBeginPackage(PackageHeaderInfo info);
    public void onEndPackage(PackageHeaderInfo info);
}
