package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameMsgBoxTest.NativeMsgBox.class)
public class SSGameMsgBoxTest {
    static final List<String> results = new ArrayList<String>();

    /** Stands for the game's native code: records each result it is handed. */
    @Implements(SSGameMsgBox.class)
    public static class NativeMsgBox {
        @Implementation
        protected static void onSSGameMsgBoxResult(int tag, int buttonIdx) {
            results.add(tag + ":" + buttonIdx);
        }

        @Implementation
        protected static void onSSGameMsgInputBoxResult(int tag, int buttonIdx, String input) {
            results.add(tag + ":" + buttonIdx + ":" + input);
        }
    }

    @Before
    public void setUp() {
        results.clear();
        // As GameActivity.initGameLibs sets it up; the queue stands for the GL thread.
        SSGameMsgBox.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
            @Override
            public void run(Runnable r) {
                r.run();
            }
        });
    }

    private AlertDialog show(boolean input, int tag, String... buttons) {
        SSGameMsgBox.reset();
        for (String b : buttons) {
            SSGameMsgBox.addBtn(b);
        }
        if (input) {
            SSGameMsgBox.showMsgInputBox("Name", "Who are you?", tag);
        } else {
            SSGameMsgBox.showMsgBox("Quit", "Leave the game?", tag);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void twoButtonBoxShowsTextAndReportsTheSecondButton() {
        AlertDialog dlg = show(false, 7, "Yes", "No");
        ShadowAlertDialog shadow = shadowOf(dlg);
        assertEquals("Quit", shadow.getTitle().toString());
        assertEquals("Leave the game?", shadow.getMessage().toString());
        assertEquals("No", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7:1]", results.toString());
    }

    @Test
    public void inputBoxReturnsTheTypedTextAndCancelReports99() {
        AlertDialog dlg = show(true, 3, "OK");
        EditText et = (EditText) dlg.findViewById(kr.co.sysavan.ssgamelib.R.id.editTextDialogUserInput);
        et.setText("zed");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        show(false, 4, "Yes", "No").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3:0:zed, 4:99]", results.toString());
    }
}
