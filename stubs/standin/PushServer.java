package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's push server (https://push.vendor.example/c2dm.php), which keeps the
 * devices that GCM messages are sent to. It takes the registration form that SSPushReceiver posts:
 * task=register with a devicetoken answers 200, anything else 400.
 */
public class PushServer {
    static void handle(GameServer gs, HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(gs.record(ex).body);
        boolean ok = "POST".equals(ex.getRequestMethod()) && "register".equals(form.get("task"))
                && form.get("devicetoken") != null && !form.get("devicetoken").isEmpty();
        GameServer.reply(ex, ok ? 200 : 400, ok ? "registered" : "bad request");
    }

    /** The fields of a www-form-urlencoded body. */
    public static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
