/*
 * Loads every device contact with its phone numbers and e-mail addresses in a background AsyncTask
 * and caches three results in shared fields: a table keyed by contact id, a name-sorted list, and
 * a name-sorted list of contacts whose first number looks like a Korean mobile. inst() creates the
 * single instance and starts the load at once. loadListAsync() registers the one listener, which
 * gets the results immediately after a finished load or later from the task's completion callback.
 * mStatus moves from NotStart to MakingList to Done, and returns to NotStart only on a forced
 * refresh.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Contact cache loaded once per instance by a background task; each load fills new lists, which
 * every listener then shares.
 */
public class SSContactsList {
	/**
	 * One contact as read by the task; phoneNumber and email hold the first entries of
	 * phoneNumbers and emails, and stay null when those lists are empty.
	 */
	public class ContactItem
	{
		public ArrayList <String> phoneNumbers = new ArrayList <String> ();
		public ArrayList <String> emails = new ArrayList <String> ();
		public String id; 
		public String name;
		public String group;
		public String phoneNumber;
		public String email;
	}
	
	enum Status { NotStart, MakingList, Done };
	
	private static SSContactsList mInst = null; 
	/**
	 * The first call starts loading before any listener exists; the finished result is kept and
	 * handed over when loadListAsync() is called later.
	 */
	public static SSContactsList inst()
	{
		if ( null == mInst )
		{
			mInst = new SSContactsList();
			mInst.prepare();
		}
		
		return mInst;
	}
	
	public interface TaskListener{
		void onLoadComplete();
	}
	
	public interface ListLoadListener {
		void onLoadComplete(Hashtable <String, ContactItem> dictContact
				, ArrayList<ContactItem> listContact
				, ArrayList<ContactItem> listContactKoreanMobilePhone);
		void onError(String err);
	}
	/**
	 * Names are compared with String.compareTo, in UTF-16 code unit order, so Latin names sort
	 * before Hangul ones; makeKoreanStyleList reorders them afterwards.
	 */
	class ContactItemCompare implements Comparator <ContactItem> 
	{
		@Override
		public int compare(ContactItem lhs, ContactItem rhs) { 
			int ret =0;
			
			// A null on either side compares equal; a null name sorts as an empty one.
			if ( lhs == null || rhs == null )
				return ret;
			
			try
			{
				ret = (lhs.name != null ? lhs.name : "").compareTo(rhs.name != null ? rhs.name : "");
			}
			catch ( Exception ex )
			{
				
			}
			return ret;
		};
	}
	
	/**
	 * Results of the latest load, written on the worker thread and handed to the listener once the
	 * load completes; an empty ErrorReason means no error was recorded.
	 */
	private Hashtable <String,ContactItem> DictList = new Hashtable <String, ContactItem>();
	private ArrayList <ContactItem>ListSortedByName = new ArrayList <ContactItem>();
	private ArrayList <ContactItem>ListKoreanMobilePhoneSortedByName = new ArrayList <ContactItem>();
	private String ErrorReason = "";

	
	/**
	 * Example: the sorted names "", "Kim", "가나", "박" come out as "가나", "박", "", "Kim". The result
	 * is a new list and the argument is not changed.
	 */
	public ArrayList <ContactItem> makeKoreanStyleList ( ArrayList <ContactItem> l )
	{
		ArrayList <ContactItem> korean = new ArrayList <ContactItem>();
		ArrayList <ContactItem> notKorean = new ArrayList <ContactItem>();
		for ( ContactItem ci : l )
		{
			// Names whose first character is 0xAC00 ('가') or above go first, keeping their sorted order;
			// everything else, a null or empty name too, follows in its original order.
			if ( ci.name != null && ci.name.length() > 0 && ci.name.charAt(0) >= 0xAC00 )
				korean.add(ci);
			else
				notKorean.add(ci);
		}
		
		korean.addAll(notKorean);
		
		return korean;
	}
	
