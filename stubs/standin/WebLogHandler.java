package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the game's web log server (POST http://weblog.gamecdn.example/q.php): it takes the
 * posted batch (form field "data" holding the JSON of SSWebLog.sendLogToServer), keeps it in
 * {@link GameServer#requests} and answers 200 so that the client drops the batch; anything else
 * gets 400 and the client keeps its rows.
 */
public class WebLogHandler implements HttpHandler {
    private final GameServer gs;

    public WebLogHandler(GameServer gs){ this.gs = gs; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        GameServer.Request r = gs.record(ex);
        if(!"POST".equals(r.method) || !r.body.startsWith("data=")){
            GameServer.reply(ex, 400, "bad request");
            return;
        }
        GameServer.reply(ex, 200, "OK");
    }
}
