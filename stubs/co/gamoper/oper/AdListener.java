/* Stand-in for the ad SDK's ad event listener (see SDKAgent). */
package co.gamoper.oper;

import co.gamoper.oper.ads.model.AdBase;

public interface AdListener {
    void onAdLoadSucceeded(AdBase adBase);

    void onAdError(AdBase adBase, String log, Exception exception);

    void onAdNoFound(AdBase adBase);
}
