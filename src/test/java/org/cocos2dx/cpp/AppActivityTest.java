package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import co.gamoper.oper.SDKAgent;

import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The default screen is 360 by 640 dp at xxhdpi, which is 1080 by 1920 px at density 3; two tests
 * set their own qualifiers instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppActivityTest {
    /**
     * Drives the activity's lifecycle for the tests: pause, resume, stop, destroy and recreate.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        // The resets come before setup for two reasons. SDKAgent, the coin total and the scores
        // are static and outlive each test. Setup's onCreate and onResume also record the requests
        // that the first test expects to be the whole list.
        SDKAgent.reset();
        ShadowAppActivity.coins = 0;
        Games.Leaderboards.bestScores.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the messages logged under tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /**
     * Runs run with System.out sent to a buffer and returns what it printed, including SDKAgent's
     * "SDKAgent: ..." lines.
     */
    private static String printed(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            // Restoring in finally keeps a failing run from leaving System.out redirected for
            // later tests.
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void startSetsUpTheGameAndItsSizes() {
        assertTrue(logs("MultiDex").contains("install done"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(activity, AppActivity.getObj());
        assertSame(activity, AppActivity.context);
        assertEquals(activity.getString(R.string.leaderboard_high_score), AppActivity.leaderboard_high_levels);
        assertEquals(Arrays.asList("umengType 1", "facebookAnalytics true", "onCreate", "interstitial home", "banner 80",
                "onResume"), SDKAgent.requests);
        // 1080 is the 360 dp width at density 3.
        assertEquals(1080, AppActivity.W_native);
        assertEquals(732, AppActivity.H_native);
        assertEquals(882, AppActivity.get_Y_Button());
        assertFalse(AppActivity.flag_be_small);

        // Zeroing W_native and then resuming shows that the sizes are worked out again on resume,
        // not only in onCreate.
        AppActivity.W_native = 0;
        controller.pause().resume();
        assertEquals(1080, AppActivity.W_native);
        // GameHelper logs this only when debug logging is on, so the check also shows that
        // AppActivity enabled it; the 5000 in the log is RC_RESOLVE's value.
        activity.onActivityResult(AppActivity.RC_RESOLVE, 0, null);
        assertTrue(logs("GameHelper").contains("onActivityResult 5000 0"));
        controller.pause().stop().destroy();
        assertTrue(SDKAgent.requests.containsAll(Arrays.asList("onPause", "onDestroy")));
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-mdpi")
    public void smallScreenScalesDownAndUsesALargerIcon() {
        assertTrue(AppActivity.flag_be_small);
        assertEquals(0.8F, AppActivity.scale_phone, 0F);
        // 614 is the 768 px width (768 dp at mdpi) times 0.8, with the fraction dropped.
        assertEquals(614, AppActivity.W_native);
        AppActivity.showIcon();
        assertEquals("icon 96 96 614 641", last());
    }

    /**
     * Returns the most recent SDK request; with none recorded, get throws
     * IndexOutOfBoundsException.
     */
    private static String last() {
        return SDKAgent.requests.get(SDKAgent.requests.size() - 1);
    }

    @Test
    public void levelEventsReachAnalytics() {
        String out = printed(new Runnable() {
            public void run() {
                // Chapter and level are printed with the level padded to three digits: chapter 2
                // and level 7 give chp2_007, and level 15 gives chp2_015.
                AppActivity.level_start(2, 7);
                AppActivity.level_win(2, 7);
                AppActivity.level_fail(2, 15);
            }
        });
        assertTrue(out.contains("level_start-lvStr : chp2_007"));
        assertTrue(out.contains("level_win-lvStr : chp2_007"));
        assertTrue(out.contains("level_fail-lvStr : chp2_015"));
        // 3012 is 3 times 1000 plus 12.
        AppActivity.level_set(3, 12);
        assertEquals("level 3012", last());
    }

    @Test
    public void rewardedVideoPlaysOnlyOnceLoaded() {
        assertFalse(AppActivity.can_PlayVideo());
        // No video counts as ready until a test marks one loaded, because the stub SDK loads
        // nothing by itself.
        SDKAgent.setLoaded("video");
        assertTrue(AppActivity.can_PlayVideo());
        AppActivity.play_Video();
        assertEquals("video null", last());
    }

    @Test
    public void offerRewardReachesTheGameOnce() {
        // Only one reward is queued, so the second setMyOffer pays nothing and the total stays at
        // 30.
        SDKAgent.queueReward(30);
        AppActivity.setMyOffer();
        AppActivity.setMyOffer();
        assertEquals(30, ShadowAppActivity.coins);
    }

    @Test
    public void rateOpensTheStorePage() {
        AppActivity.rate();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.cocos2dx.cpp", intent.getDataString());
        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // handles the intent, so the second rate passes only if AppActivity deals with that
        // failure itself.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        AppActivity.rate();
    }

    @Test
    public void exitDialogExitsOrStays() {
        AppActivity.MyExit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the button's posted work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        AppActivity.MyExit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exit", last());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void giftInterstitial() {
        assertFalse(AppActivity.beGiftAvailable());
        SDKAgent.setLoaded("gift");
        assertTrue(AppActivity.beGiftAvailable());
        AppActivity.show_full();
        assertEquals("gift gift", last());
    }

    @Test
    public void iconAd() {
        AppActivity.showIcon();
        assertEquals("icon 192 192 864 1264", last());
        AppActivity.hideIcon();
        assertEquals("hideIcon", last());
        assertFalse(AppActivity.isIconAvailable());
        SDKAgent.setLoaded("icon");
        assertTrue(AppActivity.isIconAvailable());
        AppActivity.iconAdClick();
        // iconClick is recorded only after the looper runs, so the click is handled through the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("iconClick", last());
    }

    @Test
    public void popUpAds() {
        // With nothing loaded, ad_on_paused returns false, yet it still requests an interstitial
        // and sets the pop-up flag.
        assertFalse(activity.ad_on_paused());
        assertEquals("interstitial true 1 pause", last());
        assertTrue(AppActivity.getPopOccur());
        SDKAgent.setLoaded("native");
        // Clearing here leaves only the requests made by the calls below in the expected list.
        SDKAgent.requests.clear();
        assertTrue(activity.ad_on_win());
        assertTrue(activity.ad_on_fail());
        assertTrue(activity.ad_on_loading());
        activity.ShowPopAd_New_End(1);
        assertFalse(AppActivity.getPopOccur());
        activity.native_hide();
        activity.banner_hide();
        assertEquals(Arrays.asList("interstitial true 1 success", "native 1080 732 -1 150",
                "interstitial true 1 failed", "native 1080 732 -1 150", "native 1080 732 -1 960",
                "interstitial true 2 success", "hideNative", "banner 80", "hideBanner"), SDKAgent.requests);
    }

    @Test
    public void bannerHeightNeedsPermissionAndNetwork() {
        // Without ACCESS_NETWORK_STATE, the height is 0.
        assertEquals(0, AppActivity.getBannerHeight());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // 150 px is 50 dp at density 3.
        assertEquals(150, AppActivity.getBannerHeight());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Bluetooth network gives 0 again, so the type of network counts, not only
        // whether it is connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, AppActivity.getBannerHeight());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // recreate runs onCreate again on the new 800 by 1280 dp mdpi screen, where the expected
        // height is 90.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
        controller.recreate();
        assertEquals(90, AppActivity.getBannerHeight());
    }

    @Test
    public void leaderboardNeedsSignIn() {
        // Before sign-in, rank goes to the helper, whose sign-in always fails in the stub, and it
        // opens no leaderboard.
        String out = printed(new Runnable() {
            public void run() {
                activity.rank();
            }
        });
        assertTrue(out.contains("onSignInFailed"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A score submitted while signed out is not stored.
        activity.submitScore(100);
        assertTrue(Games.Leaderboards.bestScores.isEmpty());

        // A stub-only call that marks the player signed in and tells AppActivity through its
        // listener.
        activity.mHelper.signIn();
        activity.rank();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppActivity.RC_UNUSED, started.requestCode);
        assertEquals(activity.getString(R.string.leaderboard_high_score),
                started.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
        activity.submitScore(100);
        // The lower score of 40 leaves the stored best at 100.
        activity.submitScore(40);
        assertEquals(Long.valueOf(100), Games.Leaderboards.bestScores.get(activity.getString(R.string.leaderboard_high_score)));
    }

    @Test
    public void adEventsAreLogged() {
        // The two "ad not found" lines come from the start-up interstitial and banner, which were
        // shown before anything loaded; the next two lines come from these two calls.
        SDKAgent.setLoaded("native");
        SDKAgent.setLoadFailed("banner", new Exception("no fill"));
        assertEquals(Arrays.asList("ad not found", "ad not found", "load success", "load error"), logs("TAG"));
    }
}
