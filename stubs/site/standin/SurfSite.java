/*
 * Stand-in for the paid-surfing site that the app is a client of, which can't be had here.
 * A small working server on 127.0.0.1 with its own state: the accounts of site.json, sessions,
 * balances, unread letters and the queues of surf, social and paid-mail tasks. It answers the
 * requests the app makes in the shapes the app parses; data replies are text/json
 * {"data":"<base64>"}, RC4-encrypted with the key the app derives from the account's login.
 * It checks what the app sends: the auth token, the session, the task being confirmed, the
 * captcha click and the reCAPTCHA token.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SurfSite {

    /** One account's state. */
    public static class Account {
        public final String login;
        final String password;
        public double balance;
        public final List<String> mailbox = new ArrayList<>();
        public final Set<String> done = new LinkedHashSet<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        public String language;
        public String pushToken;
        public int updateRequests;
        public final List<String> reports = new ArrayList<>();
        public int screenshots;
        Task surf;
        Task social;

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    /** A task handed out: its template, the waiting id and, for an image captcha, ch and the answer. */
    public static class Task {
        final JsonObject template;
        public final String pageId;
        public final String waitingId = hex(8);
        public final String ch = hex(12);
        public final int answerColumn = new Random().nextInt(3);

        Task(JsonObject template) {
            this.template = template;
            this.pageId = template.has("page_id") ? template.get("page_id").getAsString() : template.get("id").getAsString();
        }

        String captcha() {
            return template.has("captcha") ? template.get("captcha").getAsString() : "none";
        }

        double price() {
            return template.get("price").getAsDouble();
        }

        /** The reCAPTCHA site key handed out with this task. */
        public String siteKey() {
            return "site-key-" + pageId;
        }

        /** An x that falls in the captcha's right column (the image is 150 wide, in three columns). */
        public int rightX() {
            return answerColumn * 50 + 25;
        }
    }

    private static final String SALT = "KEY_SALT_PLACEHOLDER";
    private static final byte[] PIXEL_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> codes = new LinkedHashSet<>();
    private final Map<String, Task> mails = new HashMap<>();
    private final List<JsonObject> surfTemplates = new ArrayList<>();
    private final List<JsonObject> socialTemplates = new ArrayList<>();
    private final List<JsonObject> mailTemplates = new ArrayList<>();
    public String version;
    private HttpServer server;

    public SurfSite() {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                SurfSite.class.getResourceAsStream("site.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        version = data.get("version").getAsString();
        for (JsonElement e : data.getAsJsonArray("surf")) surfTemplates.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("social")) socialTemplates.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("mail")) mailTemplates.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account account = new Account(o.get("login").getAsString(), o.get("password").getAsString());
            account.balance = o.get("balance").getAsDouble();
            for (int i = 0; i < o.get("letters").getAsInt() && i < mailTemplates.size(); i++) {
                account.mailbox.add(mailTemplates.get(i).get("id").getAsString());
            }
            accounts.put(account.login, account);
        }
    }

    /** Starts on 127.0.0.1 at a free port. */
    public SurfSite start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-site");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Account account(String login) {
        return accounts.get(login);
    }

    /** Signs the account in as the login form would, and returns the new session. */
    public synchronized String signIn(String login) {
        String session = hex(16);
        sessions.put(session, login);
        return session;
    }

    /** The surf or social task the account has now, or null. */
    public synchronized Task current(String login, String kind) {
        Account account = accounts.get(login);
        return "social".equals(kind) ? account.social : account.surf;
    }

    public synchronized Task mail(String id) {
        return mails.get(id);
    }

    // ── Protocol helpers ─────────────────────────────────────────────────────

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new Random().nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String key(String login) {
        return md5(md5(login).substring(0, 16) + SALT);
    }

    static byte[] rc4(byte[] data, String key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data reply the app decrypts with the account's key. */
    static String seal(JsonObject json, String login) {
        byte[] sealed = rc4(json.toString().getBytes(StandardCharsets.UTF_8), key(login), Cipher.ENCRYPT_MODE);
        return "{\"data\":\"" + Base64.getEncoder().encodeToString(sealed) + "\"}";
    }

    /** Whether the auth token seals "AuthFromSelriRa[login]" with the login's own key. */
    static boolean validToken(String token, String login) {
        try {
            byte[] plain = rc4(Base64.getMimeDecoder().decode(token.trim()), key(login), Cipher.DECRYPT_MODE);
            return new String(plain, StandardCharsets.UTF_8).equals("AuthFromSelriRa[" + login + "]");
        } catch (RuntimeException e) {
            return false;
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** The fields of a multipart form; a file part gives its size in bytes as its value. */
    static Map<String, String> parseMultipart(byte[] body, String contentType) {
        Map<String, String> map = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            map.put(name.group(1), headers.contains("filename=") ? String.valueOf(content.length())
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendData(HttpExchange ex, JsonObject json, String login) throws IOException {
        send(ex, 200, "text/json", seal(json, login));
    }

    private static JsonObject message(String text) {
        JsonObject show = new JsonObject();
        show.addProperty("text", text);
        JsonObject json = new JsonObject();
        json.add("show_message", show);
        return json;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                String[] pair = c.trim().split("=", 2);
                if (pair.length == 2) map.put(pair[0], pair[1]);
            }
        }
        return map;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ── Requests ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readBody(ex);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                params.putAll(parseMultipart(body, contentType));
            } else if (body.length > 0) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), params);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Map<String, String> cookies = cookies(ex);
        String login = sessions.get(cookies.get("session"));
        Account account = login == null ? null : accounts.get(login);
        switch (path) {
            case "/login.php":
                send(ex, 200, "text/html", loginPage(null));
                return;
            case "/cgi-bin/auth.cgi":
                signIn(ex, p);
                return;
            case "/logout.php":
                sessions.remove(cookies.get("session"));
                ex.getResponseHeaders().add("Set-Cookie", "session=; Max-Age=0; Path=/");
                send(ex, 200, "text/html", loginPage(null));
                return;
            case "/captcha.php":
                send(ex, 200, "image/png", PIXEL_PNG);
                return;
        }
        if (account == null) {
            // Without a session: a data request of a known account is sent to the login page.
            String known = cookies.get("login");
            if (known != null && accounts.containsKey(known) && isDataPath(path)) {
                JsonObject json = new JsonObject();
                json.addProperty("redirect", "/login.php");
                sendData(ex, json, known);
            } else if (isDataPath(path) || path.startsWith("/ajax/") || path.equals("/surf_ajax.php")) {
                send(ex, 401, "text/plain", "Sign in first");
            } else {
                send(ex, 200, "text/html", loginPage(null));
            }
            return;
        }
        switch (path) {
            case "/ajax/account.php":
                accountInfo(ex, account);
                return;
            case "/ajax/check.php": {
                String code = hex(8);
                codes.add(code);
                send(ex, 200, "text/plain", code);
                return;
            }
            case "/ajax/settings.php":
                settings(ex, account, p);
                return;
            case "/surf.php":
                surf(ex, account, p);
                return;
            case "/surf_social.php":
                social(ex, account, p);
                return;
            case "/paid_mail.php":
            case "/cgi-bin/paid_mail.cgi":
                paidMail(ex, account, p);
                return;
            case "/surf_ajax.php":
                surfAjax(ex, account, p);
                return;
            case "/ajax/ajax_screenshots_upload.php":
                screenshot(ex, account, p);
                return;
            case "/mailbox.php":
                if (p.containsKey("read") && !account.mailbox.contains(p.get("read"))) {
                    sendMailbox(ex, account, "The letter is not in your mailbox");
                    return;
                }
                break;
        }
        // The mailbox links each letter to its paid-mail page; ?read=ID shows that letter alone.
        StringBuilder letters = new StringBuilder();
        for (String id : p.containsKey("read") ? List.of(p.get("read")) : account.mailbox) {
            letters.append("<a href=\"").append(url()).append("/paid_mail.php?id=").append(id).append("\">Letter ")
                    .append(id).append("</a>");
        }
        send(ex, 200, "text/html", "<html><body><h1>" + path + "</h1><p>" + account.login + ": "
                + String.format(Locale.US, "%.2f", account.balance) + "</p>" + letters + "</body></html>");
    }

    private static boolean isDataPath(String path) {
        return path.equals("/surf.php") || path.equals("/surf_social.php") || path.equals("/paid_mail.php")
                || path.equals("/cgi-bin/paid_mail.cgi");
    }

    private static String loginPage(String error) {
        return "<html><body>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form action=\"/cgi-bin/auth.cgi\" method=\"post\" onsubmit=\"var f=[];"
                + "for(var i=0;i<this.elements.length;i++){var e=this.elements[i];if(e.name)f.push(e.name+'='+e.value);}"
                + "HTMLOUT.processFormData2(this.action,'login',f.join('&'));\">"
                + "<input name=\"login\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<a href=\"/reg.php\">Register</a></body></html>";
    }

    private void signIn(HttpExchange ex, Map<String, String> p) throws IOException {
        String login = p.getOrDefault("login", "");
        Account account = accounts.get(login);
        if (!validToken(p.getOrDefault("CryptedData", ""), login)) {
            send(ex, 403, "text/html", loginPage("The request is not signed"));
        } else if (account == null || !account.password.equals(p.get("password"))) {
            send(ex, 200, "text/html", loginPage("Wrong login or password"));
        } else {
            String session = signIn(login);
            ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "login=" + login + "; Max-Age=31536000; Path=/");
            JsonObject json = new JsonObject();
            json.addProperty("redirect", "/main.php");
            sendData(ex, json, login);
        }
    }

    private void accountInfo(HttpExchange ex, Account account) throws IOException {
        JsonObject json = new JsonObject();
        JsonObject acc = new JsonObject();
        acc.addProperty("balance", String.format(Locale.US, "%.2f", account.balance));
        json.add("account", acc);
        json.addProperty("letters_count", account.mailbox.size());
        json.addProperty("current_version", version);
        send(ex, 200, "application/json", json.toString());
    }

    private void settings(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        if (!codes.remove(p.getOrDefault("code", "")) || !account.login.equals(p.get("login"))) {
            send(ex, 403, "text/plain", "Refused");
            return;
        }
        switch (p.getOrDefault("action", "")) {
            case "updates":
                account.updateRequests++;
                break;
            case "language":
                account.language = p.get("language");
                break;
            case "push_token":
                account.pushToken = p.get("token");
                break;
            default:
                send(ex, 400, "text/plain", "Unknown action");
                return;
        }
        sendData(ex, message("Saved"), account.login);
    }

    // ── Tasks ────────────────────────────────────────────────────────────────

    private Task nextTask(Account account, List<JsonObject> templates) {
        for (JsonObject template : templates) {
            String id = template.get("page_id").getAsString();
            if (!account.done.contains(id) && !account.blocked.contains(id)) {
                return new Task(template);
            }
        }
        return null;
    }

    private JsonObject accountJson(Account account) {
        JsonObject acc = new JsonObject();
        acc.addProperty("title", String.format(Locale.US, "%.2f", account.balance));
        acc.addProperty("subtitle", account.login);
        acc.addProperty("url", url() + "/account_data.php");
        return acc;
    }

    private JsonObject taskJson(Account account, Task task, String lastResult, boolean error) {
        JsonObject surf = new JsonObject();
        surf.addProperty("page_id", task.pageId);
        surf.addProperty("url", task.template.has("url") ? task.template.get("url").getAsString() : url() + "/visit/" + task.pageId);
        if (task.template.has("instructions_url")) {
            surf.addProperty("instructions_url", url() + task.template.get("instructions_url").getAsString());
        }
        surf.addProperty("referer", url() + "/surf.php");
        surf.addProperty("user_agent", "Mozilla/5.0 (Linux; Android 14) Mobile Safari/537.36");
        surf.addProperty("timer", String.valueOf(task.template.get("timer").getAsInt()));
        surf.addProperty("timeout", "1800");
        surf.addProperty("instructions", task.template.get("instructions").getAsString());
        surf.addProperty("waiting_id", task.waitingId);
        surf.addProperty("ch", task.ch);
        switch (task.captcha()) {
            case "image":
                surf.addProperty("captcha_small", url() + "/captcha.php?size=small&ch=" + task.ch);
                surf.addProperty("captcha_big", url() + "/captcha.php?size=big&ch=" + task.ch);
                break;
            case "recaptcha":
                surf.addProperty("verify_with_recaptcha", task.siteKey());
                break;
            default:
                surf.addProperty("captcha_disabled", 1);
        }
        if (task.template.has("clicks")) {
            JsonArray clicks = task.template.getAsJsonArray("clicks").deepCopy();
            for (JsonElement click : clicks) {
                for (String field : new String[]{"url", "url_forbidden"}) {
                    JsonObject c = click.getAsJsonObject();
                    if (c.has(field) && c.get(field).getAsString().startsWith("/")) {
                        c.addProperty(field, url() + c.get(field).getAsString());
                    }
                }
            }
            surf.add("clicks", clicks);
        }
        if (task.template.has("screenshots")) {
            surf.addProperty("screenshots", String.valueOf(task.template.get("screenshots").getAsInt()));
        }
        JsonObject json = new JsonObject();
        json.add("surf", surf);
        json.add("account", accountJson(account));
        json.addProperty("token", hex(8));
        json.addProperty("error", error);
        if (lastResult != null) json.addProperty("last_result", lastResult);
        return json;
    }

    private void credit(Account account, Task task) {
        account.balance += task.price();
        account.done.add(task.pageId);
    }

    /** The next task of its kind, or back to the main page when none is left. */
    private void sendNext(HttpExchange ex, Account account, String kind, String lastResult) throws IOException {
        Task next = nextTask(account, kind.equals("social") ? socialTemplates : surfTemplates);
        if (kind.equals("social")) account.social = next;
        else account.surf = next;
        if (next == null) {
            JsonObject json = message(kind.equals("social") ? "No more social tasks" : "No more sites to visit");
            json.addProperty("redirect", "/main.php");
            sendData(ex, json, account.login);
        } else {
            sendData(ex, taskJson(account, next, lastResult, false), account.login);
        }
    }

    private void sendAgain(HttpExchange ex, Account account, Task task, String error) throws IOException {
        JsonObject json = taskJson(account, task, error, true);
        JsonObject show = new JsonObject();
        show.addProperty("text", error);
        json.add("show_message", show);
        sendData(ex, json, account.login);
    }

    private static boolean matches(Task task, Map<String, String> p) {
        return task != null && task.pageId.equals(p.get("page_id"))
                && (p.get("waiting_id") == null || task.waitingId.equals(p.get("waiting_id")));
    }

    private void surf(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        Task task = account.surf;
        String action = p.getOrDefault("action", "");
        String paid = task == null ? null : "+" + String.format(Locale.US, "%.2f", task.price());
        switch (action) {
            case "confirm":
                if (task == null) {
                    sendNext(ex, account, "surf", null);
                } else if (!matches(task, p) || !task.captcha().equals("none")) {
                    sendAgain(ex, account, task, "Task not found");
                } else {
                    credit(account, task);
                    sendNext(ex, account, "surf", paid);
                }
                return;
            case "captcha": {
                int x = Integer.parseInt(p.getOrDefault("x", "-1"));
                if (task == null || !task.ch.equals(p.get("ch")) || !task.waitingId.equals(p.get("waiting_id"))) {
                    send(ex, 200, "text/json", seal(message("Task not found"), account.login));
                } else if (x / 50 != task.answerColumn || x < 0) {
                    sendAgain(ex, account, task, "Wrong captcha");
                } else {
                    credit(account, task);
                    sendNext(ex, account, "surf", paid);
                }
                return;
            }
            case "recaptcha":
                if (task == null) {
                    sendNext(ex, account, "surf", null);
                } else if (!matches(task, p) || !p.getOrDefault("g-recaptcha-response", "").startsWith(task.siteKey() + ".")) {
                    sendAgain(ex, account, task, "The check failed");
                } else {
                    credit(account, task);
                    sendNext(ex, account, "surf", paid);
                }
                return;
            default:
                if (task != null && (task.pageId.equals(p.get("page_id")) || p.get("page_id") == null)) {
                    sendData(ex, taskJson(account, task, null, false), account.login);
                } else {
                    sendNext(ex, account, "surf", null);
                }
        }
    }

    private void social(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        Task task = account.social;
        if ("confirm".equals(p.get("action"))) {
            if (task == null) {
                sendNext(ex, account, "social", null);
            } else if (!matches(task, p)) {
                sendAgain(ex, account, task, "Task not found");
            } else {
                credit(account, task);
                sendNext(ex, account, "social", "+" + String.format(Locale.US, "%.2f", task.price()));
            }
        } else if (p.containsKey("skip")) {
            account.blocked.add(p.get("skip"));
            sendNext(ex, account, "social", null);
        } else if (task != null) {
            sendData(ex, taskJson(account, task, null, false), account.login);
        } else {
            sendNext(ex, account, "social", null);
        }
    }

    private Task openMail(String id) {
        Task task = mails.get(id);
        if (task == null) {
            for (JsonObject template : mailTemplates) {
                if (template.get("id").getAsString().equals(id)) {
                    task = new Task(template);
                    mails.put(id, task);
                }
            }
        }
        return task;
    }

    private void sendMailbox(HttpExchange ex, Account account, String text) throws IOException {
        JsonObject json = text == null ? new JsonObject() : message(text);
        json.addProperty("redirect", url() + "/mailbox.php");
        sendData(ex, json, account.login);
    }

    private void paidMail(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        if (p.containsKey("ch") || p.containsKey("g-recaptcha-response")) {
            Task task = null;
            for (String id : account.mailbox) {
                Task open = mails.get(id);
                if (open != null && (open.ch.equals(p.get("ch")) || open.pageId.equals(p.get("page_id")))) task = open;
            }
            boolean solved = task != null && (p.containsKey("ch")
                    ? Integer.parseInt(p.getOrDefault("x", "-1")) / 50 == task.answerColumn
                    : p.get("g-recaptcha-response").startsWith(task.siteKey() + "."));
            if (task == null) {
                sendMailbox(ex, account, "The letter is not in your mailbox");
            } else if (!solved) {
                sendAgain(ex, account, task, "Wrong captcha");
            } else {
                account.balance += task.price();
                account.mailbox.remove(task.pageId);
                mails.remove(task.pageId);
                String paid = "+" + String.format(Locale.US, "%.2f", task.price());
                if (account.mailbox.isEmpty()) {
                    sendMailbox(ex, account, paid);
                } else {
                    sendData(ex, taskJson(account, openMail(account.mailbox.get(0)), paid, false), account.login);
                }
            }
            return;
        }
        String id = p.get("id");
        Task task = id != null && account.mailbox.contains(id) ? openMail(id) : null;
        if (task == null) {
            sendMailbox(ex, account, "The letter is not in your mailbox");
        } else {
            sendData(ex, taskJson(account, task, null, false), account.login);
        }
    }

    private void surfAjax(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        String pageId = p.getOrDefault("page_id", "");
        if ("report".equals(p.get("action"))) {
            account.reports.add(pageId + ": " + p.get("reason"));
            send(ex, 200, "text/plain", "Report saved: " + account.reports.size());
        } else if ("block".equals(p.get("action"))) {
            account.blocked.add(pageId);
            if (account.surf != null && account.surf.pageId.equals(pageId)) account.surf = null;
            if (account.social != null && account.social.pageId.equals(pageId)) account.social = null;
            send(ex, 200, "text/plain", "OK");
        } else {
            send(ex, 400, "text/plain", "Unknown action");
        }
    }

    private void screenshot(HttpExchange ex, Account account, Map<String, String> p) throws IOException {
        JsonObject json = new JsonObject();
        boolean picture = p.containsKey("screenshot_webp") && Integer.parseInt(p.get("screenshot_webp")) > 0;
        boolean forReport = p.containsKey("report_id") && picture;
        boolean forTask = matches(account.surf, p) && p.containsKey("waiting_id")
                && (picture || p.getOrDefault("screenshot_link", "").startsWith("http"));
        if (forTask) account.screenshots++;
        json.addProperty("descr", forReport || forTask ? "OK" : "Wrong task");
        send(ex, 200, "application/json", new Gson().toJson(json));
    }
}
