/*
 * Turns on SSBoardManager debug mode and initializes it with an app id when the application
 * starts.
 */
package kr.co.sysavan.ssboard;

import android.app.Application;

public class TestSSBoardApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();

        SSBoardManager.DEBUG = true;
        SSBoardManager.initialize(this, "YOUR_APP_ID");
    }
}
