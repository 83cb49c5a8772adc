/*
 * Stand-in for the push-call setting server and the version-check file, which cannot be had here.
 * Both answer on the OSS stand-in's HttpServer (OssServer.addContext):
 * - PUSH_PATH takes the app's JSON POST (method register/get, pushid, osid, aplid, sipinfo, uuid,
 *   fqdn, ifver, pushflag) and keeps the push flag per sipinfo: "register" stores it and answers
 *   regstatus "nothing", "get" answers the stored flag ("on"/"off", "nothing" when none); a request
 *   without method, sipinfo or pushflag answers regstatus "error" with code 400 (the ids that come
 *   from the app's encrypted resources may be empty here). Every body received is kept.
 * - VERSION_PATH answers GET with the version descriptor XML built from the fields below.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushCallServer {
    public static final String PUSH_PATH = "/pushcall";
    public static final String VERSION_PATH = "/version.xml";

    /** JSON bodies received at PUSH_PATH, in order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** Push flag ("on"/"off") registered per sipinfo. */
    public final Map<String, String> flags = Collections.synchronizedMap(new HashMap<>());

    /** What VERSION_PATH announces. */
    public volatile int latestVersion = 1;
    public volatile String settingValue = "";
    public volatile String title = "A new version is available";
    public volatile String downloadUrl = "https://example.com/app";

    private final OssServer server;

    public PushCallServer(OssServer server) {
        this.server = server;
        server.addContext(PUSH_PATH, this::handlePush);
        server.addContext(VERSION_PATH, this::handleVersion);
    }

    /** The push-call server setting for the app: host, port and path, without scheme. */
    public String pushServerAddress() {
        return "127.0.0.1:" + server.port() + PUSH_PATH;
    }

    public String versionUrl() {
        return "http://127.0.0.1:" + server.port() + VERSION_PATH;
    }

    private void handlePush(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            requests.add(req);
            String method = req.optString("method");
            reply.put("method", method);
            String[] fields = {"method", "sipinfo", "pushflag"};
            boolean complete = true;
            for (String f : fields) {
                complete &= req.optString(f).length() > 0;
            }
            if (!complete || !("register".equals(method) || "get".equals(method))) {
                reply.put("regstatus", "error").put("code", 400);
            } else if ("register".equals(method)) {
                flags.put(req.getString("sipinfo"), req.getString("pushflag"));
                reply.put("regstatus", "nothing").put("code", 200);
            } else {
                String flag = flags.get(req.getString("sipinfo"));
                reply.put("regstatus", flag == null ? "nothing" : flag).put("code", 200);
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "bad json");
            return;
        }
        send(ex, 200, "application/json; charset=UTF-8", reply.toString());
    }

    private void handleVersion(HttpExchange ex) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<version>"
                + "<latestVersion>" + latestVersion + "</latestVersion>"
                + "<settingValue>" + settingValue + "</settingValue>"
                + "<titleJa>" + title + "</titleJa><downloadUrlJa>" + downloadUrl + "</downloadUrlJa>"
                + "<titleDefault>" + title + "</titleDefault><downloadUrlDefault>" + downloadUrl + "</downloadUrlDefault>"
                + "</version>";
        send(ex, 200, "text/xml; charset=UTF-8", xml);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
