/*
 * Stand-in for the operator's web API ("OSS", /sFMCWeb/...), which cannot be had here. It answers
 * each request that the app sends (the api.request classes) at its path with the XML the app
 * parses (resCd, resMsg, errCd and the fields of the matching api.response class), worked out
 * from what was sent. State is kept in memory: contracts by 050 number, sessions by
 * ASP.NET_SessionId cookie, the mails that would have been sent and every request received.
 * Account, sign-in and billing are not rebuilt: the verification call always "succeeds" once a
 * 4-digit code was sent, and bills answer unpaid.
 *
 * Reuse: start(port) (0 = any free port), port(), stop(); addContext(path, handler) lets another
 * stand-in (push-call server, version-check file) answer on the same HttpServer.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class OssServer {

    /** One contract of a 050 number. */
    public static class Contract {
        public String no050;
        public String pw050;
        /** The password was issued by KrPwdHkko and must be replaced (RgtHonPwd). */
        public boolean temporaryPassword;
        public String distingId;
        /** The verification call was taken (AuthStateChk answers "10", DispInitSetBegin 0/2). */
        public boolean verified;
        /** A 4-digit code was sent with IpDnwBngAuth. */
        public boolean codeSent;
        /** cancelUm of UsrStateChk: "1" in service, "3" cancelled, "4" out of service. */
        public String cancelUm = "1";
        /** Customer and card fields as last sent (RgtKyk, UpdateUsrInf, UpdateUsrCardInf). */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Answers of the cancellation (DeleteKyk). */
        public final Map<String, String> cancellation = new LinkedHashMap<>();
    }

    /** One received request: its path and its form fields. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        public String api() {
            return path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
        }
    }

    public final Map<String, Contract> contracts = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Mails the service would have sent: "to" address and body. */
    public final List<String[]> mails = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sessions here never expire, whereas ASP.NET drops a session once its idle timeout has
     * passed.
     */
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger serial = new AtomicInteger(1);
    private HttpServer server;

    public OssServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sFMCWeb/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Lets another stand-in answer other paths on the same server. */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public HttpServer httpServer() {
        return server;
    }

    /** Registers an existing, verified contract in service, with customer and card data. */
    public Contract addContract(String no050, String pw050) {
        Contract c = new Contract();
        c.no050 = no050;
        c.pw050 = pw050;
        c.verified = true;
        c.distingId = String.format("%09d", 100000000 + serial.getAndIncrement());
        c.fields.put("kanjSei", "山田");
        c.fields.put("kanjMei", "太郎");
        c.fields.put("kanaSei", "ヤマダ");
        c.fields.put("kanaMei", "タロウ");
        c.fields.put("postNm", "1000001");
        c.fields.put("adCd", "13101001000");
        c.fields.put("address", "東京都千代田区千代田");
        c.fields.put("banchi", "１－１");
        c.fields.put("tatenm", "");
        c.fields.put("contactNm", "09012345678");
        c.fields.put("mailAd", "taro@example.com");
        c.fields.put("payMeans", "03");
        c.fields.put("creditNm", "4111111111111111");
        c.fields.put("secuCd", "123");
        c.fields.put("creditEx", "203012");
        contracts.put(no050, c);
        return c;
    }

    public List<Request> requestsTo(String api) {
        List<Request> list = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.api().equals(api)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = parseForm(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        Request req = new Request(path, p);
        requests.add(req);
        Xml out = new Xml();
        // As an ASP.NET site: every answer carries the session cookie, a new session when the
        // request brought none the server knows; a login binds the session to its contract.
        String cookie = sessionId(ex);
        if (cookie == null) {
            cookie = newSession();
        }
        try {
            switch (req.api()) {
                case "DispRgtKyk": dispRgtKyk(p, out); break;
                case "GetIpDnwBng": getIpDnwBng(p, out); break;
                case "SearchAddr": searchAddr(p, out); break;
                case "RgtKyk": rgtKyk(p, out); break;
                case "IpDnwBngAuth": ipDnwBngAuth(ex, p, out); break;
                case "AuthStateChk": authStateChk(p, out); break;
                case "InitSet": initSet(p, out); break;
                case "DispInitSetBegin": dispInitSetBegin(p, out, cookie); break;
                case "RgtHonPwd": rgtHonPwd(p, out); break;
                case "StartKnrMnu": startKnrMnu(p, out, cookie); break;
                case "KrPwdHkko": krPwdHkko(p, out); break;
                case "UpdateUsrInf": updateUsrInf(ex, p, out); break;
                case "UpdateAuthInf": updateAuthInf(ex, p, out); break;
                case "UpdateUsrCardInf": updateCardInf(ex, p, out); break;
                case "SykiSkyInf": sykiSkyInf(ex, p, out); break;
                case "DeleteKyk": deleteKyk(ex, p, out); break;
                case "UsrStateChk": usrStateChk(p, out); break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        } catch (RuntimeException e) {
            out = new Xml().code("E9999");
        }
        byte[] body = out.toBytes();
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + cookie + "; path=/");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : buf.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }

    /** The flat XML OssXmlHandler reads: element name to text, repeated names become lists. */
    static class Xml {
        private final StringBuilder sb = new StringBuilder();

        Xml code(String resCd) {
            return add("resCd", resCd).add("resMsg", "");
        }

        Xml error(String resCd, String errCd) {
            return code(resCd).add("errCd", errCd);
        }

        Xml add(String name, String value) {
            if (value == null || value.isEmpty()) {
                sb.append('<').append(name).append("/>");
            } else {
                sb.append('<').append(name).append('>')
                        .append(value.replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</").append(name).append('>');
            }
            return this;
        }

        byte[] toBytes() {
            return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ossResponse>" + sb + "</ossResponse>")
                    .getBytes(StandardCharsets.UTF_8);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String newSession() {
        String id = "S" + System.nanoTime();
        sessions.put(id, null);
        return id;
    }

    /** The request's ASP.NET_SessionId when it names a session of this server, else null. */
    private String sessionId(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("ASP.NET_SessionId") && sessions.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The contract of the request: by session cookie, else by the distingId common field. */
    private Contract sessionContract(HttpExchange ex, Map<String, String> p) {
        String id = sessionId(ex);
        if (id != null && sessions.get(id) != null) {
            return contracts.get(sessions.get(id));
        }
        synchronized (contracts) {
            for (Contract c : contracts.values()) {
                if (c.distingId != null && c.distingId.equals(p.get("distingId"))) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Checks no050/pw050 the way the login-type answers report it: E1021 for a missing number,
     * E1031 for a missing password, E1101 for an unknown number or a wrong password.
     */
    private Contract login(Map<String, String> p, String pwField, Xml out) {
        String no = p.get("no050");
        String pw = p.get(pwField);
        if (empty(no)) {
            out.code("E1021");
            return null;
        }
        if (empty(pw)) {
            out.code("E1031");
            return null;
        }
        Contract c = contracts.get(no);
        if (c == null || !pw.equals(c.pw050)) {
            out.code("E1101");
            return null;
        }
        return c;
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    // ---------------------------------------------------------------- new subscription

    private void dispRgtKyk(Map<String, String> p, Xml out) {
        out.code("N0000").add("impDt", "<p>Calls to emergency numbers are not possible.</p>").add("chargeCd", "02")
                .add("optServNm", "1").add("optServCd", "1")
                .add("selectNmPtNm", "2").add("selectNmPt", "2").add("selectNmPt", "1")
                .add("frdCdShowFlg", "1");
    }

    private void getIpDnwBng(Map<String, String> p, Xml out) {
        String kind = p.get("getNmKd");
        if (empty(kind)) {
            out.error("E3002", "E0021");
            return;
        }
        List<String> numbers = new ArrayList<>();
        if ("1".equals(kind)) {
            String digits = p.get("underFore");
            if (empty(digits) || !digits.matches("\\d{4}")) {
                out.error("E3002", "E0022");
                return;
            }
            numbers.add("0509876" + digits);
        } else {
            for (int i = 0; i < 5; i++) {
                String n;
                do {
                    n = String.format("0501000%04d", serial.getAndIncrement());
                } while (contracts.containsKey(n));
                numbers.add(n);
            }
        }
        out.code("N0000").add("no050Cnt", String.valueOf(numbers.size()));
        for (String n : numbers) {
            out.add("no050", n);
        }
    }

    private void searchAddr(Map<String, String> p, Xml out) {
        String zip = p.get("postNm");
        if (empty(zip)) {
            out.error("E3003", "E0041");
        } else if (!zip.matches("\\d{7}")) {
            out.error("E3003", "E0042");
        } else {
            out.code("N0000").add("addressCnt", "1").add("address", "東京都千代田区千代田")
                    .add("adCd", "13101001000");
        }
    }

    /** Required fields of RgtKyk and the errCd (with E3004) for a missing one. */
    private static final String[][] RGT_KYK_REQUIRED = {
            {"kanjSei", "E0081"}, {"kanjMei", "E0091"}, {"kanaSei", "E0101"}, {"kanaMei", "E0111"},
            {"postNm", "E0041"}, {"address", "E0124"}, {"contactNm", "E0161"}, {"mailAd", "E0171"},
            {"pw050", "E0181"}, {"creditNm", "E0211"}, {"secuCd", "E0221"}, {"creditEx", "E0231"},
            {"no050", "E0071"}};

    private void rgtKyk(Map<String, String> p, Xml out) {
        for (String[] f : RGT_KYK_REQUIRED) {
            if (empty(p.get(f[0]))) {
                out.error("E3004", f[1]);
                return;
            }
        }
        if (contracts.containsKey(p.get("no050"))) {
            out.error("E3004", "E0072");
            return;
        }
        Contract c = new Contract();
        c.no050 = p.get("no050");
        c.pw050 = p.get("pw050");
        c.distingId = String.format("%09d", 200000000 + serial.getAndIncrement());
        c.fields.putAll(p);
        contracts.put(c.no050, c);
        out.code("N0000").add("distingId", c.distingId).add("no050", c.no050);
    }

    private void ipDnwBngAuth(HttpExchange ex, Map<String, String> p, Xml out) {
        String code = p.get("passCd");
        Contract c = sessionContract(ex, p);
        if (empty(code) || !code.matches("\\d{4}") || c == null) {
            out.error("E3005", "E0271");
            return;
        }
        c.codeSent = true;
        out.code("N0000");
    }

    private void authStateChk(Map<String, String> p, Xml out) {
        Contract c = login(p, "pw050", out);
        if (c == null) {
            return;
        }
        if (c.codeSent) {
            // The stand-in takes the verification call as answered once the code was sent.
            c.verified = true;
        }
        out.code("N0000").add("status", c.verified ? "10" : "02");
    }

    private void initSet(Map<String, String> p, Xml out) {
        Contract c = login(p, "pw050", out);
        if (c == null) {
            return;
        }
        if (!c.verified) {
            out.code("E2001");
            return;
        }
        String id = c.no050.substring(3);
        out.code("N0000").add("sipID", id).add("sipPwd", "pw" + id.substring(2))
                .add("tranGwAd", "127.0.0.1").add("payTranGwPNm", "5060").add("freeTranGwPNm", "5060")
                .add("nicNm", c.no050).add("pingTm", "30").add("pongTm", "60").add("ticketEx", "")
                .add("frdCd", "FR" + id.substring(2)).add("chargPlan", "01")
                .add("rNo050", c.no050).add("rDistingId", c.distingId);
    }

    // ---------------------------------------------------------------- existing number

    private void dispInitSetBegin(Map<String, String> p, Xml out, String session) {
        Contract c = login(p, "pw050", out);
        if (c == null) {
            return;
        }
        int state = (c.verified ? 0 : 1) + (c.temporaryPassword ? 2 : 0);
        out.code("N0000").add("userAppState", String.valueOf(state)).add("rNo050", c.no050)
                .add("rDistingId", c.distingId);
        sessions.put(session, c.no050);
    }

    private void rgtHonPwd(Map<String, String> p, Xml out) {
        Contract c = login(p, "tmpPw050", out);
        if (c == null) {
            return;
        }
        String real = p.get("realPw050");
        if (empty(real)) {
            out.error("E3008", "E0283");
            return;
        }
        c.pw050 = real;
        c.temporaryPassword = false;
        out.code("N0000").add("rNo050", c.no050).add("rDistingId", c.distingId);
    }

    private void krPwdHkko(Map<String, String> p, Xml out) {
        String no = p.get("no050");
        String mail = p.get("mailAd");
        if (empty(no)) {
            out.code("E1021");
            return;
        }
        if (empty(mail)) {
            out.error("E3019", "E0171");
            return;
        }
        Contract c = contracts.get(no);
        if (c == null || !mail.equals(c.fields.get("mailAd"))) {
            out.code("E1101");
            return;
        }
        c.pw050 = "tmp" + String.format("%05d", serial.getAndIncrement());
        c.temporaryPassword = true;
        mails.add(new String[] {mail, "Temporary password for " + no + ": " + c.pw050});
        out.code("N0000");
    }

    // ---------------------------------------------------------------- contract administration

    private void startKnrMnu(Map<String, String> p, Xml out, String session) {
        Contract c = login(p, "pw050", out);
        if (c == null) {
            return;
        }
        Map<String, String> f = c.fields;
        out.code("N0000").add("userDv", "1").add("chargPlan", "01").add("optServNm", "1").add("optServCd", "1")
                .add("contractUm", "1").add("campCdNm", "0").add("no050", c.no050);
        for (String k : new String[] {"kanjSei", "kanjMei", "kanaSei", "kanaMei", "postNm", "adCd", "address",
                "banchi", "tatenm", "contactNm", "mailAd", "payMeans", "creditNm", "secuCd", "creditEx"}) {
            out.add(k, f.get(k));
        }
        out.add("reqNoticeMail", "2").add("agentCd", "").add("rDistingId", c.distingId)
                .add("chargReferID", "CR" + c.no050 + "000").add("demdBaseYM", new SimpleDateFormat("yyyyMM").format(new Date()))
                .add("skyNNo", "").add("disableInternationalCall", "false");
        if (!c.temporaryPassword) {
            out.add("userInfo", "1");
        }
        sessions.put(session, c.no050);
    }

    private static final String[][] USR_INF_REQUIRED = {
            {"postNm", "E0041"}, {"address", "E0124"}, {"contactNm", "E0161"}, {"mailAd", "E0171"}};

    private void updateUsrInf(HttpExchange ex, Map<String, String> p, Xml out) {
        Contract c = sessionContract(ex, p);
        if (c == null) {
            out.code("E1101");
            return;
        }
        for (String[] f : USR_INF_REQUIRED) {
            if (empty(p.get(f[0]))) {
                out.error("E3010", f[1]);
                return;
            }
        }
        for (String k : new String[] {"postNm", "adCd", "address", "banchi", "contactNm", "mailAd"}) {
            if (p.containsKey(k)) {
                c.fields.put(k, p.get(k));
            }
        }
        if (p.containsKey("apaNm")) { // the building name, which RgtKyk and StartKnrMnu call tatenm
            c.fields.put("tatenm", p.get("apaNm"));
        }
        out.code("N0000");
    }

    private void updateAuthInf(HttpExchange ex, Map<String, String> p, Xml out) {
        Contract c = sessionContract(ex, p);
        if (c == null) {
            out.code("E1101");
            return;
        }
        if (empty(p.get("oPw050"))) {
            out.error("E3011", "E0311");
        } else if (empty(p.get("nPw050"))) {
            out.error("E3011", "E0321");
        } else if (!p.get("oPw050").equals(c.pw050)) {
            out.error("E3011", "E0312");
        } else {
            c.pw050 = p.get("nPw050");
            out.code("N0000");
        }
    }

    private void updateCardInf(HttpExchange ex, Map<String, String> p, Xml out) {
        Contract c = sessionContract(ex, p);
        if (c == null) {
            out.code("E1101");
            return;
        }
        String[][] required = {{"creditNm", "E0211"}, {"secuCd", "E0221"}, {"creditEx", "E0231"}};
        for (String[] f : required) {
            if (empty(p.get(f[0]))) {
                out.error("E3014", f[1]);
                return;
            }
        }
        for (String[] f : required) {
            c.fields.put(f[0], p.get(f[0]));
        }
        out.code("N0000");
    }

    /** Bills answer unpaid: the month's basic fee is listed, nothing has been charged. */
    private void sykiSkyInf(HttpExchange ex, Map<String, String> p, Xml out) {
        Contract c = sessionContract(ex, p);
        if (c == null) {
            out.code("E1101");
            return;
        }
        String month = p.get("inDemdYM");
        if (empty(month) || !month.matches("\\d{6}")) {
            out.error("E3018", "E0511");
            return;
        }
        out.code("N0000").add("demdYM", month).add("demdNo", "B" + month + "00001")
                .add("chargReferID", "CR" + c.no050 + "000").add("demdTotal", "0").add("demdCnt", "1")
                .add("showOrder", "1").add("demdName", "基本料（未払い）").add("taxName", "").add("demdSum", "0");
    }

    private void deleteKyk(HttpExchange ex, Map<String, String> p, Xml out) {
        Contract c = sessionContract(ex, p);
        if (c == null) {
            out.code("E1101");
            return;
        }
        for (int i = 1; i <= 6; i++) {
            c.cancellation.put("canResAns" + i, p.get("canResAns" + i));
        }
        c.cancelUm = "3";
        out.code("N0000");
    }

    // ---------------------------------------------------------------- contract watch

    private void usrStateChk(Map<String, String> p, Xml out) {
        Contract c = login(p, "pw050", out);
        if (c == null) {
            return;
        }
        out.code("N0000").add("frdCdMailInFlg", "0").add("tranGwAd", "127.0.0.1").add("payTranGwPNm", "5060")
                .add("freeTranGwPNm", "5060").add("nicNm", c.no050).add("pingTm", "30").add("pongTm", "60")
                .add("cancelUm", c.cancelUm).add("accessDTime", now());
    }
}
