// Stand-in of the app's REST service (http://service.example) and of the Weibo / Weixin web APIs it
// calls (https://api.weibo.com, https://api.weixin.qq.com). Not the real service: a small server on
// 127.0.0.1:80 and :443 that answers from stubs/server/seed.json and the state the requests change
// (kept in memory). SMS codes are "sent" by appending "phone code" lines to the outbox file
// (system property stub.sms.outbox, default target/sms-outbox.txt). GET /stub/state shows the state.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubService implements HttpHandler {
    /** The key NortavanHttpHelper.getHashcode appends to the sorted "k=v&" pairs before the MD5. */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String BASE = "http://service.example";
    private static final char[] STORE_PASSWORD = "stubpass".toCharArray();
    private static final String[] ARTICLE_FIELDS = {"id", "title", "cover", "likeCount", "category", "style",
            "occasion", "createtime", "description", "auditStatusName", "sex", "shareCount", "userid"};
    private static final String[] USER_FIELDS = {"userid", "nickName", "avatar", "authorrole", "summary",
            "creationTime", "canPost"};
    private static StubService instance;

    private final JSONObject seed;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> suits = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> classifyItems = new HashMap<>();
    private final Map<Integer, JSONObject> items = new HashMap<>();
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, String> weixinTokens = new HashMap<>();
    private final JSONArray tradeRecords = new JSONArray();
    private final JSONArray feedbacks = new JSONArray();
    private final Random random = new Random();
    private final File outbox = new File(System.getProperty("stub.sms.outbox", "target/sms-outbox.txt"));
    private int nextUserId;

    /** Starts the two servers once per JVM; the seed file's folder also holds the key store. */
    public static synchronized void start() throws Exception {
        if (instance != null) return;
        File seedFile = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
        StubService service = new StubService(new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(seedFile.getParentFile(), "stub.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", service);
            server.start();
        }
        instance = service;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("REST service stand-in listening on 127.0.0.1:80 and :443");
    }

    private StubService(JSONObject seed) throws JSONException {
        this.seed = seed;
        JSONObject types = seed.getJSONObject("classifyTypes");
        for (Iterator<String> names = types.keys(); names.hasNext(); ) {
            putAll(classifyItems, types.getJSONArray(names.next()), "id");
        }
        putAll(users, seed.getJSONArray("users"), "userid");
        putAll(suits, seed.getJSONArray("suits"), "id");
        for (JSONObject suit : suits.values()) {
            putAll(items, suit.getJSONArray("items"), "id");
        }
        nextUserId = Collections.max(users.keySet()) + 1;
    }

    private static void putAll(Map<Integer, JSONObject> map, JSONArray array, String key) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getInt(key), array.getJSONObject(i));
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/images/")) {
                byte[] avatar = avatars.get(path);
                send(exchange, 200, avatar != null ? "image/jpeg" : "image/png", avatar != null ? avatar : placeholder(path));
            } else if (path.startsWith("/download/")) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        ("update package stand-in: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/terminal/suit/detail.html") || path.equals("/terminal/item/buy.html")) {
                page(exchange, path, query);
            } else if (path.equals("/stub/state")) {
                sendJson(exchange, 200, state());
            } else if (path.startsWith("/2/") || path.startsWith("/sns/")) {
                thirdParty(exchange, path, query);
            } else if (path.startsWith("/terminal/")) {
                JSONObject answer;
                try {
                    if (!sign(query).equals(query.get("sign"))) throw new Failure(403, "签名错误");
                    JSONObject data = service(path, query, exchange.getRequestBody().readAllBytes());
                    answer = new JSONObject().put("status", 200).put("message", "成功").put("data", data);
                } catch (Failure failure) {
                    answer = new JSONObject().put("status", failure.status).put("message", failure.getMessage());
                }
                sendJson(exchange, 200, answer);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    /** The REST service: every call answers {"status", "message", "data"}; this returns the data. */
    private JSONObject service(String path, Map<String, String> q, byte[] body) throws Exception {
        JSONObject data = new JSONObject();
        switch (path) {
            case "/terminal/version/check.html": {
                JSONObject version = seed.getJSONObject("versions").optJSONObject(required(q, "system"));
                if (version == null) throw new Failure(404, "没有该系统的版本");
                return version;
            }
            case "/terminal/channel/list.html": {
                JSONArray hot = new JSONArray();
                JSONArray hotIds = seed.getJSONArray("hot");
                for (int i = 0; i < hotIds.length(); i++) hot.put(classifyItems.get(hotIds.getInt(i)));
                return data.put("filterMap", new JSONObject().put("热门", hot)).put("channelMap", seed.getJSONObject("classifyTypes"));
            }
            case "/terminal/app/index.html":
                return articlePage(q).put("sexMap", new JSONObject().put("性别", seed.getJSONArray("genders")))
                        .put("carouselList", seed.getJSONArray("ads"));
            case "/terminal/channel/classify/list.html":
                return articlePage(q);
            case "/terminal/item/list.html": {
                JSONObject suit = suit(q);
                return data.put("suitAuthor", article(suit, optionalUserId(q))).put("itemList", suit.getJSONArray("items"));
            }
            case "/terminal/suit/like.html": {
                int userId = user(q).getInt("userid");
                JSONObject suit = suit(q);
                String status = required(q, "likeStatus");
                Set<Integer> liked = likes(userId);
                boolean changed;
                if (status.equals("1")) changed = liked.add(suit.getInt("id"));
                else if (status.equals("2")) changed = liked.remove(suit.getInt("id"));
                else throw new Failure(400, "likeStatus 不正确");
                if (changed) suit.put("likeCount", suit.getInt("likeCount") + (status.equals("1") ? 1 : -1));
                return data.put("likeCount", suit.getInt("likeCount"));
            }
            case "/terminal/suit/share.html": {
                JSONObject suit = suit(q);
                return data.put("shareCount", suit.put("shareCount", suit.optInt("shareCount") + 1).getInt("shareCount"));
            }
            case "/terminal/traderecord/save.html": {
                JSONObject record = new JSONObject();
                for (String name : new String[] {"tradePlatform", "isCurrentItem", "platformItemId", "itemId", "payStatus", "payTime"}) {
                    record.put(name, required(q, name));
                }
                if (!items.containsKey(intParameter(q, "itemId"))) throw new Failure(404, "没有这个单品");
                tradeRecords.put(record.put("userId", q.get("userId")));
                return data;
            }
            case "/terminal/feedback/add.html": {
                String content = q.get("content");
                if (content == null || content.trim().isEmpty()) throw new Failure(400, "反馈内容不能为空");
                feedbacks.put(new JSONObject().put("content", content).put("contact", q.get("contact")));
                return data;
            }
            case "/terminal/user/sendcode.html": {
                String phone = required(q, "phone");
                if (!phone.matches("\\d{11}")) throw new Failure(400, "手机号码不正确");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                if (outbox.getAbsoluteFile().getParentFile() != null) outbox.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(outbox.toPath(), (phone + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return data;
            }
            case "/terminal/user/login.html": {
                String phone = required(q, "phone");
                if (!required(q, "code").equals(smsCodes.get(phone))) throw new Failure(401, "验证码不正确");
                smsCodes.remove(phone);
                JSONObject user = findUser("phone", phone);
                if (user == null) user = newUser("用户" + phone.substring(phone.length() - 4), null).put("phone", phone);
                return userJson(user);
            }
            case "/terminal/user/thirdlogin.html": {
                String key = required(q, "platform") + ":" + required(q, "unionId");
                JSONObject user = findUser("unionId", key);
                if (user == null) user = newUser(q.get("nickName"), q.get("avatar")).put("unionId", key);
                return userJson(user);
            }
            case "/terminal/user/logout.html":
                user(q);
                return data;
            case "/terminal/user/mysuit.html": {
                JSONObject user = user(q);
                int userId = user.getInt("userid");
                List<JSONObject> found = new ArrayList<>();
                String type = required(q, "type");
                if (type.equals("1")) {
                    for (int suitId : likes(userId)) found.add(0, suits.get(suitId));
                } else if (type.equals("2")) {
                    for (JSONObject suit : suits.values()) if (suit.getInt("userid") == userId) found.add(suit);
                } else {
                    throw new Failure(400, "type 不正确");
                }
                JSONArray list = articles(found, q, userId);
                return data.put("mySuitBean", userJson(user).put("mySuitList", list)).put("mySuitList", list);
            }
            case "/terminal/user/nickname.html": {
                JSONObject user = user(q);
                String nickName = required(q, "nickName").trim();
                if (nickName.isEmpty()) throw new Failure(400, "昵称不能为空");
                user.put("nickName", nickName);
                return data;
            }
            case "/terminal/user/avatar.html": {
                JSONObject user = user(q);
                byte[] image;
                try {
                    image = Base64.getDecoder().decode(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("avatar"));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new Failure(400, "头像数据不正确");
                }
                if (image.length == 0) throw new Failure(400, "头像数据不正确");
                String imagePath = "/images/avatar/" + user.getInt("userid") + "-" + (avatars.size() + 1) + ".jpg";
                avatars.put(imagePath, image);
                user.put("avatar", BASE + imagePath);
                return data.put("avatar", BASE + imagePath);
            }
            default:
                throw new Failure(404, "没有这个接口");
        }
    }

    /** A page of the articles that match the optional "sex" (gender item) and "classifyId". */
    private JSONObject articlePage(Map<String, String> q) throws JSONException {
        String sex = q.get("sex");
        String classifyId = q.get("classifyId");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject suit : suits.values()) {
            if ((sex == null || sex.equals(suit.getString("sex")))
                    && (classifyId == null || contains(suit.getJSONArray("classifyIds"), classifyId))) {
                found.add(suit);
            }
        }
        return new JSONObject().put("list", articles(found, q, optionalUserId(q))).put("total", found.size());
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    private JSONArray articles(List<JSONObject> found, Map<String, String> q, Integer userId) throws JSONException {
        int size = intParameter(q, "pageSize");
        int number = intParameter(q, "pageNumber");
        if (size < 1 || number < 1) throw new Failure(400, "分页参数不正确");
        JSONArray list = new JSONArray();
        for (int i = (number - 1) * size; i < Math.min(found.size(), (long) number * size); i++) {
            list.put(article(found.get(i), userId));
        }
        return list;
    }

    /** The article as the app reads it: its own fields, the classify names, liked and the author's fields. */
    private JSONObject article(JSONObject suit, Integer userId) throws JSONException {
        JSONObject article = new JSONObject(suit, ARTICLE_FIELDS);
        JSONArray classifyIds = suit.getJSONArray("classifyIds");
        JSONArray names = new JSONArray();
        for (int i = 0; i < classifyIds.length(); i++) names.put(classifyItems.get(classifyIds.getInt(i)).getString("name"));
        JSONObject author = users.get(suit.getInt("userid"));
        return article.put("classifyList", names)
                .put("liked", likes.getOrDefault(userId, Collections.emptySet()).contains(suit.getInt("id")) ? 1 : 0)
                .put("nickName", author.opt("nickName")).put("authoravatar", author.opt("avatar"))
                .put("authorrole", author.opt("authorrole")).put("summary", author.opt("summary"));
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        return new JSONObject(user, USER_FIELDS);
    }

    private JSONObject newUser(String nickName, String avatar) throws JSONException {
        int id = nextUserId++;
        JSONObject user = new JSONObject().put("userid", id).put("nickName", nickName)
                .put("avatar", avatar != null && !avatar.isEmpty() ? avatar : BASE + "/images/user/" + id + ".png")
                .put("canPost", false).put("creationTime", System.currentTimeMillis());
        users.put(id, user);
        return user;
    }

    private JSONObject findUser(String field, String value) {
        for (JSONObject user : users.values()) if (value.equals(user.optString(field, null))) return user;
        return null;
    }

    private JSONObject user(Map<String, String> q) {
        JSONObject user = users.get(intParameter(q, "userId"));
        if (user == null) throw new Failure(404, "用户不存在");
        return user;
    }

    private Integer optionalUserId(Map<String, String> q) {
        return q.containsKey("userId") ? intParameter(q, "userId") : null;
    }

    private JSONObject suit(Map<String, String> q) {
        JSONObject suit = suits.get(intParameter(q, "suitId"));
        if (suit == null) throw new Failure(404, "没有这篇攻略");
        return suit;
    }

    private Set<Integer> likes(int userId) {
        return likes.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    private static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) throw new Failure(400, "缺少参数 " + name);
        return value;
    }

    private static int intParameter(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(required(q, name));
        } catch (NumberFormatException e) {
            throw new Failure(400, "参数 " + name + " 不正确");
        }
    }

    /** NortavanHttpHelper's sign: the parameters sorted by name as "k=v" joined by "&", then the key, MD5 in hex. */
    static String sign(Map<String, String> q) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> parameter : new TreeMap<>(q).entrySet()) {
            if (parameter.getKey().equals("sign")) continue;
            if (text.length() > 0) text.append('&');
            text.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return md5(text + SIGN_KEY);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** The Weibo and Weixin web APIs' stand-ins; the answers are made from the request. */
    private void thirdParty(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
        JSONObject answer = new JSONObject();
        int status = 200;
        if (path.equals("/2/users/show.json")) {
            String uid = q.get("uid");
            if (uid == null || uid.isEmpty() || q.get("access_token") == null || q.get("access_token").isEmpty()) {
                status = 400;
                answer.put("error", "invalid_access_token").put("error_code", 21332);
            } else {
                // Any non-empty token is accepted for any uid, and only these four fields come
                // back; the Weibo API checks the token and returns a fuller user.
                answer.put("id", uid).put("idstr", uid).put("screen_name", "微博用户" + uid)
                        .put("avatar_large", BASE + "/images/weibo/" + uid + ".png");
            }
        } else if (path.equals("/sns/oauth2/access_token")) {
            String code = q.get("code");
            // Neither the appid nor a secret is checked, and a code can be reused; the Weixin API
            // checks the app's credentials and accepts each code only once.
            if (code == null || code.isEmpty()) {
                answer.put("errcode", 40029).put("errmsg", "invalid code");
            } else {
                // One Weixin user per app id: the same user comes back for every code.
                String openId = "o" + md5("openid:" + q.get("appid")).substring(0, 27);
                String token = UUID.randomUUID().toString();
                weixinTokens.put(token, openId);
                answer.put("access_token", token).put("expires_in", 7200).put("refresh_token", UUID.randomUUID().toString())
                        .put("openid", openId).put("scope", "snsapi_userinfo").put("unionid", "u" + openId.substring(1));
            }
        } else if (path.equals("/sns/userinfo")) {
            // Tokens here never expire despite the expires_in of 7200 given above; the Weixin API
            // refuses a token once that many seconds have passed.
            String openId = weixinTokens.get(q.get("access_token"));
            if (openId == null || !openId.equals(q.get("openid"))) {
                answer.put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid");
            } else {
                // The Weixin answer also has sex, province, city, country and privilege; this stub
                // gives only these four fields.
                answer.put("openid", openId).put("nickname", "微信用户" + openId.substring(1, 5))
                        .put("unionid", "u" + openId.substring(1)).put("headimgurl", BASE + "/images/weixin/" + openId + ".png");
            }
        } else {
            status = 404;
            answer.put("error", "not found");
        }
        sendJson(exchange, status, answer);
    }

    /** The article page that shares link to, and the shop page of an item's buy link. */
    private void page(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
        String title = null;
        String text = null;
        if (path.endsWith("detail.html")) {
            JSONObject suit = q.containsKey("suitId") && q.get("suitId").matches("\\d{1,9}") ? suits.get(Integer.parseInt(q.get("suitId"))) : null;
            if (suit != null) {
                title = suit.getString("title");
                text = suit.optString("description");
            }
        } else {
            String url = BASE + path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            for (JSONObject item : items.values()) {
                if (url.equals(item.getString("buyLink"))) {
                    title = item.getString("title");
                    text = item.has("price") ? "¥" + item.get("price") : "";
                }
            }
        }
        String html = title == null ? "<html><body><p>404</p></body></html>"
                : "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        send(exchange, title == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JSONObject state() throws JSONException {
        JSONObject likeState = new JSONObject();
        for (Map.Entry<Integer, Set<Integer>> entry : likes.entrySet()) likeState.put(String.valueOf(entry.getKey()), new JSONArray(entry.getValue()));
        JSONObject counts = new JSONObject();
        for (JSONObject suit : suits.values()) {
            counts.put(suit.getString("id"), new JSONObject().put("likeCount", suit.getInt("likeCount")).put("shareCount", suit.optInt("shareCount")));
        }
        return new JSONObject().put("users", new JSONArray(users.values())).put("likes", likeState).put("suits", counts)
                .put("tradeRecords", tradeRecords).put("feedbacks", feedbacks);
    }

    /** A plain placeholder picture: a 96x128 PNG of one colour that the path chooses. */
    private static byte[] placeholder(String path) throws Exception {
        int rgb = 0x808080 | (path.hashCode() & 0x7f7f7f);
        int width = 96;
        int height = 128;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            pixels.writeTo(out);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A refused call: its status and message go into the answer. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
