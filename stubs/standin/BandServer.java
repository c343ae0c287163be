package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the BAND servers (API host gapi.band.us, OAuth host auth.band.us), which are not
 * rebuilt here: one JDK HTTPS server on port 443 of the address in "standin.ip", which the hosts
 * file maps both names to. Its certificate is self-signed (made by the build with the JDK's keytool);
 * {@link #ssl} trusts it, for a client to use as its TLS setting. It holds users, bands and their
 * members; auth codes come from {@link #issueCode}, as the BAND app would hand them out. Every
 * request is kept in {@link #calls} as its path and form parameters.
 */
public class BandServer {
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> bands = new ConcurrentHashMap<>();
    public final Map<String, List<String>> members = new ConcurrentHashMap<>();
    /** Chat invitations and messages per receiver, and posts per band: the text as sent. */
    public final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
    public final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    public final Map<String, String> joinRequests = new ConcurrentHashMap<>();
    public final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** The lifetime, in seconds, of the access tokens it issues. */
    public volatile int tokenLifetime = 3600;
    public final SSLContext ssl;
    private final HttpsServer server;

    private BandServer(SSLContext ssl, HttpsServer server){ this.ssl = ssl; this.server = server; }

    public static BandServer start() throws Exception {
        SSLContext ssl = sslContext();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BandServer bs = new BandServer(ssl, https);
        https.createContext("/", bs::handle);
        https.start();
        return bs;
    }

    public void stop(){ server.stop(0); }

    /** Adds a user; band members are added with {@link #addBand}. */
    public void addUser(String userKey, String name, boolean appMember, boolean messageAllowed){
        users.put(userKey, new JSONObject(Map.of("user_key", userKey, "name", name,
                "is_app_member", appMember, "message_allowed", messageAllowed)));
    }

    public void addBand(String bandKey, String name, String... userKeys){
        bands.put(bandKey, new JSONObject(Map.of("band_key", bandKey, "name", name, "is_guild_band", false, "is_school_band", false)));
        members.put(bandKey, new CopyOnWriteArrayList<>(userKeys));
    }

    /** The BAND app's part: a one-time code that /oauth2/token exchanges for the user's tokens. */
    public String issueCode(String userKey){
        String code = "C-" + UUID.randomUUID();
        codes.put(code, userKey);
        return code;
    }

    /** Ends an access token, as its expiry would. */
    public void expire(String accessToken){ accessTokens.remove(accessToken); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = ex.getRequestURI().getPath();
        p.put("path", path);
        calls.add(p);
        try {
            if(path.startsWith("/oauth2/")){ oauth(ex, path, p); return; }
            String me = accessTokens.get(String.valueOf(p.get("access_token")));
            if(me == null){
                // As RFC 6750 (3) shows it: the error in the header, and no body.
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                GameServer.reply(ex, 401, "");
                return;
            }
            reply(ex, api(path.substring("/3rd/v1/".length()), p, me));
        } catch (Exception e) {
            GameServer.reply(ex, 500, String.valueOf(e));
        }
    }

    private void oauth(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if(path.equals("/oauth2/invalidate_refresh_token")){
            refreshTokens.remove(String.valueOf(p.get("refresh_token")));
            GameServer.reply(ex, 200, "{}");
            return;
        }
        boolean byCode = "authorization_code".equals(p.get("grant_type"));
        // Any grant_type other than authorization_code is taken as a refresh here. RFC 6749
        // answers an unknown grant type with unsupported_grant_type, and no client credentials are
        // checked.
        String user = byCode ? codes.remove(String.valueOf(p.get("code"))) : refreshTokens.get(String.valueOf(p.get("refresh_token")));
        if(user == null){
            GameServer.reply(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String at = "AT-" + UUID.randomUUID(), rt = "RT-" + UUID.randomUUID();
        accessTokens.put(at, user);
        refreshTokens.put(rt, user);
        // The expires_in sent here is never enforced: a token lasts until expire() or disconnect.
        // Under RFC 6749 it would end after that many seconds.
        GameServer.reply(ex, 200, new JSONObject(Map.of("access_token", at, "refresh_token", rt,
                "token_type", "bearer", "expires_in", tokenLifetime)).toString());
    }

    /** One API call of user me: the result_data, or an error as {result_code, result_data}. */
    private JSONObject api(String call, Map<String, String> p, String me) throws Exception {
        String band = p.get("band_key");
        switch(call){
            case "profile": {
                JSONObject u = users.get(p.getOrDefault("user_key", me));
                return u == null ? error(60103, "not connected user") : u;
            }
            case "check_access_token": return new JSONObject().put("user_key", me);
            case "disconnect":
                accessTokens.values().removeIf(me::equals);
                refreshTokens.values().removeIf(me::equals);
                return new JSONObject().put("message", "success");
            case "bands": {
                JSONArray list = new JSONArray();
                for(String key : members.keySet()){
                    if(members.get(key).contains(me)) list.put(new JSONObject(bands.get(key).toString()).put("member_count", members.get(key).size()));
                }
                return new JSONObject().put("bands", list);
            }
            case "band/members": {
                JSONArray list = new JSONArray();
                for(String key : band.split(",")){
                    if(!members.containsKey(key)) return error(60200, "invalid band_key");
                    if(!members.get(key).contains(me)) return error(60102, "not band member");
                    JSONArray ms = new JSONArray();
                    for(String u : members.get(key)) ms.put(users.get(u));
                    list.put(new JSONObject().put("band_key", key).put("members", ms));
                }
                return new JSONObject().put("members_of_bands", list);
            }
            case "band/create": {
                String key = "G" + (bands.size() + 1), id = String.valueOf(1000 + bands.size());
                bands.put(key, new JSONObject(Map.of("band_key", key, "name", p.get("band_name"), "is_guild_band", true, "is_school_band", false, "band_id", id)));
                members.put(key, new CopyOnWriteArrayList<>(List.of(me)));
                return new JSONObject().put("band_key", key).put("band_id", id);
            }
            case "request_joining":
                if(!members.containsKey(band)) return error(60200, "invalid band_key");
                joinRequests.put(me, band);
                return new JSONObject().put("message", "success");
            case "band/invite":
                if(!members.containsKey(band) || !members.get(band).contains(me)) return error(60102, "not band member");
                if(!members.get(band).contains(p.get("invitee_key"))) members.get(band).add(p.get("invitee_key"));
                joinRequests.remove(p.get("invitee_key"), band);
                return new JSONObject().put("message", "success");
            case "chat/invite":
            case "chat/message":
            case "band/post": {
                if(!members.containsKey(band) || !members.get(band).contains(me)) return error(60102, "not band member");
                boolean post = call.equals("band/post");
                String to = post ? band : p.get("receiver_key");
                if(!post && !members.get(band).contains(to)) return error(60102, "not band member");
                (post ? posts : inbox).computeIfAbsent(to, k -> new CopyOnWriteArrayList<>()).add(post ? p.get("body") : p.get("message"));
                return new JSONObject().put("message", "success");
            }
            default: return error(40400, "no such api: " + call);
        }
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("result_code", code).put("result_data", new JSONObject().put("message", message));
    }

    private static void reply(HttpExchange ex, JSONObject data) throws Exception {
        JSONObject body = data.has("result_code") ? data : new JSONObject().put("result_code", 1).put("result_data", data);
        if(data.has("bands")) body.put("expired_in", 600);
        GameServer.reply(ex, 200, body.toString());
    }

    private static Map<String, String> form(String body){
        Map<String, String> m = new ConcurrentHashMap<>();
        for(String pair : body.split("&")){
            int eq = pair.indexOf('=');
            if(eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The stand-ins' self-signed key, which the build makes with keytool (standin.keystore); the context both serves and trusts it. */
    public static SSLContext sslContext() throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try(InputStream in = new FileInputStream(System.getProperty("standin.keystore"))){ ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
