/*
 * Game activity on the Cocos2d-x base class that loads the native "game" library and connects the
 * SSGame modules to the platform. onCreate first initialises EziSocialManager, then initGameLibs
 * hands each module the Application and/or this Activity, and most of them a callback that
 * forwards Runnables to runOnGLThread. Module results are therefore delivered on the engine's GL
 * thread rather than the UI thread. Lifecycle changes and activity results are passed on to
 * EziSocialManager, and results also to SSGameKakao.
 */
package kr.co.sysavan.zombiebubble.googlemarket;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ezibyte.social.EziSocialManager;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameKakao;
import kr.co.sysavan.SSGameKakaoLink;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity  {
	static  {
	    // Runs when the class is first initialised, so the native library is loaded before any
	    // activity code runs.
	    System.loadLibrary("game");
	 }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // initGameLibs comes after super.onCreate so the window exists when its content view is
        // looked up.
        super.onCreate(savedInstanceState);
        
        EziSocialManager.initWithActivity(this, getApplicationContext().getString(R.string.app_id), true, savedInstanceState);
        
        initGameLibs();
    }
    
	/**
	 * Each lifecycle hook calls super first and then notifies EziSocialManager.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EziSocialManager.applicationResumed();
	}
	
	@Override 
	public void onPause(){ 
		super.onPause(); 
		EziSocialManager.applicationPaused();
	} 
	
	@Override 
	public void onDestroy(){ 
		super.onDestroy(); 
		EziSocialManager.applicationDestroyed();
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both handlers, EziSocialManager first and then SSGameKakao.
		EziSocialManager.onActivityResult(requestCode, resultCode, data);
		SSGameKakao.onKakaoActivityResult(requestCode, resultCode, data);
	}
    
	boolean mExitDialogShow = false;

	/**
	 * Passed to SSGamePush.initPush as its last argument.
	 */
	private static String sCmsId = "YOUR_CMS_ID";

	/**
	 * Each module receives its Application or Activity before any init call on it, as with
	 * initPush and initIAP below.
	 */
	void initGameLibs() {
		Application app = getApplication();
		
		SSGamePatcher.setActivity(this);
		SSGamePatcher.setApplication(app);
		SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
			@Override
			public void run(Runnable r) {
				// Posts the module's work to the GL thread; the same pattern repeats for each
				// module below.
				GameActivity.this.runOnGLThread(r);
			}
		});
		
		// The activity's content view, handed to the media player as the parent for its layouts.
		View v = getWindow().getDecorView().findViewById(android.R.id.content);
		
		SSGameMediaPlayer.setActivity(this);
		SSGameMediaPlayer.setLayoutParent(v);
		SSGameMediaPlayer.setQueueMessage(new SSGameMediaPlayer.SSMediaPlayerQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}			
		});
		SSGameContentProxy.setApplication(app);
		SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
	
		SSGameProperty.setApplication(app);
		SSGameProperty.setEncryptMode(true);

		SSGameAppLaunch.setApplication(app);
		SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}			
		});
		SSGameUtils.setApplication(app);
		SSGameUtils.setActivity(this);
		SSGameLocalPush.setApplication(app);
		SSGamePush.setApplication(app);
		// IntroActivity's class name, the app name and the icon drawable go to push setup together
		// with the id above.
		SSGamePush.initPush(IntroActivity.class.getName(), getString(R.string.app_name), R.drawable.icon, sCmsId);
		// The badge count is reset to 0 every time this activity is created.
		SSGamePush.setBadgeCnt(0);
		SSGameIAP.setApplication(app);
		SSGameIAP.setActivity(this);
		SSGameIAP.initIAP(
				"YOUR_BILLING_PUBLIC_KEY");
		SSGameIAP.setQueueMessage(new CommonGLQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
		SSGameIServiceAPI.setActivity(this);
		SSGameIServiceAPI.setQueueMessage(new SSGameIServiceAPI.SSGameIServiceAPIQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
		SSGameKakao.setActivity(this);
		SSGameKakao.setQueueMessage(new SSGameKakao.SSGameKakaoQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
		SSGameBoard.setActivity(this);
		SSGameBoard.setQueueMessage(new SSGameBoard.SSGameBoardQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
		// Registered coupons are stored through the coupon manager, under the app's own id.
		SSCouponManager.initialize(app, getString(R.string.app_id), getString(R.string.app_name));
		// Coupon manager setup runs first, so it is ready before SSGameCoupon gets its activity.
		SSGameCoupon.setActivity(this);
		SSGameCoupon.setQueueMessage(new SSGameCoupon.SSGameCouponQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
		SSGameKakaoLink.setActivity(this);
		// SSGameKakaoLink receives only the activity, with no GL-thread callback, unlike
		// SSGameMsgBox.
		SSGameMsgBox.setActivity(this);
		SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
			@Override
			public void run(Runnable r) {
				GameActivity.this.runOnGLThread(r);
			}
		});
	}
		
}
