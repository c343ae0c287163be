/*
 * Bridges the game engine to app-launch and install helpers, handing launch and install work to
 * the queue set by setQueueMessage while returning success at once. setApplication hands the
 * application to the utility layer and turns on engine mode, and setQueueMessage must run before
 * runApp or installApp, since both call the stored queue.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssutils.SSAppLaunch;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameAppLaunch {
    public static interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {}
    static CommonGLQueueMessage mQueueMessage = null;

    public static void setApplication(Application app) {
        SSUtils.setApp(app);
        SSAppLaunch.setGameEngineMode(true);
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    public static String getProperPkgName(String pkgName, String urlScheme) {
        return SSAppLaunch.getProperPkgName(pkgName, urlScheme);
    }

    public static boolean isInstalled( String pkgName, String urlScheme ) {
        return SSAppLaunch.isInstalled( pkgName, urlScheme );
    }

    /**
     * Returns true as soon as the work is queued, before any launch is tried, so the result never
     * says whether an app actually opened.
     */
    public static boolean runApp(final String pkgName, final String urlScheme ) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                if ( !TextUtils.isEmpty(pkgName) ) {
                    result = SSAppLaunch.RunApp(pkgName);
                }
                // The URL scheme is a fallback, tried when the package name is empty or launching
                // by package fails; for example, an empty package name with a non-empty scheme
                // goes straight to the URL launch.
                if (result == false) {
                    if ( !TextUtils.isEmpty(urlScheme)) {
                        SSAppLaunch.RunAppByUrl( urlScheme );
                    }
                }
            }
        });

        return true;
    }

    public static boolean installApp( final String market, final String appId ) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                SSAppLaunch.ProcessInstall( market, appId );
            }
        });

        return true;
    }

}
