package com.peldatia.android.bandsdk.network;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON을 사용하는 API 에 대해 쓰는 worker 클래스
 * Example)
 * <pre>
 * <code>
 * SimpleJsonWorker worker = new SimpleJsonWorker("http://foo.example", myJsonListener);
 * worker.setAuthHeader("X-Auth-Token", "edf848");
 * worker.execute();
 * </code>
 * </pre>
 */
public class SimpleJsonWorker implements Runnable {

    private BandApiRest apiRest;

    /**
     * Package-private so SuccessNotifier and ErrorNotifier can call it from the main thread.
     */
    BandJsonListener listener;

    /**
     * 생성자
     *
     * @param url       API URL
     * @param listener  JSON 리스너
     */
    public SimpleJsonWorker(String url, BandJsonListener listener) {
        this.apiRest = new BandApiRest(url);
        this.listener = listener;
    }

    /**
     * 생성자
     *
     * @param url                       API URL
     * @param listener                  JSON 리스너
     * @param isAuth                    OAuth 응답 여부 (result_code 없이 그대로 전달)
     */
    public SimpleJsonWorker(String url, BandJsonListener listener, boolean isAuth) {
        this.apiRest = new BandApiRest(url, isAuth);
        this.listener = listener;
    }

    /**
     * Each call starts a new cached pool and hands it this worker, so doWork() runs off the
     * calling thread.
     */
    public void execute() {
        ExecutorService execService =  Executors.newCachedThreadPool();
        execService.execute(this);
    }

    /**
     * Runs on the pool thread. Exactly one of onSuccess or onError is posted to the main looper,
     * so listener code runs on the UI thread.
     */
    @Override
    public void run() {
        ApiResult apiResult = apiRest.doWork();

        if (apiResult.isSuccess()) {
            new Handler(Looper.getMainLooper()).post(new SuccessNotifier(this, apiResult));
        } else {
            new Handler(Looper.getMainLooper()).post(new ErrorNotifier(this, apiResult));
        }
    }

    public void setAuthHeader(String name, String value) {
        this.apiRest.setAuthHeader(name, value);
    }

}
