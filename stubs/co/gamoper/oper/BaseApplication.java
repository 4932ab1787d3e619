/* Stand-in for the ad SDK's application class (see SDKAgent): a plain Application. */
package co.gamoper.oper;

import android.app.Application;

public class BaseApplication extends Application {
}
