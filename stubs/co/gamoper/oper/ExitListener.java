/* Stand-in for the ad SDK's exit dialog listener (see SDKAgent). */
package co.gamoper.oper;

public interface ExitListener {
    void onExit();

    void onNo();
}
