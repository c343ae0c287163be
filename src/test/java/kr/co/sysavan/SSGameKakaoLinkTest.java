package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SSGameKakaoLinkTest {
    private Activity act;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // As GameActivity.initGameLibs sets it up.
        SSGameProperty.setApplication(app);
        SSGameProperty.setEncryptMode(true);
        SSGameKakaoLink.setActivity(act);

        // KakaoTalk and KakaoStory are installed; the APK's versionName comes from the manifest.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String uri : new String[]{"kakaolink://sendurl", "storylink://posting"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = "com.kakao.talk";
            ri.activityInfo.name = "Share";
            pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND, Uri.parse(uri)), ri);
        }
    }

    @Test
    public void appLinkCarriesTheAppDataThatTheLaunchReadsBack() throws Exception {
        SSGameKakaoLink.clearMetaDatas();
        SSGameKakaoLink.addMetaData("android", "phone", "market://details?id=zb", "kakaoclient://exec");
        SSGameKakaoLink.openAppLink("Zombie Bubble", "Play with me & win", "invite", "u42");

        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri u = sent.getData();
        assertEquals("kakaolink://sendurl", u.getScheme() + "://" + u.getHost());
        assertEquals("Play with me & win", u.getQueryParameter("msg"));
        assertEquals("Zombie Bubble", u.getQueryParameter("appname"));
        assertEquals(act.getPackageName(), u.getQueryParameter("appid"));
        assertEquals("1.0", u.getQueryParameter("appver"));
        assertEquals("http://link.kakao.com", u.getQueryParameter("url"));
        JSONObject meta = new JSONObject(u.getQueryParameter("metainfo")).getJSONArray("metainfo").getJSONObject(0);
        assertEquals("kakaoclient://exec?invite=u42", meta.getString("executeurl"));
        assertEquals("market://details?id=zb", meta.getString("installurl"));

        SSGameKakaoLink.checkAppLaunchData(meta.getString("executeurl"));
        assertEquals("u42", SSGameKakaoLink.getAppLaunchData());
    }

    @Test
    public void storyLinkCarriesThePostAndItsUrlInfo() throws Exception {
        SSGameKakaoLink.setStoryUrlInfo("Zombie Bubble", "Bubbles!", "http://img.example/a.png", "article");
        SSGameKakaoLink.openStoryLink("New record: 1200", "Zombie Bubble");

        Uri u = shadowOf(act).getNextStartedActivity().getData();
        assertEquals("storylink://posting", u.getScheme() + "://" + u.getHost());
        assertEquals("New record: 1200", u.getQueryParameter("post"));
        assertEquals("Zombie Bubble", u.getQueryParameter("appname"));
        JSONObject info = new JSONObject(u.getQueryParameter("urlinfo"));
        assertEquals("Bubbles!", info.getString("desc"));
        assertEquals(new JSONArray().put("http://img.example/a.png").toString(), info.getJSONArray("imageurl").toString());
    }
}
