package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 데이터베이스 조회 작업 유틸 클래스
 */
public class ReadWorker implements Runnable {
    private static BandLogger logger = BandLogger.getLogger(ReadWorker.class);
    private CacheBO cacheBo;
    private String query;
    private String[] args;
    private ListOption listOption;
    private CacheDAO.CursorHandlerTemplet handler;
    BandJsonListener listener;
    private String cntQuery;
    private String[] cntArgs;

    /**
     * Single-query form: cntQuery stays null, so run() adds no page_info and listOption is unused.
     */
    public ReadWorker(CacheBO cacheBo, String query, String[] args, BandJsonListener listener, CacheDAO.CursorHandlerTemplet handler) {
        this.cacheBo = cacheBo;
        this.query = query;
        this.args = args;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * listOption is cloned, so later changes to the caller's option do not alter the page info
     * reported from the worker thread. A null option (no paging) stays null.
     */
    public ReadWorker(CacheBO cacheBo, String query, String[] args, String cntQuery, String[] cntArgs, ListOption listOption, BandJsonListener listener, CacheDAO.CursorHandlerTemplet handler) {
        this.cacheBo = cacheBo;
        this.query = query;
        this.args = args;
        this.cntQuery = cntQuery;
        this.cntArgs = cntArgs;
        this.listOption = listOption == null ? null : (ListOption) listOption.clone();
        this.listener = listener;
        this.handler = handler;
    }


    @Override
    public void run() {
        try {
            /** list query 결과 읽어오기 */
            JSONObject resultJson = (JSONObject) cacheBo.selectObjectUsingCursorHandler(query, args, handler);

            // page_info is added only when a count query and an option were given. page and
            // page_size come from the cloned option.
            if (cntQuery != null && !cntQuery.isEmpty() && listOption != null) {
                /** 전체 개수 읽어오기 */
                int total = (Integer) cacheBo.selectObjectUsingCursorHandler(cntQuery, cntArgs, new CountHandler(this));
                JSONObject pageInfo = new JSONObject();
                pageInfo.put("total", total);
                pageInfo.put("page", listOption.getPage());
                pageInfo.put("page_size", listOption.getPageSize());
                resultJson.put("page_info", pageInfo);
            }

            /** 캐시 정보 읽어오기 */
            JSONObject cacheInfo = cacheBo.selectCacheInfo();
            logger.d("setCacheInfo : %s", cacheInfo.toString());

            resultJson.put("cache_info", cacheInfo);
            logger.d("doWork() resultJson : %s", resultJson);

            /** 결과로 넘길 json object 생성 */
            JSONObject resultModel = ApiResult.createSuccess(resultJson).toJSONObject();

            /** UI 쓰레드에서 결과 넘겨주기 */
            if (listener != null) {
                // The listener is always called on the main looper, never on the worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new SuccessNotifier(this, resultModel));
            }
        } catch (Exception e) {
            // Catches any failure in the read or in building the result. If building this error
            // throws too, a second error is posted with that message.
            try {
                logger.e(e);

                postError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
            } catch (Exception e2) {
                postError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e2.getMessage()).toJSONObject());
            }
        }
    }

    // 결과 전송
    private void postError(final JSONObject object) {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ErrorNotifier(this, object));
        }
    }

    // 결과로 생성한 쓰레드 실행시키기
    public void execute() {
        // Every call creates a new cached thread pool to run this worker.
        Executors.newCachedThreadPool().execute(this);
    }
}
