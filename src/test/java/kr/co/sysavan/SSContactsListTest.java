package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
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
        /**
         * Columns are _id, display_name and has_phone_number. The list is static and mutable, so
         * rows added later stay for the rest of the run.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(
                new Object[]{"1", "Zed", "1"}, new Object[]{"2", "가영", "1"}));
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            String path = uri.getPath();
            // Contacts queries hit /contacts; phone and email lookups come through other paths and
            // get the single data1 column below.
            if (path.startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                for (Object[] row : rows) c.addRow(row);
                return c;
            }
            boolean phone = path.contains("phones");
            MatrixCursor c = new MatrixCursor(new String[]{"data1"}); // Phone.NUMBER, Email.DATA
            // The contact id is taken as the digits of the selection, e.g. "contact_id = 2" gives
            // "2".
            String id = sel.replaceAll("\\D", "");
            // Contact 2 has a Korean mobile number; contact 1 has a foreign number and the only
            // email.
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
        // Registered under the contacts authority, so the loader's ContentResolver queries reach
        // this provider.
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
        // 가영 sorts before Zed, so the order is not by raw code point (Z is U+005A, 가 is U+AC00).
        // Dashes are stripped from the mobile number: 010-1234-5678 becomes 01012345678.
        assertEquals("[2 가영 Zed/zed@mail.example 1 01012345678]", got.toString());

        // Two contacts without a display name are added; a forced refresh lists all four, while the
        // lists handed out before stay as they were.
        final List<Object> first = new ArrayList<Object>();
        SSContactsList.inst().loadListAsync(new SSContactsList.ListLoadListener() {
            @Override
            public void onLoadComplete(Hashtable<String, SSContactsList.ContactItem> dict,
                    ArrayList<SSContactsList.ContactItem> byName, ArrayList<SSContactsList.ContactItem> koreanMobile) {
                first.add(dict); first.add(byName); first.add(koreanMobile);
            }
            @Override
            public void onError(String err) { first.add(err); }
        }, false);
        // A null name and an empty name, neither with a phone number.
        Contacts.rows.add(new Object[]{"3", null, "0"});
        Contacts.rows.add(new Object[]{"4", "", "0"});
        got.clear();
        SSContactsList.inst().loadListAsync(new SSContactsList.ListLoadListener() {
            @Override
            public void onLoadComplete(Hashtable<String, SSContactsList.ContactItem> dict,
                    ArrayList<SSContactsList.ContactItem> byName, ArrayList<SSContactsList.ContactItem> koreanMobile) {
                got.add(dict.size() + " " + byName.size() + " " + byName.get(0).name + " " + byName.get(3).name + " " + koreanMobile.size());
            }
            @Override
            public void onError(String err) { got.add(err); }
        }, true);
        GameRun.waitFor(() -> !got.isEmpty());
        // Both nameless contacts are listed and sit at indexes 1 and 2, between 가영 and Zed. They
        // add no Korean mobile.
        assertEquals("[4 4 가영 Zed 1]", got.toString());
        assertEquals(2, ((Hashtable<?, ?>) first.get(0)).size());
        assertEquals(2, ((ArrayList<?>) first.get(1)).size());
        assertEquals(1, ((ArrayList<?>) first.get(2)).size());
    }
}
