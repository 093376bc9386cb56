/*
 * Stand-in for the app's server, which can't be had: a small working replacement on this machine
 * (JDK only). It decrypts each request with the key it shares with tool.Cryptography_Android,
 * keeps its state in memory (Store) for as long as it runs and answers every operation from it.
 *
 *   POST /                    form field "data" = encrypted form of model, operation and fields
 *   POST /Home/DeleteImg      the same envelope; drops an uploaded picture nothing refers to
 *   POST /Home/SaveImg        multipart: imageDataStr (base64 picture), extraInfo (encrypted fields, UTF-8)
 *   GET  /Home/getXxx?xxxName= a stored picture
 *   GET|POST /Home/getNewestVersion, GET /Home/getApk?apkName=   the update check
 *
 * Start: java -cp target/test-classes hdserver.StandInServer [port]   (default 18080)
 */
package hdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final int DEFAULT_PORT = 18080;

    private static final byte[] KEY = "hdReadingRoomKey".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "hdReadingRoomIV0".getBytes(StandardCharsets.US_ASCII);

    private static final Map<String, String> IMAGE_PARAMS = new HashMap<>();

    static {
        IMAGE_PARAMS.put("getAvatar", "avatarName");
        IMAGE_PARAMS.put("getBookcover", "bookcoverName");
        IMAGE_PARAMS.put("getPage", "pageName");
        IMAGE_PARAMS.put("getNoteImg", "noteImgName");
        IMAGE_PARAMS.put("getLzImg", "lzImgName");
        IMAGE_PARAMS.put("getRevImg", "revImgName");
        IMAGE_PARAMS.put("getLyImg", "lyImgName");
    }

    public final Store store = new Store();
    /** The fields of every request decrypted so far, with its "path", as the app sent them. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StandInServer(port).start();
        System.out.println("stand-in server listening on port " + port);
    }

    public static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("undecryptable request", e);
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/")) {
                Map<String, String> envelope = parseForm(new String(body, StandardCharsets.UTF_8));
                Map<String, String> fields = parseForm(decrypt(envelope.get("data")));
                reply(ex, store.dispatch(record(fields, path)));
            } else if (path.equals("/Home/DeleteImg")) {
                Map<String, String> envelope = parseForm(new String(body, StandardCharsets.UTF_8));
                reply(ex, store.deleteImage(record(parseForm(decrypt(envelope.get("data"))), path)));
            } else if (path.equals("/Home/SaveImg")) {
                Map<String, byte[]> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String imageData = new String(parts.get("imageDataStr"), StandardCharsets.US_ASCII);
                Map<String, String> fields = parseForm(decrypt(new String(parts.get("extraInfo"), StandardCharsets.UTF_8)));
                reply(ex, store.saveImage(fields, Base64.getMimeDecoder().decode(imageData.trim())));
            } else if (path.equals("/Home/getNewestVersion")) {
                reply(ex, store.newestVersion());
            } else if (path.equals("/Home/getApk")) {
                sendBytes(ex, store.apk(query(ex).get("apkName")), "application/vnd.android.package-archive");
            } else if (path.startsWith("/Home/") && IMAGE_PARAMS.containsKey(path.substring(6))) {
                byte[] image = store.image(query(ex).get(IMAGE_PARAMS.get(path.substring(6))));
                sendBytes(ex, image, image != null && image.length > 0 && image[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
            } else {
                sendBytes(ex, null, "text/plain");
            }
        } catch (RuntimeException e) {
            byte[] msg = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    /** Notes the request in received; returns its fields unchanged. */
    private Map<String, String> record(Map<String, String> fields, String path) {
        Map<String, String> m = new HashMap<>(fields);
        m.put("path", path);
        received.add(m);
        return fields;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static void reply(HttpExchange ex, Map<String, Object> answer) throws IOException {
        byte[] json = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, json.length);
        ex.getResponseBody().write(json);
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
