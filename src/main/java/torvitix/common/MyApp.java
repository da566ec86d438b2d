/*
 * Application subclass whose startup adds nothing to the framework default.
 */
package torvitix.common;

import android.app.Application;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
