package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void start() {
        AppActivity a = Robolectric.setupActivity(AppActivity.class);
        assertEquals(1080, AppActivity.W_native);
        System.out.println("GRAPHICS " + org.robolectric.annotation.GraphicsMode.class);
    }
}
