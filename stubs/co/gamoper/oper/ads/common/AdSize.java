/* Stand-in for the ad SDK's size helper (see SDKAgent): SDKAgent.onCreate sets the display density. */
package co.gamoper.oper.ads.common;

public final class AdSize {
    public static float density = 1f;
}
