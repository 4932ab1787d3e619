/* Stand-in for the ad SDK's offer reward listener (see SDKAgent). */
package co.gamoper.oper;

import android.content.Context;

public interface TaskActiveListener {
    void onReward(Context context, int cnt);
}
