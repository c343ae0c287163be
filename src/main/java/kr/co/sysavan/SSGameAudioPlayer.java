/*
 * Plays one audio file at a time through a single MediaPlayer kept in static state, with pause,
 * resume, volume and timing calls acting on whichever player playAudio last created. Once release
 * has cleared the player, each control call does nothing and each timing call returns 0.
 */
package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class SSGameAudioPlayer {
    static MediaPlayer mMediaPlayer = null;
    /**
     * Stream whose file descriptor is given to the player; release closes it after releasing the
     * player.
     */
    static FileInputStream mFI = null;
    static int mLatestPos = 0;
    public static void playAudio(String fileName, boolean isLoop) {
        mMediaPlayer = new MediaPlayer();
        try{
            mFI = new FileInputStream(fileName);
            mMediaPlayer.setDataSource(mFI.getFD());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(isLoop);
            // Errors from opening, preparing or starting are printed, and the player is released.
            mMediaPlayer.prepare();
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    public static void release() {
        if ( mMediaPlayer != null) {
            // reset comes before release, and the stream is closed afterwards; an IOException on
            // close is printed and otherwise ignored.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            try {
                if (mFI != null) {
                    mFI.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        mMediaPlayer = null;
    }

    public static void pause() {
        if ( mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public static void resume() {
        if ( mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public static double getTotalPlayTime() {
        if ( mMediaPlayer != null ) {
            // The duration in milliseconds is turned into seconds, e.g. 2500 ms gives 2.5.
            return mMediaPlayer.getDuration()/1000.0f;
        }
        return 0;
    }

    public static double getCurrentPlayTime() {
        if ( mMediaPlayer != null ) {
            return mMediaPlayer.getCurrentPosition()/1000.0f;
        }
        return 0;
    }

    public static void setVolume(double volume) {
        if ( mMediaPlayer != null ) {
            // The same gain goes to the left and right channels, narrowed from double to float.
            mMediaPlayer.setVolume((float)volume, (float)volume);
        }
    }
}
