package kr.co.sysavan.ssgamelib;

/**
 * Hands a runnable to the game's GL thread, where the native callbacks are made.
 */
public interface CommonGLQueueMessage {
    /**
     * Work handed here must not assume it runs on the caller's thread.
     */
    public void run(Runnable r);
}
