/*
 * Stand-in for the games sign-in helper; the sign-in service is not rebuilt here. The player is
 * never signed in and sign-in fails, unless a test's own call signs in.
 */
package com.common.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameHelper {
    private static final String TAG = "GameHelper";
    private final Object apiClient = new Object();
    private GameHelperListener listener;
    private boolean signedIn;
    private boolean debugLog;

    /**
     * Ignores both arguments, whereas the games helper builds its API client from them.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugLog) Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        listener.onSignInFailed();
    }

    /** A test's own call: the player signs in. */
    public void signIn() {
        signedIn = true;
        listener.onSignInSucceeded();
    }

    public Object getApiClient() {
        return apiClient;
    }
}
