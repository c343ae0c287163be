package kr.co.sysavan;

import static kr.co.sysavan.Bridges.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Bridges.NativeMedia.class})
public class SSGameMediaPlayerTest {
    Activity act;

    @Before public void setUp() throws Exception {
        act = startGame();
        // Every source is a 2-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    // Advances the main looper clock. The shadow player's position follows it.
    static void idleFor(long ms){ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void movieReportsPlayThenStop() throws Exception {
        SSGameMediaPlayer.initPlayer(false);
        SSGameMediaPlayer.playMovie("http://gamecdn.example/movie/intro.mp4", false);
        idleFor(10);
        SurfaceView sv = SSGameMediaPlayer.mSvMovie;
        // The movie view is laid over the activity's content view.
        assertSame(act.findViewById(android.R.id.content), sv.getParent());

        // The device creates the surface; the stream then reports buffering and the video size.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            // Robolectric's fake holder never creates a surface by itself, so its callbacks are
            // invoked by hand.
            cb.surfaceCreated(sv.getHolder());
        }
        idleFor(100);
        MediaPlayer mp = SSGameMediaPlayer.mMoviePlayer.getMediaPlayer();
        // Fires the listeners the player registered, read from MediaPlayer's own fields.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 40);
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener").onVideoSizeChanged(mp, 640, 360);
        assertTrue(mp.isPlaying());
        GameRun.glIdle();
        // Buffering and size events together still yield a single "playState 1" for native code.
        assertEquals(Arrays.asList("playState 1"), calls);

        // 2500 ms passes the end of the 2-second clip, so completion reports state 4.
        idleFor(2500);
        GameRun.glIdle();
        assertEquals(Arrays.asList("playState 1", "playState 4"), calls);

        // A movie file that is not there: the device's setDataSource throws FileNotFoundException.
        String missing = new File(act.getFilesDir(), "missing.mp4").getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        // A missing file makes play return false instead of throwing.
        assertFalse(SSGameMediaPlayer.mMoviePlayer.play(missing));
        SSGameMediaPlayer.releasePlayer();
        idleFor(10);
        // Release detaches the view and clears mMoviePlayer.
        assertNull(sv.getParent());
        assertNull(SSGameMediaPlayer.mMoviePlayer);
    }

    @Test public void audioPlaysPausesResumesAndTellsItsTimes() throws Exception {
        File bgm = new File(act.getFilesDir(), "res_bgm.ogg");
        // Four bytes are enough: the shadow player never decodes them, and the 2-second length
        // comes from the media info provider.
        Files.write(bgm.toPath(), new byte[]{'O', 'g', 'g', 'S'});
        SSGameAudioPlayer.playAudio(bgm.getPath(), true);
        MediaPlayer mp = SSGameAudioPlayer.mMediaPlayer;
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        assertEquals(2.0, SSGameAudioPlayer.getTotalPlayTime(), 0.001);

        idleFor(500);
        assertEquals(0.5, SSGameAudioPlayer.getCurrentPlayTime(), 0.001);
        SSGameAudioPlayer.pause();
        assertFalse(mp.isPlaying());
        idleFor(500);
        // Position stays at 0.5 s while paused, even as the clock moves on.
        assertEquals(0.5, SSGameAudioPlayer.getCurrentPlayTime(), 0.001);
        SSGameAudioPlayer.resume();
        assertTrue(mp.isPlaying());
        SSGameAudioPlayer.setVolume(0.25);
        assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0);
        assertEquals(0.25f, shadowOf(mp).getRightVolume(), 0);

        SSGameAudioPlayer.release();
        // After release the total time reads 0.
        assertEquals(0, SSGameAudioPlayer.getTotalPlayTime(), 0);
    }
}
