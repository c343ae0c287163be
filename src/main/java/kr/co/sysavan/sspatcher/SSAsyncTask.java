package kr.co.sysavan.sspatcher;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask run on the executor its caller chooses; the on* callbacks run on the main thread.
 */
public abstract class SSAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @SafeVarargs
    public final SSAsyncTask<Params, Progress, Result> execute(Executor exec, Params... params){
        // Returns this so the call can be chained. A task runs only once: a second execute throws
        // IllegalStateException.
        executeOnExecutor(exec, params);
        return this;
    }
}
