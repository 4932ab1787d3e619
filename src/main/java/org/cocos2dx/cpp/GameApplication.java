package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;

import co.gamoper.oper.BaseApplication;

public class GameApplication extends BaseApplication {
    public static Activity context;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Must run right after the base context is attached, before any class in a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }
}
