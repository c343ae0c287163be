/*
 * Shows message and input boxes as Android alert dialogs and reports the pressed button back
 * through native callbacks. showMsgBox and showMsgInputBox post a ShowMsgBox message to mHandler,
 * which builds the dialog in showInternal. Each button press or cancel posts a MsgBoxMessage, and
 * msgBoxMessageInternal turns it into a native call run through mQueueMessage. setActivity,
 * setQueueMessage and the reset/addBtn labels must be in place before a box is handled, and
 * mPrevData, shared by both show methods, drops a repeat request until the previous box is
 * answered.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.R;

public class SSGameMsgBox {
	
	enum Msg {
		ShowMsgBox,
		MsgBoxMessage,
	}
	
	public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage {
		
	}
	
	/**
	 * Both show requests and results pass through this Handler, so dialogs are built and results
	 * are dispatched on its looper's thread; msg.what carries a Msg ordinal, so senders and this
	 * switch depend on the enum's order.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Msg m = Msg.values()[msg.what];
			switch(m) {
			case ShowMsgBox:
				showInternal(msg.getData());
				break;
			case MsgBoxMessage:
				msgBoxMessageInternal(msg.getData());
				break;
			}
		}
	};
	
	private static Activity mAct = null;
	

	private static CommonGLQueueMessage mQueueMessage = null;
	private static int mTag = -1;
	/**
	 * Labels are kept in the order added, and showInternal maps index 0 to the positive button,
	 * then neutral or negative; only a size of one to three adds any buttons.
	 */
	private static ArrayList<String> mArrBtns = new ArrayList<String>();
	private static String mPrevData = "";
	
	
	public static void setActivity(Activity act) {
		mAct = act;
	}
	public static void setQueueMessage(CommonGLQueueMessage queue) {
		mQueueMessage = queue;
	}
	/**
	 * A new list is assigned rather than the old one cleared, so later addBtn calls start a fresh
	 * set of labels.
	 */
	public static void reset() {
		mArrBtns = new ArrayList<String>();
	}
	public static void addBtn(String local) {
		mArrBtns.add(local);
	}
	/**
	 * mQueueMessage must be set before any result arrives, or this call fails.
	 */
	public static void msgBoxMessageInternal(final Bundle b) {
		mQueueMessage.run(new Runnable() {

			@Override
			public void run() {
				// Only "inputbox" results go to the input callback, carrying the typed text, or ""
				// when cancelled; any other type goes to the plain callback.
				if (b.getString("type").equals("inputbox"))
					onSSGameMsgInputBoxResult(b.getInt("tag"), b.getInt("idx"), b.getString("input"));
				else
					onSSGameMsgBoxResult(b.getInt("tag"), b.getInt("idx"));
				// Clearing the key after the answer lets an identical box be shown again.
				mPrevData = "";
			}
		    	
		});
	}
	
	
	
	// 메시지 박스
	public static void showInternal(Bundle b) {
		String title = b.getString("title");
		String msg = b.getString("msg");
		final String type = b.getString("type");
		final int tag = b.getInt("tag");
		AlertDialog.Builder dlg = new AlertDialog.Builder(mAct)
		.setTitle(title)
		.setMessage(msg);
		
		EditText inputEditText = null;
		// Only input boxes get an EditText; edInputBox stays null otherwise, which tells each
		// listener whether to add "input".
		if (type.equals("inputbox")) {
			LayoutInflater li = (LayoutInflater)mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = li.inflate(R.layout.msginputbox, null);
			dlg.setView(promptsView);
			inputEditText = promptsView.findViewById(R.id.editTextDialogUserInput);
		}
		final EditText edInputBox = inputEditText;
		
		// 아무 버튼도 누르지 않고 돌아온 경우, 아래 Btn Click 루틴을 그대로 태우기로 한다.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Message m = new Message();
				m.what = Msg.MsgBoxMessage.ordinal();
				Bundle b = new Bundle();
				// Cancel reports index 99, outside the 0 to 2 button range, so a caller can tell
				// it apart from a button press.
				b.putInt("idx", 99);
				
				b.putString("type", type);
				b.putInt("tag", tag);
				if (edInputBox != null)
					b.putString("input", "");
				  
				m.setData(b);
				mHandler.sendMessage(m);
			}
		});
		
		final ArrayList<String> arrBtns = mArrBtns;
		// The labels are read when the dialog is built, not when the show was requested. With one
		// button the dialog is not cancelable, so the cancel path only applies to other counts;
		// zero or more than three labels give a dialog with no buttons.
		if (arrBtns.size() == 1) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message m = new Message();
					m.what = Msg.MsgBoxMessage.ordinal();
					Bundle b = new Bundle();
					
					b.putString("type", type);
					b.putInt("tag", tag);
					b.putInt("idx", 0);
					if (edInputBox != null)
						b.putString("input", edInputBox.getText().toString());
					
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			dlg.setPositiveButton(arrBtns.get(0), l);
			dlg.setCancelable(false);
		}
		else if (arrBtns.size() == 2) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message m = new Message();
					m.what = Msg.MsgBoxMessage.ordinal();
					Bundle b = new Bundle();
					
					b.putString("type", type);
					b.putInt("tag", tag);
					// The buttons are mapped back to the order in which addBtn was called.
					if (which == DialogInterface.BUTTON_POSITIVE)
						b.putInt("idx", 0);
					else if (which == DialogInterface.BUTTON_NEGATIVE)
						b.putInt("idx", 1);
					if (edInputBox != null)
						b.putString("input", edInputBox.getText().toString());
					
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			dlg.setPositiveButton(arrBtns.get(0), l);
			dlg.setNegativeButton(arrBtns.get(1), l);
		}
		else if (arrBtns.size() == 3) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message m = new Message();
					m.what = Msg.MsgBoxMessage.ordinal();
					Bundle b = new Bundle();
					
					b.putString("type", type);
					b.putInt("tag", tag);
					// With three buttons, positive maps to 0, neutral to 1 and negative to 2,
					// matching the addBtn order.
					if (which == DialogInterface.BUTTON_POSITIVE)
						b.putInt("idx", 0);
					else if (which == DialogInterface.BUTTON_NEUTRAL)
						b.putInt("idx", 1);
					else if (which == DialogInterface.BUTTON_NEGATIVE)
						b.putInt("idx", 2);
					if (edInputBox != null)
						b.putString("input", edInputBox.getText().toString());
					
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			dlg.setPositiveButton(arrBtns.get(0), l);
			dlg.setNeutralButton(arrBtns.get(1), l);
			dlg.setNegativeButton(arrBtns.get(2), l);
		}
		dlg.show();

	}
	
	public static void showMsgBox(String title, String msg, int tag) {
		String prevData = mPrevData;
		// Example: showMsgBox("Exit", "Quit?", 3) stores "Exit_Quit?_3", and an identical call,
		// compared ignoring case, is dropped until that box is answered; input boxes build the
		// same key, so the two kinds suppress each other.
		mPrevData = String.format("%s_%s_%d", title, msg, tag);
		
		if (!mPrevData.equalsIgnoreCase(prevData)) {
			// The tag travels with the box, so each answer reports its own box's tag, even when a
			// second box is shown before the first is answered.
			mTag = tag;
			
			Message m = new Message();
			m.what = Msg.ShowMsgBox.ordinal();
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putString("msg", msg);
			b.putString("type", "msgbox");
			b.putInt("tag", mTag);
			m.setData(b);
			mHandler.sendMessage(m);
		}
		
	}
	public static void showMsgInputBox(String title, String msg, int tag) {
		String prevData = mPrevData;
		mPrevData = String.format("%s_%s_%d", title, msg, tag);
		
		// 메시지 두번 나오지 않게 하도록. 
		
		if (!mPrevData.equalsIgnoreCase(prevData)) {
			mTag = tag;
			
			Message m = new Message();
			m.what = Msg.ShowMsgBox.ordinal();
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putString("msg", msg);
			b.putString("type", "inputbox");
			b.putInt("tag", mTag);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Both callbacks are called only from the runnable that msgBoxMessageInternal hands to
	 * mQueueMessage.
	 */
	public static native void onSSGameMsgBoxResult(int tag, int buttonIdx);
	public static native void onSSGameMsgInputBoxResult(int tag, int buttonIdx, String input);

	
	
}
