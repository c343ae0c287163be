package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kr.co.sysavan.ssutils.SSContactsList;
import kr.co.sysavan.ssutils.SSUtils;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSContactsListTest {
    /** The device's address book: two people, one with a Korean mobile number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                c.addRow(new Object[]{"1", "Zed", "1"});
                c.addRow(new Object[]{"2", "가영", "1"});
                return c;
            }
            boolean phone = path.contains("phones");
            MatrixCursor c = new MatrixCursor(new String[]{"data1"}); // Phone.NUMBER, Email.DATA
            String id = sel.replaceAll("\\D", "");
            if (phone) c.addRow(new Object[]{id.equals("2") ? "010-1234-5678" : "+1 555 0100"});
            else if (id.equals("1")) c.addRow(new Object[]{"zed@mail.example"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void loadsContactsSortedWithKoreanMobilesApart() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SSUtils.setApp(RuntimeEnvironment.getApplication());
        final List<String> got = new ArrayList<String>();
        SSContactsList.inst().loadListAsync(new SSContactsList.ListLoadListener() {
            @Override
            public void onLoadComplete(Hashtable<String, SSContactsList.ContactItem> dict,
                    ArrayList<SSContactsList.ContactItem> byName, ArrayList<SSContactsList.ContactItem> koreanMobile) {
                got.add(dict.size() + " " + byName.get(0).name + " " + byName.get(1).name + "/" + byName.get(1).email
                        + " " + koreanMobile.size() + " " + koreanMobile.get(0).phoneNumber);
            }
            @Override
            public void onError(String err) { got.add(err); }
        }, false);
        GameRun.waitFor(() -> !got.isEmpty());
        assertEquals("[2 가영 Zed/zed@mail.example 1 01012345678]", got.toString());
    }
}
