package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.cache.CacheClient;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.network.BandApiClient;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.option.SortingOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BandServer;

/** The SDK's public calls, as a game would make them, against the BAND stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BandManagerTest {
    /** Takes both listener kinds; the result a call delivered, or null while none came. */
    static class Result implements BandJsonListener, BandLoginListener {
        /**
         * Volatile because the SDK may call these from its worker threads while await polls on the
         * test thread.
         */
        volatile JSONObject ok, err;
        volatile boolean loggedIn;
        public void onSuccess(JSONObject r){ ok = r; }
        public void onError(JSONObject r){ err = r; }
        public void onSuccess(){ loggedIn = true; }
        public void onFail(JSONObject r){ err = r; }
        /**
         * A cancel is stored as an empty error, so done() turns true and the caller sees err set.
         */
        public void onCancel(){ err = new JSONObject(); }
        boolean done(){ return ok != null || err != null || loggedIn; }
    }

    BandServer server;
    BandManager bm;
    Activity activity;
    SSLSocketFactory defaultTls;

    @Before
    public void setUp() throws Exception {
        server = BandServer.start();
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
        server.addUser("U1", "Me", true, true);
        server.addUser("U2", "Friend", true, true);
        // U3 is the only user whose third flag is false. The tests expect it left out of
        // is_app_member listings and refused as a message target.
        server.addUser("U3", "Outsider", false, true);
        server.addUser("U9", "Stranger", true, true);
        // U1 is in B1 and B2 but not B3. U9 is only in B3, so its profile is never in U1's cache.
        server.addBand("B1", "Alpha", "U1", "U2", "U3");
        server.addBand("B2", "Beta", "U1", "U2");
        server.addBand("B3", "Gamma", "U9");
        // The BAND app is installed; its auth activity's result is played by the test.
        PackageInfo band = new PackageInfo();
        band.packageName = "com.nhn.android.band";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the BAND package installed, login starts its auth activity instead of another
        // route.
        shadowOf(activity.getPackageManager()).installPackage(band);
        bm = BandManager.getInstance();
        bm.init(activity.getApplicationContext(), "client-1", "secret-1");
    }

    @After
    public void tearDown(){
        // Both workers are stopped so none keeps running against this test's server after stop().
        bm.apiWorker.quit();
        bm.bandSyncWorker.quit();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        server.stop();
    }

    static void await(BooleanSupplier cond){
        // A 20-second limit for each wait.
        long end = System.currentTimeMillis() + 20000;
        while(!cond.getAsBoolean()){
            // Robolectric runs main-looper tasks only when idled, so callbacks posted there need
            // this on every round.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Runs whatever was posted in the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Result await(Result r){
        await(r::done);
        return r;
    }

    /** result_data of a success. */
    static JSONObject data(Result r) throws Exception {
        await(r);
        // The error's text is the assertion message, so a failure shows the server's answer.
        assertNull(String.valueOf(r.err), r.err);
        return r.ok.getJSONObject("result_data");
    }

    static List<String> keys(JSONArray list, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for(int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i).getString(key));
        return out;
    }

    /** Login as the user through the BAND app's answer, and wait for the first cache build. */
    Result login(String code){
        Result r = new Result();
        bm.login(activity, r);
        // bm.login starts the BAND auth activity for a result; the test reads that intent instead
        // of a real app answering.
        Intent auth = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.nhn.android.band.THIRDPARTY_AUTH", auth.getAction());
        assertEquals("client-1", auth.getStringExtra("client_id"));
        // Plays the BAND app's successful answer, carrying the code the server checks.
        bm.onActivityResult(BandConstants.REQUEST_AUTH, BandConstants.RESULT_AUTH_SUCCESS, new Intent().putExtra("code", code), r);
        return await(r);
    }

    void loginAsU1(){
        // Only a code from issueCode is accepted; "C-not-issued" gets 10400.
        assertTrue(login(server.issueCode("U1")).loggedIn);
        await(bm::isInitCacheComplete);
    }

    long calls(String path){
        return server.calls.stream().filter(c -> path.equals(c.get("path"))).count();
    }

    @Test
    public void afterLoginBandsAndMembersAreListedFromTheCache() throws Exception {
        assertFalse(bm.hasAccessToken());
        loginAsU1();
        assertTrue(bm.hasAccessToken());
        assertEquals("U1", bm.getUserKey());
        // Set just after the init-cache flag, once every band's members were saved.
        await(bm::isAllBandCached);
        // Server call count after the cache build; the lists below must not raise it.
        int apiCalls = server.calls.size();

        Result bands = new Result();
        bm.listBands(bands, new ListOption().setSorting(Domain.BAND, "band_key", SortingOrder.ASC));
        // B3 is absent because U1 is not in it.
        assertEquals(List.of("B1", "B2"), keys(data(bands).getJSONArray("bands"), "band_key"));

        // Filter and sort on the columns that band_members shares with bands and members.
        Result b1 = new Result();
        bm.listBandMembers(b1, new ListOption().addFilter(Domain.BAND, "band_key", "B1")
                .setSorting(Domain.MEMBER, "user_key", SortingOrder.DESC));
        JSONArray groups = data(b1).getJSONArray("members_of_bands");
        assertEquals(1, groups.length());
        assertEquals(List.of("U3", "U2", "U1"), keys(groups.getJSONObject(0).getJSONArray("members"), "user_key"));
        // total counts all three members of B1, the one filtered band.
        assertEquals(3, data(b1).getJSONObject("page_info").getInt("total"));

        Result friends = new Result();
        bm.listMembers(friends, new ListOption().addFilter(Domain.MEMBER, "is_app_member", true)
                .setSorting(Domain.MEMBER, "user_name", SortingOrder.ASC));
        // U3 is not an app member and U9 shares no band with U1. Ascending by name gives "Friend"
        // before "Me".
        assertEquals(List.of("Friend", "Me"), keys(data(friends).getJSONArray("members"), "name"));

        // CacheClient's own overload forwards no list option: every band, no page_info.
        Result all = new Result();
        new CacheClient(bm, bm.cache).listBandMembers(all);
        // Two groups: B1 and B2.
        assertEquals(2, data(all).getJSONArray("members_of_bands").length());
        assertFalse(data(all).has("page_info"));
        // The lists came from the cache, not from the server.
        assertEquals(apiCalls, server.calls.size());
    }

    @Test
    public void aLoginTheServerRefusesReportsFailure() throws Exception {
        Result r = login("C-not-issued");
        assertFalse(r.loggedIn);
        assertEquals(10400, r.err.getInt("result_code"));
        assertFalse(bm.hasAccessToken());
    }

    @Test
    public void ownProfileAndTokenCheckAndOtherUsersProfile() throws Exception {
        // Tokens that live 49.7 days and 5 minutes: the renewal check that getProfile queues leaves them be.
        server.tokenLifetime = 4295267;
        loginAsU1();
        Result me = new Result();
        bm.getProfile(me);
        assertEquals("Me", data(me).getString("name"));
        Result checked = new Result();
        // Handler messages on one looper run in order. Once this marker runs, the renewal check
        // getProfile queued before it has run.
        new Handler(bm.looper).post(() -> checked.loggedIn = true);
        await(checked);
        // Only the login's code exchange; no renewal happened.
        assertEquals(1, calls("/oauth2/token"));

        Result token = new Result();
        bm.getAccessToken(token);
        // The value the callback hands out must match the one read directly.
        assertEquals(bm.getAccessToken(), data(token).getString("access_token"));

        // U2 comes from the cache, U9 (in no band of U1) from the server.
        Result u2 = new Result(), u9 = new Result();
        bm.getProfile("U2", u2);
        bm.getProfile("U9", u9);
        assertEquals("Friend", data(u2).getString("name"));
        assertEquals("Stranger", data(u9).getString("name"));
        assertEquals(1, server.calls.stream().filter(c -> "U9".equals(c.get("user_key"))).count());
        assertEquals(0, server.calls.stream().filter(c -> "U2".equals(c.get("user_key"))).count());
    }

    @Test
    public void aGuildBandIsCreatedListedAndOpened() throws Exception {
        loginAsU1();
        Result created = new Result();
        bm.createGuildBand("Guild", created);
        JSONObject band = data(created);
        String key = band.getString("band_key");
        // The created band lacks band_id; the expected deep link below reads it from the server
        // instead.
        assertFalse(band.has("band_id"));

        Result guilds = new Result();
        bm.listBands(guilds, new ListOption().addFilter(Domain.BAND, "is_guild_band", true));
        JSONArray list = data(guilds).getJSONArray("bands");
        assertEquals(List.of(key), keys(list, "band_key"));
        assertEquals("Guild", list.getJSONObject(0).getString("name"));

        Result members = new Result();
        bm.listBandMembers(key, members);
        assertEquals(List.of("U1"), keys(data(members).getJSONArray("members_of_bands").getJSONObject(0).getJSONArray("members"), "user_key"));

        Result open = new Result();
        bm.moveToGuildBand(activity, key, open);
        data(open);
        assertEquals("bandapp://band/" + server.bands.get(key).getString("band_id"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        Result notGuild = new Result();
        bm.moveToGuildBand(activity, "B1", notGuild);
        // B1 is not a guild band, so no activity is opened and the error code comes back.
        assertEquals(BandConstants.ResultCode.NOT_GUILD_BAND_ERROR.getNo(), await(notGuild).err.getInt("result_code"));
    }

    @Test
    public void anInvitationAndAMessageGoToTheRightUser() throws Exception {
        loginAsU1();
        Result invite = new Result(), message = new Result();
        bm.sendInvitation("B1", "U3", "join us", null, null, invite);
        data(invite);
        bm.sendMessage("B1", "U2", "hello", null, new HashMap<>(Map.of("android", "game://open")), message);
        data(message);
        assertEquals(List.of("join us"), server.inbox.get("U3"));
        assertEquals(List.of("hello"), server.inbox.get("U2"));
        Map<String, String> sent = server.calls.stream().filter(c -> c.get("path").equals("/3rd/v1/chat/message")).findFirst().get();
        assertEquals("B1", sent.get("band_key"));
        // custom_url goes out as a JSON string keyed by platform.
        assertEquals("game://open", new JSONObject(sent.get("custom_url")).getString("android"));

        // The profile rules: a message needs an app member, an invitation someone who is not.
        Result toOutsider = new Result(), toFriend = new Result();
        bm.sendMessage("B1", "U3", "hi", null, null, toOutsider);
        bm.sendInvitation("B1", "U2", "hi", null, null, toFriend);
        assertEquals(BandConstants.ResultCode.NOT_CONNECTED_USER.getNo(), await(toOutsider).err.getInt("result_code"));
        assertEquals(BandConstants.ResultCode.ALREADY_CONNECTED_USER.getNo(), await(toFriend).err.getInt("result_code"));
    }

    @Test
    public void aPostIsWritten() throws Exception {
        loginAsU1();
        Result post = new Result();
        bm.writePost("B2", "first post", null, null, null, null, post);
        data(post);
        assertEquals(List.of("first post"), server.posts.get("B2"));
    }

    @Test
    public void joiningIsRequestedAndApproved() throws Exception {
        loginAsU1();
        Result join = new Result(), approve = new Result();
        bm.requestJoining("B3", join);
        data(join);
        assertEquals("B3", server.joinRequests.get("U1"));
        bm.approveMember("B1", "U9", approve);
        data(approve);
        assertTrue(server.members.get("B1").contains("U9"));
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        loginAsU1();
        // The refresh token is read with the client secret; see the null under another secret at
        // the end.
        String oldRefresh = bm.tokenStore.getRefreshToken("secret-1");
        String oldAccess = bm.getAccessToken();
        server.expire(oldAccess);

        Result u9 = new Result();
        bm.getProfile("U9", u9);
        assertEquals("Stranger", data(u9).getString("name"));
        // One renewal after the login's code exchange; the profile asked twice, before and after.
        assertEquals(2, calls("/oauth2/token"));
        assertEquals(2, server.calls.stream().filter(c -> "U9".equals(c.get("user_key"))).count());
        assertNotEquals(oldAccess, bm.getAccessToken());
        // The refresh token just replaced is the one invalidated.
        await(() -> calls("/oauth2/invalidate_refresh_token") == 1);
        assertEquals(oldRefresh, server.calls.stream().filter(c -> c.get("path").equals("/oauth2/invalidate_refresh_token"))
                .findFirst().get().get("refresh_token"));
        assertNotEquals(oldRefresh, bm.tokenStore.getRefreshToken("secret-1"));
        // The tokens are kept encrypted, under the client secret.
        assertNull(bm.tokenStore.getAccessToken("another-secret"));
    }

    @Test
    public void theServerIsReachedOnlyUnderANameItsCertificateCarries() throws Exception {
        String query = "/oauth2/invalidate_refresh_token?refresh_token=none";
        assertTrue(new BandApiRest("https://auth.band.us" + query, true).doWork().isSuccess());
        assertEquals(1, server.calls.size());
        // Its address is no name on its certificate, so the request is never sent.
        assertFalse(new BandApiRest("https://" + System.getProperty("standin.ip") + query, true).doWork().isSuccess());
        // The count is unchanged: no request reached the server.
        assertEquals(1, server.calls.size());
    }

    @Test
    public void disconnectEndsTheLinkAndLogsOut() throws Exception {
        loginAsU1();
        String token = bm.getAccessToken();
        Result r = new Result();
        bm.disconnect(r);
        await(r);
        assertNotNull(r.ok);
        assertFalse(bm.hasAccessToken());
        Result members = new Result();
        bm.listMembers(members);
        // After disconnect the cache lists no members.
        assertEquals(0, data(members).getJSONArray("members").length());
        // The server no longer takes the old token.
        Result check = new Result();
        BandApiClient.checkAccessToken(token, check);
        // The server itself is asked, so this shows the token was revoked there, not just dropped
        // locally.
        assertEquals(BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo(), await(check).err.getInt("result_code"));
        assertEquals("invalid_token", check.err.getJSONObject("result_data").getString("message"));
    }
}
