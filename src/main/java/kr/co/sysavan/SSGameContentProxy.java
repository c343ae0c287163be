/*
 * Downloads content files named by URL into app storage and reports their state to native code
 * through onSSGameContentProxyDownloadState, always via the queue set by setQueueMessage. Local
 * paths come from SSGamePatcher.convertUrlToLocalPath under a root picked by makeRootPath. The
 * same path string is the key in the task table, so each URL maps to one tracked task. Queries,
 * deletes and cancellations rebuild that path or key from the URL, which makes setApplication a
 * precondition for every call that touches storage.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;

public class SSGameContentProxy {
	public static interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {}

	static Application mApp = null;
	static CommonGLQueueMessage mQueueMessage;
	/**
	 * A second download of the same URL replaces the earlier entry, so later cancels reach only
	 * the newest task.
	 */
	static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();

	public static void setApplication(Application app) {
		mApp = app;
	}

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}

	static String makeKeyFromUrl(String url) {
		return SSGamePatcher.convertUrlToLocalPath(url);
	}

	static String makeRootPath() {
		// Prefers the app-specific external downloads directory and falls back to internal files
		// storage when getExternalFilesDir returns null because external storage is unavailable.
		File downloadDir = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(downloadDir == null)
			downloadDir = mApp.getFilesDir();
		return downloadDir.getAbsolutePath();
	}

	/**
	 * Always returns true; the outcome arrives only through the native callback on a later queue
	 * run.
	 */
	static boolean download(String url, String checksum, boolean deleteLocalFileIfInvalid) {
		final String localPath = SSGamePatcher.convertUrlToLocalPath(url);
		final String key = makeKeyFromUrl(url);
		final String rootPath = makeRootPath();
		final boolean fDeleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
		final String fUrl = url;

		int ns = SSGameUtils.getNetworkState();
		// In airplane mode or with no network, an error is reported at once with 1 of 1 bytes, and
		// no task is created.
		if (ns == SSGameUtils.SSGameNetworkState.SSGameNetworkStateAirplane.ordinal()
				|| ns == SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal()) {
			// network state 문제로 download error 처리함 여기
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameContentProxyDownloadState(fUrl, 1L, 1L, DownloadState.DownloadStateError.ordinal());
				}
			});
		} else {

			final SSDownloadTask dt = new SSDownloadTask(key, url, localPath, checksum);
			dt.setRootPath(rootPath);
			dt.setSaveToExternal(true);

			// check & validate file

			boolean already;
			// With deleteLocalFileIfInvalid the existing file must pass the task's validity check;
			// without it, the file only has to exist to count as already downloaded.
			if (deleteLocalFileIfInvalid)
				already = dt.checkValidFile();
			else
				already = dt.isFileExist();

			if (already) {
				// 완료 보고주도록함
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						onSSGameContentProxyDownloadState(fUrl, 1L, 1L, DownloadState.DownloadStateAlreadyFinished.ordinal());
					}
				});
			} else {
				dt.setDownloadTaskReceiver(new SSDownloadTask.IOnDownloadTaskReceiver() {
					@Override
					public void OnDownloadTaskStatus(SSDownloadTask task, String key, SSDownloadTask.DownloadStatus downloadstatus, long receivedSize, long totalSize) {
						final SSDownloadTask fTask = task;
						final long fReceivedSize = receivedSize;
						final long fTotalSize = totalSize;
						// Statuses missing from this map are reported as DownloadStateNone.
						Hashtable<SSDownloadTask.DownloadStatus, DownloadState> mapDS = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
						mapDS.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
						mapDS.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
						mapDS.put(SSDownloadTask.DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
						mapDS.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
						mapDS.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
						mapDS.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
						DownloadState ds = DownloadState.DownloadStateNone;
						if (mapDS.containsKey(downloadstatus)) {
							ds = mapDS.get(downloadstatus);
						}

						// A failed download ends with Done too; the task's result tells it apart.
						if (ds == DownloadState.DownloadStateFinished) {
							try {
								if (fTask.get() != SSDownloadTask.DownloadResult.Ok)
									ds = DownloadState.DownloadStateError;
							} catch (Exception e) {
								ds = DownloadState.DownloadStateError;
							}
						}
						if (ds == DownloadState.DownloadStateFinished) {
							// The checksum is checked only when deleteLocalFileIfInvalid was set;
							// otherwise a successful download is reported as finished without
							// validation.
							if (fDeleteLocalFileIfInvalid && !fTask.validateCheckSum(fDeleteLocalFileIfInvalid))
								ds = DownloadState.DownloadStateFinishedButInvalidChecksum;
						}

						final int fDownloadStatus = ds.ordinal();

						mQueueMessage.run(new Runnable() {
							@Override
							public void run() {
								final String url = fTask.getUrl();
								onSSGameContentProxyDownloadState(url, fReceivedSize, fTotalSize, fDownloadStatus);
							}
						});
					}
				});

				dt.execute(SSNetworkThreadExecutor.inst());
				mMapDownloadTasks.put(key, dt);

			}
		}
		return true;
	}

	static boolean deleteFile(String url) {
		String rootPath = makeRootPath();
		final String localPath = SSGamePatcher.convertUrlToLocalPath(url);
		// Doubled slashes from joining the root and the relative path are collapsed, as when the
		// local path starts with a slash.
		final String filePath = (rootPath + "/" + localPath).replace("//", "/");

		File f = new File(filePath);
		if ( f.exists() ) {
			return f.delete();
		}

		return false;
	}

	static boolean cancelDownload(String url) {
		String key = makeKeyFromUrl(url);

		if (mMapDownloadTasks.containsKey(key)) {
			SSDownloadTask dt = mMapDownloadTasks.get(key);
			if (dt != null && dt.isCancelled() == false) {
				dt.cancel(false);
			}
		}
		// Returns false whether or not a matching task was found and cancelled.
		return false;
	}

	static boolean cancelAllDownloads() {
		Collection<SSDownloadTask> cTasks = mMapDownloadTasks.values();
		for (SSDownloadTask dt : cTasks) {
			if (dt != null && dt.isCancelled() == false) {
				dt.cancel(false);
			}
		}
		return false;
	}

	static int getContentSize(String url) {
		String filePath = getFilePathFromUrl(url);

		File f = new File(filePath);
		// A missing path or a directory gives 0; the length is cast to int, so sizes beyond
		// 2147483647 bytes wrap.
		if (f.isFile() && f.exists())
			return (int) f.length();
		return 0;
	}

	static String getFilePathFromUrl(String url) {
		String rootPath = makeRootPath();
		final String localPath = SSGamePatcher.convertUrlToLocalPath(url);
		return (rootPath + "/" + localPath).replace("//", "/");
	}

	static int getDonwloadedSize(String url) {
		String filePath = getFilePathFromUrl(url);

		File f = new File(filePath);
		if (f.isFile() && f.exists())
			return (int) f.length();
		return 0;
	}

	/**
	 * Native code receives these constants by ordinal, so their order is part of the contract; for
	 * example, DownloadStateError arrives as 5, and reordering or inserting constants changes the
	 * numbers native code sees.
	 */
	enum DownloadState{
		DownloadStateNone,
		DownloadStateDownloading,
		DownloadStateFinished,
		DownloadStateAlreadyFinished,
		DownloadStateCanceled,
		DownloadStateError,
		DownloadStateFinishedButInvalidChecksum,
	}
	public static native void onSSGameContentProxyDownloadState(String url, long bytesRead,long bytesTotal, int downloadState);
}
