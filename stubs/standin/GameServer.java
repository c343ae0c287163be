package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's own servers, which are not rebuilt here: one JDK HTTP server on this
 * machine. The code's host names reach it through a hosts file (-Djdk.net.hosts.file, see README);
 * it listens on port 80 of the address in the system property "standin.ip" (127.0.0.1 by default),
 * and answers the same over HTTPS on port 443 with the stand-ins' key ({@link BandServer#sslContext}).
 * GET serves the files put into {@link #files}; every request is kept in {@link #requests}; each
 * area's endpoints are added as contexts in {@link #start}.
 */
public class GameServer {
    /** One request as received. */
    public static class Request {
        public final String method, host, path, query, body;
        /** Whether it came over HTTPS (port 443). */
        public boolean https;
        Request(String method, String host, String path, String query, String body){
            this.method = method; this.host = host; this.path = path; this.query = query; this.body = body;
        }
    }

    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Paths of {@link #files} sent chunked, with no Content-Length. Files are always sent whole: Range is ignored. */
    public final Set<String> chunked = ConcurrentHashMap.newKeySet();
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** The player service stand-in (api.service.example). */
    public PlayerApi player;
    /** The restore server stand-in (api.restore-backend.example). */
    public RestoreServer restore;
    private final HttpServer[] servers;

    private GameServer(HttpServer... servers){ this.servers = servers; }

    public static GameServer start() throws IOException {
        return start(80);
    }

    public static GameServer start(int port) throws IOException {
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        try { tls.setHttpsConfigurator(new HttpsConfigurator(BandServer.sslContext())); }
        catch(Exception e){ throw new IOException(e); }
        final GameServer gs = new GameServer(HttpServer.create(new InetSocketAddress(ip, port), 0), tls);
        gs.player = new PlayerApi(gs);
        gs.restore = new RestoreServer(gs);
        for(HttpServer server : gs.servers){
            server.createContext("/", ex -> gs.serveFile(ex, gs.record(ex)));
            server.createContext("/q.php", new WebLogHandler(gs));
            server.createContext("/c2dm.php", ex -> PushServer.handle(gs, ex));
            for(String p : PlayerApi.PATHS){ server.createContext(p, gs.player); }
            server.createContext("/adhoc/restore/", gs.restore);
            server.start();
        }
        return gs;
    }

    public void stop(){ for(HttpServer server : servers){ server.stop(0); } }

    /** Reads the request's body and keeps the request. */
    public Request record(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for(int n; (n = in.read(buf)) > 0;){ out.write(buf, 0, n); }
        Request r = new Request(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"),
                ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                new String(out.toByteArray(), StandardCharsets.UTF_8));
        r.https = ex instanceof HttpsExchange;
        requests.add(r);
        return r;
    }

    private void serveFile(HttpExchange ex, Request r) throws IOException {
        byte[] body = files.get(r.path);
        if(body == null){ reply(ex, 404, "not found"); return; }
        if(chunked.contains(r.path)){ ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(body); ex.close(); return; }
        reply(ex, 200, body);
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
