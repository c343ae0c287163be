package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's player service (api.service.example, which SSApi calls): players,
 * their meta, counters, events and Kakao payment records, kept in memory while the server runs, so
 * a later get returns what was set; set_info and login by e-mail and password (as the N store's
 * purchase list uses them). Paths and replies are the ones SSApi reads. A player is known by
 * realm and device id, or by realm and Facebook/Kakao user id; access
 * tokens are not checked. set_meta stores the value (as JSON when it parses) and ignores "operator".
 */
public class PlayerApi implements HttpHandler {
    public static final String[] PATHS = {"/player/", "/counter/", "/event/"};

    public static class Player {
        final String publicKey = UUID.randomUUID().toString().replace("-", "");
        final String privateKey = UUID.randomUUID().toString().replace("-", "");
        final String realm, name;
        String email, password;
        public final Map<String, Object> meta = new ConcurrentHashMap<String, Object>();
        final Map<Integer, Integer> applied = new HashMap<Integer, Integer>();
        Player(String realm, String name){ this.realm = realm; this.name = name; }
    }

    /** Players by "realm|device|id", "realm|facebook|id" or "realm|kakao|id". */
    public final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    public final Map<String, Integer> counters = new ConcurrentHashMap<String, Integer>();
    /** The events offered, by event_id; a test puts them here. */
    public final Map<Integer, JSONObject> events = new ConcurrentHashMap<Integer, JSONObject>();
    /** Kakao payment forms received. */
    public final List<Map<String, String>> payments = new ArrayList<Map<String, String>>();
    private final GameServer gs;

    public PlayerApi(GameServer gs){ this.gs = gs; }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        GameServer.Request r = gs.record(ex);
        if(r.host == null || !r.host.startsWith("api.service.example")){
            // Another host's file under one of these paths (e.g. a patch file under /event/).
            byte[] f = gs.files.get(r.path);
            if(f == null){ GameServer.reply(ex, 404, "not found"); } else { GameServer.reply(ex, 200, f); }
            return;
        }
        Map<String, String> p = form(r.query);
        p.putAll(form(r.body));
        try {
            Object out = answer(r.method, r.path, p);
            if(out == null){ GameServer.reply(ex, 404, "not found"); }
            else { GameServer.reply(ex, 200, out.toString()); }
        } catch (JSONException e) {
            GameServer.reply(ex, 500, e.toString());
        }
    }

    private Object answer(String method, String path, Map<String, String> p) throws JSONException {
        String realm = p.get("realm");
        switch(path){
            case "/player/register/": return register(realm, "device", p.get("device_id"));
            case "/player/connect/facebook/register/": return register(realm, "facebook", p.get("user_id"));
            case "/player/connect/kakao/register/": return register(realm, "kakao", p.get("user_id"));
            case "/player/get_meta": {
                // The raw value, "{}" when unset.
                Player pl = byKey(p.get("public_key"), false);
                if(pl == null){ return null; }
                Object v = pl.meta.get(p.get("key"));
                return v == null ? "{}" : v;
            }
            case "/player/set_info/": {
                Player pl = byKey(p.get("private_key"), true);
                if(pl == null){ return new JSONObject().put("success", false).put("message", "no such player"); }
                pl.email = p.get("email");
                pl.password = p.get("password");
                return new JSONObject().put("success", true);
            }
            case "/player/login/": {
                for(Player pl : players.values()){
                    if(pl.email != null && pl.email.equals(p.get("email")) && pl.password.equals(p.get("password")) && pl.realm.equals(realm)){
                        return new JSONObject().put("success", true).put("public_key", pl.publicKey)
                                .put("private_key", pl.privateKey).put("name", pl.name).put("realm", pl.realm);
                    }
                }
                return new JSONObject().put("success", false).put("message", "no such player");
            }
            case "/player/set_meta/": {
                Player pl = byKey(p.get("private_key"), true);
                if(pl == null){ return new JSONObject().put("success", false); }
                pl.meta.put(p.get("key"), value(p.get("value")));
                JSONObject o = new JSONObject(pl.meta).put("success", true);
                return o.putOpt("_tag", p.get("_tag"));
            }
            case "/player/clear_meta/": {
                Player pl = byKey(p.get("private_key"), true);
                if(pl == null){ return null; }
                pl.meta.remove(p.get("key"));
                return new JSONObject().put("success", true).putOpt("_tag", p.get("_tag"));
            }
            case "/player/connect/facebook/meta/":
            case "/player/connect/kakao/meta/": {
                String via = path.contains("kakao") ? "kakao" : "facebook";
                JSONObject o = new JSONObject().putOpt("_tag", p.get("_tag"));
                for(Map.Entry<String, Player> e : players.entrySet()){
                    if(e.getKey().endsWith("|" + via + "|" + p.get("user_id"))){
                        o.putOpt(p.get("key"), e.getValue().meta.get(p.get("key")));
                    }
                }
                return o;
            }
            case "/player/connect/kakao/payment/":
                payments.add(p);
                return new JSONObject().put("success", true);
            case "/event/": {
                Player pl = byKey(p.get("public_key"), false);
                if(pl == null){ return null; }
                JSONArray a = new JSONArray();
                for(JSONObject e : events.values()){
                    Integer n = pl.applied.get(e.optInt("event_id"));
                    a.put(new JSONObject(e.toString()).put("applied_count", n == null ? 0 : n));
                }
                return a;
            }
            case "/event/apply/": {
                Player pl = byKey(p.get("private_key"), true);
                JSONObject e = events.get(Integer.parseInt(p.get("event_id")));
                Integer n = pl == null ? null : pl.applied.get(e == null ? 0 : e.optInt("event_id"));
                if(e == null || pl == null || (n != null && !e.optBoolean("allow_multiple"))){
                    return new JSONObject().put("success", false);
                }
                n = n == null ? 1 : n + 1;
                pl.applied.put(e.optInt("event_id"), n);
                return new JSONObject().put("success", true).put("count", n);
            }
        }
        if(path.startsWith("/counter/")){
            String key = path.substring("/counter/".length());
            if(method.equals("POST")){
                Integer v = counters.get(key);
                counters.put(key, (v == null ? 0 : v) + Integer.parseInt(p.get("value")));
            }
            Integer v = counters.get(key);
            return new JSONObject().put("value", v == null ? 0 : v);
        }
        return null;
    }

    private JSONObject register(String realm, String via, String id) throws JSONException {
        String k = realm + "|" + via + "|" + id;
        Player pl = players.get(k);
        boolean isNew = pl == null;
        if(isNew){
            pl = new Player(realm, "player" + (players.size() + 1));
            players.put(k, pl);
        }
        return new JSONObject().put("public_key", pl.publicKey).put("private_key", pl.privateKey)
                .put("name", pl.name).put("realm", pl.realm).put("new", isNew);
    }

    private Player byKey(String key, boolean priv){
        for(Player pl : players.values()){
            if((priv ? pl.privateKey : pl.publicKey).equals(key)){ return pl; }
        }
        return null;
    }

    private static Object value(String v){
        try { return new JSONObject(v); } catch (Exception e) { }
        try { return new JSONArray(v); } catch (Exception e) { }
        return v;
    }

    private static Map<String, String> form(String s){
        Map<String, String> m = new HashMap<String, String>();
        if(s == null || s.isEmpty()){ return m; }
        for(String kv : s.split("&")){
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
