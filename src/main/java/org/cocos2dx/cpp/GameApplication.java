/*
 * Application that installs MultiDex while the base context is attached and, on creation,
 * initialises the video ad preferences helper and file cache.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;

import co.gamoper.oper.BaseApplication;

import com.duapps.ad.video.common.SharedPrefsHelper;
import com.duapps.ad.video.utils.VideoFileCache;

public class GameApplication extends BaseApplication {
    public static Activity context;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installed here so classes in secondary dex files can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The video ad's helpers keep the application's context.
        SharedPrefsHelper.init(this);
        VideoFileCache.init(this);
    }
}
