/*
 * Android host activity for a Cocos2d-x game that gives the game static and instance entry points
 * for level analytics, rewarded video, interstitial, banner, native and icon ads, store rating, an
 * exit prompt and a Google Play Games leaderboard. onCreate stores this instance in the static
 * activity and context fields, registers the reward and ad listeners, starts SDKAgent, sets up
 * GameHelper sign-in and derives native-ad layout sizes from the screen; onResume recomputes those
 * sizes. The static helpers read activity and context, so onCreate must run before they are
 * called. The pause, fail and win ad calls share the layout fields and flag_has_pop.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

import co.gamoper.oper.AdListener;
import co.gamoper.oper.ExitListener;
import co.gamoper.oper.R;
import co.gamoper.oper.SDKAgent;
import co.gamoper.oper.TaskActiveListener;
import co.gamoper.oper.ads.common.AdSize;
import co.gamoper.oper.ads.model.AdBase;

import com.common.util.GameHelper;
import com.common.util.GameHelperListener;
import com.google.android.gms.games.Games;
import com.umeng.analytics.game.UMGameAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity{
	public static Activity activity;
	public static Context context;

	static final int RC_RESOLVE = 5000;
	static final int RC_UNUSED = 5001;
	public static final int SHOW_FAILED = 2;
	public static final int SHOW_PAUSED = 0;
	public static final int SHOW_SUCCESS = 1;
	protected GameHelper mHelper = null;

    public static String leaderboard_high_levels = null;


    /**
     * Packs chapter and level into one int for SDKAgent.setLevel, e.g. chapter 2, level 7 gives
     * 2007; values stay distinct only while lv is below 1000.
     */
    public static int getlvID(int mp_selected, int lv){
        return mp_selected*1000 + lv;
    }
    /**
     * Pads lv to two digits after a fixed zero, e.g. chapter 3, level 5 gives "chp3_0" then
     * "chp3_00" then "chp3_005", while level 12 gives "chp3_012".
     */
    public static String getlvStr(int mp_selected, int lv){
        String str_lv = "chp" + mp_selected+"_0";
        if(lv<10)
            str_lv +="0";
        str_lv +=lv;
        return str_lv;
    }
    /**
     * level_start, level_win and level_fail all build their name with getlvStr, so the start,
     * finish and fail events for one level carry the same name.
     */
    public static void level_start(int mp_selected, int lv){
        String lvStr = getlvStr(mp_selected, lv);
        System.out.println("level_start-lvStr : " + lvStr);
        UMGameAgent.startLevel(lvStr);
    }
    public static void level_set(int mp_selected, int lv){
        SDKAgent.setLevel(getlvID(mp_selected, lv));
    }
    public static void level_win(int mp_selected, int lv){
        String lvStr = getlvStr(mp_selected, lv);
        System.out.println("level_win-lvStr : " + lvStr);
        UMGameAgent.finishLevel(lvStr);
    }
    public static void level_fail(int mp_selected, int lv){
        String lvStr = getlvStr(mp_selected, lv);
        System.out.println("level_fail-lvStr : " + lvStr);
        UMGameAgent.failLevel(lvStr);

    }

    /**
     * play_Video and can_PlayVideo both pass null to SDKAgent, so the availability check and the
     * show use the same argument.
     */
    public static void play_Video(){
        SDKAgent.showVideo(null);
    }

    /**
     * Implemented in native game code; the task reward listener calls it with the reward count.
     */
    public static native void hasCoinReward(int reward);
    /**
     * The listener is registered before exeActiveTaskReward runs, so a reward delivered during
     * that call already reaches hasCoinReward.
     */
    public static void setMyOffer() {
        SDKAgent.setTaskActivedListener(new TaskActiveListener() {

            @Override
            public void onReward(Context context, int cnt) {
                hasCoinReward(cnt);
        	}
        });
        SDKAgent.exeActiveTaskReward();
    }

	public static void rate(){
		try
        {
            // Builds a store link from this app's package name; any failure, such as no app
            // handling market links, is caught and printed instead of reaching the caller.
            Uri uri = Uri.parse("market://details?id="+(activity.getPackageName()) );
            System.out.println("uri---" + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Uses the static context, which onCreate sets to this activity.
            context.startActivity(intent);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}

	/**
	 * onNo does nothing, so declining leaves the game running; only onExit calls SDKAgent.exit.
	 */
	public static void MyExit() {
		SDKAgent.showExit(activity, new ExitListener() {

                @Override
                public void onNo() {
                }

                @Override
                public void onExit() {
                    System.out.println("-------------onExit");
                    SDKAgent.exit(activity);
                }
            });
	}

	public static boolean can_PlayVideo() {

		return SDKAgent.hasVideo(null);
	}

	public static Object getObj() {
		return activity;
	}

	/**
	 * True after ShowPopAd_New and false again after ShowPopAd_New_End.
	 */
	public static boolean getPopOccur() {
		return flag_has_pop;
	}

	/**
	 * The listener only logs load results and changes no state.
	 */
	public void setMyAdLsn() {
		SDKAgent.setAdListener(new AdListener() {
			@Override
			public void onAdLoadSucceeded(AdBase adBase) {
				Log.d("TAG", "load success");

			}

			@Override
			public void onAdError(AdBase adBase, String log,
					Exception exception) {
				Log.d("TAG", "load error");
			}

			@Override
			public void onAdNoFound(AdBase adBase) {
				Log.d("TAG", "ad not found");
			}
		});
	}

	@Override
	protected void onCreate(Bundle saveIns) {
		super.onCreate(saveIns);
		this.setKeepScreenOn(true);
		// showBanner below and the static helpers use these handles, so they are set before any
		// SDK call.
		activity = this;
		context = this;
        leaderboard_high_levels = getString(R.string.leaderboard_high_score);

		// The listeners are registered first, so they are in place when SDKAgent.onCreate runs.
		setMyOffer();
		setMyAdLsn();
		SDKAgent.setUmengAnalyticsType(1);
		SDKAgent.setFacebookAnalytics(true);

		SDKAgent.onCreate(this);
		SDKAgent.showInterstitial("home");// 显示插屏
		SDKAgent.showBanner(activity, Gravity.BOTTOM);
        // mHelper is created only once per instance, but setup runs on every onCreate with a new
        // listener whose callbacks only print.
        if(mHelper == null) {
            // create the game helper
            mHelper = new GameHelper(this, 1);

            mHelper.enableDebugLog(true);
        }
        // game helper callback
        GameHelperListener gameHelperListener = new GameHelperListener() {
            @Override
            public void onSignInFailed() {
                System.out.println("onSignInFailed---------------------------------->> ");
            }
            @Override
             public void onSignInSucceeded() {
                System.out.println("onSignInSucceeded---------------------------------->> ");

            }
        };
        mHelper.setup(gameHelperListener);


		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		flag_be_small = false;
		// A height-to-width ratio at or below 1.34 counts as a small screen: 1024 high by 768 wide
		// gives 1.333 and 768 by 1024 gives 0.75, both small, while 1920 by 1080 gives 1.78, not
		// small.
		float ratio = (float)Height/Width;
		if(ratio<=1.34f ) flag_be_small = true;

		// The value is static and is never reset to 150 here, so once a narrow screen sets 60 it
		// stays 60.
		if(Width<=480)
			h_banner_native = 60;
		h_loading_native = Height/2;
		System.out.println("Width and Height------------->" + Width + "," + Height);
		scale_phone = 0.6f*Height/Width;
		scale_phone = 1.0f;
		// The native ad uses the full screen width, or 80 percent of it on small screens.
		if(flag_be_small) scale_phone = 0.80f;

		// E.g. 1080 wide, not small: W_native 1080, H_native (int)(1080/1.475) = 732, and with
		// H_banner 150, Y_paused = 882.
		W_native = (int)(Width*scale_phone);
		H_native = (int)(W_native/s_native_h_w);
		H_banner = h_banner_native;

		X_paused = -1;
		Y_paused = H_banner+ H_native ;

		Y_button = Y_paused;
		System.out.println(":) Y_button------------->" + Y_button);
	}

	@Override
	protected void onDestroy() {
		SDKAgent.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDKAgent.onResume(this);
		// Width and Height are reread on each resume, while scale_phone and h_banner_native keep
		// their onCreate values, so the small-screen test is not repeated.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Width = dm.widthPixels;
		Height = dm.heightPixels;

		W_native = (int)(Width*scale_phone);
		H_native = (int)(W_native/s_native_h_w);
		H_banner = h_banner_native;

		X_paused = -1;
		Y_paused = H_banner+ H_native ;

		Y_button = Y_paused;

	}

	@Override
	protected void onPause() {
		super.onPause();
		SDKAgent.onPause(this);

	}

	/**
	 * Set by ShowPopAd_New, cleared by ShowPopAd_New_End and read through getPopOccur.
	 */
	public static boolean flag_has_pop = false;

	/**
	 * Vertical offset passed to showNative for the pause, fail and win ads; H_banner copies it.
	 */
	public static int h_banner_native = 150;
	/**
	 * Offset for the loading native ad; onCreate replaces it with half the screen height.
	 */
	public static int h_loading_native = 700;
	/**
	 * Width-to-height ratio of the native ad: H_native = W_native / 1.475.
	 */
	public static float s_native_h_w = 1.475f;
	public static boolean flag_be_small = false;

	public static int Y_paused = 0;
	public static int X_paused = 0;
	public static int Y_button = 0;
	public static int Width = 0;
	public static int Height = 0;
	public static float scale_phone = 1.0f;
	public static int W_native = 0;
	public static int H_native = 0;

	public static int H_banner = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on so GameHelper sees the outcome of activities it started, such as a
		// sign-in resolution.
		mHelper.onActivityResult(requestCode, resultCode, data);
	}

	public static int get_Y_Button() {return Y_button;}

    public static boolean beGiftAvailable() {
        return SDKAgent.hasInterstitialGift("gift");
    }

    public static void show_full(){
        SDKAgent.showInterstitialGift("gift");
    }

    public static void hideIcon() {
        SDKAgent.hideIcon(activity);
    }
    public static boolean isIconAvailable() {return SDKAgent.hasIcon();}
    public static void iconAdClick() {
        // Posted to the UI thread, so iconClick runs there whichever thread calls iconAdClick.
        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKAgent.iconClick();
            }
        });
    }
    /**
     * Uses the Width and Height from the last onCreate or onResume. E.g. 1920 high by 1080 wide
     * (not small) gives X = 864 and Y = (int)(1920*0.61*1.08) = 1264, with sides of 64 times
     * AdSize.density; small screens use a 1.5 times larger icon and a smaller Y.
     */
    public static void showIcon() {
        boolean flag_small = false;
        float ratio = (float)Height/Width;
        if(ratio<=1.34f ) flag_small = true;

        float icon_sz_scale = 0.39f;
        float icon_xxxhdpi_addscale = 1.0f;
        if(flag_small) {
            icon_sz_scale = 0.42f;
            icon_xxxhdpi_addscale = 1.5f;
        }

        int X = (int)(Width*0.8f);
        int Y = (int)(Height*(1.0f-icon_sz_scale)*1.08f);
        SDKAgent.showIcon(activity,
                (int) (64 * AdSize.density * icon_xxxhdpi_addscale),
                (int) (64 * AdSize.density * icon_xxxhdpi_addscale),
                X, Y, null);
    }

    /**
     * Native availability is read before the interstitial request. The interstitial for the
     * outcome is always requested and flagged, and a native ad is shown only when hasNative was
     * true; the return value tells the caller whether showNative was called.
     */
    public boolean ad_on_paused()
    {
        boolean be_res = SDKAgent.hasNative(null);

        ShowPopAd_New(SHOW_PAUSED);

        if(be_res) {
            SDKAgent.showNative(activity, W_native,H_native, -1,h_banner_native, null);

        }
        return be_res;
    }
    public boolean ad_on_fail()
    {
        boolean be_res = SDKAgent.hasNative(null);

        ShowPopAd_New(SHOW_FAILED);

        if(be_res) {
            SDKAgent.showNative(activity, W_native,H_native, -1,h_banner_native, null);

        }
        return be_res;
    }
    public boolean ad_on_win()
    {
        boolean be_res = SDKAgent.hasNative(null);

        ShowPopAd_New(SHOW_SUCCESS);

        if(be_res) {
            SDKAgent.showNative(activity, W_native,H_native, -1,h_banner_native, null);
        }
        return be_res;
    }

    /**
     * Unlike the pause, fail and win calls, this requests no interstitial and places the native ad
     * at h_loading_native.
     */
    public boolean ad_on_loading() {
        
        boolean be_res = SDKAgent.hasNative(null);

        if(be_res) {
            SDKAgent.showNative(activity, W_native,H_native, -1,h_loading_native, null);
        }
        return be_res;
    }

    /**
     * Brings the bottom banner back once the native ad is removed.
     */
    public void native_hide(){

        SDKAgent.hideNative(this);
		SDKAgent.showBanner(activity, Gravity.BOTTOM);
    }

    public void banner_hide(){
        SDKAgent.hideBanner(this);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without the ACCESS_NETWORK_STATE permission this reports no network. With it, it returns
        // true only for a connected Wi-Fi, mobile or WiMAX active network.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                if ((type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_MOBILE
                        || type == ConnectivityManager.TYPE_WIMAX)
                        && info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts the screen height to dp and returns 50 dp for heights up to 720 dp, else 90 dp, in
     * pixels; e.g. 1920 px at density 3 is 640 dp, giving 150 px.
     */
    private static int getSmartBannerHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        int heightDPI = (int) (metrics.heightPixels / density);
        if (heightDPI <= 720) {
            return (int) (50.0f * density);
        }
        return (int) (90.0f * density);
    }

    /**
     * Returns 0 while offline, so callers get no banner height.
     */
    public static int getBannerHeight() {
        int height = 0;
        boolean net_flag = isNetworkAvailable(context);
        if(net_flag)
            height = getSmartBannerHeight(context);
        else
            System.out.println("net: unavailable.");
        return height;
    }

    /**
     * end_idx selects pause, success or failed, matching SHOW_PAUSED 0, SHOW_SUCCESS 1 and
     * SHOW_FAILED 2; any other index throws ArrayIndexOutOfBoundsException. This call passes 2
     * where ShowPopAd_New passes 1, and it clears flag_has_pop.
     */
    public void ShowPopAd_New_End(int end_idx){
        String[] end_args = {"pause", "success", "failed"};
        String end_arg = end_args[end_idx];
        int flag_end = 2;
        SDKAgent.showInterstitial(true, flag_end, end_arg);
        flag_has_pop = false;
    }

    public void ShowPopAd_New(int end_idx){
        String[] end_args = {"pause", "success", "failed"};
        String end_arg = end_args[end_idx];
        int flag_end = 1;
        SDKAgent.showInterstitial(true, flag_end, end_arg);
        flag_has_pop = true;
    }

    public void testFunc(int x) {
        String[] strs = {"pause", "success", "failed"};
        String str = strs[x];
        System.out.println("Test str : " + str);
    }

    /**
     * When the player is not signed in, this starts sign-in and shows no leaderboard this time;
     * otherwise it opens the leaderboard_high_score board with RC_UNUSED as the request code.
     */
    public void rank() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("rank-----000000000000000000");
                if (!mHelper.isSignedIn()) {
                    System.out.println("【You Login Failed】");
                    mHelper.beginUserInitiatedSignIn();
                } else {
                    System.out.println("【You Login Success】");
                    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), getString(R.string.leaderboard_high_score)),RC_UNUSED);
                }
            }
        });
    }


    /**
     * Scores are dropped without notice while the player is not signed in.
     */
    public void submitScore(int score){
        System.out.println("all score : " + score);
        if (mHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(mHelper.getApiClient(), getString(R.string.leaderboard_high_score), score);
        }
    }

}
