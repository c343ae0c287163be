/*
 * Downloads one URL into a file named under a root path as a background task, resuming from the
 * bytes already in that file by sending a Range header. It follows 301 and 302 redirects, checks
 * external storage space when asked, then streams the body in 8192-byte chunks. Each stage is
 * reported through publishProgress as (status ordinal, received, total) and decoded in
 * onProgressUpdate for the receiver. setRootPath must be called before running the task or calling
 * isFileExist, since every file path is built from it. After an Ok result, the file's MD5 can be
 * compared with the expected checksum.
 */
package kr.co.sysavan.ssgamelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.SSAsyncTask;

import org.apache.http.conn.ConnectTimeoutException;

public class SSDownloadTask extends SSAsyncTask< Long, Long, SSDownloadTask.DownloadResult > {

    static final String LOGTAG = "SSDownloadTask";
    static final int BUFFER_SIZE = 8192;
    /**
     * Progress is scaled to 0..10000, and a DownloadingNow status is sent only when this scaled
     * value changes, which limits how often the receiver is called.
     */
    public static final int ProgressMax = 10000;
	public static final int ConnectionFailed = 0;
	public static final int StorageFailed = 1;
	
	/**
	 * Expected full size of the file, including any part already on disk from an earlier run.
	 */
	private long mTotalFileSize = 0L;
	/**
	 * Bytes in the local file so far; it starts at the file's existing length when a download
	 * resumes.
	 */
	private long mDownloadedVal = 0L;
	
	private URL				mDownloadUrl = null;
	private HttpURLConnection 	mHttpConn = null;
	private InputStream 		mIS = null;
	private RandomAccessFile 	mRAFile = null;

	private String	mUrlPath = "";
	private String	mLocalFileName = "";
	private String	mRootPath = "";
	private String	mChecksum = "";
	
	private final String mKey;
	private IOnDownloadTaskReceiver 	mReceiver = null;
	private DownloadStatus				mStatus = DownloadStatus.Pending;

	/**
	 * When true, the free space on external storage limits the download; when false, no space
	 * check applies.
	 */
	private boolean mSaveToExternal = true;
	private String mRealFilePath = "";
	
	public interface IOnDownloadTaskReceiver{
		public void OnDownloadTaskStatus(SSDownloadTask task, String fileKey, DownloadStatus status,  long receivedSize, long totalSize);
	}
	
	public enum DownloadStatus {
		None,
		Pending,
		Done_GetfileSize,
		DownloadingNow,
		Done,
		Canceled, 
		;
	}

	public enum DownloadResult{
		NotFinished,
		ConnectionFailed,
		StorageFailed,
		UnknownFailed,
		Canceled,
		Ok,
		;
	}
	
	public SSDownloadTask(String key, String filePath, String fileName, String checksum){
		this.mKey = key;
		this.mUrlPath = filePath;
		this.mLocalFileName = fileName;
		this.mChecksum = checksum;
	}
	
	public String getChecksum() {
		return mChecksum;
	}
	
	public boolean isFileExist() {
		boolean ret = false;
		makeFilePath();
		File f = new File(mRealFilePath);
		if(f.exists()) ret = true;
		return ret;
	}
	