	private Status mStatus = Status.NotStart;

	private MakeListTask mTask = null;
	
	private ListLoadListener mListener = null;
	/**
	 * Only the latest listener is notified. A forced refresh restarts only a finished load, and a
	 * running load just notifies the new listener when it ends. A null listener does nothing, not
	 * even a reload. If an error was recorded, onError follows onLoadComplete, so the lists arrive
	 * first, possibly empty.
	 */
	public void loadListAsync ( ListLoadListener l, boolean bForceRefresh )
	{
		mListener = l;
		
		if ( mListener != null )
		{
			if ( bForceRefresh && mStatus == Status.Done )
				mStatus = Status.NotStart;
			
			if ( mStatus == Status.Done )
			{
				mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);
				
				if ( ErrorReason.length() > 0 )
					mListener.onError(ErrorReason);
			}
			else 
			if ( mStatus == Status.NotStart )
				prepare();
		}
		
	}
	
	/**
	 * Acts only from NotStart; MakingList is set before execute() so a second call cannot start
	 * another task. The callback reads mListener when the task ends, not when it starts.
	 */
	private void prepare()
	{
		if ( mStatus == Status.NotStart )
		{
			mStatus = Status.MakingList;
			
			mTask = new MakeListTask();
			mTask.setApp(SSUtils.getApp());
			
			mTask.setListener(new TaskListener() {
				
				@Override
				public void onLoadComplete() {
					
					mStatus = Status.Done;
					
					if ( null != mListener )
					{
						mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);
						if ( ErrorReason.length() > 0 )
							mListener.onError(ErrorReason);
					}
				}
			});
			
			mTask.execute();
		}
	}

	
	public class MakeListTask extends AsyncTask<Long, Long, Long>{
		
		private Application mApp = null;
		private TaskListener mListener = null;
		
		public void setApp ( Application app )
		{
			mApp = app;
		}
		
		public void setListener(TaskListener t){
			
			this.mListener=t;
		}
		
		private boolean isTrue(String s)
		{
			String normalized = s.trim().toLowerCase();
			
			// Accepts "true" in any case, or "1", after trimming; a null value throws here and
			// ends the load through the catch in doInBackground.
			return Boolean.parseBoolean(normalized) || normalized.equalsIgnoreCase("1");
		}
		
		private String filterPhoneNumberSpecialChar ( String s )
		{
			// Example: "010-1234-5678" becomes "01012345678" and "+82 10-1234-5678" becomes
			// "821012345678".
			return s.replaceAll("[^0-9]", "");
		}
		
		// 01X 또는 821X 로 시작하는 번호
		public boolean isKoreanMobilePhoneNumber ( String s )
		{
			// Examples: "01012345678" passes on its first three digits and "821012345678" on its
			// first four; "0212345678" fails both, and "010" alone fails because the length must
			// exceed 3.
			boolean ok = false;
			if ( s != null ) {
				final int s_len = s.length();
				if ( s_len > 3 ) {
					ok = s.substring(0, 3).matches("01[0-9]");
					if ( ok ) return ok;
				}
				if ( s_len > 4 ) {
					ok = s.substring(0, 4).matches("821[0-9]");
				}
			}
			return ok;
		}
		
		@Override
		protected void onPostExecute(Long result) {

			super.onPostExecute(result);

			if(mListener!=null){

				mListener.onLoadComplete();

			}
			
		}

		public String getErrorReason()
		{
			return ErrorReason;
		}
		
		/**
		 * Runs on a worker thread and writes the outer fields directly. An exception while reading
		 * contacts leaves DictList with the contacts read so far, both lists empty and the stack
		 * trace in ErrorReason.
		 */
		protected Long doInBackground(Long... params) {


			if ( mApp != null )
			{
				// Each load fills new lists, so the lists an earlier load handed out stay as they were.
				ErrorReason = "";
				boolean ok = false;
				DictList = new Hashtable <String, ContactItem>();
				ListSortedByName = new ArrayList <ContactItem>();
				ListKoreanMobilePhoneSortedByName = new ArrayList <ContactItem>();
				try
				{
					Cursor crs = mApp.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);

					if ( null != crs )
					{
						// Cancelling stops the loop early, but the contacts already read are still
						// sorted.
						while ( crs.moveToNext() && !isCancelled() )
						{
							ContactItem ci = new ContactItem();
							ci.id = crs.getString(crs.getColumnIndex(Contacts._ID));
							ci.name = crs.getString(crs.getColumnIndex(Phone.DISPLAY_NAME));

							// has_phone_number 존재시
							String hasPhone = crs.getString(crs.getColumnIndex("has_phone_number"));

							if ( isTrue(hasPhone) )
							{
								Cursor pCur = mApp.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + ci.id, null, null);

								if ( pCur != null )
								{
									while (pCur.moveToNext())
									{
										// 해당 사용자의 전화번호 목록을 불러옴
										String phoneNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
										// 현지화된 번호를 사용
										phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);

										if ( !PhoneNumberUtils.isEmergencyNumber(phoneNumber) )
										{
											// 특수문자를 제거한 전화번호
											phoneNumber = filterPhoneNumberSpecialChar(phoneNumber);
											ci.phoneNumbers.add(phoneNumber);
										}
									}

									pCur.close();
								}

								// Only this first kept number is tested later for the Korean
								// mobile list.
								if ( ci.phoneNumbers.size() > 0 )
									ci.phoneNumber = ci.phoneNumbers.get(0);
							}

							Cursor emailCur = mApp.getContentResolver().query(Email.CONTENT_URI, null,
									Email.CONTACT_ID + " = " + ci.id, null, null);
							
							if ( emailCur != null )
							{
								while (emailCur.moveToNext())
								{
									ci.emails.add(emailCur.getString(emailCur.getColumnIndex(Email.DATA)));
								}
								
								emailCur.close();
							}

							if ( ci.emails.size() > 0 )
								ci.email = ci.emails.get(0);

							// Keyed by contact id, so a repeated id replaces the earlier item.
							DictList.put(ci.id, ci);

						}

						crs.close();
					}
					
					ok = true;
				}
				catch ( Exception ex )
				{
					ErrorReason = SSUtils.makeStackTrace(ex);
				}
				
				//
				// 정렬
				//
				if ( ok )
				if ( DictList.size() > 0 )
				{
					ok = false;
					
					for ( ContactItem ci : DictList.values() )
					{
						ListSortedByName.add(ci);
						if ( this.isKoreanMobilePhoneNumber(ci.phoneNumber))
							ListKoreanMobilePhoneSortedByName.add(ci);
					}

					// Sorting runs only if setting this property did not throw; otherwise both
					// lists stay in hashtable order.
					try
					{
						// 기존 병합 정렬을 사용하도록 설정
						System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
						ok = true;
					}
					catch ( Exception ex )
					{
						ErrorReason = SSUtils.makeStackTrace(ex);
					}
					
					if ( ok )
					{
						ok = false;
						
						// Only IllegalArgumentException, which Collections.sort throws when a
						// comparator breaks its contract, is caught; if either sort fails, the
						// Korean grouping is skipped.
						try
						{
							Collections.sort(ListSortedByName, new ContactItemCompare());
							Collections.sort(ListKoreanMobilePhoneSortedByName, new ContactItemCompare());
							ok = true;
						}
						catch ( IllegalArgumentException ex )
						{
							ErrorReason = SSUtils.makeStackTrace(ex);
						}
						if ( ok )
						{
							//
							// 한국식 정렬
							//
							ListSortedByName = makeKoreanStyleList(ListSortedByName);
							ListKoreanMobilePhoneSortedByName = makeKoreanStyleList(ListKoreanMobilePhoneSortedByName);	
						}
						
					}
				}

			}

			return null;
		}
	}
	
	
}
