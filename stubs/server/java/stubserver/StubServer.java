// Stand-in for the app's servers on one localhost port: the API (Api.java), socket.io call signalling
// (Calls.java), the S3 upload bucket, the YouGlish page and the Google Translate v2 endpoint (plain
// stand-ins: stored files, a page built from the stored captions, text marked with the target language).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StubServer {
    private final Server jetty;
    final Api api;
    final Calls calls;
    private final EngineIoServer engineIo = new EngineIoServer();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();

    private StubServer(int port, JsonArray videos) throws Exception {
        api = new Api(videos);
        calls = new Calls(api, new SocketIoServer(engineIo).namespace("/"));
        jetty = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                serve(req, resp);
            }
        });
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/*");
        jetty.setHandler(context);
        jetty.start();
    }

    /** Starts a server on localhost; port 0 takes a free port. Videos come from stubs/server/videos.json (or -Dstubserver.videos). */
    public static StubServer start(int port) throws Exception {
        Path data = Path.of(System.getProperty("stubserver.videos", "stubs/server/videos.json"));
        JsonArray videos = new JsonArray();
        if (Files.exists(data)) videos = JsonParser.parseString(Files.readString(data)).getAsJsonArray();
        else System.err.println("[stub-server] no video data at " + data.toAbsolutePath());
        return new StubServer(port, videos);
    }

    public int port() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** e.g. http://localhost:8080/ ; the API lives under api/, socket.io at the root. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** The last code mailed (sign-up, password reset or email change) to that address, or null. */
    public String lastEmailCode(String email) {
        synchronized (api) {
            return api.emailCodes.get(email.trim().toLowerCase());
        }
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI(), method = req.getMethod();
        if (path.startsWith("/socket.io/")) {
            engineIo.handleRequest(req, resp);
            return;
        }
        if (path.equals("/api/GetGuestKey")) {
            reply(resp, 200, "application/json; charset=utf-8", api.guestKey().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/") && method.equals("POST")) {
            String json = api.handle(path.substring(5), new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (json == null) reply(resp, 404, "text/plain", ("No such path " + path).getBytes(StandardCharsets.UTF_8));
            else reply(resp, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/s3/") && (method.equals("PUT") || method.equals("POST"))) {
            files.put(path, req.getInputStream().readAllBytes());
            fileTypes.put(path, req.getContentType() == null ? "application/octet-stream" : req.getContentType());
            resp.setHeader("ETag", "\"" + Integer.toHexString(path.hashCode()) + "\"");
            reply(resp, 200, "text/plain", new byte[0]);
        } else if (path.startsWith("/s3/") && files.containsKey(path)) {
            reply(resp, 200, fileTypes.get(path), method.equals("HEAD") ? new byte[0] : files.get(path));
        } else if (path.startsWith("/pronounce/")) {
            String[] parts = path.split("/");
            String keyword = parts.length > 2 ? URLDecoder.decode(parts[2], StandardCharsets.UTF_8) : "";
            String page = api.youglishPage(keyword, parts.length > 3 ? parts[3] : "english");
            reply(resp, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/language/translate/v2")) {
            List<Map<String, String>> out = new ArrayList<>();
            String target = req.getParameter("target"), source = req.getParameter("source");
            String[] texts = req.getParameterValues("q");
            for (String q : texts == null ? new String[0] : texts)
                out.add(Map.of("translatedText", "[" + target + "] " + q, "model", "nmt",
                        "detectedSourceLanguage", source != null ? source : q.codePoints().anyMatch(c -> c >= 0x3000) ? "zh-TW" : "en"));
            String json = new Gson().toJson(Map.of("data", Map.of("translations", out)));
            reply(resp, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/token")) {
            String json = "{\"access_token\":\"stub-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            reply(resp, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else {
            reply(resp, 404, "text/plain", ("No such path " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpServletResponse resp, int code, String type, byte[] body) throws IOException {
        resp.setStatus(code);
        resp.setContentType(type);
        resp.setContentLength(body.length);
        resp.getOutputStream().write(body);
    }

    /** Port from args[0], -Dstubserver.port or STUB_SERVER_PORT, else 8080. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("stubserver.port", System.getenv().getOrDefault("STUB_SERVER_PORT", "8080"));
        StubServer server = start(Integer.parseInt(port));
        System.out.println("[stub-server] listening on " + server.baseUrl() + " (API: " + server.baseUrl() + "api/)");
        server.jetty.join();
    }
}
