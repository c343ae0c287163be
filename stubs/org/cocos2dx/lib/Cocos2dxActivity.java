package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's activity, which can't be had here: no renderer, no native game.
 * The content view is a FrameLayout, as the engine's is, and the GL thread is one thread that runs
 * the queued runnables in order.
 */
public class Cocos2dxActivity extends Activity {
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    public void runOnGLThread(Runnable r) {
        // The engine queues on its view's GL thread; here one static executor serves every
        // activity.
        sGLThread.execute(r);
    }
}
