/*
 * Reads, writes, deletes, sizes and hashes files in two places: the app's private files folder
 * (the Local methods) and external storage (the External methods). Each helper first turns its
 * arguments into a full path with convertToLocalFilePath or convertToExternalFilePath, then works
 * on a File or stream. Failures are mostly swallowed, so callers get false, 0, null or an empty
 * string instead of an exception. The size helpers are the exception: they throw for files of 2
 * GiB or more.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileHelper {
	private static FileHelper mInst = null;
	private Application mApp = null;
	/**
	 * Creates the one shared instance on first call. setApplication must be given an Application
	 * before the Local methods run, because they use mApp without a null check.
	 */
	public static FileHelper inst() {
		if (mInst == null) {
			mInst = new FileHelper();
		}
		return mInst;
	}
	
	public void setApplication(Application app) {
		mApp = app;
	}
	
	/**
	 * An empty file name makes the path end in a separator, and mkdirs also creates any missing
	 * parent folders.
	 */
	public Boolean createExternalPath(String path) {
		String filePath = convertToExternalFilePath(path, "");
		File root = new File(filePath);
		if (!root.exists()) {
			return root.mkdirs();
		}
		return true;
	}
	
	public Boolean createLocalPath(String path) {
		String filePath = convertToLocalFilePath(path);
		File root = new File(filePath);
		if (!root.exists()) {
			return root.mkdirs();
		}
		return true;
	}
	
	public String convertToExternalFilePath(String path, String fileName) {
		String filePath = "";
		// A leading # marks an absolute path: "#/data/x" with "a.txt" gives "/data/x/a.txt". Any
		// other path is placed under the external storage root, with a separator added when the
		// root lacks one.
		if (path != null && path.startsWith("#") == true) {
			filePath = path.substring(1) + File.separatorChar + fileName;
		}
		else {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (filePath.lastIndexOf(File.separatorChar) != filePath.length() - 1) {
				filePath = filePath + File.separatorChar;
			}
			filePath = filePath + path + File.separatorChar + fileName;
		}
		// Collapses the double separators that joining can produce, e.g. an empty fileName or a
		// path ending in a slash.
		filePath = filePath.replace("//", "/");
		return filePath;
	}
	
	public String convertToLocalFilePath(String fileName) {
		// The app's private files folder, the one openFileOutput writes to.
		String filePath = mApp.getFilesDir().getAbsolutePath() + "/" + fileName;
		return filePath;
	}

	/**
	 * false comes both from a missing file and from a failed delete, so the result alone cannot
	 * tell them apart.
	 */
	public Boolean deleteFileInExternal(String path, String fileName) {
		String filePath = convertToExternalFilePath(path, fileName);
		File root = new File(filePath);
		if (root.exists()) {
			return root.delete();
		}
		return false;
	}
	
	public Boolean deleteFileInLocal(String fileName) {
		String filePath = convertToLocalFilePath(fileName);
		File root = new File(filePath);
		if (root.exists()) {
			return root.delete();
		}
		return false;
	}

	/**
	 * 3,000,000,000 is above Integer.MAX_VALUE, so it throws IllegalArgumentException instead of
	 * wrapping to a negative int; the getFileSize helpers pass that exception on.
	 */
	public int safeLongToInt(long l) {
	    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
	        throw new IllegalArgumentException
	            (l + " cannot be cast to int without changing its value.");
	    }
	    return (int) l;
	}
	
	public Boolean checkFileExistInLocal(String fileName) {
		String filePath = convertToLocalFilePath(fileName);
		File root = new File(filePath);
		return root.exists();
	}
	
	public Boolean checkFileExistInExternal(String path, String fileName) {
		String filePath = convertToExternalFilePath(path, fileName);
		File root = new File(filePath);
		return root.exists();
	}
	
	/**
	 * Returns 0 both for a missing file and for an empty one.
	 */
	public int getFileSizeInExternal(String path, String fileName) {
		String filePath = convertToExternalFilePath(path, fileName);
		File root = new File(filePath);
		if (root.exists()) {
			return safeLongToInt(root.length());
		}
		return 0;
	}
	
	public int getFileSizeInLocal(String fileName) {
		String filePath = convertToLocalFilePath(fileName);
		File root = new File(filePath);
		if (root.exists()) {
			return safeLongToInt(root.length());
		}
		return 0;
	}
	
	public Boolean writeFileToLocal(byte[] btData, String fileName) {
		Boolean res = false;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name. The finally block closes the
			// stream again, which is what covers the failure path.
			fos = mApp.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(btData);
			fos.close();
			res = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	/**
	 * Returns null when no Application is set, when reading throws, or when the resource is empty.
	 * Bytes are decoded with the platform default charset.
	 */
	public String readTextFileFromRawResource(int resourceId) {
		if (mApp == null)
			return null;
		String szData = null;
		try {
			InputStream is = mApp.getResources().openRawResource(resourceId);
			// available() is used as the full resource length, so the buffer is sized to it and
			// each read goes on where the last one ended, until the buffer is full or the stream ends.
			byte btRaw[] = new byte[is.available()];
			if (btRaw.length > 0) {
				int readed = 0;
				for (int n; readed < btRaw.length && (n = is.read(btRaw, readed, btRaw.length - readed)) != -1; readed += n);
			}
			is.close();
			szData = new String(btRaw);
		} catch (Exception e) {
		}
		if (szData == null || szData.length() == 0)
			return null;
		return szData;
	}	
	public Boolean writeTextFileToLocal(String txt, String fileName) {
		// Encodes with the platform default charset; a null txt throws NullPointerException here.
		byte[] b = txt.getBytes();
		return writeFileToLocal(b, fileName);
	}
	
	public Boolean checkExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    return true;
		}
		return false;
	}
	
	public long getStorageSizeFromLocal() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getAbsolutePath());
	    // Both factors are widened to long before multiplying: 1,000,000 free blocks of 4096 bytes
	    // is 4,096,000,000, which overflows int.
	    return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	}

	public long getStorageSizeFromExternal() {
	    File path = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(path.getAbsolutePath());
	    return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();	    
	}
	
	/**
	 * Returns "" for a missing or empty file, and for any failure, including a charset name in en
	 * that is not supported. It decodes only the bytes that one read call returned.
	 */
	public String readTextFileFromLocalWithEncoding(String fileName, String en) {
		int size = getFileSizeInLocal(fileName);
		String szData = "";
		if (size > 0) {
			FileInputStream fis = null;
			byte[] buffer = null;
			try {
				buffer = new byte[size];
				fis = mApp.openFileInput(fileName);
				int readed = fis.read(buffer);
				szData = new String(buffer, 0, readed, en);
			} catch (Exception e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				buffer = null;
			}
		}
		return szData;		
	}	
	
	public byte[] readFileFromLocal(String fileName) {
		// The buffer is sized to the file length reported by getFileSizeInLocal.
		int size = getFileSizeInLocal(fileName);
		// Returns null for a missing or empty file, and after a failed read.
		if (size <= 0)
			return null;
		FileInputStream fis = null;
		byte[] buffer = null;		
		try {
			buffer = new byte[size];
			fis = mApp.openFileInput(fileName);
			fis.read(buffer);
		} catch (Exception e) {
			buffer = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
	
	/**
	 * Same as readTextFileFromLocalWithEncoding, but decodes with the platform default charset.
	 */
	public String readTextFileFromLocal(String fileName) {
		int size = getFileSizeInLocal(fileName);
		String szData = "";
		if (size > 0) {
			FileInputStream fis = null;
			byte[] buffer = null;
			try {
				buffer = new byte[size];
				fis = mApp.openFileInput(fileName);
				int readed = fis.read(buffer);
				szData = new String(buffer, 0, readed);
			} catch (Exception e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				buffer = null;
			}

		}
		return szData;
	}
	public String getMD5InExternal(String path, String fileName) {
		String ret = "";
		try {
			if (checkFileExistInExternal(path, fileName) == true) {
				String targetFileName = convertToExternalFilePath(path, fileName);
				FileInputStream fis = new FileInputStream(targetFileName);
				MessageDigest md = MessageDigest.getInstance("MD5");
				// The DigestInputStream feeds each byte it reads into md, so reading to the end
				// and discarding the buffer hashes the whole file.
				DigestInputStream dis = new DigestInputStream(fis, md);
				byte[] buffer = new byte[8192];
				while (dis.read(buffer) != -1);
				fis.close();
				byte[] result = md.digest();
				// BigInteger(1, ...) keeps the value positive, and %032x pads with zeros: a digest
				// starting with byte 0x0f yields "0f..." and not a 31-digit string.
				ret = String.format("%032x", new BigInteger(1, result));
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	public String getMD5InLocal(String fileName) {
		String ret = "";
		try {
			if (checkFileExistInLocal(fileName) == true) {
				String targetFileName = convertToLocalFilePath(fileName);
				FileInputStream fis = new FileInputStream(targetFileName);
				MessageDigest md = MessageDigest.getInstance("MD5");
				DigestInputStream dis = new DigestInputStream(fis, md);
				byte[] buffer = new byte[8192];
				while (dis.read(buffer) != -1);
				fis.close();
				byte[] result = md.digest();
				ret = String.format("%032x", new BigInteger(1, result));
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
