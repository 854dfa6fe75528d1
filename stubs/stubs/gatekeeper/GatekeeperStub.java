// Stand-in for the app's backend ("gatekeeper", which can't be had here): a small HTTP server on this
// machine serving the endpoints GatekeeperApiClient and its callers use, with users, sessions, 2FA,
// forms, dispatches, lists, custom menus, uploads and results kept in memory and seeded from stubs/gatekeeper-data.
package stubs.gatekeeper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class GatekeeperStub {

    private static final String SESSION_BAD = "SESSION_BAD";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    private static final Set<String> CLOSED = Set.of("Completed", "Recalled");
    private static final Set<String> PREFILL_TYPES = Set.of("SingleLineEntryAlpha", "SingleLineEntryNumeric", "MultiLineEntry");
    private static final Set<String> RESERVED = Set.of("accountId", "isWebForm", "userId", "userName", "formMetaData", "formId",
            "formName", "submissionId", "emailRecipientsOnSubmit", "dispatchId", "formVersion", "displayReferenceValue",
            "creationTimeStamp", "submissionTimeStamp", "startFormTimeStamp", "endFormTimeStamp", "updatedAt", "tokenId",
            "sequenceNumber", "resubmit", "alerts", "reserved_summarySections", "workflowData");
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HttpServer server;
    private final ServerSocket front;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "GatekeeperStub");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final String loadedAt = ISO.format(Instant.now());
    private final Map<Integer, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> forms = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> dispatches = new LinkedHashMap<>();
    private final Map<String, JsonObject> results = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> ssoTokens = new HashMap<>();
    private final Map<Integer, String[]> smsCodes = new HashMap<>();
    private final Map<Integer, String> pendingGa = new HashMap<>();
    private final Map<Integer, Set<String>> trustedDevices = new HashMap<>();
    private final Map<String, byte[]> store = new HashMap<>();
    private final Map<String, Object[]> downloads = new HashMap<>();
    private final Map<Integer, Set<String>> pushRegistrations = new HashMap<>();
    private int nextDispatchId = 1;

    private static final class Session {
        String token;
        int userId, accountId, anonDispatchId;
        boolean setupOnly;
        Instant expires;
    }

    private record Resp(int status, String type, byte[] body, String... headers) {
    }

    private final class Req {
        final String method, path, base;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange ex;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            seg = path.split("/");
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }

        String rest(String m, String prefix) {
            return method.equals(m) && path.startsWith(prefix) ? decode(path.substring(prefix.length())) : null;
        }
    }

    private GatekeeperStub(int port, Path dataDir) throws IOException {
        random.nextBytes(signingKey);
        load(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptLoop);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. */
    public static GatekeeperStub start(int port, Path dataDir) throws IOException {
        return new GatekeeperStub(port, dataDir);
    }

    public int port() {
        return front.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The bytes an upload stored under "bucket/key", or null. */
    public synchronized byte[] stored(String bucketAndKey) {
        return store.get(bucketAndKey);
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code last "sent" to the user (no SMS leaves this machine; the code is printed and kept). */
    public synchronized String lastSmsCode(String userName) {
        JsonObject u = findUser(userName);
        String[] sms = u == null ? null : smsCodes.get(i(u, "id"));
        return sms == null ? null : sms[0];
    }

    /** The submission recorded under this id (as received), or null. */
    public synchronized JsonObject submission(String submissionId) {
        JsonObject res = results.get(submissionId);
        return res == null ? null : res.getAsJsonObject("submission").deepCopy();
    }

    /** The open dispatches of a user, as the inbox lists them. */
    public synchronized List<JsonObject> openDispatches(String userName) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : dispatches.values()) {
            if (!CLOSED.contains(s(d, "status")) && i(d, "userId") == i(findUser(userName), "id")) out.add(d.deepCopy());
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        GatekeeperStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get(args.length > 1 ? args[1] : "stubs/gatekeeper-data"));
        System.out.println("Gatekeeper stand-in on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    // The JDK server rejects request paths starting with "//", which the client sends for
    // api/tfa/ga/validate. Connections therefore come in here, get the request line's leading
    // slashes folded and "Connection: close" set, and are piped to the JDK server. Responses say
    // "Connection: close" too, so clients do not reuse a connection this pipe has closed.
    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> forward(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void forward(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            String h = head.toString().replaceFirst("^(\\S+ )/+", "$1/").replaceAll("(?im)^Connection:.*\r\n", "");
            OutputStream out = back.getOutputStream();
            out.write((h.substring(0, h.length() - 2) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            executor.execute(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException ignored) {
                }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private void load(Path dir) throws IOException {
        for (JsonElement e : readJson(dir.resolve("accounts.json"))) {
            JsonObject a = e.getAsJsonObject();
            accounts.put(i(a, "id"), a);
            for (String kind : new String[]{"globalLists", "lookupLists"}) {
                for (JsonElement l : arr(a, kind)) {
                    String file = s(l.getAsJsonObject(), "file");
                    store.put("media/lists/" + file, Files.readAllBytes(dir.resolve("lists").resolve(file)));
                }
            }
            String menu = s(a.getAsJsonObject("settings"), "customMenuFile");
            if (!menu.isEmpty()) store.put("media/" + menu, Files.readAllBytes(dir.resolve("menus").resolve(menu)));
        }
        for (JsonElement e : readJson(dir.resolve("users.json"))) {
            JsonObject u = e.getAsJsonObject();
            setPassword(u, s(u, "password"));
            u.remove("password");
            users.put(i(u, "id"), u);
        }
        try (Stream<Path> files = Files.list(dir.resolve("media"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                store.put("media/" + f.getFileName(), Files.readAllBytes(f));
            }
        }
        try (Stream<Path> files = Files.list(dir.resolve("forms"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                JsonObject form = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                forms.put(i(form, "id"), form);
            }
        }
        for (JsonElement e : readJson(dir.resolve("dispatches.json"))) {
            JsonObject d = e.getAsJsonObject();
            JsonObject u = findUser(s(d, "userName"));
            d.remove("userName");
            d.addProperty("userId", u == null ? 0 : i(u, "id"));
            for (JsonElement at : arr(d, "dispatchAttachments")) {
                String key = s(at.getAsJsonObject(), "mediaKey");
                store.put("media/" + key, Files.readAllBytes(dir.resolve("attachments").resolve(key)));
            }
            setStatus(d, "Dispatched");
            dispatches.put(i(d, "id"), d);
            nextDispatchId = Math.max(nextDispatchId, i(d, "id") + 1);
        }
    }

    private static JsonArray readJson(Path p) throws IOException {
        return JsonParser.parseString(Files.readString(p)).getAsJsonArray();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) {
        Resp resp;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                resp = route(r);
            }
        } catch (Exception e) {
            resp = text(500, String.valueOf(e));
        }
        boolean shortJson = resp.type().startsWith("application/json") && resp.body().length < 200;
        System.out.println("[gatekeeper] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + resp.status()
                + (shortJson ? " " + new String(resp.body(), StandardCharsets.UTF_8) : ""));
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", resp.type());
            ex.getResponseHeaders().set("Connection", "close");
            for (int h = 0; h + 1 < resp.headers().length; h += 2) ex.getResponseHeaders().add(resp.headers()[h], resp.headers()[h + 1]);
            ex.sendResponseHeaders(resp.status(), resp.body().length == 0 ? -1 : resp.body().length);
            out.write(resp.body());
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Resp env(int code, String error, JsonElement data) {
        JsonObject o = obj("code", code, "error", error, "data", data);
        return new Resp(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Resp ok(JsonObject data) {
        return env(200, "", data);
    }

    private static Resp created(JsonObject data) {
        return env(201, "", data);
    }

    private static Resp fail(int code, String error) {
        return env(code, error, new JsonObject());
    }

    /** An envelope sent with an HTTP error status, for the calls that only look at the HTTP status. */
    private static Resp httpFail(int code, String error) {
        return new Resp(code, "application/json; charset=utf-8", fail(code, error).body());
    }

    private static Resp text(int status, String body) {
        return new Resp(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp html(String body, String... headers) {
        return new Resp(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), headers);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private Resp route(Req r) {
        String p = r.path;
        String rest;
        if (r.is("POST", "api/authenticate")) return authenticate(r);
        if (r.is("POST", "api/resendcode")) return resendCode(r);
        if (r.is("POST", "api/user/resetpass")) return resetPassword(r);
        if (r.method.equals("GET") && r.seg.length == 3 && r.seg[0].equals("api") && r.seg[2].equals("ssourl")) {
            return accountByOrg(r.seg[1]) == null ? fail(404, "Unknown organization code") : env(201, "", new JsonPrimitive(r.base + "sso/" + r.seg[1]));
        }
        if (p.startsWith("sso/")) return ssoPage(r, p.substring(4));
        if (r.is("GET", "")) return html("<p>Signed in.</p>");
        if (r.is("GET", "terms")) return html("<h1>Terms and conditions</h1><p>Use of this service is for testing only.</p>");
        if ((rest = r.rest("GET", "s3/get/")) != null) return download(rest);
        if ((rest = r.rest("POST", "s3/")) != null) return upload(r, rest);
        if ((rest = r.rest("POST", "customer/")) != null) return customerPost(r, rest);
        if ((rest = r.rest("POST", "remotelookup/")) != null) return remoteLookup(r, rest);
        Resp anon = anonymous(r);
        if (anon != null) return anon;

        Session s = session(r);
        if (s == null || (s.setupOnly && !p.startsWith("api/tfa"))) {
            return p.endsWith("/pdfreport") || p.matches("api/form/\\d+") ? httpFail(403, SESSION_BAD) : fail(403, SESSION_BAD);
        }
        if (p.startsWith("api/tfa")) return tfa(r, s);
        JsonObject a = accounts.get(s.accountId);
        JsonObject u = users.get(s.userId);
        JsonObject body = r.json();

        if (r.is("GET", "api/user/form")) {
            JsonArray list = new JsonArray();
            for (JsonObject f : forms.values()) {
                if (inAccount(f, s.accountId)) list.add(formSimple(f, s.accountId));
            }
            return ok(obj("forms", list));
        }
        if (r.method.equals("GET") && r.seg.length == 4 && p.startsWith("api/user/") && r.seg[3].equals("formlibrarylist")) {
            JsonArray list = new JsonArray();
            for (JsonElement g : arr(a, "libraryGroups")) {
                list.add(obj("id", i(g.getAsJsonObject(), "id"), "name", s(g.getAsJsonObject(), "name"), "formCount", arr(g.getAsJsonObject(), "formIds").size()));
            }
            return ok(obj("formLibraryList", list));
        }
        if ((rest = r.rest("GET", "api/form/formpackage/")) != null) {
            for (JsonElement g : arr(a, "libraryGroups")) {
                if (!s(g.getAsJsonObject(), "id").equals(rest)) continue;
                JsonArray list = new JsonArray();
                for (JsonElement id : arr(g.getAsJsonObject(), "formIds")) {
                    if (forms.containsKey(id.getAsInt())) list.add(formSimple(forms.get(id.getAsInt()), s.accountId));
                }
                return ok(obj("forms", list));
            }
            return fail(404, "Library group not found");
        }
        if ((rest = r.rest("GET", "api/form/version/")) != null) {
            JsonObject f = form(rest, s.accountId);
            return f == null ? fail(404, "Form not found") : ok(obj("version", i(f, "version")));
        }
        if ((rest = r.rest("GET", "api/form/")) != null) {
            JsonObject f = form(rest, s.accountId);
            return f == null ? httpFail(404, "Form not found") : ok(obj("form", obj("formJson", formJson(f, s.accountId))));
        }
        if (r.is("GET", "api/user/formdispatch")) {
            JsonArray list = new JsonArray();
            for (JsonObject d : dispatches.values()) {
                if (open(d, s.accountId) && i(d, "userId") == s.userId && s.userId != 0) list.add(dispatchSummary(d));
            }
            return ok(obj("forms", list));
        }
        if (r.is("GET", "api/user/groupdispatch")) {
            JsonArray list = new JsonArray();
            for (JsonObject d : dispatches.values()) {
                boolean mine = i(d, "userId") == s.userId || (i(d, "userId") == 0 && inGroup(u, a, s(d, "userGroupUniqueId")));
                if (open(d, s.accountId) && b(d, "isGroupDispatch") && mine) list.add(dispatchSummary(d));
            }
            return ok(obj("items", list, "totalCount", list.size()));
        }
        if (r.is("POST", "api/formdispatch/status")) {
            JsonObject d = dispatches.get(i(body, "dispatchId"));
            if (d == null || i(body, "userId") != s.userId || !visible(d, u, s)) return fail(404, "Dispatch not found");
            setStatus(d, s(body, "dispatchStatus"));
            return created(new JsonObject());
        }
        if (r.is("PUT", "api/formdispatch/recall")) {
            JsonObject d = dispatches.get(i(body, "dispatchRecipientId"));
            if (d == null || i(d, "accountId") != s.accountId || i(d, "userId") != s.userId) return fail(404, "Dispatch not found");
            setStatus(d, "Recalled");
            return ok(new JsonObject());
        }
        if ((rest = r.rest("GET", "api/formdispatch/")) != null) {
            JsonObject d = dispatches.get(parseInt(rest));
            return d == null || !visible(d, u, s) ? fail(404, "Dispatch not found") : ok(obj("form", dispatchForm(d)));
        }
        if ((rest = r.rest("POST", "api/user/groupdispatch/assign/")) != null) return assign(dispatches.get(parseInt(rest)), u, a, s, true);
        if ((rest = r.rest("POST", "api/user/groupdispatch/unassign/")) != null) return assign(dispatches.get(parseInt(rest)), u, a, s, false);
        if (r.is("GET", "api/user/formstatus")) return ok(obj("defaultTaskFormId", i(a, "defaultTaskFormId"), "formStatusList", arr(a, "formStatuses")));
        if (r.is("GET", "api/account/usergroupsusers")) {
            JsonArray groups = new JsonArray();
            for (JsonElement g : arr(a, "userGroups")) {
                JsonArray members = new JsonArray();
                for (JsonElement n : arr(g.getAsJsonObject(), "users")) {
                    JsonObject m = findUser(n.getAsString());
                    if (m != null) members.add(obj("firstName", s(m, "firstName"), "lastName", s(m, "lastName"), "username", s(m, "userName")));
                }
                groups.add(obj("name", s(g.getAsJsonObject(), "name"), "users", members));
            }
            return ok(obj("groups", groups));
        }
        if (r.method.equals("GET") && r.seg.length == 4 && p.startsWith("api/account/") && r.seg[3].equals("LookupGlobalLists")) {
            if (parseInt(r.seg[2]) != s.accountId) return fail(403, "Not your account");
            return ok(obj("globalLists", listDefs(a, "globalLists"), "lookupLists", listDefs(a, "lookupLists")));
        }
        if (r.is("GET", "api/globallists")) return ok(obj("searchResults", listDefs(a, "globalLists")));
        if ((rest = r.rest("GET", "api/lookuplist/")) != null) return listDef(a, "lookupLists", rest);
        if (r.is("GET", "api/account/RemoteLookupAuth")) {
            JsonObject lookups = a.getAsJsonObject("remoteLookups");
            String id = r.query.getOrDefault("lookupremoteid", "");
            if (parseInt(r.query.getOrDefault("accountid", "")) != s.accountId || lookups == null || !lookups.has(id)) return fail(404, "Remote lookup not found");
            return ok(obj("lookupremoteauth", lookups.get(id)));
        }
        if ((rest = r.rest("GET", "remotelist/")) != null) return remoteList(a, rest);
        if (r.is("GET", "api/uploadauth_v4")) return ok(obj("upload", uploadParams(r.base, s.accountId, s.userId, s.anonDispatchId)));
        if (r.is("POST", "api/media/amazon/download")) return downloadUrl(r.base, s(body, "key"));
        if (r.is("POST", "api/media/amazon/upload")) {
            String key = s(body, "key");
            if (key.isEmpty()) return fail(400, "key is required");
            String policy = policy("data", s.accountId, s.userId, 0, key);
            return created(obj("upload", obj("url", r.base + "s3/data", "key", key, "contentType", s(body, "contentType"), "accessKey", "stub-" + s.accountId,
                    "policy", policy, "signature", sign(policy), "acl", b(body, "publicRead") ? "public-read" : "private")));
        }
        if (r.method.equals("GET") && r.seg.length == 4 && p.startsWith("api/formresult/") && r.seg[3].equals("pdfreport")) {
            JsonObject res = results.get(decode(r.seg[2]));
            if (res == null || i(res, "accountId") != s.accountId) return httpFail(404, "Result not found");
            return new Resp(200, "application/pdf", StubPdf.render(pdfLines(res)));
        }
        if (r.is("POST", "api/formresult/tracking")) {
            JsonObject d = dispatches.get(i(body, "dispatchId"));
            if (i(body, "userId") != s.userId) return fail(403, "Not your user");
            if (d != null && visible(d, u, s)) setStatus(d, "Completed");
            return created(new JsonObject());
        }
        if (r.is("POST", "api/workflowinfo")) return ok(workflowInfo(i(body, "formId"), s(body, "stage"), s.accountId));
        if (r.is("GET", "api/floatinguser")) {
            JsonArray list = new JsonArray();
            for (int id : accountIds(u)) {
                JsonObject fa = accounts.get(id);
                boolean post = fa.has("directPost");
                list.add(obj("userId", s.userId, "accountId", id, "accountName", s(fa, "name"), "isHomeAccount", id == i(u, "accountId"),
                        "isSelected", id == s.accountId, "hasDataPostUrlOverride", post, "hasMediaPostUrlOverride", post));
            }
            return ok(obj("accounts", list));
        }
        if (r.is("PUT", "api/floatinguser")) {
            int id = i(body, "accountId");
            if (i(body, "userId") != s.userId || !accountIds(u).contains(id)) return fail(404, "Account not available to user");
            if (b(body, "isActivateFloat")) u.addProperty("selectedAccountId", id);
            else u.remove("selectedAccountId");
            return ok(new JsonObject());
        }
        if ((rest = r.rest("GET", "api/floatinguserpostoverride/")) != null) {
            int id = parseInt(rest);
            return accountIds(u).contains(id) ? ok(obj("dataPostOverride", dataPost(accounts.get(id), r.base))) : fail(404, "Account not available to user");
        }
        if (r.is("POST", "api/pushnotifications/deviceregister")) {
            if (s(body, "registrationId").isEmpty()) return fail(400, "registrationId is required");
            pushRegistrations.computeIfAbsent(s.userId, k -> new HashSet<>()).add(s(body, "registrationId"));
            return ok(new JsonObject());
        }
        return httpFail(404, "No such endpoint: " + r.method + " " + p);
    }

    // ---- Login, 2FA, SSO, password reset

    private Resp authenticate(Req r) {
        String authCode = s(r.json(), "authCode").trim();
        if (authCode.equals("null")) authCode = "";
        String auth = r.header("Authorization");
        boolean sso = !auth.startsWith("Basic ");
        JsonObject u;
        if (!sso) {
            String[] cred;
            try {
                cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return fail(401, "Invalid username or password");
            }
            u = findUser(cred[0]);
            if (u == null || cred.length < 2 || !hash(s(u, "salt"), cred[1]).equals(s(u, "passwordHash"))) return fail(401, "Invalid username or password");
        } else {
            Session token = ssoTokens.get(r.header("X-Gatekeeper-SessionToken"));
            if (token == null || Instant.now().isAfter(token.expires)) return fail(401, "Single sign-on token is not valid");
            u = users.get(token.userId);
        }
        if (b(u, "passwordExpired")) return fail(410, "Password expired");
        boolean hasMethod = u.has("gaSecret") || u.has("smsNumber");
        if (!sso && !hasMethod && b(accounts.get(i(u, "accountId")), "tfaRequired")) {
            return env(408, "Two-factor setup required", obj("sessionToken", newSession(u, true).token));
        }
        // A device that once passed the code check is trusted: re-authentication (Settings, account switch) sends no code.
        String device = s(r.json(), "deviceId");
        boolean trusted = !device.isEmpty() && trustedDevices.getOrDefault(i(u, "id"), Set.of()).contains(device);
        if (!sso && hasMethod && authCode.isEmpty() && !trusted) {
            if (u.has("smsNumber")) sendSms(u, s(u, "smsNumber"));
            return env(409, "Two-factor code required", tfaData(u));
        }
        if (!sso && hasMethod && !trusted && !checkCode(u, authCode)) return env(409, "Invalid two-factor code", tfaData(u));
        if (!sso && hasMethod && !device.isEmpty()) trustedDevices.computeIfAbsent(i(u, "id"), k -> new HashSet<>()).add(device);
        Session s = newSession(u, false);
        JsonObject d = sessionData(s, r.base);
        for (String k : new String[]{"firstName", "lastName", "userName", "email"}) d.addProperty(k, s(u, k));
        d.addProperty("userId", s.userId);
        d.add("roles", u.has("roles") ? u.get("roles") : new JsonArray());
        if (u.has("settings")) u.getAsJsonObject("settings").entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        if (u.has("termsAndConditionsUrl")) d.addProperty("termsAndConditionsUrl", s(u, "termsAndConditionsUrl").replace("{base}", r.base));
        tfaData(u).entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        return ok(d);
    }

    private JsonObject sessionData(Session s, String base) {
        JsonObject a = accounts.get(s.accountId);
        JsonObject d = obj("sessionToken", s.token, "sessionExpiration", ISO.format(s.expires), "accountId", s.accountId, "accountName", s(a, "name"));
        if (a.has("settings")) a.getAsJsonObject("settings").entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        dataPost(a, base).entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        d.add("globalLists", listDefs(a, "globalLists"));
        d.add("lookupLists", listDefs(a, "lookupLists"));
        return d;
    }

    private JsonObject dataPost(JsonObject a, String base) {
        JsonObject dp = a.getAsJsonObject("directPost");
        String url = base + "customer/" + i(a, "id");
        return dp == null ? new JsonObject() : obj("dataPostURLOverride", url + "/data", "dataPostMediaURLOverride", url + "/media",
                "dataPostSecurityMethod", s(dp, "securityMethod"), "dataPostUserName", s(dp, "userName"),
                "dataPostPassword", s(dp, "password"), "dataPostAPIKey", s(dp, "apiKey"));
    }

    private Session newSession(JsonObject u, boolean setupOnly) {
        Session s = new Session();
        byte[] t = new byte[24];
        random.nextBytes(t);
        s.token = Base64.getEncoder().encodeToString(t);
        s.userId = u == null ? 0 : i(u, "id");
        s.accountId = u == null ? 0 : u.has("selectedAccountId") ? i(u, "selectedAccountId") : i(u, "accountId");
        s.setupOnly = setupOnly;
        s.expires = Instant.now().plus(setupOnly ? 1 : 12, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        sessions.put(s.token, s);
        return s;
    }

    private Session session(Req r) {
        Session s = sessions.get(r.header("X-Gatekeeper-SessionToken"));
        if (s == null || Instant.now().isBefore(s.expires)) return s;
        sessions.remove(s.token);
        return null;
    }

    private JsonObject tfaData(JsonObject u) {
        boolean ga = u.has("gaSecret");
        boolean sms = u.has("smsNumber");
        String number = s(u, "smsNumber");
        return obj("mode", ga ? "GA" : sms ? "SMS" : "", "hasGA", ga, "hasSMS", sms, "hasBU", arr(u, "backupCodes").size() > 0,
                "smsLastFour", number.substring(Math.max(0, number.length() - 4)),
                "allowUserTFA", b(u, "allowUserTFA") || b(accounts.get(i(u, "accountId")), "tfaRequired"));
    }

    private boolean checkCode(JsonObject u, String code) {
        if (u.has("gaSecret") && totp(s(u, "gaSecret"), code)) return true;
        if (smsMatches(i(u, "id"), code) != null) return true;
        return arr(u, "backupCodes").remove(new JsonPrimitive(code));
    }

    /** Consumes and returns the pending SMS entry {code, expiry, number} when the code matches it. */
    private String[] smsMatches(int userId, String code) {
        String[] sms = smsCodes.get(userId);
        if (sms == null || !sms[0].equals(code) || Instant.now().getEpochSecond() >= Long.parseLong(sms[1])) return null;
        return smsCodes.remove(userId);
    }

    private void sendSms(JsonObject u, String number) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(i(u, "id"), new String[]{code, String.valueOf(Instant.now().getEpochSecond() + 600), number});
        System.out.println("[gatekeeper] SMS to " + number + " for " + s(u, "userName") + ": code " + code);
    }

    private Resp tfa(Req r, Session s) {
        JsonObject u = users.get(s.userId);
        String code = r.query.getOrDefault("code", "").trim();
        switch (r.method + " " + r.path) {
            case "GET api/tfa":
                return ok(tfaData(u));
            case "POST api/tfa/ga": {
                StringBuilder secret = new StringBuilder();
                for (int n = 0; n < 16; n++) secret.append(B32.charAt(random.nextInt(32)));
                pendingGa.put(s.userId, secret.toString());
                String otpauth = "otpauth://totp/Gatekeeper:" + s(u, "userName") + "?secret=" + secret + "&issuer=Gatekeeper";
                return created(obj("googleCode", secret.toString(), "googleQRcode", qrPng(otpauth)));
            }
            case "POST api/tfa/ga/validate":
                if (!pendingGa.containsKey(s.userId) || !totp(pendingGa.get(s.userId), code)) return fail(400, "Invalid code");
                u.addProperty("gaSecret", pendingGa.remove(s.userId));
                return ok(new JsonObject());
            case "POST api/tfa/sms":
                if (r.query.getOrDefault("number", "").isBlank()) return fail(400, "number is required");
                sendSms(u, r.query.get("number"));
                return created(new JsonObject());
            case "POST api/tfa/sms/validate": {
                String[] sms = smsMatches(s.userId, code);
                if (sms == null) return fail(400, "Invalid code");
                u.addProperty("smsNumber", sms[2]);
                return ok(new JsonObject());
            }
            case "POST api/tfa/backupcodes": {
                JsonArray codes = new JsonArray();
                for (int n = 0; n < 10; n++) codes.add(String.format("%08d", random.nextInt(100_000_000)));
                u.add("backupCodes", codes);
                List<String> text = new ArrayList<>();
                codes.forEach(c -> text.add(c.getAsString()));
                return created(obj("codes", String.join("\n", text)));
            }
            case "DELETE api/tfa/ga", "DELETE api/tfa/sms", "DELETE api/tfa/backupcodes":
                u.remove(Map.of("ga", "gaSecret", "sms", "smsNumber", "backupcodes", "backupCodes").get(r.seg[2]));
                return ok(new JsonObject());
            default:
                return httpFail(404, "No such endpoint");
        }
    }

    private Resp resendCode(Req r) {
        JsonObject u = findUser(s(r.json(), "username"));
        if (u == null || !u.has("smsNumber")) return fail(404, "No SMS number for this user");
        sendSms(u, s(u, "smsNumber"));
        return ok(new JsonObject());
    }

    private Resp resetPassword(Req r) {
        JsonObject u = findUser(s(r.json(), "email"));
        if (u == null) return fail(404, "No user with that e-mail address");
        String temporary = hex(5);
        setPassword(u, temporary);
        System.out.println("[gatekeeper] password reset mail to " + s(u, "email") + ": temporary password " + temporary);
        return created(new JsonObject());
    }

    private Resp ssoPage(Req r, String orgCode) {
        JsonObject a = accountByOrg(orgCode);
        if (a == null) return text(404, "Unknown organization");
        String error = "";
        if (r.method.equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JsonObject u = findUser(form.getOrDefault("username", ""));
            if (u != null && accountIds(u).contains(i(a, "id")) && hash(s(u, "salt"), form.getOrDefault("password", "")).equals(s(u, "passwordHash"))) {
                Session sso = new Session();
                sso.token = hex(16);
                sso.userId = i(u, "id");
                sso.expires = Instant.now().plus(12, ChronoUnit.HOURS);
                ssoTokens.put(sso.token, sso);
                return new Resp(302, "text/plain", new byte[0], "Set-Cookie", "__ff=" + sso.token + "; Path=/", "Location", r.base);
            }
            error = "<p>Invalid username or password.</p>";
        }
        return html("<h1>" + s(a, "name") + " sign-in</h1>" + error + "<form method='post'><input name='username' placeholder='Username'>"
                + "<input name='password' type='password' placeholder='Password'><button type='submit'>Sign in</button></form>");
    }

    // ---- Anonymous (link-launched) dispatches

    private Resp anonymous(Req r) {
        String rest;
        JsonObject body = r.json();
        if ((rest = r.rest("GET", "api/formdispatchanon/statusretrieve/")) != null) {
            JsonObject d = anonDispatch(rest);
            return d == null ? fail(404, "Unknown dispatch token") : ok(obj("dispatchStatus", s(d, "status")));
        }
        if (r.is("GET", "api/sessiontoken")) {
            JsonObject d = anonDispatch(r.query.getOrDefault("tokenId", ""));
            if (d == null || CLOSED.contains(s(d, "status"))) return fail(404, "Dispatch is not available");
            Session s = newSession(null, false);
            s.accountId = i(d, "accountId");
            s.anonDispatchId = i(d, "id");
            JsonObject data = sessionData(s, r.base);
            data.addProperty("userId", 0);
            data.addProperty("dispatchRecipientId", String.valueOf(i(d, "id")));
            return ok(data);
        }
        if ((rest = r.rest("GET", "api/formanondispatch/")) != null) {
            JsonObject d = anonDispatch(rest);
            return d == null ? fail(404, "Unknown dispatch token") : ok(obj("form", dispatchForm(d)));
        }
        if (r.is("POST", "api/formdispatchanon/status")) {
            JsonObject d = anonDispatch(s(body, "tokenId"));
            if (d == null) return fail(404, "Unknown dispatch token");
            setStatus(d, s(body, "dispatchStatus"));
            return created(new JsonObject());
        }
        JsonObject d = anonDispatch(r.header("X-TokenId"));
        JsonObject a = d == null ? null : accounts.get(i(d, "accountId"));
        if ((rest = r.rest("GET", "api/lookuplistanon/")) != null) return a == null ? fail(403, SESSION_BAD) : listDef(a, "lookupLists", rest);
        if ((rest = r.rest("GET", "api/globallistanon/")) != null) return a == null ? fail(403, SESSION_BAD) : listDef(a, "globalLists", rest);
        if (r.is("POST", "api/media/amazon/downloadanon")) return a == null ? fail(403, SESSION_BAD) : downloadUrl(r.base, s(body, "key"));
        if (r.method.equals("GET") && r.path.startsWith("api/uploadauth_v4_anondispatch")) {
            d = anonDispatch(r.query.getOrDefault("tokenId", ""));
            return d == null ? fail(403, SESSION_BAD) : ok(obj("upload", uploadParams(r.base, i(d, "accountId"), 0, i(d, "id"))));
        }
        if (r.is("POST", "api/workflowinfoanonymous")) {
            d = anonDispatch(s(body, "TokenId"));
            return d == null ? fail(403, SESSION_BAD) : ok(workflowInfo(i(body, "formId"), s(body, "stage"), i(d, "accountId")));
        }
        return null;
    }

    private JsonObject anonDispatch(String b64) {
        String token;
        try {
            token = new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonObject d : dispatches.values()) {
            if (!token.isEmpty() && token.equals(s(d, "anonToken"))) return d;
        }
        return null;
    }

    // ---- Forms, dispatches, lists

    private JsonObject form(String id, int accountId) {
        JsonObject f = forms.get(parseInt(id));
        return f != null && inAccount(f, accountId) ? f : null;
    }

    private static boolean inAccount(JsonObject form, int accountId) {
        for (JsonElement e : arr(form, "accountIds")) {
            if (e.getAsInt() == accountId) return true;
        }
        return false;
    }

    private JsonObject formSimple(JsonObject f, int accountId) {
        return obj("id", i(f, "id"), "name", s(f, "name"), "version", i(f, "version"), "accountId", accountId, "createdAt", s(f, "updatedAt"),
                "updatedAt", s(f, "updatedAt"), "formGuid", s(f, "guid"), "formThumbnailFileName", "", "displayMask", "");
    }

    private JsonObject formJson(JsonObject f, int accountId) {
        JsonObject fj = JsonParser.parseString(f.getAsJsonObject("formJson").toString().replace("{base}", baseUrl())).getAsJsonObject();
        obj("formId", i(f, "id"), "formName", s(f, "name"), "version", i(f, "version"), "accountId", accountId,
                "updatedAt", s(f, "updatedAt")).entrySet().forEach(e -> fj.add(e.getKey(), e.getValue()));
        if (!fj.has("formThumbnailFileName")) fj.addProperty("formThumbnailFileName", "");
        return fj;
    }

    private static boolean open(JsonObject d, int accountId) {
        return i(d, "accountId") == accountId && !CLOSED.contains(s(d, "status")) && !d.has("anonToken");
    }

    private boolean visible(JsonObject d, JsonObject u, Session s) {
        if (i(d, "accountId") != s.accountId) return false;
        if (s.anonDispatchId != 0) return i(d, "id") == s.anonDispatchId;
        return i(d, "userId") == s.userId || (b(d, "isGroupDispatch") && i(d, "userId") == 0 && inGroup(u, accounts.get(s.accountId), s(d, "userGroupUniqueId")));
    }

    private static boolean inGroup(JsonObject u, JsonObject a, String groupId) {
        for (JsonElement g : arr(a, "userGroups")) {
            if (!s(g.getAsJsonObject(), "uniqueId").equals(groupId)) continue;
            for (JsonElement n : arr(g.getAsJsonObject(), "users")) {
                if (u != null && n.getAsString().equalsIgnoreCase(s(u, "userName"))) return true;
            }
        }
        return false;
    }

    private static void setStatus(JsonObject d, String status) {
        d.addProperty("status", status);
        d.addProperty("updatedAt", ISO.format(Instant.now()));
    }

    private Resp assign(JsonObject d, JsonObject u, JsonObject a, Session s, boolean take) {
        if (d == null || !b(d, "isGroupDispatch") || !open(d, s.accountId) || !inGroup(u, a, s(d, "userGroupUniqueId"))) return fail(404, "Group dispatch not found");
        int holder = i(d, "userId");
        if (take ? holder != 0 && holder != s.userId : holder != s.userId) return fail(409, take ? "Dispatch already taken" : "Dispatch is not assigned to you");
        d.addProperty("userId", take ? s.userId : 0);
        d.addProperty("updatedAt", ISO.format(Instant.now()));
        return ok(new JsonObject());
    }

    private JsonObject dispatchSummary(JsonObject d) {
        JsonObject f = forms.get(i(d, "formId"));
        JsonObject o = obj("id", i(d, "id"), "formId", i(d, "formId"), "formName", s(f, "name"), "version", i(f, "version"),
                "accountId", i(d, "accountId"), "updatedAt", s(d, "updatedAt"), "isGroupDispatch", b(d, "isGroupDispatch"));
        copy(d, o, "referenceId", "message", "name", "dueDate", "priority", "workflowStatus", "userGroupUniqueId", "location");
        if (!s(d, "projectName").isEmpty()) o.addProperty("project", s(d, "projectName"));
        return o;
    }

    private JsonObject dispatchForm(JsonObject d) {
        JsonObject f = forms.get(i(d, "formId"));
        JsonObject fj = d.has("formJson") ? d.getAsJsonObject("formJson").deepCopy() : formJson(f, i(d, "accountId"));
        if (d.has("dispatchAttachments")) fj.add("dispatchAttachments", d.get("dispatchAttachments"));
        JsonObject o = obj("id", i(d, "id"), "formJson", fj,
                "formUniqueId", s(f, "guid"), "updatedAt", s(d, "updatedAt"), "preview", false);
        copy(d, o, "referenceId", "message", "name", "dueDate", "priority", "projectName", "workflowStatus", "location");
        return o;
    }

    /** Copies the keys that hold a value (no null, no empty string): the client reads some of them with getString. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (!s(from, k).isEmpty()) to.add(k, from.get(k));
        }
    }

    private JsonObject newDispatch(int formId, int accountId, int userId, String name) {
        JsonObject d = obj("id", nextDispatchId++, "formId", formId, "accountId", accountId, "userId", userId, "name", name);
        setStatus(d, "Dispatched");
        dispatches.put(i(d, "id"), d);
        return d;
    }

    private JsonArray listDefs(JsonObject a, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(a, kind)) {
            JsonObject l = e.getAsJsonObject();
            JsonObject o = obj("listId", s(l, "listId"), "name", s(l, "name"), "version", i(l, "version"),
                    "path", obj("key", "lists/" + s(l, "file")).toString(), "accountId", i(a, "id"), "createdAt", loadedAt, "updatedAt", loadedAt);
            if (l.has("columnNames")) o.addProperty("columnNames", s(l, "columnNames"));
            out.add(o);
        }
        return out;
    }

    private Resp listDef(JsonObject a, String kind, String listId) {
        for (JsonElement e : listDefs(a, kind)) {
            if (s(e.getAsJsonObject(), "listId").equalsIgnoreCase(listId)) return ok(obj("searchResults", e));
        }
        return fail(404, "List not found");
    }

    /** The seed's form "workflow" lists the stages in order; a stage's recipients (or fieldKey) name who a form at that stage goes to. */
    private JsonObject workflowInfo(int formId, String stage, int accountId) {
        for (JsonElement e : arr(forms.get(formId), "workflow")) {
            JsonObject st = e.getAsJsonObject();
            if (!s(st, "stage").equalsIgnoreCase(stage)) continue;
            if (st.has("fieldKey")) return obj("useFieldForUsername", true, "fieldKey", s(st, "fieldKey"));
            JsonArray recipients = new JsonArray();
            for (JsonElement n : arr(st, "recipients")) {
                JsonObject u = findUser(n.getAsString());
                if (u != null && accountIds(u).contains(accountId)) {
                    recipients.add(obj("userId", i(u, "id"), "email", s(u, "email"), "fullName", s(u, "firstName") + " " + s(u, "lastName")));
                }
            }
            return recipients.size() == 0 ? new JsonObject() : obj("recipients", recipients);
        }
        return new JsonObject();
    }

    // ---- Storage (S3-style upload and download URLs on this server) and submissions

    private JsonObject uploadParams(String base, int accountId, int userId, int anonDispatchId) {
        JsonObject o = new JsonObject();
        for (String bucket : new String[]{"submission", "pending", "media"}) {
            String policy = policy(bucket, accountId, userId, anonDispatchId, null);
            obj(bucket + "Url", base + "s3/" + bucket, bucket + "AccessKey", "stub-" + accountId, bucket + "Policy", policy,
                    bucket + "Signature", sign(policy), bucket + "Region", "local").entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        }
        return o;
    }

    /**
     * AWS POST policies hold an "expiration" and a "conditions" array that S3 checks field by
     * field. This policy holds plain bucket, expiration and account, user and anonymous-dispatch
     * ids, plus an optional key. Of these, upload checks only the bucket, the expiration and the
     * key; the ids are read back only for "pending" uploads.
     */
    private String policy(String bucket, int accountId, int userId, int anonDispatchId, String key) {
        JsonObject p = obj("bucket", bucket, "expiration", ISO.format(Instant.now().plus(1, ChronoUnit.HOURS)), "accountId", accountId,
                "userId", userId, "anonDispatchId", anonDispatchId);
        if (key != null) p.addProperty("key", key);
        return Base64.getEncoder().encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String policy) {
        return HexFormat.of().formatHex(hmac("HmacSHA256", signingKey, policy.getBytes(StandardCharsets.UTF_8)));
    }

    private Resp downloadUrl(String base, String key) {
        if (!store.containsKey("media/" + key)) return fail(404, "No such key: " + key);
        // S3 presigned URLs carry their signature and expiry in the query string. Here the URL
        // holds only a random token, and the key and expiry stay in downloads on this server, so a
        // link works only while this instance runs.
        String sig = hex(16);
        downloads.put(sig, new Object[]{"media/" + key, Instant.now().plus(1, ChronoUnit.HOURS)});
        return created(obj("downloadUrl", base + "s3/get/" + sig));
    }

    private Resp download(String sig) {
        Object[] entry = downloads.get(sig);
        if (entry == null || Instant.now().isAfter((Instant) entry[1])) return text(403, "Request has expired");
        String key = (String) entry[0];
        // S3 returns the Content-Type stored with the object at upload. Here the type comes only
        // from the key: ".csv" keys get text/csv and every other key gets
        // application/octet-stream.
        return new Resp(200, key.endsWith(".csv") ? "text/csv; charset=utf-8" : "application/octet-stream", store.get(key));
    }

    private Resp upload(Req r, String bucket) {
        Map<String, byte[]> f = multipart(r);
        String policy = field(f, "Policy", "policy");
        String signature = field(f, "X-Amz-Signature", "signature");
        String key = field(f, "key", "key");
        if (policy == null || signature == null || !sign(policy).equals(signature)) return text(403, "SignatureDoesNotMatch");
        JsonObject pol = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!bucket.equals(s(pol, "bucket")) || Instant.now().isAfter(OffsetDateTime.parse(s(pol, "expiration")).toInstant())) return text(403, "AccessDenied");
        if (key == null || key.isEmpty() || !f.containsKey("file")) return text(400, "key and file are required");
        if (pol.has("key") && !s(pol, "key").equals(key)) return text(403, "AccessDenied");
        store.put(bucket + "/" + key, f.get("file"));
        String error = bucket.equals("pending") ? pendingMarker(pol, key) : null;
        if (error != null) {
            store.remove("pending/" + key);
            return text(400, error);
        }
        return new Resp(200, "application/xml", ("<PostResponse><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key></PostResponse>").getBytes(StandardCharsets.UTF_8));
    }

    private String pendingMarker(JsonObject pol, String key) {
        JsonObject marker = JsonParser.parseString(new String(store.get("pending/" + key), StandardCharsets.UTF_8)).getAsJsonObject();
        if (i(marker, "accountId") != i(pol, "accountId")) return "Marker account does not match the upload policy";
        byte[] json = store.get("submission/" + key);
        if (json == null) return "Submission " + key + " was not uploaded";
        JsonObject sub = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!s(sub, "submissionId").equals(s(marker, "submissionId"))) return "Marker does not match the submission";
        recordSubmission(sub, i(pol, "userId"), i(pol, "accountId"), true);
        return null;
    }

    private Resp customerPost(Req r, String rest) {
        String[] parts = rest.split("/");
        JsonObject a = accounts.get(parseInt(parts[0]));
        JsonObject dp = a == null ? null : a.getAsJsonObject("directPost");
        if (dp == null || parts.length != 2) return text(404, "Not found");
        String basic = "Basic " + Base64.getEncoder().encodeToString((s(dp, "userName") + ":" + s(dp, "password")).getBytes(StandardCharsets.UTF_8));
        if ((s(dp, "securityMethod").equalsIgnoreCase("Basic Auth") && !r.header("Authorization").equals(basic))
                || (!s(dp, "apiKey").isEmpty() && !r.header("X-API-KEY").equals(s(dp, "apiKey")))) {
            return text(401, "Unauthorized");
        }
        if (parts[1].equals("media")) {
            Map<String, byte[]> f = multipart(r);
            if (!f.containsKey("file")) return text(400, "file is required");
            store.put("customer/" + i(a, "id") + "/" + field(f, "@file", "@file"), f.get("file"));
            return text(200, "received");
        }
        JsonObject sub = r.json();
        if (s(sub, "submissionId").isEmpty()) return text(400, "submissionId is required");
        recordSubmission(sub, i(sub, "userId"), i(a, "id"), false);
        return text(200, "received");
    }

    /**
     * A customer's remote lookup service (the form names its URL): the account's remote lookup "listId" is searched for
     * the row whose columns equal every searchField/searchValue pair; the row's columns come back as resultMappings.
     */
    private Resp remoteLookup(Req r, String id) {
        for (JsonObject a : accounts.values()) {
            JsonObject rl = a.has("remoteLookups") && a.getAsJsonObject("remoteLookups").has(id) ? a.getAsJsonObject("remoteLookups").getAsJsonObject(id) : null;
            if (rl == null) continue;
            String basic = "Basic " + Base64.getEncoder().encodeToString((s(rl, "userName") + ":" + s(rl, "password")).getBytes(StandardCharsets.UTF_8));
            if (!r.header("Authorization").equals(basic)) return text(401, "Unauthorized");
            JsonObject list = null;
            for (JsonElement l : arr(a, "lookupLists")) if (s(l.getAsJsonObject(), "listId").equals(s(rl, "listId"))) list = l.getAsJsonObject();
            if (list == null) return text(404, "Not found");
            String[] cols = s(list, "columnNames").split(",");
            JsonArray result = new JsonArray();
            for (String[] row : csv(s(list, "file"))) {
                boolean match = true;
                for (JsonElement m : arr(r.json(), "searchMappings")) {
                    int c = Arrays.asList(cols).indexOf(s(m.getAsJsonObject(), "searchField"));
                    match &= c >= 0 && c < row.length && row[c].equalsIgnoreCase(s(m.getAsJsonObject(), "searchValue"));
                }
                if (!match) continue;
                for (int c = 0; c < cols.length && c < row.length; c++) result.add(obj("fieldKey", cols[c], "value", row[c]));
                break;
            }
            return new Resp(200, "application/json; charset=utf-8", obj("resultMappings", result).toString().getBytes(StandardCharsets.UTF_8));
        }
        return text(404, "Not found");
    }

    /** A remote list (the form names its URL): the account's global list as the list picker's dataSource. */
    private Resp remoteList(JsonObject a, String listId) {
        for (JsonElement l : arr(a, "globalLists")) {
            if (!s(l.getAsJsonObject(), "listId").equalsIgnoreCase(listId)) continue;
            JsonArray items = new JsonArray();
            for (String[] row : csv(s(l.getAsJsonObject(), "file"))) {
                items.add(obj("name", row[0], "value", row.length > 1 ? row[1] : row[0], "filterValue", row.length > 2 ? row[2] : "", "numberValue", row.length > 3 ? row[3] : ""));
            }
            return new Resp(200, "application/json; charset=utf-8", obj("dataSource", items).toString().getBytes(StandardCharsets.UTF_8));
        }
        return text(404, "List not found");
    }

    private List<String[]> csv(String file) {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(store.get("media/lists/" + file), StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank()) rows.add(line.split(","));
        }
        return rows;
    }

    /** Keeps the result for its PDF and completes its dispatch; a pending marker also forwards the workflow and dispatches the tasks. */
    private void recordSubmission(JsonObject sub, int userId, int accountId, boolean process) {
        results.put(s(sub, "submissionId"), obj("submission", sub, "userId", userId, "accountId", accountId, "receivedAt", ISO.format(Instant.now())));
        JsonObject d = dispatches.get(i(sub, "dispatchId"));
        if (d != null && i(d, "accountId") == accountId) setStatus(d, "Completed");
        if (!process) return;
        JsonObject wf = sub.has("workflowData") ? sub.getAsJsonObject("workflowData") : null;
        JsonObject form = forms.get(i(sub, "formId"));
        JsonObject to = wf == null ? null : i(wf, "forwardTo") > 0 ? users.get(i(wf, "forwardTo")) : findUser(s(wf, "forwardToEmail"));
        if (to != null && form != null && accountIds(to).contains(accountId)) {
            String next = nextStage(form, s(wf, "stage"));
            JsonObject fj = formJson(form, accountId);
            prefill(fj, sub);
            fj.add("workflowData", wf.has("stages") ? obj("stage", next, "stages", wf.get("stages")) : obj("stage", next));
            JsonObject fwd = newDispatch(i(form, "id"), accountId, i(to, "id"), s(form, "name") + " - " + next);
            fwd.add("formJson", fj);
            fwd.addProperty("workflowStatus", next);
            fwd.addProperty("referenceId", s(sub, "displayReferenceValue"));
        }
        for (JsonElement e : arr(sub.has("formMetaData") ? sub.getAsJsonObject("formMetaData") : null, "tasks")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject assignee = findUser(s(t, "assignedTo"));
            int formId = i(t, "formId") > 0 ? i(t, "formId") : i(accounts.get(accountId), "defaultTaskFormId");
            if (assignee == null || !accountIds(assignee).contains(accountId) || !forms.containsKey(formId)) continue;
            JsonObject task = null;
            for (JsonObject x : dispatches.values()) {
                if (!s(t, "id").isEmpty() && s(t, "id").equals(s(x, "taskId")) && i(x, "accountId") == accountId) task = x;
            }
            if (task == null) task = newDispatch(formId, accountId, i(assignee, "id"), s(t, "title"));
            JsonObject fields = obj("formId", formId, "userId", i(assignee, "id"), "taskId", s(t, "id"), "name", s(t, "title"), "message", s(t, "description"),
                    "dueDate", s(t, "dueDate"), "priority", s(t, "priority"), "projectName", s(t, "project"), "workflowStatus", s(t, "workflowStatus"));
            if (!s(t, "locationLat").isEmpty() && !s(t, "locationLng").isEmpty()) {
                fields.add("location", obj("latitude", t.get("locationLat"), "longitude", t.get("locationLng"), "address", s(t, "locationAddress")));
            }
            JsonObject target = task;
            fields.entrySet().forEach(x -> target.add(x.getKey(), x.getValue()));
            setStatus(task, "Dispatched");
        }
    }

    private static String nextStage(JsonObject form, String stage) {
        JsonArray stages = arr(form, "workflow");
        for (int n = 0; n + 1 < stages.size(); n++) {
            if (s(stages.get(n).getAsJsonObject(), "stage").equalsIgnoreCase(stage)) return s(stages.get(n + 1).getAsJsonObject(), "stage");
        }
        return stage;
    }

    private static List<JsonObject> fields(JsonObject formJson) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement page : arr(formJson, "page")) {
            for (JsonElement section : arr(page.getAsJsonObject(), "section")) {
                arr(section.getAsJsonObject(), "field").forEach(f -> out.add(f.getAsJsonObject()));
            }
        }
        return out;
    }

    private static void prefill(JsonObject formJson, JsonObject sub) {
        for (JsonObject f : fields(formJson)) {
            JsonElement v = sub.get(s(f, "fieldKey"));
            if (PREFILL_TYPES.contains(s(f, "fieldType")) && v != null && v.isJsonPrimitive()) f.add("value", v);
        }
    }

    private List<String> pdfLines(JsonObject res) {
        JsonObject sub = res.getAsJsonObject("submission");
        Map<String, String> labels = new HashMap<>();
        JsonObject form = forms.get(i(sub, "formId"));
        if (form != null) fields(form.getAsJsonObject("formJson")).forEach(f -> labels.put(s(f, "fieldKey"), s(f, "fieldName")));
        List<String> lines = new ArrayList<>(Arrays.asList(s(sub, "formName"), "", "Submission: " + s(sub, "submissionId"),
                "Submitted by: " + s(sub, "userName"), "Submitted at: " + s(sub, "submissionTimeStamp"),
                "Reference: " + s(sub, "displayReferenceValue"), "Received: " + s(res, "receivedAt"), ""));
        for (Map.Entry<String, JsonElement> e : sub.entrySet()) {
            if (RESERVED.contains(e.getKey())) continue;
            if (!e.getValue().isJsonArray()) {
                lines.add(labels.getOrDefault(e.getKey(), e.getKey()) + ": " + s(sub, e.getKey()));
                continue;
            }
            JsonArray copies = e.getValue().getAsJsonArray();
            for (int n = 0; n < copies.size(); n++) {
                JsonElement copy = copies.get(n);
                JsonObject values = copy.isJsonObject() && copy.getAsJsonObject().has("fields") ? copy.getAsJsonObject().getAsJsonObject("fields") : null;
                if (values == null) lines.add(labels.getOrDefault(e.getKey(), e.getKey()) + " [" + (n + 1) + "]: " + copy);
                for (String k : values == null ? Set.<String>of() : values.keySet()) {
                    lines.add(labels.getOrDefault(k, k) + " [" + (n + 1) + "]: " + s(values, k));
                }
            }
        }
        return lines;
    }

    // ---- Helpers

    private JsonObject findUser(String nameOrEmail) {
        for (JsonObject u : users.values()) {
            if (!nameOrEmail.isEmpty() && (nameOrEmail.equalsIgnoreCase(s(u, "userName")) || nameOrEmail.equalsIgnoreCase(s(u, "email")))) return u;
        }
        return null;
    }

    private JsonObject accountByOrg(String orgCode) {
        for (JsonObject a : accounts.values()) {
            if (s(a, "orgCode").equalsIgnoreCase(orgCode)) return a;
        }
        return null;
    }

    private static List<Integer> accountIds(JsonObject u) {
        List<Integer> ids = new ArrayList<>(List.of(i(u, "accountId")));
        arr(u, "floatingAccountIds").forEach(e -> ids.add(e.getAsInt()));
        return ids;
    }

    private void setPassword(JsonObject u, String password) {
        String salt = hex(8);
        u.addProperty("salt", salt);
        u.addProperty("passwordHash", hash(salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238 code check (HmacSHA1, 30 s steps, 6 digits), one step either side. */
    private static boolean totp(String secret, String code) {
        ByteBuffer key = ByteBuffer.allocate(secret.length());
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            if (B32.indexOf(c) < 0) continue;
            buffer = (buffer << 5) | B32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] k = Arrays.copyOf(key.array(), key.position());
        long now = Instant.now().getEpochSecond() / 30;
        for (long step = now - 1; step <= now + 1; step++) {
            byte[] h = hmac("HmacSHA1", k, ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            if (String.format("%06d", bin % 1_000_000).equals(code)) return true;
        }
        return false;
    }

    /** The text as a QR code, a base64 PNG as authenticator apps scan it. */
    private static String qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields by name; a file part's file name is kept under "@" + its name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("Content-Type"));
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(r.body, delim, start);
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(r.body, headerEnd + 4, Math.max(headerEnd + 4, next - 2)));
                if (file.find()) parts.put("@" + name.group(1), file.group(1).getBytes(StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int p = Math.max(0, from); p <= data.length - pattern.length; p++) {
            for (int q = 0; q < pattern.length; q++) {
                if (data[p + q] != pattern[q]) continue outer;
            }
            return p;
        }
        return -1;
    }

    private static String field(Map<String, byte[]> f, String name, String alt) {
        byte[] v = f.containsKey(name) ? f.get(name) : f.get(alt);
        return v == null ? null : new String(v, StandardCharsets.UTF_8).trim();
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int i(JsonObject o, String k) {
        return parseInt(s(o, k));
    }

    private static boolean b(JsonObject o, String k) {
        return "true".equals(s(o, k));
    }

    private static int parseInt(String v) {
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
