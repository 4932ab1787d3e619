/* Stand-in for the sign-in helper's listener (see GameHelper). */
package com.common.util;

public interface GameHelperListener {
    void onSignInFailed();

    void onSignInSucceeded();
}
