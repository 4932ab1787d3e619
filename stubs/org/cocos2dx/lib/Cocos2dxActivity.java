/*
 * Stand-in for the game engine's activity (the engine is not rebuilt here): a plain Activity that
 * can keep the screen on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Creates no GL view, unlike the engine's activity.
 */
public class Cocos2dxActivity extends Activity {
    public void setKeepScreenOn(boolean value) {
        if (value) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
