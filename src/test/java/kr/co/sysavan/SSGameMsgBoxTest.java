package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameMsgBoxTest.NativeMsgBox.class)
public class SSGameMsgBoxTest {
    /**
     * Static so the shadow can reach it. setUp clears it for each test.
     */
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
    public void setUp() throws Exception {
        results.clear();
        GameRun.start();
    }

    private AlertDialog show(boolean input, int tag, String... buttons) {
        // Reset clears the buttons of the previous box, so each box shows only the buttons given
        // here.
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
    public void twoButtonBoxShowsTextAndReportsTheSecondButton() throws Exception {
        AlertDialog dlg = show(false, 7, "Yes", "No");
        ShadowAlertDialog shadow = shadowOf(dlg);
        assertEquals("Quit", shadow.getTitle().toString());
        assertEquals("Leave the game?", shadow.getMessage().toString());
        // With two buttons the second sits on the negative button and is reported as index 1.
        assertEquals("No", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameRun.glIdle();
        // Results are "tag:button". Input boxes append ":text".
        assertEquals("[7:1]", results.toString());

        // A second box comes up before the first is answered: each answer keeps its own box's tag.
        AlertDialog first = show(false, 8, "Yes", "No");
        // The second box is opened before the first one is answered.
        AlertDialog second = show(true, 9, "OK");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.glIdle();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.glIdle();
        // The input box answered with nothing typed reports an empty text after "9:0:".
        assertEquals("[7:1, 8:0, 9:0:]", results.toString());
    }

    @Test
    public void inputBoxReturnsTheTypedTextAndCancelReports99() throws Exception {
        AlertDialog dlg = show(true, 3, "OK");
        EditText et = dlg.findViewById(kr.co.sysavan.ssgamelib.R.id.editTextDialogUserInput);
        et.setText("zed");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.glIdle();

        // Cancelling reports button index 99 instead of a button position.
        show(false, 4, "Yes", "No").cancel();
        GameRun.glIdle();
        assertEquals("[3:0:zed, 4:99]", results.toString());
    }
}
