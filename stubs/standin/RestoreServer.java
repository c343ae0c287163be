package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * Stand-in for the game's restore server (api.restore-backend.example) that SSServerRestoreAPI
 * asks: GET /adhoc/restore/?appid=<appid>&ids=<id1>,<id2> answers {"items":[...]} with the item
 * uids stored for that app under any of those ids, and 400 without an appid. In memory.
 */
public class RestoreServer implements HttpHandler {
    /** Stored item uids by "appid/id". */
    public final Map<String, Set<String>> stored = new ConcurrentHashMap<String, Set<String>>();
    private final GameServer gs;

    public RestoreServer(GameServer gs){ this.gs = gs; }

    public void store(String appid, String id, String itemUid){
        stored.computeIfAbsent(appid + "/" + id, k -> new CopyOnWriteArraySet<String>()).add(itemUid);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        GameServer.Request r = gs.record(ex);
        String appid = null, ids = "";
        for(String kv : (r.query == null ? "" : r.query).split("&")){
            int i = kv.indexOf('=');
            if(i < 0) continue;
            String v = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8.name());
            if(kv.startsWith("appid=")) appid = v;
            if(kv.startsWith("ids=")) ids = v;
        }
        if(appid == null || appid.isEmpty()){ GameServer.reply(ex, 400, "no appid"); return; }
        JSONArray items = new JSONArray();
        for(String id : ids.split(",")){
            for(String uid : stored.getOrDefault(appid + "/" + id, Set.of())) items.put(uid);
        }
        GameServer.reply(ex, 200, "{\"items\":" + items + "}");
    }
}
