package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal stand-in for the player service (api.service.example) as SSServerNStorePurchaseListAPI
 * uses it through SSApi: register by device, set_info (email and password), login by them, and a
 * player's meta values (get_meta answers the raw stored string, "" when unset). In memory.
 */
public class PlayerMeta implements HttpHandler {
    public static final String[] PATHS = {"/player/register/", "/player/set_info/", "/player/login/", "/player/get_meta", "/player/set_meta/"};

    public static class Player {
        public final String publicKey = UUID.randomUUID().toString(), privateKey = UUID.randomUUID().toString();
        public String realm, email, password;
        public final Map<String, String> meta = new ConcurrentHashMap<String, String>();
    }

    /** Players by device id. */
    public final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    private final GameServer gs;

    public PlayerMeta(GameServer gs){ this.gs = gs; }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        GameServer.Request r = gs.record(ex);
        Map<String, String> p = form(r.query);
        p.putAll(form(r.body));
        try {
            String out = answer(r.path, p);
            GameServer.reply(ex, out == null ? 404 : 200, out == null ? "not found" : out);
        } catch (JSONException e) {
            GameServer.reply(ex, 500, e.toString());
        }
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        if(path.equals("/player/register/")){
            Player pl = players.get(p.get("device_id"));
            boolean isNew = pl == null;
            if(isNew){ pl = new Player(); pl.realm = p.get("realm"); players.put(p.get("device_id"), pl); }
            return keys(pl).put("new", isNew).toString();
        }
        if(path.equals("/player/get_meta")){
            Player pl = find("publicKey", p.get("public_key"));
            String v = pl == null ? null : pl.meta.get(p.get("key"));
            return v == null ? "" : v;
        }
        Player pl = find("privateKey", p.get("private_key"));
        if(path.equals("/player/set_info/") && pl != null){
            pl.email = p.get("email"); pl.password = p.get("password");
            return new JSONObject().put("success", true).toString();
        }
        if(path.equals("/player/set_meta/") && pl != null){
            pl.meta.put(p.get("key"), p.get("value"));
            return new JSONObject().put("success", true).toString();
        }
        if(path.equals("/player/login/")){
            for(Player q : players.values()){
                if(q.email != null && q.email.equals(p.get("email")) && q.password.equals(p.get("password")) && q.realm.equals(p.get("realm"))){
                    return keys(q).put("success", true).toString();
                }
            }
            return new JSONObject().put("success", false).put("message", "no such player").toString();
        }
        return new JSONObject().put("success", false).put("message", "unknown key").toString();
    }

    private Player find(String field, String key){
        for(Player q : players.values()){
            if((field.equals("publicKey") ? q.publicKey : q.privateKey).equals(key)){ return q; }
        }
        return null;
    }

    private static JSONObject keys(Player pl) throws JSONException {
        return new JSONObject().put("public_key", pl.publicKey).put("private_key", pl.privateKey).put("realm", pl.realm).put("name", "");
    }

    private static Map<String, String> form(String s){
        Map<String, String> m = new HashMap<String, String>();
        if(s == null || s.isEmpty()){ return m; }
        for(String kv : s.split("&")){
            int i = kv.indexOf('=');
            if(i > 0){ m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)); }
        }
        return m;
    }
}
