/*
 * Collects event records as JSON text, stores them in a local SQLite queue and uploads them in
 * batches to a configurable URL. addLog turns each record into an INSERT statement on the shared
 * static pending list. sendLogToServer first runs that list through processPendingLogs. Then, when
 * a batch threshold is set and a network is active, it reads up to 50 rows, marks them 'sending'
 * and hands a JSON envelope of device fields plus those rows to an UploadRequestTask. The response
 * handler deletes the rows on 200 or 206, returns them to 'queueing' otherwise, and clears
 * bSending. setDefaultInfo creates the database helper and fills the device fields; until it runs,
 * sendLogToServer returns early and statements stay pending. The TTS begin/end calls measure
 * speaking time and emit a 'tts' event at most once per 15-minute window.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSWebLog{
    /**
     * Result of getNetworkMode; sendLogToServer starts no upload when it is None or Airplane.
     */
    public enum NetworkMode{ None, Airplane, Wifi, ThreeG };
    
    /**
     * Subfolder created under both the app's internal files dir and the external storage root to
     * hold the device id files.
     */
    private static final String EXTERNAL_COMMON_PATH = "sysavan/.common";
    /**
     * Name of the older id file: getUDID reads it from both folders but writes it only in the
     * internal folder.
     */
    private static final String UDID_FILE_NAME = "sspatcheruid";
    /**
     * Name of the external id file that getUDID writes whenever the external copy is missing or
     * migrated.
     */
    private static final String UDID_FILE_NAME_NEW = "sspatcheruidnew";
    private static SSWebLog mInst = null;
    /**
     * Process-wide cache of the device id; once it is non-empty, getUDID(Context) returns it
     * without touching any file.
     */
    private static String gUniqueDeviceId = null;
    
    private Application mApp = null;
    private String mCMSId = "";
    private String mAppId = "";
    /**
     * INSERT statements not yet executed; processPendingLogs runs them and keeps only the ones
     * that threw, so a failed insert is retried on the next send attempt.
     */
    static List<String> sPendingQueries = new ArrayList<String>();
    /**
     * Upload endpoint, replaced by setServerUrl.
     */
    private String mUrl = "http://weblog-server.example/q.php";
    /**
     * Minimum number of stored rows before a batch is uploaded; 0, the default, stops uploads so
     * logs only pile up in the table. The select is capped at 50 rows, so only values from 1 to 50
     * can start an upload.
     */
    private int mActionLogCntPerOnce = 0;
    
// app ver info {
    private String mAppVer = "";
    /**
     * Created in setDefaultInfo; while it is null, sendLogToServer returns before running pending
     * statements.
     */
    private SSWebLogDBHelper mDB = null;
    private String mDeviceId = "";
    private String mLangCode = "";
    private String mTimeZone = "";
    private String mOs = "";
    private String mOsVer = "";
    private String mDeviceName = "";
    private String mDeviceModelName = "";
    private String mVariant = "";
    private String mCountryCode = "";
    /**
     * When true, getVariant returns the caller's fallback instead of mVariant.
     */
    private boolean mIsInvalidVariant = false;
    /**
     * Filled at the end of setDefaultInfo; getAppInfo hands out this same object.
     */
    WebLogAppInfo mWebLogAppInfo = new WebLogAppInfo();
// }

// TTS logging {
		private WeakHashMap<Object, Object> mActivityTTSWeakHashMap = new WeakHashMap<Object, Object>(); // Use like Set
		/**
		 * Set when the first object begins, and reset each time an end empties the map.
		 */
		private long mStartTimeTTS = 0;
		/**
		 * Shared key used when logTTSBegin or logTTSEnd receives null, so all null callers count
		 * as one entry.
		 */
		private Object mDefaultObjectForTTS = new Object();
		/**
		 * Earliest time the next tts event may be sent; its initial 0 lets the first completed
		 * session send at once.
		 */
		private long mNextSendTTSTime = 0;
		/**
		 * Milliseconds from sessions that ended inside a blocked window, carried into the next
		 * sent event.
		 */
		private long mAccumulatedTTSTime = 0;
