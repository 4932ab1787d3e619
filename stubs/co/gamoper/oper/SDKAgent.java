/*
 * Stand-in for the co.gamoper.oper ad-mediation SDK, an ad service that is not rebuilt here. It
 * records each request in a list and prints it; no ad network is reachable, so no ad loads unless
 * a test's own call marks its kind loaded, and only a reward that a test queued is paid.
 */
package co.gamoper.oper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import co.gamoper.oper.ads.common.AdSize;
import co.gamoper.oper.ads.model.AdBase;

import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class SDKAgent {
    /** Every request, in order, as "name value...". */
    public static final List<String> requests = new ArrayList<String>();
    private static final Set<String> loaded = new HashSet<String>();
    private static final Queue<Integer> rewards = new ArrayDeque<Integer>();
    private static AdListener adListener;
    private static TaskActiveListener taskListener;
    private static int umengType;

    private SDKAgent() {
    }

    private static void record(String request) {
        requests.add(request);
        System.out.println("SDKAgent: " + request);
    }

    /** A test's own call: an ad of this kind (interstitial, banner, native, icon, video, gift) has loaded. */
    public static void setLoaded(String kind) {
        loaded.add(kind);
        if (adListener != null) adListener.onAdLoadSucceeded(new AdBase(kind, null));
    }

    /** A test's own call: loading an ad of this kind failed. */
    public static void setLoadFailed(String kind, Exception exception) {
        if (adListener != null) adListener.onAdError(new AdBase(kind, null), exception.getMessage(), exception);
    }

    /** A test's own call: the next exeActiveTaskReward pays n. */
    public static void queueReward(int n) {
        rewards.add(n);
    }

    /** A test's own call: forgets requests, loaded ads and queued rewards. */
    public static void reset() {
        requests.clear();
        loaded.clear();
        rewards.clear();
    }

    private static void show(String kind, String placement, String request) {
        record(request);
        if (!loaded.contains(kind) && adListener != null) adListener.onAdNoFound(new AdBase(kind, placement));
    }

    public static void setAdListener(AdListener listener) { adListener = listener; }
    public static void setTaskActivedListener(TaskActiveListener listener) { taskListener = listener; }
    public static void setUmengAnalyticsType(int type) { umengType = type; record("umengType " + type); }
    public static void setFacebookAnalytics(boolean on) { record("facebookAnalytics " + on); }
    public static void setLevel(int level) { record("level " + level); }

    public static void onCreate(Activity activity) {
        record("onCreate");
        AdSize.density = activity.getResources().getDisplayMetrics().density;
        if (umengType == 1) UMGameAgent.init(activity);
    }
    public static void onResume(Activity activity) { record("onResume"); }
    public static void onPause(Activity activity) { record("onPause"); }
    public static void onDestroy(Activity activity) { record("onDestroy"); }

    public static void exeActiveTaskReward() {
        Integer n = rewards.poll();
        if (n != null && taskListener != null) taskListener.onReward(null, n);
    }

    public static boolean hasVideo(String placement) { return loaded.contains("video"); }
    public static void showVideo(String placement) { show("video", placement, "video " + placement); }
    public static boolean hasInterstitialGift(String placement) { return loaded.contains("gift"); }
    public static void showInterstitialGift(String placement) { show("gift", placement, "gift " + placement); }
    public static void showInterstitial(String placement) { show("interstitial", placement, "interstitial " + placement); }
    public static void showInterstitial(boolean flag, int type, String placement) {
        show("interstitial", placement, "interstitial " + flag + " " + type + " " + placement);
    }
    public static void showBanner(Activity activity, int gravity) { show("banner", null, "banner " + gravity); }
    public static void hideBanner(Activity activity) { record("hideBanner"); }
    public static boolean hasNative(String placement) { return loaded.contains("native"); }
    public static void showNative(Activity activity, int w, int h, int x, int y, String placement) {
        show("native", placement, "native " + w + " " + h + " " + x + " " + y);
    }
    public static void hideNative(Activity activity) { record("hideNative"); }
    public static boolean hasIcon() { return loaded.contains("icon"); }
    public static void showIcon(Activity activity, int w, int h, int x, int y, String placement) {
        show("icon", placement, "icon " + w + " " + h + " " + x + " " + y);
    }
    public static void hideIcon(Activity activity) { record("hideIcon"); }
    public static void iconClick() { record("iconClick"); }

    public static void showExit(Activity activity, final ExitListener listener) {
        record("showExit");
        new AlertDialog.Builder(activity).setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { listener.onExit(); }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { listener.onNo(); }
                }).show();
    }

    public static void exit(Activity activity) {
        record("exit");
        activity.finish();
    }
}
