// Stand-in for the app's servers on one localhost port: the API (Api.java), socket.io call signalling
// (Calls.java), the S3 upload bucket, the YouGlish page and the Google Translate v2 endpoint (plain
// stand-ins: stored files, a page built from the stored captions, text marked with the target language), and
// each user's QR code image (GET qr/USERID.png, a link ending "?id=USERID", as user/info's qrCode gives it).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.imageio.ImageIO;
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
    private final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<>();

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
        api.baseUrl = baseUrl();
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
        } else if (path.startsWith("/s3/") && !method.equals("GET") && !method.equals("HEAD")) {
            s3Write(req, resp, path, method);
        } else if (path.startsWith("/s3/") && files.containsKey(path)) {
            // A GET or HEAD for a key that was never stored falls through to the plain-text 404 at
            // the end of serve, where S3 answers with an XML NoSuchKey error.
            reply(resp, 200, fileTypes.get(path), method.equals("HEAD") ? new byte[0] : files.get(path));
        } else if (path.startsWith("/qr/") && path.endsWith(".png")) {
            reply(resp, 200, "image/png", qrPng(baseUrl() + "addFriend?id=" + path.substring(4, path.length() - 4)));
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
            // Returns a fixed token for any request without checking credentials or grant type,
            // unlike an OAuth token endpoint.
            String json = "{\"access_token\":\"stub-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            reply(resp, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else {
            reply(resp, 404, "text/plain", ("No such path " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * What the S3 client sends (path-style, BASE s3/BUCKET/KEY): PUT of a whole object, or for files over 5 MB a
     * multipart upload (POST ?uploads, PUT ?partNumber&uploadId, POST ?uploadId, DELETE ?uploadId to abort).
     * The object is kept under BASE s3/KEY, the URL the app reports; each ETag is the MD5 the client checks.
     */
    private void s3Write(HttpServletRequest req, HttpServletResponse resp, String path, String method) throws IOException {
        String key = path.substring(4).replaceFirst("^[^/]*/", ""), uploadId = req.getParameter("uploadId");
        byte[] body = req.getInputStream().readAllBytes();
        String xml = null;
        if (method.equals("POST") && req.getParameter("uploads") != null) {
            uploadId = UUID.randomUUID().toString();
            parts.put(uploadId, new ConcurrentSkipListMap<>());
            fileTypes.put("/s3/" + key, req.getContentType() == null ? "application/octet-stream" : req.getContentType());
            xml = "<InitiateMultipartUploadResult><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>";
        } else if (uploadId != null && method.equals("PUT") && parts.containsKey(uploadId)) {
            // The part number is taken as given, with no 1 to 10000 range check and no minimum
            // part size, both of which S3 enforces.
            parts.get(uploadId).put(Integer.parseInt(req.getParameter("partNumber")), body);
        } else if (uploadId != null && method.equals("POST") && parts.containsKey(uploadId)) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // Every stored part is joined in ascending part number, and the part list in the
            // request body is ignored, while S3 assembles only the listed parts and checks their
            // ETags.
            for (byte[] part : parts.remove(uploadId).values()) whole.write(part);
            files.put("/s3/" + key, body = whole.toByteArray());
            // S3 gives a multipart object an ETag built from the part digests with a "-N" suffix,
            // not the MD5 of the whole object.
            xml = "<CompleteMultipartUploadResult><Key>" + key + "</Key><ETag>\"" + md5(body) + "\"</ETag></CompleteMultipartUploadResult>";
        } else if (uploadId != null && method.equals("DELETE")) {
            // Aborting an unknown uploadId still answers 200 here, where S3 answers 404
            // NoSuchUpload.
            parts.remove(uploadId);
        } else if (method.equals("PUT")) {
            // A Content-MD5 header is not checked, unlike S3, which rejects a body that does not
            // match it.
            files.put("/s3/" + key, body);
            fileTypes.put("/s3/" + key, req.getContentType() == null ? "application/octet-stream" : req.getContentType());
        } else {
            reply(resp, 404, "text/plain", ("No such upload " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        resp.setHeader("ETag", "\"" + md5(body) + "\"");
        reply(resp, 200, "application/xml", xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of the QR code of text, black on white. */
    private static byte[] qrPng(String text) throws IOException {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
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
