/*
 * Connects a native game layer to the SSApi server client. Each public static method starts an
 * asynchronous SSApi request, and its listener wraps the result in a Runnable handed to
 * mQueueMessage, which calls the matching native on... method. setActivity and setQueueMessage
 * must be called before any request: every request goes through SSApi.inst(), which setActivity
 * gives the application, and every listener dereferences mQueueMessage. Object results become
 * strings, with null turned into "{}". Successful meta reads are cached encrypted in mInfo or
 * mKakaoInfo through setEncryptVal, and read back through getDecryptVal.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiConnectKakaoSendPaymentListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailGetListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailSetListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventApplyListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventListListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerClearMetaListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerGetMetaListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerRegisterListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaExtensionListener;
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaListener;
import kr.co.sysavan.ssutils.SSUtils;

import org.json.JSONObject;

public class SSGameIServiceAPI {


	/**
	 * Used only to hand its application to SSApi; passing null to setActivity throws a
	 * NullPointerException at getApplication.
	 */
	private static Activity mAct = null;
	/**
	 * The same seed is passed to SimpleCrypto for both encrypt and decrypt, so a cached value
	 * decodes only with the seed it was stored under.
	 */
	private static String mDefaultSeed = "taraisnotmoonsam";
	
	/**
	 * Every listener calls run on this, so a response that arrives before setQueueMessage has been
	 * called throws a NullPointerException.
	 */
	static CommonGLQueueMessage mQueueMessage = null;
	
	/**
	 * Adds no members to CommonGLQueueMessage, so any implementation of either type can be passed
	 * to setQueueMessage.
	 */
	public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage { }
	
	public static void setActivity(Activity act) {
		mAct = act;
		SSApi.inst().setApplication(mAct.getApplication());
	}
	
	public static void setQueueMessage(final CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	
	/**
	 * Only checks that SSApi holds a non-empty private key; no server round trip is made.
	 */
	public static boolean isLoggedIn() {
		return SSUtils.isEmptyString(SSApi.inst().getPrivateKey()) == false;
	}

	// Local caches of fetched meta values, kept encrypted with mDefaultSeed
	static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();
	static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();
	
	/**
	 * If encryption throws, the trace is printed and k is still stored, with an empty string,
	 * replacing any earlier entry for k.
	 */
	public static void setEncryptVal(String k, String v, Hashtable<String, Object> info) {
		String eValue = "";
		try {
			eValue = SimpleCrypto.encrypt(mDefaultSeed, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.put(k, eValue);
	}
	
	/**
	 * Returns an empty string both for a missing key and for a failed decryption, so callers
	 * cannot tell the two apart.
	 */
	public static String getDecryptVal(String k, Hashtable<String, Object> info) {
		Object obj = info.get(k);
		String ret = "";
		if(obj != null) {
			String eValue = obj.toString();
			try {
				ret = SimpleCrypto.decrypt(mDefaultSeed, eValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	
	
	
	
	
	public static void playerLogout() {
		SSApi.inst().playerLogout();
	}

	/**
	 * The three register methods work the same way: succ and isNew are passed unchanged to their
	 * own native callback, and nothing is cached.
	 */
	public static void playerRegisterToFacebook(String realm, String userId, String accToken, String clientId) {					
		SSApi.inst().playerRegisterToFacebook(realm, userId, accToken, clientId, new OnSSApiPlayerRegisterListener() {
			@Override
			public void onSSApiPlayerRegistered(final boolean succ, final boolean isNew) {
				mQueueMessage.run(new Runnable() {
					public void run() {
						onPlayerRegisterToFacebook(succ, isNew);
					}
				});
			}
		});
	}

	public static void playerRegisterToKakao(String realm, String userId, String accToken, String clientId, String sdkVer) {
		SSApi.inst().playerRegisterToKakao(realm, userId, accToken, clientId, sdkVer, new OnSSApiPlayerRegisterListener() {
			@Override
			public void onSSApiPlayerRegistered(final boolean succ, final boolean isNew) {
				mQueueMessage.run(new Runnable() {
					public void run() {
						onPlayerRegisterToKakao(succ, isNew);
					}
				});
			}
		});
	}


	public static void playerRegisterToRealm(String realm) {
		SSApi.inst().playerRegister(realm, new OnSSApiPlayerRegisterListener() {
			@Override
			public void onSSApiPlayerRegistered(final boolean succ, final boolean isNew) {
				mQueueMessage.run(new Runnable() {
					public void run() {
						onPlayerRegisterToRealm(succ, isNew);
					}
				});
			}
		});
	}

	public static native void onPlayerRegisterToFacebook(boolean succ, boolean isNew);

	public static native void onPlayerRegisterToKakao(boolean succ, boolean isNew);

	public static native void onPlayerRegisterToRealm(boolean succ, boolean isNew);

	/**
	 * Reads only mInfo, which playerGetMetaByKey and playerSetMetaExtensionByKey fill on success;
	 * it returns an empty string for keys never fetched or removed by clearLocalMeta.
	 */
	public static String playerGetLocalMetaByKey(String key) {
		return getDecryptVal(key, mInfo);
	}

	/**
	 * Empties only mInfo; entries in mKakaoInfo stay.
	 */
	public static void clearLocalMeta() {
		mInfo.clear();
	}

    public static void playerGetMetaByKey(final String key) {
        SSApi.inst().playerGetMeta(key, new OnSSApiPlayerGetMetaListener() {
            @Override
            public void onSSApiPlayerGetMeta(final boolean succ, final Object obj) {

            	// Replacing null with "{}" means the native side always receives a non-null
            	// string.
            	final String json;
            	if(obj != null) {
            		json = obj.toString();
            	}
            	else {
            		json = "{}";
            	}
            			
            	mQueueMessage.run(new Runnable() {
                    public void run() {
                    	// Only a success overwrites the cache, so after a failed fetch the
                    	// previously cached value for key is still returned locally.
                    	if(succ) {
                    		setEncryptVal(key, json, mInfo);
                    	}
                        onPlayerGetMetaByKey(succ, json);
                    }
                });
            }
        });
    }
    
    public native static void onPlayerGetMetaByKey(boolean succ, String value);

    /**
     * Does not touch mInfo, so playerGetLocalMetaByKey keeps returning the last fetched value
     * until a get or an extension call refreshes it.
     */
    public static void playerSetMetaByKey(String key, String val) {
        SSApi.inst().playerSetMeta(key, val, new OnSSApiPlayerSetMetaListener() {


            @Override
            public void onSSApiPlayerSetMeta(final boolean succ) {
            	mQueueMessage.run(new Runnable() {
                    public void run() {
                        onPlayerSetMetaByKey(succ);
                    }
                });
            }
        });
    }
	public native static void onPlayerSetMetaByKey(boolean succ);

	public static void playerSetMetaExtensionByKey(String key, String val, String tag, final String getKey, String oper) {
		SSApi.inst().playerSetMetaExtension(key, val, tag, getKey, oper, new OnSSApiPlayerSetMetaExtensionListener() {
			@Override
			public void onSSApiPlayerSetMetaExtension(final boolean succ, final Object obj, final String tag) {

            	final String json;
            	if(obj != null) {
            		json = obj.toString();
            	}
            	else {
            		json = "{}";
            	}
            	
            	mQueueMessage.run(new Runnable() {
                    public void run() {
                    	if(succ) {
                    		// The result is cached under the key SSApi read back: getKey, or key
                    		// when getKey is empty, so the value written and the value cached can
                    		// be different entries.
                    		setEncryptVal(SSUtils.isEmptyString(getKey) ? key : getKey, json, mInfo);
                    	}
						onPlayerSetMetaExtensionByKey(succ, json, tag);
                    }
                });
			}
		});
	}
    public native static void onPlayerSetMetaExtensionByKey(boolean succ, String json, String tag);


    /**
     * Clearing on the server leaves any cached copy of key in mInfo in place; clearLocalMeta is
     * the only way shown to drop it.
     */
    public static void playerClearMetaByKey(String key, String tag) {
        SSApi.inst().playerClearMeta(key, tag, new OnSSApiPlayerClearMetaListener() {
			@Override
			public void onSSApiPlayerClearMeta(final boolean succ, final String tag) {

            	mQueueMessage.run(new Runnable() {
                    public void run() {
						onPlayerClearMetaByKey(succ, tag);
                    }
                });
			}
        });
    }
    public native static void onPlayerClearMetaByKey(boolean succ, String tag);

    /**
     * Only the success flag comes back, and nothing is retried or cached.
     */
    public static void sendPaymentToKakao(String userId, String clientId, String platform, String os, String price, String currency, String contryIso) {
    	SSApi.inst().connectKakaoSendPayment(userId, clientId, platform, os, price, currency, contryIso, new OnSSApiConnectKakaoSendPaymentListener() {
			@Override
			public void onSSApiConnectkakaoSendPayment(final boolean succ) {
            	mQueueMessage.run(new Runnable() {
                    public void run() {
						onSendPaymentToKakao(succ);
                    }
                });
			}
    	});

    }
	public native static void onSendPaymentToKakao(boolean succ);
	
	/**
	 * Shared by both branches of counter. For example, s = {"value":5} with succ true gives
	 * onCounter(true, key, 5), "{}" gives (succ, key, 0), and a non-JSON body makes the
	 * constructor throw, giving (false, key, 0).
	 */
	private static void processCounter(final boolean succ, final String key, final Object obj) {
       	
		final String s;
		if(obj != null) {
			s = obj.toString();
		}
		else {
			s = "{}";
		}
		
		mQueueMessage.run(new Runnable() {
            public void run() {
           		// ok needs the server's succ and a payload that parses as a JSON object. A missing
           		// "value" field still counts as ok with count 0; otherwise ok false and count 0.
           		boolean ok = false;
        		int count = 0;
        		try {
        			count = (new JSONObject(s)).optInt("value", 0); 
        			ok = succ;
        		} catch (Exception e) {
        		}
      	
        		onCounter(ok, key, count);
            }
        });
		
	};

	public static native void onCounter(boolean succ, String key, int value);
	public static void counter(String key, boolean update) {
		
		if(update) {
			// With update true the counter is changed through counterDetailSet(key, 1, null, null)
			// and the response holds the resulting value; otherwise counterDetailGet only reads
			// it.
			SSApi.inst().counterDetailSet(key, 1, null, null, new OnSSApiCounterDetailSetListener() {				
				@Override
				public void onSSApiCounterDetailSet(boolean succ, String key, Object obj) {
					// key here is the listener's parameter, which shadows the method argument, so
					// onCounter receives the key SSApi reports rather than the one requested.
					processCounter(succ, key, obj);					
				}
				
			});
		}
		else {
			SSApi.inst().counterDetailGet(key, new OnSSApiCounterDetailGetListener() {				
				@Override
				public void onSSApiCounterDetailGet(boolean succ, String key, Object obj) {
					processCounter(succ, key, obj);
				}
			});
		}
	}

	
	public static void playerGetMetaByFacebookId(String userId, String clientId, String key, String tag) {
        // The copy is final so the callback can capture it. Results are cached in mKakaoInfo, not
        // mInfo, so playerGetLocalMetaByKey never returns them.
        final String fKey = key;
		SSApi.inst().playerGetMetaByFacebookId(userId, clientId, key, tag, new SSApi.OnSSApiPlayerGetMetaByConnectIdListener() {
			@Override
			public void onSSApiPlayerGetMetaByConnectId(final boolean succ, final Object obj, final String tag) {
            
            	final String json;
            	if(obj != null) {
            		json = obj.toString();
            	}
            	else {
            		json = "{}";
            	}
            	
            	mQueueMessage.run(new Runnable() {
                    public void run() {
                    	if(succ) {
                    		// This lookup and playerGetMetaByKakaoId both write mKakaoInfo under
                    		// the bare key, so whichever succeeds last replaces the other's entry.
                    		setEncryptVal(fKey, json, mKakaoInfo);
                    	}
						// tag is the value SSApi passes back, which lets the native side match
						// this response to its request.
						onPlayerGetMetaByFacebookId(succ, json, tag);
                    }
                });
			}
		});
	}

    public native static void onPlayerGetMetaByFacebookId(boolean succ, String json, String tag);

	public static void playerGetMetaByKakaoId(String userId, String clientId, String key, String tag) {
        final String fKey = key;
		SSApi.inst().playerGetMetaByKakaoId(userId, clientId, key, tag, new SSApi.OnSSApiPlayerGetMetaByConnectIdListener() {
			@Override
			public void onSSApiPlayerGetMetaByConnectId(final boolean succ, final Object obj, final String tag) {
            
            	final String json;
            	if(obj != null) {
            		json = obj.toString();
            	}
            	else {
            		json = "{}";
            	}
            	
            	mQueueMessage.run(new Runnable() {
                    public void run() {
                    	if(succ) {
                    		setEncryptVal(fKey, json, mKakaoInfo);
                    	}                    	
						onPlayerGetMetaByKakaoId(succ, json, tag);
                    }
                });									
			}
		});
	}

    public native static void onPlayerGetMetaByKakaoId(boolean succ, String json, String tag);

	public native static void onEventList(boolean succ, String json);
	/**
	 * The JSON is forwarded as received and not cached; showAll is passed straight to SSApi.
	 */
	public static void eventList(boolean showAll) {
		SSApi.inst().eventList(showAll, new OnSSApiEventListListener() {			
			@Override
			public void onSSApiEventList(final boolean succ, final Object obj) {
            
            	final String json;
            	if(obj != null) {
            		json = obj.toString();
            	}
            	else {
            		json = "{}";
            	}

            	mQueueMessage.run(new Runnable() {
                    public void run() {
						onEventList(succ, json);
                    }
                });				
			}
		});
	}

	public native static void onEventApply(boolean succ, int eventId, int rewardCount);
	/**
	 * eventId is final so the callback can pass the requested id back alongside the server's
	 * count, because the listener itself receives only succ and count.
	 */
	public static void eventApply(final int eventId) {
		SSApi.inst().eventApplyByEventId(eventId, new OnSSApiEventApplyListener() {
			@Override
			public void onSSApiEventApplied(final boolean succ, final int count) {

            	mQueueMessage.run(new Runnable() {
                    public void run() {
						onEventApply(succ, eventId, count);
                    }
                });				
			}
		});	
	}				


}