	/**
	 * Returns true only if the task was not cancelled, its result is Ok and the file's MD5
	 * matches. Any exception from get() or from hashing leaves the result false.
	 */
	public boolean validateCheckSum(boolean toDeleteWhenMismatched) {
		boolean ret = false;
		try {
			// Check Cancelled
			if(isCancelled() == false) {
				if(get() == DownloadResult.Ok) {
					ret = checkValidFile();
					if(ret == false) {
						if(toDeleteWhenMismatched == true) {
							File f = new File(mRealFilePath);
							if(f.exists()) f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	public void makeFilePath() {
		// A root ending in a slash gives a doubled slash, which is collapsed, e.g. "/sdcard/" and
		// "a.bin" give "/sdcard/a.bin".
		String path = String.format("%s/%s",mRootPath, this.mLocalFileName);
		path = path.replace("//", "/");
		this.mRealFilePath = path;
	}
	
	public boolean checkValidFile() {
		boolean ret = false;
		makeFilePath();
		String localFileChecksum = getFileChecksum();
		String desiredChecksum = getChecksum();
		// An empty expected checksum, or an empty hash from a failed read, never counts as a
		// match; hex case is ignored.
		if(localFileChecksum.length() > 0 && desiredChecksum.length() > 0) {
			if(localFileChecksum.equalsIgnoreCase(desiredChecksum) == true)
				ret = true;
		}
		return ret;
	}
	
	public String getFileChecksum() {
		String ret = "";
		if(this.mRealFilePath.length() > 0) {
			try {
				FileInputStream fis = new FileInputStream(this.mRealFilePath);
				MessageDigest md = MessageDigest.getInstance("MD5");
				DigestInputStream dis = new DigestInputStream(fis, md);
				byte[] buffer = new byte[ BUFFER_SIZE ];
				while (dis.read(buffer) != -1);
				fis.close();
				byte[] result = md.digest();
				// Signum 1 treats the digest as a positive number, and %032x pads it with zeros to
				// 32 hex digits, so leading zero bytes are kept.
				ret = String.format("%032x",new BigInteger(1,result));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver){
		this.mReceiver = receiver;
	}
	
	public DownloadStatus getDownloadStatus(){
		return mStatus;
	}

	public void setRootPath(String path){
		this.mRootPath = path;
	}
	
	public void setSaveToExternal(boolean saveToExternal){
		this.mSaveToExternal = saveToExternal;
	}
	
	public String getUrl() {
		return mUrlPath;
	}
	
	@Override
	protected DownloadResult doInBackground(Long... params){
		DownloadResult ret = DownloadResult.Ok;
		
		if(isCancelled() == true) { // 캔슬 되면 바로 실패 시킨다.
			ret = DownloadResult.Canceled;
		}
		else {
			try{
				makeFilePath();
		    	// Mode "rw" keeps any existing content, so its length can serve as the resume
		    	// point.
		    	mRAFile = new RandomAccessFile(mRealFilePath, "rw");
		    	
		    	/*
		    	 * start location. 1) from 0 or 2) from last position
		    	 */
		    	mDownloadedVal = mRAFile.length();
				String urlPath = this.mUrlPath;
	    		// The loop makes at most three requests. Only 301 and 302 responses send it on to
	    		// the Location header; any other code ends the loop.
	    		int maxRetry = 3;
				while(maxRetry > 0) {
					
					mDownloadUrl = new URL(urlPath);
		    		mHttpConn = (HttpURLConnection) mDownloadUrl.openConnection();
		    		mHttpConn.setConnectTimeout(5000);
		    		mHttpConn.setReadTimeout(5000);
					mHttpConn.setUseCaches(false);
					if (mDownloadedVal > 0) {
						mRAFile.seek(mDownloadedVal);
						// Resuming at 4000 sends "bytes=4000-" and moves the write position to the
						// end of the file.
						mHttpConn.addRequestProperty("Range", String.format("bytes=%d-", mDownloadedVal));
		        	}
					
					mHttpConn.connect();
					
					int resCode = mHttpConn.getResponseCode();
					if( resCode != HttpURLConnection.HTTP_MOVED_TEMP &&
						resCode != HttpURLConnection.HTTP_MOVED_PERM) {
						break;
					}
					
					maxRetry--;
					// When a 3rd redirect arrives, mHttpConn is null after the loop and the code
					// after it throws, ending as UnknownFailed.
					urlPath = mHttpConn.getHeaderField("Location");	
					if(mHttpConn != null) {
						mHttpConn.disconnect();
						mHttpConn = null;
					}
					
				}
					
				// A server that ignores Range answers 200 with the whole file, so it is written
				// again from the start.
				if (mDownloadedVal > 0 && mHttpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					mRAFile.setLength(0);
					mDownloadedVal = 0;
				}
	    		int contentLen = mHttpConn.getContentLength();
	    		
	    		// contentLen is the remaining byte count when resuming, so the total adds the
	    		// bytes already on disk, e.g. 4000 + 6000 = 10000. An unknown length (-1) counts
	    		// as 0, and the total then follows the bytes received.
	    		mTotalFileSize = Math.max(contentLen, 0) + mDownloadedVal;
	    		mStatus = DownloadStatus.Done_GetfileSize;
				notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
				
				// Without the external-storage check, leftSpace is always larger than contentLen,
				// so the space test passes.
				long leftSpace = contentLen + 1;
				Boolean checkSpaceResult = true;
				if( mSaveToExternal ){
					checkSpaceResult = FileHelper.inst().checkExternalStorageAvailable();
					leftSpace = FileHelper.inst().getStorageSizeFromExternal();
				}
					
				if( contentLen > leftSpace || checkSpaceResult == false) {
					ret = DownloadResult.StorageFailed;
				}
				else {
		    		mTotalFileSize = Math.max(mHttpConn.getContentLength(), 0) + mDownloadedVal;
		        	mIS = mHttpConn.getInputStream();
				}
	
			}catch(ConnectTimeoutException cte){
				ret = DownloadResult.ConnectionFailed;
			} catch (IOException e) {
				ret = DownloadResult.ConnectionFailed;
			} catch (Exception e) {
				ret = DownloadResult.UnknownFailed;
			}
		}
		
	    // Streams until end of stream, cancellation or an error. Each chunk is appended to the
	    // file and the counters are updated.
	    if(ret == DownloadResult.Ok && !isCancelled()){
	    	byte[] btBuffer = new byte[BUFFER_SIZE];
	    	int readedSize = -1;
	    	int prevPer = -1;
	    	while(!isCancelled()){
			    try{
					readedSize = mIS.read(btBuffer, 0, BUFFER_SIZE);
		    	
					if(readedSize != -1){
					    mRAFile.write(btBuffer, 0, readedSize);
					    mDownloadedVal += readedSize;
					    // When the length is unknown, the total grows with the bytes received, so
					    // the division below never uses zero.
					    if(mTotalFileSize < mDownloadedVal) mTotalFileSize = mDownloadedVal;
					    // E.g. 5000 of 10000 bytes gives 5000. The product is computed as a long,
					    // so large files do not overflow int.
					    int curPer = (int) (mDownloadedVal * ProgressMax / mTotalFileSize);
					    if(curPer != prevPer) {
					    	mStatus = DownloadStatus.DownloadingNow;
							notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
							prevPer = curPer;
					    }
					}
					else{
						break;
					}
			    }catch(ConnectTimeoutException cte){
			    	ret = DownloadResult.ConnectionFailed;
			    	break;
				} catch (IOException e) {
					ret = DownloadResult.ConnectionFailed;
					break;
				} catch (Exception e) {
					ret = DownloadResult.UnknownFailed;
					break;
				}
	    	}
		}
		
		// Closing happens before the final status on every path, including failure and
		// cancellation.
		CleanUp();
		
		if(isCancelled()) {
			ret = DownloadResult.Canceled;
		}
		else if(ret == DownloadResult.Ok && mDownloadedVal != mTotalFileSize){
			ret = DownloadResult.UnknownFailed;
		}
		// Done is reported even after a failure or cancellation, so the receiver always sees an
		// end state.
		mStatus = DownloadStatus.Done;
		notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
	
		return ret;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mStatus = DownloadStatus.Canceled;
		// A cancelled task drops publishProgress; this runs on the main thread, as onProgressUpdate does.
		onProgressUpdate((long)mStatus.ordinal(), mDownloadedVal, mTotalFileSize);
	}
	
	
	/**
	 * Closes the stream and the file, disconnects, and sets each to null, so it can be run again
	 * without effect.
	 */
	private void CleanUp(){
	    try{
	    	if(mIS != null)
	    	{
		    	mIS.close();
		    	mIS = null;
	    	}
	    	if(mRAFile != null)
	    	{
		    	mRAFile.close();
		    	mRAFile = null;
		    }
	    	if(mHttpConn != null)
	    	{
		    	mHttpConn.disconnect();
		    	mHttpConn = null;
	    	}
	    } catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	private void notifyStatus(DownloadStatus status, long receivedSize, long totalSize){
		publishProgress((long)status.ordinal(), receivedSize, totalSize);
	}
	@Override
	protected void onProgressUpdate(Long... values){
		super.onProgressUpdate(values);
		
		if(mReceiver != null){
			// Turns the ordinal sent in values[0] back into a DownloadStatus; values[1] and
			// values[2] are the received and total byte counts.
			mReceiver.OnDownloadTaskStatus(this, mKey, DownloadStatus.values()[values[0].intValue()], values[1], values[2]);
		}
	}
	
	/**
	 * Polls without waiting: a timeout or any other error gives NotFinished, and cancellation
	 * gives Canceled.
	 */
	public DownloadResult getDownloadResult(){
		DownloadResult ret = DownloadResult.NotFinished;
	    try{
	    	ret = super.get(0L, TimeUnit.MICROSECONDS);
	    } catch(CancellationException ce){
	    	ret = DownloadResult.Canceled;
	    }
	    catch(Exception e){
	    	ret = DownloadResult.NotFinished;
	    }
	    return ret;
	}
}
