/*
 * Plays a video into a SurfaceView with Android's MediaPlayer, from a raw resource id, a file
 * descriptor, an asset descriptor or a path. Each play overload waits until the surface callback
 * has marked the surface as created, retrying itself every 50 ms on mPlayHandler. Once the surface
 * is ready it builds a fresh player in playInternal, routes the player's events to the listeners
 * the caller set, and prepares it synchronously. Playback itself begins from the
 * video-size-changed event, not from play. A polling runnable reports the first frame once the
 * playback position moves past zero.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SSMoviePlayer implements  SurfaceHolder.Callback {
	private Context mContext = null;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceView mSv = null;
	private SurfaceHolder mSh = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; every play overload defers while it
	 * is false.
	 */
	private Boolean mIsSurfaceCreated = false;
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the object must be built
	 * on a thread that has one; deferred play retries run on that thread.
	 */
	Handler mPlayHandler = new Handler();
	
	private OnCompletionListener mOnCompletionListener = null;
	private OnPreparedListener mOnPreparedListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnRenderStartAtFirst mOnRenderStartAtFirst = null;
	
	public SSMoviePlayer(Context ctx, SurfaceView sv) {
		 mContext = ctx;
		 mSv = sv;
		 mSh = sv.getHolder();
		 mSh.addCallback(this);
		 mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		 mHandler = new Handler();
	}
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}
	
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	public void setOnRenderStartAtFirst(OnRenderStartAtFirst l) {
		mOnRenderStartAtFirst = l;
	}
	public MediaPlayer getMediaPlayer() {
		 return mMediaPlayer;
	}
	/**
	 * Returns true only when a player exists and was playing; false when there is no player or it
	 * was already paused.
	 */
	public Boolean pause() {
		Boolean ret = false;
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) { 
			mMediaPlayer.pause();
			ret = true;
		}
		return ret;
	}
	/**
	 * Calls start whenever a player exists and is not playing, so it returns false only when there
	 * is no player or it is already playing.
	 */
	public Boolean resume() {
		Boolean ret = false;
		if(mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			ret = true;
		}
		return ret;
	}
	/**
	 * Nulling the field makes pause, resume and the render checker see no player; the checker
	 * stops reposting once it finds null.
	 */
	public void release() {
		if( mMediaPlayer != null) {
			 mMediaPlayer.setVolume(0, 0);
			 mMediaPlayer.stop();
			 mMediaPlayer.release();
			 mMediaPlayer = null;
		}	
		
	}
	public interface OnRenderStartAtFirst {
		public void onRenderStartFromFirst();
	}
	private Handler mHandler = null;
	
	
	/**
	 * Polls every 100 ms until the position passes zero, then fires the listener once and stops.
	 * For example, position 0 at the first run leads to a repost, and a later position of 40 fires
	 * the listener with no further repost. Completion and error also remove it.
	 */
	private Runnable mCheckerRenderStart = new Runnable() {
		@Override
		public void run() {
			if( mMediaPlayer != null ) {
				if( mMediaPlayer.getCurrentPosition() > 0 ) {
					if( mOnRenderStartAtFirst != null ) {
						mOnRenderStartAtFirst.onRenderStartFromFirst();
					}
				} else {
					mHandler.postDelayed(mCheckerRenderStart, 100);
				}
			}
		}
	};
	
	/**
	 * Releases any previous player first, so only one player is tied to the surface at a time.
	 */
	private void playInternal() {
		if(mMediaPlayer != null) {
			release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDisplay(mSh);

		// Removing before posting keeps a single polling chain alive when play is called
		// repeatedly.
		mHandler.removeCallbacks(mCheckerRenderStart);
		mHandler.post(mCheckerRenderStart);



		mMediaPlayer.setOnPreparedListener( new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if( mOnPreparedListener != null ) {
					mOnPreparedListener.onPrepared(mp);
				}

			}
		});
		mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            	if( mOnBufferingUpdateListener != null ) {
            		mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            	}
            }
        });
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mCheckerRenderStart);
				if( mOnCompletionListener != null ) {
            		mOnCompletionListener.onCompletion(mp);
            	}
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// This is where playback starts after prepare; apart from resume, nothing else in
				// the class calls start.
				mMediaPlayer.start();
			}
		});
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mHandler.removeCallbacks(mCheckerRenderStart);
				if( mOnErrorListener != null ) {
           		 	mOnErrorListener.onError(mp, what, extra);
           	 	}
				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener as well.
				return false;
			}
		});
	}
		 
	/**
	 * When the surface is not ready, returns false at once and schedules a retry in 50 ms, whose
	 * own result is discarded. Otherwise returns true after prepare, or false on an IOException.
	 */
	public Boolean play(final int resId) {
		Boolean ret = false;
		if( mIsSurfaceCreated == false) {
			mPlayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(resId);
				}
			}, 50);
			ret = false;
		} else {
			playInternal();
			try {
				AssetFileDescriptor aDescripter = mContext.getResources().openRawResourceFd(resId);
				mMediaPlayer.setDataSource(aDescripter.getFileDescriptor(), aDescripter.getStartOffset(), aDescripter.getLength());
				// MediaPlayer keeps its own reference once setDataSource returns, so closing the
				// descriptor here does not cut off the stream.
				aDescripter.close();
				 mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Same deferral and result rules as the resource overload; the descriptor stays owned by the
	 * caller and is not closed here.
	 */
	public Boolean play(final FileDescriptor fd) {
		Boolean ret = false;
		if( mIsSurfaceCreated == false) {
			mPlayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(fd);
				}
			}, 50);
			ret = false;
		} else {
			playInternal();
			try {
				mMediaPlayer.setDataSource(fd);
				 mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			ret = true;
		}

		return ret;
	}
	/**
	 * Plays the asset's byte range from its offset and length; the descriptor is not closed here.
	 */
	public Boolean play(final AssetFileDescriptor afd) {
		Boolean ret = false;
		if( mIsSurfaceCreated == false) {
			mPlayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(afd);
				}
			}, 50);
			ret = false;
		} else {
			playInternal();
			try {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			ret = true;
		}

		return ret;
	}
	/**
	 * Unlike the other overloads, a missing file here returns false.
	 */
	public Boolean play(final String path) {
		Boolean ret = false;
		if( mIsSurfaceCreated == false) {
			mPlayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(path);
				}
			}, 50);
			ret = false;
		} else {
			playInternal();
			try {
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			ret = true;
		}

		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		 // Unblocks pending play retries, which check this flag on their next 50 ms tick.
		 mIsSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		 mIsSurfaceCreated = false;
	}
}
