/*
 * Shows a full-size video surface inside a FrameLayout parent and plays a movie from an asset or a
 * URL, reporting play and completion back to native code. Public calls only store arguments and
 * post a Msg to mHandler, whose thread then does the view and player work in the Internal methods.
 * The parent view and activity must be set before initPlayer, which must run before playMovie
 * because playback uses the player it creates. State callbacks go through the queue given to
 * setQueueMessage and carry 1-based codes: EventStatePlay reports 1 and EventStateStop reports 4.
 */
package kr.co.sysavan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

@SuppressLint("HandlerLeak") 
public class SSGameMediaPlayer {
	public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage {
		
	}

	static CommonGLQueueMessage mQueueMessage;
	
	enum EventState {
		EventStatePlay,
		EventStatePause,
		EventStateResume,
		EventStateStop
	}
	
	static View mLayoutParent = null;
	static Activity mActivity = null;
	static SSMoviePlayer mMoviePlayer = null;
	static SurfaceView mSvMovie = null;
	
	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	
	/*
	 *  movie player declaration part.
	 */
	public static void setLayoutParent(View v) {
		mLayoutParent = v;
	}

	static boolean mBGMode = false;
	static public void setActivity(Activity a) {
		mActivity = a;
	}
	
	static public void initPlayer(boolean bgMode) {
		// Without a parent or an activity the call is ignored and no player is created.
		if (mLayoutParent == null || mActivity == null) return;
		
		mBGMode = bgMode;
		mHandler.sendEmptyMessage(Msg.InitPlayer.ordinal());
	}
	
	static boolean mFromAsset = false;
	static String mUrl = "";
	static AssetFileDescriptor mAfd = null;
	
	static public void playMovie(String url, boolean fromAsset) {
		mUrl = url;
		mFromAsset = fromAsset;
		
		mHandler.sendEmptyMessage(Msg.PlayMovie.ordinal());
	}
	
	public static native void onSSGameMediaPlayerPlayState(int playState);

	
	enum Msg {
		InitPlayer,
		PlayMovie,
		ReleasePlayer
	}
	
	/**
	 * Message.what holds a Msg ordinal, so the enum order must match the senders.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Msg ssmsg = Msg.values()[msg.what];
			switch (ssmsg) {
			case InitPlayer:
				initPlayerInternal();
				break;
			case PlayMovie:
				playMovieInternal();
				break;
				
			case ReleasePlayer:
				releasePlayerInternal();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Closes the asset descriptor, detaches the surface, then releases the player; each step skips
	 * a null field, so a call with nothing created does nothing.
	 */
	public static void releasePlayerInternal() {
		if (mAfd != null) {
			try {
				mAfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAfd = null;
		}
		
		// remove surface view from layout
		if (mSvMovie != null) {
			((FrameLayout) mLayoutParent).removeView(mSvMovie);
			mSvMovie = null;
		}
		
		// release movie player
		if (mMoviePlayer != null) {
			mMoviePlayer.release();
			mMoviePlayer = null;	
		}
	}
	
	public static void releasePlayer() {
		mHandler.sendEmptyMessage(Msg.ReleasePlayer.ordinal());
	}
	
	public static void playMovieInternal() {
		if (mFromAsset) {
			try {
	            // Any earlier descriptor is closed before a new one is opened; an exception here,
	            // such as a missing asset, ends the asset path without reporting a state.
	            if (mAfd != null) mAfd.close();
	            mAfd = mActivity.getResources().getAssets().openFd(mUrl);
	            mMoviePlayer.play(mAfd);
	            mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mQueueMessage.run(new Runnable() {
							@Override
							public void run() {
								onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1);
							}
						});
					}
	            });
	        }
	        catch ( Exception e) {
	        }
		} else {
			mMoviePlayer.play(mUrl);
			
			// Each buffering update reports the play state again, so native code can receive code
			// 1 many times for one stream.
			mMoviePlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {
							onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1);
						}
					});
				}
			});
		}
		
		//////////////////////////
        ///Add Complete Listener//
        //////////////////////////
        if(null != mMoviePlayer) {
			mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {
							onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal() + 1);
						}
					});
				}
			});
        }
	}
	
	public static void initPlayerInternal() {
		// Releasing first means repeated init calls replace the surface rather than stacking
		// views; the new surface fills the parent.
		releasePlayerInternal();
		
		//create surface view to layout
		FrameLayout fl = (FrameLayout)mLayoutParent;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mSvMovie = new SurfaceView(mActivity);
		mSvMovie.setLayoutParams(lp);
		fl.addView(mSvMovie);
		
		mMoviePlayer = new SSMoviePlayer(mActivity, mSvMovie);
	}
}
