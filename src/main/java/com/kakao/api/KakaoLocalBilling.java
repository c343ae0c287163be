/*
 * Runs carrier billing for Indonesian SIMs, either through server requests or through an SMS the
 * user sends. The SIM's MCC and MNC decide whether billing is offered; in test mode fixed
 * Indonesian values are used instead. Server requests go through KakaoBillingTaskManager.request
 * with isRetry false, and the SMS path opens an SMS app through an intent. The enableTest flag
 * switches both the codes and the SMS body prefix, so set it on the shared instance before calling
 * the other methods.
 */
package com.kakao.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.kakao.api.KakaoTask.HttpMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class KakaoLocalBilling {
	/**
	 * Created lazily by getInstance; the public constructor still allows separate instances, each
	 * with its own enableTest flag.
	 */
	private static KakaoLocalBilling instance = null;
	private static final String AM_CARRIER_BILLING_SMS_DEST = "2523";
	private static final String SMS_BODY = "sms_body";
	private static final String INDONESIA_MNC_INDOSAT = "01";
	public static final String INDONESIA_MCC = "510";
	private boolean enableTest;

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static KakaoLocalBilling getInstance() {
		if (instance == null) {
			synchronized (KakaoLocalBilling.class) {
				if (instance == null) {
					instance = new KakaoLocalBilling();
				}
			}
		}

		return instance;
	}

	public KakaoLocalBilling() {
		this.enableTest = false;
	}

	public void setEnableTest(boolean enableTest) {
		this.enableTest = enableTest;
	}

	public boolean isEnableTest() {
		return enableTest;
	}

	/**
	 * Returns true only when both codes were found and an availability request was queued. The
	 * server's answer arrives later through responseHandler, so true does not mean billing is
	 * available.
	 */
	public boolean checkEnableIndonesiaBilling(KakaoResponseHandler responseHandler) {
		Logger.getInstance().d("/indonesia/game/request_available_pay");

		boolean isEnableBilling = false;

		Context context = responseHandler.getContext();

		String mcc = getMCC(context);
		String mnc = getMNC(context);

		if (mcc != null && !mcc.isEmpty() && mnc != null && !mnc.isEmpty()) {
			ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mcc", mcc));
			paramList.add(new BasicNameValuePair("mnc", mnc));

			KakaoBillingTaskManager.request(HttpMethod.Post, UriManager.getKakaoIndonesiaBillingtUrl("request_available_pay"), responseHandler, paramList, false);
			isEnableBilling = true;
		}

		return isEnableBilling;
	}

	/**
	 * Queues a purchase only when the SIM's MCC is the Indonesian one; otherwise it only logs, and
	 * the handler gets no message at all. The item code is upper-cased and the quantity is always
	 * 1.
	 */
	public void purchaseItem(final KakaoResponseHandler responseHandler, final String userId, final String itemCode, final int prefixCarrierCode) {
		Context context = responseHandler.getContext();

		if (isIndonesiaCountryTelecom(context)) {
			Logger.getInstance().d("/indonesia/game/request_item_purchase");

			ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("service_user_id", userId));	// this is the app's user id.
			paramList.add(new BasicNameValuePair("external_item_code", itemCode.toUpperCase()));
			paramList.add(new BasicNameValuePair("qty", String.valueOf(1)));
			paramList.add(new BasicNameValuePair("client_id", KakaoTokenManager.getInstance().getClientId()));
			paramList.add(new BasicNameValuePair("carrier", String.valueOf(prefixCarrierCode)));
			paramList.add(new BasicNameValuePair("agent_version", "1.2.5g"));

			Logger.getInstance().d(paramList.toString());

			KakaoBillingTaskManager.request(HttpMethod.Post, UriManager.getKakaoIndonesiaBillingtUrl("request_item_purchase"), responseHandler, paramList, false);
		} else {
			Logger.getInstance().d("인도네시아 유심을 사용해주세요.");
		}
	}

	/**
	 * Test급 이므로 외부에서 호출하지 않도록 한다.
	 */
	public void test_saveItemPurchase(final KakaoResponseHandler responseHandler, final int payId, final String externalItemCode, final int amount, final int carrier) {
		// Sends fixed auth ticket and phone number values with quantity 1 and a UTC timestamp as
		// the transaction id.
		Logger.getInstance().d("/indonesia/game/save_item_purchase");

		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("auth_ticket", "YOUR_AUTH_TICKET"));
		paramList.add(new BasicNameValuePair("sim_phone_number", "6200000000000"));
		paramList.add(new BasicNameValuePair("external_item_code", externalItemCode.toUpperCase()));
		paramList.add(new BasicNameValuePair("qty", String.valueOf(1)));
		paramList.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		paramList.add(new BasicNameValuePair("pay_id", String.valueOf(payId)));
		paramList.add(new BasicNameValuePair("transaction_id", getTransactionId()));
		paramList.add(new BasicNameValuePair("carrier", String.valueOf(carrier)));

		Logger.getInstance().d(paramList.toString());

		KakaoBillingTaskManager.request(HttpMethod.Post, UriManager.getKakaoIndonesiaBillingtUrl("save_item_purchase"), responseHandler, paramList, false);
	}

	/**
	 * Returns true once the SMS intent has been launched for an Indonesian SIM; it does not report
	 * whether the user actually sent the message.
	 */
	public boolean tryIndonesiaSmsBilling(Context context, String itemCode, String externalItemCode, float amount, int qty) {
		boolean isSuccess = false;

		if (isIndonesiaCountryTelecom(context)) {
			sendSms(context, itemCode, externalItemCode.toUpperCase(), amount, qty);
			isSuccess = true;

		} else {
			Logger.getInstance().d("인도네시아 유심을 사용해주세요.");
		}

		return isSuccess;
	}

	/**
	 * 메시지 보내기.
	 *
	 * @param itemCode this is the app's user id.
	 * @param externalItemCode item code
	 * @param amount price
	 */
	private void sendSms(Context context, String itemCode, String externalItemCode, float amount, int quantity) {
		/**
		 * <pre>
		 *  서비스에 맞는 SMS App을 선택할 수 있도록 함
		 *  -whitelist 와 blacklist에 값이 없을 경우 모두 불러오게 됨.
		 *  -blacklist에 없고 whitelist에 있는 인텐트의 경우 message form을 채워놓고 기본 SMS App 으로 보냄.
		 * </pre>
		 */
		String whitelist[] = { "com.android.mms", "com.lge.message" };
		// Whitelisted apps get the prefilled intent directly, blacklisted ones are left out of the
		// chooser, and any other app that handles sms: becomes a chooser entry.
		String blacklist[] = { "jp.naver.line.android", "com.whatsapp", "com.facebook.orca", "com.skype.raider", "com.viber.voip" };

		Uri uri = Uri.parse("sms:" + AM_CARRIER_BILLING_SMS_DEST);

		//The recipient would be this so u don't need to set in your sms body
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		String body = null;
		// The body is comma-separated: itemCode, client id, external item code, amount with two
		// decimals, then quantity; test mode adds a marker in front. For example, amount 5000 and
		// quantity 1 end the body with 5000.00,1.
		if (enableTest) {
			body = String.format("#this-is-test#%s,%s,%s,%.2f,%d", itemCode, KakaoTokenManager.getInstance().getClientId(), externalItemCode, amount, quantity);
		} else {
			body = String.format("%s,%s,%s,%.2f,%d", itemCode, KakaoTokenManager.getInstance().getClientId(), externalItemCode, amount, quantity);
		}

		intent.putExtra(SMS_BODY, body);

		PackageManager pm = context.getPackageManager();

		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
		// implicit startActivity would consider.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		List<Intent> intents = new ArrayList<Intent>();
		for (ResolveInfo info : infos) {
			String packageName = info.activityInfo.packageName;

			// The first resolved app found on the whitelist ends the method. The original intent
			// is pinned to it and started with no chooser, and any apps already collected are
			// dropped.
			for (String app : whitelist) {
				if (app.equals(packageName)) {
					intent.setPackage(app);
					context.startActivity(intent);
					return;
				}
			}

			boolean found = false;
			for (String app : blacklist) {
				if (app.equals(packageName)) {
					found = true;
					break;
				}
			}

			if (found) {
				continue;
			}

			// cloneFilter copies action, data, type, categories and component but not extras, so
			// the body is put back on the clone below.
			Intent clone = intent.cloneFilter();
			clone.setPackage(packageName);
			intents.add(clone);

			clone.putExtra(SMS_BODY, body);
		}

		// The first candidate becomes the chooser's target and the rest are passed as extra
		// initial intents, so each non-blacklisted app appears once.
		Intent choose = Intent.createChooser(intents.remove(0), "Choose app for sending sms..");
		choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));

		context.startActivity(choose);
	}

	/**
	 * getSimOperator returns the MCC followed by the MNC. For example, "51001" gives MCC "510"
	 * here and MNC "01" in getMNC. A string of three characters or fewer gives null in both
	 * methods.
	 */
	private String getMCC(Context context) {
		String mcc = null;
		if (enableTest) {
			mcc = INDONESIA_MCC;
		} else {
			TelephonyManager telephoneyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telephoneyManager.getSimOperator();

			if (networkOperator.length() > 3) {
				mcc = networkOperator.substring(0, 3);
			}
		}
		return mcc;
	}

	private String getMNC(Context context) {
		String mnc = null;
		if (enableTest) {
			mnc = INDONESIA_MNC_INDOSAT;
		} else {
			TelephonyManager telephoneyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telephoneyManager.getSimOperator();

			if (networkOperator.length() > 3) {
				mnc = networkOperator.substring(3);
			}
		}
		return mnc;
	}

	/**
	 * 규격은 yyyyMMddHHmmssSSS로 하되 시간대는 UTC를 사용한다.
	 */
	private String getTransactionId() {
		// Millisecond precision gives 17 digits; two calls in the same millisecond yield the same
		// id.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * Only the MCC is compared, so a SIM from any Indonesian carrier passes, whatever its MNC.
	 */
	private boolean isIndonesiaCountryTelecom(Context context) {
		final String mcc = getMCC(context);
		return mcc != null && mcc.equals(INDONESIA_MCC);
	}
}
