package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSGamePropertyTest {

    @Test
    public void encryptedSettingsRoundTripAndHideKeysAndValues() {
        Application app = RuntimeEnvironment.getApplication();
        // As GameActivity.initGameLibs sets it up.
        SSGameProperty.setApplication(app);
        // Set before any write, so all four values below are stored encrypted.
        SSGameProperty.setEncryptMode(true);

        SSGameProperty.setString("player_name", "zombie-hunter");
        SSGameProperty.setInt("best_score", 4200);
        SSGameProperty.setBool("sound_on", true);
        SSGameProperty.setDouble("volume", 0.75);

        assertEquals("zombie-hunter", SSGameProperty.getString("player_name", "none"));
        // A null default does not hide a stored value.
        assertEquals("zombie-hunter", SSGameProperty.getString("player_name", null));
        assertEquals(4200, SSGameProperty.getInt("best_score", 0));
        assertTrue(SSGameProperty.getBool("sound_on", false));
        assertEquals(0.75, SSGameProperty.getDouble("volume", 0), 0);
        assertEquals("none", SSGameProperty.getString("never_set", "none"));
        assertEquals(7, SSGameProperty.getInt("never_set_int", 7));

        SharedPreferences prefs = app.getSharedPreferences("SSPreferrence", Context.MODE_PRIVATE);
        // One stored entry per setting, four in all.
        assertEquals(4, prefs.getAll().size());
        for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String all = e.getKey() + "=" + e.getValue();
            // Neither the keys nor the values, including the formatted numbers, may appear as
            // plain text in any entry.
            for (String plain : new String[]{"player_name", "zombie-hunter", "best_score", "4200", "sound_on", "volume", "0.75"}) {
                assertFalse(all + " holds " + plain, all.contains(plain));
            }
        }
    }
}
