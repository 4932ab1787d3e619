/*
 * Keeps a static coin total that hasCoinReward adds to; the total outlives each test, so
 * AppActivityTest.start resets it to zero first.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Does the native game code's part: hasCoinReward adds to a coin total. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    static int coins;

    @Implementation
    protected static void hasCoinReward(int reward) {
        coins += reward;
    }
}
