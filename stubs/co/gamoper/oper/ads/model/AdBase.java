/* Stand-in for the ad SDK's ad model (see SDKAgent): the ad an event is about. */
package co.gamoper.oper.ads.model;

public class AdBase {
    public final String type;
    public final String name;

    public AdBase(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