// }

    

		public class WebLogAppInfo
		{
        public String appVer = "";
        public String langCode = "";
        public String timeZone = "";
        public String os = "";
        public String osVer = "";
        public String countryCode = "";
        public String device = "";
        public String deviceModel = "";
		}

    public synchronized String getVariant(String invalidVariant)
    {
        return mIsInvalidVariant ? invalidVariant : mVariant;
    }
    
    /**
     * Lazily creates the shared instance on first call. The upload handler locks this same object,
     * so it shares a monitor with the synchronized methods.
     */
    public static SSWebLog inst(){
        if(null == mInst){
            mInst = new SSWebLog();
        }
        return mInst;
    }
    
    /**
     * Formats the current local time as yyyy-MM-dd HH:mm:ss with zero padding; Calendar months
     * start at 0, hence the +1. Returns an empty string if formatting throws.
     */
    public static String getStringTime(){
        String s = "";
        
        try{
            Calendar c = Calendar.getInstance();
            s = String.format("%04d-%02d-%02d %02d:%02d:%02d", 
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return s;
    }        
    
    public synchronized void setServerUrl(String url){
        mUrl = url;
    }
    
    /**
     * Logs the 'ubid' event once per install. The flag lives in the 'ssweblog' preferences, is set
     * only after the event is queued, and commit writes it synchronously.
     */
    public synchronized void sendUBID(){
        SharedPreferences pref = mApp.getSharedPreferences("ssweblog", 0);
        boolean sentUbid = pref.getBoolean("sent_ubid", false);
        if(!sentUbid){
            addEventLog("ubid");
            
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("sent_ubid", true);
            edit.commit();
        }
    }
    
    /**
     * Builds {event, time} and passes its text to addLog; a JSONException drops the event after a
     * debug log.
     */
    public void addEventLog(String evt){
        try{
            JSONObject jo = new JSONObject();
            jo.put("event", evt);
            jo.put("time", getStringTime());
            
            addLog(jo.toString());
        }catch(JSONException e){
            SSLog.d("ssweblog", String.format("invalid json : event_id(%s)", evt));
        }
    }
		
    /**
     * Same as above with one extra key. A value follows JSONObject.put rules: a Long stays a JSON
     * number, and a NaN or infinite double throws, so the event is dropped.
     */
    public void addEventLog(String evt, String key1, Object value1){
        try{
        		JSONObject jo = new JSONObject();
            jo.put("event", evt);
            jo.put("time", getStringTime());
            jo.put(key1, value1);
            
            addLog(jo.toString());
        }catch(JSONException e){
            SSLog.d("ssweblog", String.format("invalid json : event_id(%s)", evt));
        }
    }

    /**
     * Two extra keys; if key2 equals key1, the second value overwrites the first.
     */
    public void addEventLog(String evt, String key1, Object value1, String key2, Object value2){
        try{
        		JSONObject jo = new JSONObject();
            jo.put("event", evt);
            jo.put("time", getStringTime());
            jo.put(key1, value1);
            jo.put(key2, value2);
            
            addLog(jo.toString());
        }catch(JSONException e){
            SSLog.d("ssweblog", String.format("invalid json : event_id(%s)", evt));
        }
    }
    
    /**
     * Only queues the statement; sendLogToServer then runs it at once if the database exists, or a
     * later call does. Example: {"m":"it's"} is stored as '{"m":"it''s"}' inside the VALUES
     * clause.
     */
    public synchronized void addLog(String s){
        // quotes are doubled so the data stays inside the SQL string literal
        String escaped = (null != s) ? s.replace("'", "''") : s;
        String sql = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", 
                SSWebLogDBHelper.getTableName(), escaped);
        sPendingQueries.add(sql);
        
        sendLogToServer();
    }
    
    /*
     *  logs that hasn't been inserted to db(DB is opening or busy) are going to be processed here 
     */
    public synchronized void processPendingLogs(){
    		// Statements that throw are collected here and replace the list after the loop;
    		// successful ones are dropped. Each statement opens and closes its own writable
    		// handle.
    		List<String> newFailedQueries = new ArrayList<String>();
        
        for(int i = 0; i < sPendingQueries.size(); i++){
            String sql = sPendingQueries.get(i);
            
            SSLog.d("ssweblog", String.format("insert :%s", sql));
            
            try{
                SQLiteDatabase db = mDB.getWritableDatabase();
                db.execSQL(sql);
                db.close();
            }catch(SQLiteException e){
                newFailedQueries.add(sql);
                SSLog.d("ssweblog", String.format("addLog - SQLiteException : %s", e.getMessage()));
            }catch(Exception e){
                newFailedQueries.add(sql);
                SSLog.d("ssweblog", String.format("addLog - Exception : %s", e.getMessage()));
            }
        }
        
        // Replacing the list after the loop, instead of removing items during it, keeps the index
        // walk over the list valid.
        sPendingQueries.clear();
        sPendingQueries.addAll(newFailedQueries);        
    }
    
    /**
     * Blocks overlapping uploads. It is set before a batch is read and cleared when there are too
     * few rows, when the batch can't be built, when the select throws, or when the response
     * handler finishes. While it is set, pending inserts still run.
     */
    boolean bSending = false;
    
    /**
     * Runs after every addLog and threshold change. Pending inserts are flushed first so the row
     * count includes them; the network and threshold checks then decide whether an upload starts.
     */
    public synchronized void sendLogToServer(){
        if(null == mDB){
            return;
        }
        
        processPendingLogs();
        
        NetworkMode networkMode = getNetworkMode();
        if( 0 == mActionLogCntPerOnce || 
                NetworkMode.None == networkMode || 
                NetworkMode.Airplane == networkMode){
            return;
        }
        
        if(bSending){
            return;
        }
        bSending = true;
        
        // Oldest rows first, at most 50 per batch; the table declares no key, so SQLite's implicit
        // _rowid_ gives the order.
        String sql = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", 
                SSWebLogDBHelper.getTableName());
        
        try{
            SQLiteDatabase db = mDB.getReadableDatabase();
            Cursor cr = db.rawQuery(sql, null);
            // Example: with a threshold of 10 and 7 stored rows, nothing is sent and bSending is
            // reset so a later call retries. With 60 rows, the first 50 go out.
            if(cr.getCount() < mActionLogCntPerOnce){
                bSending = false;
            }else{
                // The first and last row ids of the batch define the id range that the status
                // updates and the delete use.
                int _firstRowId = 0;
                int _lastRowId = 0;
                
                cr.moveToFirst();
                try{
                    JSONObject jo = new JSONObject();
                    // putOpt leaves out any key whose value is null.
                    jo.putOpt("id", mDeviceId);
                    jo.putOpt("cms_id", mCMSId);
                    jo.putOpt("app_id", mAppId);
                    jo.putOpt("lang", mLangCode);
                    jo.putOpt("timezone", mTimeZone);
                    jo.putOpt("os", mOs);
                    jo.putOpt("device", mDeviceName);
                    jo.putOpt("os_ver", mOsVer);
                    jo.putOpt("app_ver", mAppVer);
                    jo.putOpt("country", mCountryCode);
                    jo.putOpt("variant", mVariant);
                    
                    JSONArray ja = new JSONArray();
                    // Each row's text is parsed back into an object so the batch nests real JSON
                    // rather than strings. A row that fails to parse throws JSONException before
                    // the status update, so the whole batch is abandoned and its rows keep their
                    // status.
                    for(int i = 0;i < cr.getCount(); i++){
                        String _data = cr.getString(1);
                        if(0 == i){
                            _firstRowId = cr.getInt(0);
                        }
                        if(i == cr.getCount() - 1){
                            _lastRowId = cr.getInt(0);
                        }
                        
                        JSONObject log = new JSONObject(_data);
                        ja.put(log);
                        
                        cr.moveToNext();
                    }
                    
                    jo.putOpt("log", ja);
                    
                    // The select does not filter on _status; bSending is what keeps these rows
                    // from being read again while this upload is in flight.
                    final String sqlUpdate = String.format("UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d", 
                            SSWebLogDBHelper.getTableName(), _firstRowId, _lastRowId);
                    
                    SQLiteDatabase dbUpdate = mDB.getWritableDatabase();
                    dbUpdate.execSQL(sqlUpdate);
                    dbUpdate.close();
                    
                    String data = jo.toString();
                    // Final copies let the anonymous handler use the batch range.
                    final int fRowId = _firstRowId;
                    final int lRowId = _lastRowId;
                    
                    UploadRequestTask up = new UploadRequestTask();
                    // Called from UploadRequestTask's background work, either with the HTTP
                    // response or with null after a request exception.
                    up.setParam(mUrl, data, new ResponseHandler<Boolean>(){

                        @Override
                        public Boolean handleResponse(HttpResponse response)
                                throws ClientProtocolException, IOException {
                            // A null response counts as 404, so failed requests fall into the
                            // requeue branch.
                            int status = 404;
                            if(null != response){
                                status = response.getStatusLine().getStatusCode();
                            }
                            String sqlUpdate = "";
                            // 200 and 206 remove the batch; any other status returns the rows to
                            // 'queueing' for a later batch.
                            switch(status){
                            	case 200:
                            	case 206:
                            		sqlUpdate = String.format("DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
                            				SSWebLogDBHelper.getTableName(), fRowId, lRowId);
                            		break;
                            		
                            	default:
	                            	sqlUpdate = String.format("UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
	                                    SSWebLogDBHelper.getTableName(), fRowId, lRowId);
	                            break;
                            }
                            
                            // Locks the singleton, the same monitor the synchronized methods hold,
                            // so this write and the bSending reset cannot interleave with
                            // sendLogToServer.
                            synchronized(SSWebLog.inst()){
                                SQLiteDatabase dbUpdate = mDB.getWritableDatabase();
                                dbUpdate.execSQL(sqlUpdate);
                                dbUpdate.close();
                                
                                bSending = false;
                            }

                            // UploadRequestTask ignores this return value.
                            return null;
                        }
                    });
                    
                    // Returns without waiting for the request; bSending stays set until the
                    // handler runs.
                    up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
                }catch (JSONException e) {
                    bSending = false;
                }
            }
            
            // Reached whether or not an upload started; a SQLiteException before this point skips
            // these closes.
            cr.close();
            db.close();
        }catch(SQLiteException e){
            SSLog.d("ssweblog", String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
            bSending = false;
        }
    }
    
    /**
     * Checks for a send right away, so lowering the threshold can flush logs that are already
     * stored.
     */
    public synchronized void setActionLogCntPerOnce(int n){
        mActionLogCntPerOnce = n;
        
        sendLogToServer();
    }
    
    public synchronized void setAppVer(String s){
        mAppVer = s; 
    }
    
    /**
     * mApp is assigned first because getUDID() reads it. Each call creates a new database helper
     * and recomputes every device field.
     */
    public synchronized void setDefaultInfo(Application app, String cmsId, String appId, String variant){
        mApp = app;
        mCMSId = cmsId;
        mAppId = appId;
        mAppVer = getVersionName(app);
        
        FileHelper.inst().setApplication(mApp);
        
        mDB = new SSWebLogDBHelper(mApp);
        
        mDeviceId = getUDID();
        
        Locale l = Locale.getDefault();
        // Example: the locale en_US gives 'en' and 'us'.
        mLangCode = l.getLanguage().toLowerCase();
        mCountryCode = l.getCountry().toLowerCase();
        
        TimeZone tz = TimeZone.getDefault();
        // Raw UTC offset in whole seconds, ignoring daylight saving; UTC+9 gives 32400 and
        // UTC-3:30 gives -12600.
        mTimeZone = String.valueOf(tz.getRawOffset() / 1000);
        
        mOs = "android";
        mOsVer = String.valueOf(android.os.Build.VERSION.RELEASE);
        mDeviceName = android.os.Build.DEVICE;
        mDeviceModelName = android.os.Build.MODEL;

        // A non-empty variant from the caller wins; otherwise the variant is chosen from the
        // screen size.
        if(null != variant && !variant.equals(""))
        {
        		mVariant = variant;
        }
        else
        {
		        String v;
		        if (isPad(mApp)) {
		            v = "galtab";
		        }
		        else {
		            v = "gals";
		        }
		        
		        // The warning fires only when a value from an earlier call differs from the newly
		        // chosen one.
		        if(null != mVariant && !mVariant.equals("") && !mVariant.equals(v))
		        {
		        	  Log.w("ssweblog", String.format("Previous Variant is %s and new Variant is %s. Check it!", mVariant, v));
		        }
		        
		        mVariant = v;
        }
        
        mWebLogAppInfo.appVer = mAppVer;
        mWebLogAppInfo.countryCode = mCountryCode;
        mWebLogAppInfo.langCode = mLangCode;
        mWebLogAppInfo.os = mOs;
        mWebLogAppInfo.osVer = mOsVer;
        mWebLogAppInfo.timeZone = mTimeZone;
        mWebLogAppInfo.device = mDeviceName;
        mWebLogAppInfo.deviceModel = mDeviceModelName;
    }
    
    public synchronized void setDefaultInfo(Application app, String cmsId, String appId){
    		setDefaultInfo(app, cmsId, appId, null);
    }

    public WebLogAppInfo getAppInfo(){
        return mWebLogAppInfo;
    }

    /**
     * Estimates the screen diagonal in inches, dividing both axes by xdpi. Example: 1280x800 at
     * xdpi 160 gives 8 by 5 inches, about 9.43, so true. 720x1280 at xdpi 320 gives 2.25 by 4,
     * about 4.59, so false.
     */
    public static boolean isPad(Context context) {
        boolean ret = false;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        float winch = w / dm.xdpi;
        float hinch = h / dm.xdpi;
        float dist = (float)Math.sqrt(winch*winch + hinch*hinch);
        
        if ( dist >= 6.9f ) {
            ret = true;
        }
        
        return ret;
    }
    
    static public synchronized String getVersionName(Context c)
    {
        // Falls back to "0.0" when the package lookup throws.
        String s = "0.0";
        try
        {
            PackageManager mgr = c.getPackageManager();
            PackageInfo info = mgr.getPackageInfo(c.getPackageName(), 0);
            s = info.versionName;            
        }
        catch (Exception e) {
        }
        return s;
    }
    
    public String getUDID()
    {
        // Needs setDefaultInfo to have set mApp.
        return getUDID(mApp.getApplicationContext());
    }
    
    /**
     * Picks one id and mirrors it into missing locations. Priority: the internal file, then the
     * new external file, then the old external file, else a fresh random UUID with its dashes
     * removed, which is 32 hex characters.
     */
    public static synchronized String getUDID(Context c)
    {
        String ret;
        if(!TextUtils.isEmpty(gUniqueDeviceId)) {
            ret = gUniqueDeviceId;
        }
        else {
            // mkdirs results are not checked; if a folder can't be created, writeUDID logs the
            // failure and the id is still returned and cached.
            File inFolder = new File(c.getFilesDir(), EXTERNAL_COMMON_PATH);
            File exFolder = new File(Environment.getExternalStorageDirectory(), EXTERNAL_COMMON_PATH);
            inFolder.mkdirs();
            exFolder.mkdirs();
            boolean writeInternal = false;
            boolean writeExternal = false;
            
            File inFile = new File(inFolder, UDID_FILE_NAME);
            File exFileOld = new File(exFolder, UDID_FILE_NAME);
            File exFileNew = new File(exFolder, UDID_FILE_NAME_NEW);
            
            String inUDID = readUDID(inFile);
            String exUDIDOld = readUDID(exFileOld);
            String exUDIDNew = readUDID(exFileNew);

            if ( inUDID != null )
            {
                ret = inUDID;
                
                // An internal id exists but the new external copy is missing, so only the external
                // copy is written.
                if ( exUDIDNew == null )
                    writeExternal = true;
            }
            else if ( exUDIDNew != null )
            {
                ret = exUDIDNew;
                writeInternal = true;
            }
            else if ( exUDIDOld != null )
            {
                ret = exUDIDOld;
                writeInternal = true;
                writeExternal = true;
            }
            else
            {
                ret = UUID.randomUUID().toString().replace("-", "");
                writeInternal = true;
                writeExternal = true;
            }
            
            if ( writeInternal )
                writeUDID(ret, inFile);
            
            if ( writeExternal )
                writeUDID(ret, exFileNew);
            
            // Cached even if the writes failed, so the id stays stable for the rest of the
            // process.
            gUniqueDeviceId = ret;
            SSLog.i("sspatcher", "UDID : "+ret+" "+inUDID+" "+exUDIDNew);
        }
        
        return ret;
    }
    
    /**
     * Returns the whole file decoded as UTF-8, using one read into a buffer of the file's length,
     * or null when the file is missing or reading throws.
     */
    private static String readUDID(File file){
        String ret = null;
        if( file.exists())
        {
            FileInputStream inp = null;
            try
            {
                inp = new FileInputStream(file);
                byte[] buf = new byte[(int)file.length()];
                inp.read(buf);
                ret = new String(buf, "utf-8");
            }
            catch(Exception e)
            {
                Log.e("sspatcher", "", e);
            }
            finally
            {
                if ( inp != null )
                {
                    try
                    {
                        inp.close();
                    }
                    catch (IOException e) { }
                }
            }
        }
        return ret;
    }
    
    /**
     * Overwrites the file with the id's UTF-8 bytes; returns false after logging if opening or
     * writing throws.
     */
    private static boolean writeUDID(String udid, File file){
        boolean ret = false;
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);

            out.write(udid.getBytes("utf-8"));
            ret = true;
        }
        catch(Exception e)
        {
            Log.e("sspatcher", "", e);
        }
        finally
        {
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch( IOException e ) { }
            }
        }
        return ret;
    }    
    
    /**
     * Wi-Fi maps to Wifi and mobile with a known subtype maps to ThreeG. No active network, mobile
     * with an unknown subtype, any other network type, or a missing system service all give None.
     */
    public NetworkMode getNetworkMode(){
        NetworkMode ret = NetworkMode.None;
        
        ConnectivityManager connectivityManager = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager teleManager = (TelephonyManager)mApp.getSystemService(Context.TELEPHONY_SERVICE);
        
        if(null == connectivityManager || null == teleManager){
            return ret;
        }
        
        android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(null == info)
        {
            ret = NetworkMode.None;
        }
        else{
            int netType = info.getType();
            int netSubtype = info.getSubtype();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                ret = NetworkMode.Wifi;
            } else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                ret = NetworkMode.ThreeG;
            }    
        }
        
        return ret;
    }
    
		/**
		 * The start time is taken only when the first object enters, so overlapping sessions are
		 * timed once as a single span; a repeated begin for the same object changes nothing.
		 */
		public void logTTSBegin(Object activity)
		{	
			if(null == activity)
				activity = mDefaultObjectForTTS;
			
			synchronized(mActivityTTSWeakHashMap)
			{
				if(mActivityTTSWeakHashMap.isEmpty())
				{
					mStartTimeTTS = System.currentTimeMillis();
				}
				
				mActivityTTSWeakHashMap.put(activity, null);
			}
		}
		
    /**
     * Time is counted only when the last tracked object ends; an end for an object that isn't
     * tracked does nothing.
     */
    public void logTTSEnd(Object activity)
    {
			if(null == activity)
				activity = mDefaultObjectForTTS;
			
			boolean send = false;
			long curTime = System.currentTimeMillis();
			long diffTime = curTime - mStartTimeTTS;
			
			synchronized(mActivityTTSWeakHashMap)
			{
				if(mActivityTTSWeakHashMap.containsKey(activity))
				{
					mActivityTTSWeakHashMap.remove(activity);
					
					if(mActivityTTSWeakHashMap.isEmpty())
					{
						send = true; // no tracked object is left
					}
				}
			
				if(send)
				{
					mStartTimeTTS = curTime;
					
					// Example: a first session of 90 s sends stime 90 and blocks sending for 15
					// minutes. A 30 s session ending 5 minutes later is added to
					// mAccumulatedTTSTime and goes out with the first session end after the
					// window.
					if(mNextSendTTSTime < curTime) // send data
					{
						mNextSendTTSTime = curTime + 15 * 60 * 1000l;
						
						long secTime = (mAccumulatedTTSTime + diffTime) / 1000;
						
						// Only totals from 1 second to just under one day are sent; integer
						// division drops fractions of a second, and the total is reset below
						// either way.
						if(0 < secTime && secTime < 24 * 60 * 60l)
							addEventLog("tts", "stime", (mAccumulatedTTSTime + diffTime) / 1000);
						
						mAccumulatedTTSTime = 0;
					}
					else
					{
						mAccumulatedTTSTime += diffTime;
					}
				}
			}
    }
}
