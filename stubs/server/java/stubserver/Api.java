// Stand-in for the app's API server: in-memory state and the table of API paths the app calls
// (see README.md). Every reply uses the app's envelope {status, errMsgs, result|results}.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class Api {
    static class Err extends RuntimeException {
        final int status;

        Err(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    interface H {
        Object run(JsonObject q, JsonObject me);
    }

    static final long DAY = 86_400_000L;
    static final Set<String> BASE_KEYS = new HashSet<>(Arrays.asList("accessKey", "userID", "guestKey", "appVersion",
            "phoneOS", "phoneBrand", "phoneModel", "phoneRegion", "version", "password", "limit"));
    static final Pattern YOUTUBE_ID = Pattern.compile("(?:v=|youtu\\.be/|embed/)([\\w-]{11})");
    static final Pattern YOUGLISH_ROW = Pattern.compile("data-youtube-id=\"([^\"]*)\" data-time=\"(\\d+)\">([^<]*)<");

    private final Map<String, H> paths = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Random random = new Random();
    final Set<String> guestKeys = new HashSet<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> pendingSignUps = new HashMap<>();
    final Map<String, String> emailCodes = new HashMap<>();
    final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    final Set<String> friendInvites = new HashSet<>(), friends = new HashSet<>();
    final Set<String> partnerInvites = new HashSet<>(), partners = new HashSet<>();
    final Set<String> eternalInvites = new HashSet<>(), eternals = new HashSet<>();
    final Map<String, String> nicknames = new HashMap<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final List<JsonObject> videos = new ArrayList<>();
    final List<JsonObject> records = new ArrayList<>();
    final List<JsonObject> quizRecords = new ArrayList<>();
    final List<JsonObject> vocabulary = new ArrayList<>();
    final Map<String, String> removedVocabularyIDs = new HashMap<>(); // user>language>caption: the ID a collect again keeps
    final Map<String, JsonObject> captionEdits = new HashMap<>();
    final Set<String> favourites = new HashSet<>();
    final Map<String, Long> favouriteTimes = new HashMap<>(), history = new HashMap<>();
    final List<JsonObject> comments = new ArrayList<>(), orders = new ArrayList<>(), exceptionLogs = new ArrayList<>();
    final Map<String, Integer> videoWatches = new HashMap<>();
    private int nextID = 1;
    String baseUrl = ""; // the server's own, for the URLs it gives out

    Api(JsonArray videoData) {
        for (JsonElement v : videoData) videos.add(v.getAsJsonObject());
        routes();
    }

    // ---- JSON helpers ----

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Stream) return arr((Stream<?>) v);
        if (v instanceof Collection) return arr(((Collection<?>) v).stream());
        throw new IllegalArgumentException(v.getClass().toString());
    }

    static JsonArray arr(Stream<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(j(i)));
        return a;
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static boolean has(JsonObject q, String k) {
        return q.has(k) && !q.get(k).isJsonNull();
    }

    static String s(JsonObject q, String k) {
        return has(q, k) ? q.get(k).getAsString() : null;
    }

    static String str(JsonObject q, String k) {
        String v = s(q, k);
        return v == null ? "" : v;
    }

    static int n(JsonObject q, String k) {
        return has(q, k) && q.get(k).isJsonPrimitive() && !q.get(k).getAsJsonPrimitive().isBoolean() ? q.get(k).getAsInt() : 0;
    }

    static boolean b(JsonObject q, String k) {
        return has(q, k) && q.get(k).getAsBoolean();
    }

    static JsonObject copy(JsonObject q, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (q.has(k)) r.add(k, q.get(k));
        return r;
    }

    /** The request's own fields (without the auth and device fields), as the observers expect them echoed. */
    static JsonObject echo(JsonObject q) {
        JsonObject r = new JsonObject();
        q.entrySet().stream().filter(e -> !BASE_KEYS.contains(e.getKey())).forEach(e -> r.add(e.getKey(), e.getValue()));
        return r;
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** The key under which a removed caption's vocabularyID is kept for the same user and language. */
    static String vocabularyKey(String userID, int language, String caption) {
        return userID + ">" + language + ">" + caption;
    }

    String id(String prefix) {
        return prefix + (nextID++);
    }

    String newCode(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        emailCodes.put(email.toLowerCase(), code);
        // The code is only printed to the stub server's console, unlike the real server, which
        // mails it (its errors speak of a verification mail). Whoever runs the stub reads it there
        // to finish sign-up, a password reset or an email change.
        System.out.println("[stub-server] email code for " + email + ": " + code);
        return code;
    }

    // ---- dispatch ----

    private void on(String path, boolean guestAllowed, H h) {
        paths.put(path, h);
        if (guestAllowed) open.add(path);
    }

    synchronized String guestKey() {
        String key = "g-" + UUID.randomUUID();
        guestKeys.add(key);
        return new Gson().toJson(o("status", 0, "errMsgs", List.of(), "guestKey", key));
    }

    synchronized String handle(String path, String body) {
        JsonObject reply;
        H h = paths.get(path);
        if (h == null) return null;
        try {
            JsonObject q = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonObject me = path.equals("user/password/reset") ? null : caller(q);
            if (me == null && !open.contains(path)) throw new Err(3, "Please sign in first");
            Object result = h.run(q, me);
            reply = o("status", 0, "errMsgs", List.of());
            if (result instanceof JsonArray) reply.add("results", (JsonArray) result);
            else if (result != null) reply.add("result", j(result));
        } catch (Err e) {
            reply = o("status", e.status, "errMsgs", List.of(e.getMessage()));
        }
        return new Gson().toJson(reply);
    }

    /** The signed-in user of a request, null for a guest; status 2 for a stale access key, 1 for an unknown guest key. */
    private JsonObject caller(JsonObject q) {
        String userID = s(q, "userID"), key = has(q, "accessKey") ? s(q, "accessKey") : s(q, "guestKey");
        if (userID != null && !userID.isEmpty()) {
            if (key == null || !userID.equals(sessions.get(key))) throw new Err(2, "The access key has expired");
            return users.get(userID);
        }
        if (key != null && sessions.containsKey(key)) return users.get(sessions.get(key));
        if (key == null || !guestKeys.contains(key)) throw new Err(1, "Invalid guest key");
        return null;
    }

    // ---- users ----

    JsonObject user(String userID) {
        JsonObject u = userID == null ? null : users.get(userID);
        if (u == null) throw new Err(20, "No such user");
        return u;
    }

    JsonObject newUser(String email, String password, int kind, String uid) {
        String userID = id("u");
        JsonObject u = o("userID", userID, "email", email == null ? "" : email, "password", password, "kind", kind, "uid", uid,
                "userName", "", "userPhoto", "", "userWallPhoto", "", "gender", 0, "message", "", "moodMessage", "",
                "nationality", 0, "primaryLanguage", 0, "learnLanguage", 2, "level", 1, "speakRate", 1.0,
                "systemLanguage", "en", "systemLanguageIndex", 0, "fcm", "", "vocabLanguage", 0, "learningStatus", 1,
                "systemMode", 1, "isPublic", false, "verify", 0, "avatar", "", "lifePhoto", "", "skill", "",
                "interestRegion", List.of(), "nativeLanguage", 0, "learningLanguage", 2, "createTime", System.currentTimeMillis());
        users.put(userID, u);
        return u;
    }

    String login(JsonObject u, JsonObject q) {
        sessions.values().removeIf(u.get("userID").getAsString()::equals);
        String key = "k-" + UUID.randomUUID();
        sessions.put(key, str(u, "userID"));
        if (has(q, "platform")) u.addProperty("fcm", str(q.getAsJsonObject("platform"), "fcmDeviceID"));
        return key;
    }

    JsonObject loginResult(JsonObject u, int kind, String key) {
        return o("kind", kind, "accessKey", key, "userID", u.get("userID"), "userName", u.get("userName"),
                "userPhoto", u.get("userPhoto"), "userEmail", u.get("email"));
    }

    int friendStatus(JsonObject me, String other) {
        if (me == null) return 0;
        String my = str(me, "userID");
        if (friends.contains(pair(my, other))) return 1;
        if (friendInvites.contains(my + ">" + other)) return 2;
        if (friendInvites.contains(other + ">" + my)) return 7; // request received
        return 0;
    }

    long friendTotal(String userID) {
        return friends.stream().filter(p -> Arrays.asList(p.split("\\|")).contains(userID)).count();
    }

    JsonObject profile(JsonObject u, JsonObject me) {
        String userID = str(u, "userID");
        return o("userID", userID, "userName", u.get("userName"), "userPhoto", u.get("userPhoto"),
                "userWallPhoto", u.get("userWallPhoto"), "qrCode", baseUrl + "qr/" + userID + ".png", "email", u.get("email"), "paypal", "",
                "skypeID", "", "teacherStatus", 0, "friendStatus", friendStatus(me, userID), "friendTotal", friendTotal(userID),
                "userStatusMessage", "", "latestOnlineTime", 1, "commentInfo", o("grade", 0, "commentTotal", 0),
                "gender", u.get("gender"), "message", u.get("message"), "nationality", u.get("nationality"),
                "primaryLanguage", u.get("primaryLanguage"), "learnLanguage", u.get("learnLanguage"), "level", u.get("level"),
                "moodMessage", u.get("moodMessage"), "genderEdit", true, "primaryEdit", true, "speakRate", u.get("speakRate"),
                "practiceData", o("week", practice(userID, true), "total", practice(userID, false)),
                "onlineUser", sessions.containsValue(userID) ? 1 : 0);
    }

    // ---- study statistics, derived from the stored records ----

    long count(String userID, long from, long to, Predicate<JsonObject> p) {
        return records.stream().filter(r -> str(r, "userID").equals(userID) && r.get("t").getAsLong() >= from
                && r.get("t").getAsLong() < to && p.test(r)).count();
    }

    static boolean correct(JsonObject r) {
        return n(r, "mode") == 1;
    }

    static boolean local(JsonObject r) {
        return n(r, "mode") == 6;
    }

    long[] counts(String userID, boolean week, int back) {
        long now = System.currentTimeMillis(), to = week ? now - back * 7 * DAY : Long.MAX_VALUE;
        long from = week ? to - 7 * DAY : 0;
        return new long[]{count(userID, from, to, Api::correct), count(userID, from, to, Api::local)};
    }

    int rank(String userID, boolean week) {
        List<String> order = users.keySet().stream()
                .sorted(Comparator.comparingLong((String id) -> -counts(id, week, 0)[0]).thenComparingLong(id -> -counts(id, week, 0)[1]))
                .collect(Collectors.toList());
        return order.indexOf(userID) + 1;
    }

    long correctDays(String userID, int type) {
        return vocabulary.stream().filter(v -> str(v, "userID").equals(userID))
                .flatMap(v -> v.getAsJsonObject("days").has("" + type) ? stream(v.getAsJsonObject("days").getAsJsonArray("" + type)) : Stream.empty())
                .map(JsonElement::getAsLong).distinct().count();
    }

    JsonObject practice(String userID, boolean week) {
        long[] c = counts(userID, week, 0), last = counts(userID, week, 1);
        return o("rank", rank(userID, week), "correctSpeakCount", c[0], "localRecordCount", c[1],
                "textSpellCorrectDay", correctDays(userID, 0), "textSpeakCorrectDay", correctDays(userID, 1),
                "voiceSpellCorrectDay", correctDays(userID, 2), "voiceSpeakCorrectDay", correctDays(userID, 3),
                "lastCorrectSpeakCount", last[0], "lastLocalRecordCount", last[1]);
    }

    // ---- videos ----

    JsonObject video(String videoID) {
        return videos.stream().filter(v -> str(v, "videoID").equals(videoID)).findFirst().orElse(null);
    }

    static String youtubeID(String url) {
        Matcher m = YOUTUBE_ID.matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : "";
    }

    List<JsonArray> captions(JsonObject v) {
        List<JsonArray> list = new ArrayList<>();
        for (JsonElement c : v.getAsJsonArray("captions")) list.add(c.getAsJsonArray());
        return list;
    }

    String lang(JsonObject v, int index) {
        return v.getAsJsonArray("captionLanguages").get(index).getAsString();
    }

    /** Percentage of the video's caption lines the user has spoken correctly. */
    int practiceRate(JsonObject me, JsonObject v) {
        if (me == null) return 0;
        List<JsonArray> cs = captions(v);
        long done = cs.stream().filter(c -> records.stream().anyMatch(r -> str(r, "userID").equals(str(me, "userID"))
                && str(r, "videoID").equals(str(v, "videoID")) && str(r, "caption").equals(c.get(1).getAsString()) && correct(r))).count();
        return cs.isEmpty() ? 0 : (int) (done * 100 / cs.size());
    }

    JsonObject videoInfo(JsonObject v, JsonObject me, boolean withType) {
        JsonObject i = o("videourl", v.get("url"), "title", v.get("title"),
                "titleSimple", has(v, "titleSimple") ? v.get("titleSimple") : v.get("title"), "thumbnails", v.get("thumbnails"),
                "duration", v.get("duration"), "practiceRate", practiceRate(me, v), "hasSubCaption", true);
        if (withType) i.addProperty("type", 0);
        return i;
    }

    long collectionCount(String videoID) {
        return favourites.stream().filter(f -> f.endsWith(">" + videoID)).count();
    }

    JsonObject listItem(JsonObject v, JsonObject me) {
        return o("videoID", v.get("videoID"), "content", v.get("content"), "viewer", videoWatches.getOrDefault(str(v, "videoID"), 0),
                "collection", collectionCount(str(v, "videoID")), "createTime", v.get("createTime"), "language", v.get("language"),
                "level", v.get("level"));
    }

    /** Time the user finished every caption line correctly, 0 when not yet. */
    long medalTime(JsonObject me, JsonObject v) {
        if (practiceRate(me, v) < 100) return 0;
        return records.stream().filter(r -> str(r, "userID").equals(str(me, "userID")) && str(r, "videoID").equals(str(v, "videoID")))
                .mapToLong(r -> r.get("t").getAsLong()).max().orElse(0);
    }

    JsonObject caption(JsonObject me, JsonObject v, JsonArray c, int index) {
        String text = c.get(1).getAsString(), myID = me == null ? "" : str(me, "userID");
        Predicate<JsonObject> mine = r -> str(r, "userID").equals(myID) && str(r, "videoID").equals(str(v, "videoID")) && str(r, "caption").equals(text);
        List<JsonObject> rs = records.stream().filter(mine).collect(Collectors.toList());
        List<JsonObject> qs = quizRecords.stream().filter(mine).collect(Collectors.toList());
        JsonObject edit = captionEdits.getOrDefault(myID + ">" + str(v, "videoID") + ">" + text, o("translations", new JsonArray()));
        String content = c.get(index).getAsString();
        return o("time", c.get(0), "content", content, "contentSimple", content,
                "practiceCount", rs.stream().filter(r -> !local(r)).count(), "correctCount", rs.stream().filter(Api::correct).count(),
                "highestRate", rs.stream().mapToInt(r -> n(r, "correctRate")).max().orElse(0),
                "pronouncePractice", qs.stream().filter(r -> n(r, "mode") == 1).count(),
                "pronounceAccomplish", qs.stream().filter(r -> n(r, "mode") == 1 && b(r, "isCorrect")).count(),
                "spellPractice", qs.stream().filter(r -> n(r, "mode") == 0).count(),
                "spellAccomplish", qs.stream().filter(r -> n(r, "mode") == 0 && b(r, "isCorrect")).count(),
                "recordCount", rs.stream().filter(Api::local).count(), "contentUserEdit", index == 1 ? str(edit, "editCaption") : "",
                "userTranslation", index == 1 ? edit.get("translations") : new JsonArray(), "pinyinList", List.of());
    }

    /** The stand-in YouGlish page: caption lines of the stored videos in that language containing the keyword. */
    synchronized String youglishPage(String keyword, String language) {
        Map<String, String> codes = Map.of("english", "en", "chinese", "zh", "japanese", "ja", "korean", "ko",
                "spanish", "es", "french", "fr", "german", "de");
        String code = codes.getOrDefault(language.toLowerCase(), language.toLowerCase());
        StringBuilder html = new StringBuilder("<html><body><h1>").append(esc(keyword)).append("</h1><ul>\n");
        for (JsonObject v : videos)
            for (int i = 0; i < 2; i++)
                if (lang(v, i).startsWith(code))
                    for (JsonArray c : captions(v))
                        if (c.get(i + 1).getAsString().toLowerCase().contains(keyword.toLowerCase()))
                            html.append("<li data-youtube-id=\"").append(youtubeID(str(v, "url"))).append("\" data-time=\"")
                                    .append(c.get(0).getAsInt()).append("\">").append(esc(c.get(i + 1).getAsString())).append("</li>\n");
        return html.append("</ul></body></html>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    // ---- vocabulary ----

    JsonObject vocab(JsonObject me, String vocabularyID) {
        return vocabulary.stream().filter(v -> str(v, "userID").equals(str(me, "userID")) && str(v, "vocabularyID").equals(vocabularyID))
                .findFirst().orElseThrow(() -> new Err(40, "No such vocabulary"));
    }

    JsonObject vocabItem(JsonObject v) {
        JsonObject video = video(str(v, "videoID"));
        JsonObject st = v.getAsJsonObject("statuses"), days = v.getAsJsonObject("days");
        String word = str(v, "vocabulary");
        boolean example = videos.stream().anyMatch(x -> captions(x).stream().anyMatch(c -> c.get(1).getAsString().contains(word)));
        return o("vocabularyID", v.get("vocabularyID"), "videoID", v.get("videoID"), "videoUrl", video == null ? "" : video.get("url"),
                "videoTitle", video == null ? "" : video.get("title"), "thumbnails", video == null ? "" : video.get("thumbnails"),
                "language", v.get("language"), "vocabulary", word, "practiceCount", v.get("practiceCount"),
                "correctCount", v.get("correctCount"), "spellCorrectCount", v.get("spellCorrectCount"), "translated", translated(v),
                "spellCorrectDay", size(days, "0"), "speakCorrectDay", size(days, "1"), "voiceSpellCorrectDay", size(days, "2"),
                "voiceSpeakCorrectDay", size(days, "3"), "textPracticeStatus", n(st, "0"), "textSpeakPracticeStatus", n(st, "1"),
                "voicePracticeStatus", n(st, "2"), "voiceSpeakPracticeStatus", n(st, "3"), "hasExample", example);
    }

    /** An item's translation into its owner's translation language (study/vocabulary/language); "" until one is made. */
    String translated(JsonObject v) {
        JsonObject t = v.getAsJsonObject("translations");
        String language = String.valueOf(n(user(str(v, "userID")), "vocabLanguage"));
        return t.has(language) ? t.get(language).getAsString() : "";
    }

    static void translate(JsonObject me, JsonObject v, String text) {
        v.getAsJsonObject("translations").addProperty(String.valueOf(n(me, "vocabLanguage")), text);
    }

    static int size(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k).size() : 0;
    }

    // ---- chat ----

    JsonObject room(String roomID, JsonObject me) {
        JsonObject r = rooms.get(roomID);
        if (r == null || (me != null && !members(r).contains(str(me, "userID")))) throw new Err(50, "No such chat room");
        return r;
    }

    static List<String> members(JsonObject room) {
        return stream(room.getAsJsonArray("members")).map(JsonElement::getAsString).collect(Collectors.toList());
    }

    JsonObject roomOf(String a, String b, int type) {
        for (JsonObject r : rooms.values())
            if (n(r, "type") == type && members(r).containsAll(List.of(a, b)) && members(r).size() == 2) return r;
        String roomID = id("r");
        JsonObject r = o("roomID", roomID, "type", type, "members", List.of(a, b), "messages", new JsonArray(),
                "hidden", new JsonArray(), "muted", new JsonArray(), "lastRead", new JsonObject());
        rooms.put(roomID, r);
        return r;
    }

    List<JsonObject> visible(JsonObject room, String userID) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement m : room.getAsJsonArray("messages"))
            if (!m.getAsJsonObject().getAsJsonArray("deletedFor").contains(new JsonPrimitive(userID))) list.add(m.getAsJsonObject());
        return list;
    }

    JsonObject addMessage(JsonObject room, String sendID, String hash, int type, String text) {
        JsonObject m = o("hash", hash, "sendID", sendID, "sendTime", System.currentTimeMillis(), "type", type, "text", text,
                "withdrawn", false, "deletedFor", List.of(), "readRecord", List.of(sendID));
        room.getAsJsonArray("messages").add(m);
        room.add("hidden", new JsonArray());
        room.getAsJsonObject("lastRead").addProperty(sendID, room.getAsJsonArray("messages").size());
        return m;
    }

    /** A call log line posted by the signalling part: text "2" ended, "3" cancelled, "4" no reply. */
    synchronized void callLog(String roomID, String userID, String text) {
        JsonObject room = rooms.get(roomID);
        if (room != null && members(room).contains(userID)) addMessage(room, userID, "" + System.currentTimeMillis(), 9, text);
    }

    JsonObject message(JsonObject m) {
        JsonObject sender = users.getOrDefault(str(m, "sendID"), new JsonObject());
        boolean withdrawn = b(m, "withdrawn");
        return o("hash", m.get("hash"), "sendID", m.get("sendID"), "sendName", str(sender, "userName"), "sendPhoto", str(sender, "userPhoto"),
                "sendTime", m.get("sendTime"), "type", m.get("type"), "mode", withdrawn ? 1 : 0, "learnCount", 0, "day", 0, "time", 0,
                "timeTotal", 0, "text", withdrawn ? "" : str(m, "text"), "readRecord", m.get("readRecord"));
    }

    int unread(JsonObject room, String userID) {
        return Math.max(0, visible(room, userID).size() - n(room.getAsJsonObject("lastRead"), userID));
    }

    String other(JsonObject room, String userID) {
        return members(room).stream().filter(x -> !x.equals(userID)).findFirst().orElse(userID);
    }

    String title(JsonObject me, String otherID) {
        String nick = nicknames.get(str(me, "userID") + ">" + otherID);
        return nick != null && !nick.isEmpty() ? nick : str(user(otherID), "userName");
    }

    JsonObject roomItem(JsonObject room, JsonObject me) {
        String myID = str(me, "userID"), otherID = other(room, myID);
        List<JsonObject> ms = visible(room, myID);
        JsonObject last = ms.isEmpty() ? o("hash", "", "sendID", "", "sendTime", 0, "type", 0, "text", "") : ms.get(ms.size() - 1);
        JsonObject message = copy(message(last), "hash", "sendID", "sendName", "sendTime", "type", "text");
        return o("roomID", room.get("roomID"), "roomTitle", title(me, otherID), "roomPhoto", str(user(otherID), "userPhoto"),
                "hasNotice", !room.getAsJsonArray("muted").contains(new JsonPrimitive(myID)), "message", message,
                "unReadNum", unread(room, myID));
    }

    // ---- notifications ----

    JsonObject notify(String target, JsonObject from, int mode, String title, String subTitle) {
        String notifyID = id("n");
        JsonObject notice = o("notifyID", notifyID, "target", target, "refreshTime", System.currentTimeMillis(), "isRead", false,
                "mode", mode, "userID", from.get("userID"), "userPhoto", from.get("userPhoto"), "userName", from.get("userName"),
                "content", o("_id", notifyID, "title", title, "subTitle", subTitle, "informations", List.of(o("mode", 0, "text", subTitle))));
        notifications.add(0, notice);
        return notice;
    }

    // ---- partners ----

    JsonObject basic(JsonObject u) {
        String userID = str(u, "userID");
        long[] c = counts(userID, false, 0);
        return o("userID", userID, "userName", u.get("userName"), "avatar", str(u, "avatar").isEmpty() ? u.get("userPhoto") : u.get("avatar"),
                "nativeLanguage", u.get("nativeLanguage"), "learningLanguage", u.get("learningLanguage"), "gender", u.get("gender"),
                "moodMsg", u.get("moodMessage"), "skill", u.get("skill"), "interestRegion", u.get("interestRegion"),
                "localRecordCount", c[1], "correctSpeakCount", c[0], "matchInfo", List.of(), "isPublic", u.get("isPublic"),
                "learningStatus", u.get("learningStatus"), "region", u.get("nationality"), "level", u.get("level"));
    }

    JsonObject with(JsonObject o, Object... kv) {
        o(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    Stream<JsonObject> candidates(JsonObject me) {
        return users.values().stream().filter(u -> u != me && n(u, "verify") == 2 && b(u, "isPublic"));
    }

    // ---- the paths ----

    private void routes() {
        // register / sign-in
        on("register/signup", true, (q, me) -> {
            String email = str(q, "email").trim().toLowerCase(), password = str(q, "password");
            if (users.values().stream().anyMatch(u -> str(u, "email").equalsIgnoreCase(email))) throw new Err(24, "This email is already registered");
            if (password.length() < 6) throw new Err(16, "Wrong password format");
            JsonObject p = pendingSignUps.get(email);
            if (p != null && System.currentTimeMillis() - p.get("t").getAsLong() < 30_000) throw new Err(6, "The verification mail was already sent");
            pendingSignUps.put(email, o("password", password, "systemLanguage", q.get("systemLanguage"), "t", System.currentTimeMillis()));
            newCode(email);
            return null;
        });
        on("register/verify", true, (q, me) -> {
            int kind = n(q, "kind");
            JsonObject u;
            if (kind == 2) {
                String email = str(q, "email").trim().toLowerCase();
                JsonObject p = pendingSignUps.get(email);
                if (users.values().stream().anyMatch(x -> str(x, "email").equalsIgnoreCase(email))) throw new Err(24, "This email is already registered");
                if (p == null || !str(q, "code").equals(emailCodes.get(email))) throw new Err(5, "Wrong verification code");
                pendingSignUps.remove(email);
                emailCodes.remove(email);
                u = newUser(email, str(p, "password"), 2, null);
                u.add("systemLanguage", p.get("systemLanguage"));
            } else {
                if (users.values().stream().anyMatch(x -> n(x, "kind") == kind && str(q, "uid").equals(s(x, "uid")))) throw new Err(24, "This account is already registered");
                u = newUser(s(q, "email"), null, kind, str(q, "uid"));
            }
            return loginResult(u, kind, login(u, q));
        });
        on("register/supplyinfo", false, (q, me) -> {
            with(me, "userName", str(q, "name"), "gender", n(q, "gender"), "message", str(q, "message"),
                    "nationality", n(q, "nationality"), "primaryLanguage", n(q, "primaryLanguage"));
            if (has(q, "photo")) me.add("userPhoto", q.get("photo"));
            if (has(q, "email")) me.add("email", q.get("email"));
            String key = sessions.entrySet().stream().filter(e -> e.getValue().equals(str(me, "userID"))).map(Map.Entry::getKey).findFirst().orElse("");
            return o("userID", me.get("userID"), "userName", me.get("userName"), "userPhoto", me.get("userPhoto"), "userEmail", me.get("email"),
                    "gender", me.get("gender"), "userPhone", "", "accessKey", key, "accountType", List.of(me.get("kind")));
        });
        on("user/signin", true, (q, me) -> {
            int kind = n(q, "kind");
            JsonObject u;
            if (kind == 2) {
                u = users.values().stream().filter(x -> str(x, "email").equalsIgnoreCase(str(q, "email").trim())).findFirst()
                        .orElseThrow(() -> new Err(20, "No such user"));
                if (!str(q, "password").equals(s(u, "password"))) throw new Err(21, "Incorrect email or password");
            } else {
                u = users.values().stream().filter(x -> n(x, "kind") == kind && str(q, "uid").equals(s(x, "uid"))).findFirst()
                        .orElseThrow(() -> new Err(20, "No such user"));
            }
            return loginResult(u, kind, login(u, q));
        });
        on("user/logout", false, (q, me) -> {
            sessions.values().removeIf(str(me, "userID")::equals);
            me.addProperty("fcm", "");
            return null;
        });
        on("user/forgot", true, (q, me) -> {
            String email = str(q, "email").trim().toLowerCase();
            user(users.values().stream().filter(u -> str(u, "email").equalsIgnoreCase(email)).map(u -> str(u, "userID")).findFirst().orElse(null));
            newCode(email);
            return null;
        });
        on("user/password/reset", true, (q, me) -> {
            String email = str(q, "id").trim().toLowerCase();
            JsonObject u = user(users.values().stream().filter(x -> str(x, "email").equalsIgnoreCase(email)).map(x -> str(x, "userID")).findFirst().orElse(null));
            if (!str(q, "code").equals(emailCodes.get(email))) throw new Err(5, "Wrong verification code");
            if (str(q, "password").length() < 6) throw new Err(16, "Wrong password format");
            emailCodes.remove(email);
            u.add("password", q.get("password"));
            return null;
        });
        on("user/verify/email", false, (q, me) -> {
            String email = str(q, "email").trim().toLowerCase();
            if (users.values().stream().anyMatch(u -> u != me && str(u, "email").equalsIgnoreCase(email))) throw new Err(24, "This email is already registered");
            newCode(email);
            return null;
        });
        on("user/check/email", false, (q, me) -> {
            String email = str(q, "email").trim().toLowerCase();
            if (!str(q, "code").equals(emailCodes.get(email))) throw new Err(5, "Wrong verification code");
            emailCodes.remove(email);
            me.addProperty("email", email);
            return o("userEmail", email);
        });

        // user
        on("user/info", true, (q, me) -> {
            String visited = has(q, "visitedID") ? s(q, "visitedID") : me == null ? null : str(me, "userID");
            JsonObject u = user(visited);
            if (u == me && str(me, "userName").isEmpty()) {
                throw new Err(17, "Please complete your profile");
            }
            return profile(u, me);
        });
        on("user/info/update", false, (q, me) -> {
            String[][] map = {{"name", "userName"}, {"email", "email"}, {"photo", "userPhoto"}, {"wallPhoto", "userWallPhoto"},
                    {"gender", "gender"}, {"message", "message"}, {"moodMessage", "moodMessage"}, {"nationality", "nationality"},
                    {"primaryLanguage", "primaryLanguage"}};
            for (String[] m : map) if (has(q, m[0])) me.add(m[1], q.get(m[0]));
            return profile(me, me);
        });
        on("user/info/study", false, (q, me) -> {
            String userID = str(me, "userID");
            long[] total = counts(userID, false, 0);
            List<String> circle = new ArrayList<>(List.of(userID));
            friends.stream().filter(p -> p.contains(userID)).forEach(p -> circle.addAll(Arrays.asList(p.split("\\|"))));
            long friendRank = circle.stream().distinct().filter(id -> counts(id, true, 0)[0] > counts(userID, true, 0)[0]).count() + 1;
            JsonObject result = copy(profile(me, me), "userID", "userName", "userPhoto", "userWallPhoto", "gender", "nationality",
                    "primaryLanguage", "learnLanguage", "level", "moodMessage", "onlineUser");
            JsonObject[] data = new JsonObject[2];
            for (int w = 0; w < 2; w++) {
                long[] c = counts(userID, w == 0, 0), last = counts(userID, w == 0, 1);
                data[w] = o("correctSpeakCnt", c[0], "localRecordCnt", c[1], "lastCorrectSpeakCnt", last[0], "lastLocalRecordCnt", last[1]);
            }
            return with(result, "totalRank", rank(userID, false), "weekRank", rank(userID, true), "friendRank", friendRank,
                    "medalCount", videos.stream().filter(v -> medalTime(me, v) > 0).count(),
                    "favoriteCount", favourites.stream().filter(f -> f.startsWith(userID + ">")).count(),
                    "historyCount", history.keySet().stream().filter(f -> f.startsWith(userID + ">")).count(),
                    "correctSpeakCount", total[0], "localRecordCount", total[1], "practiceData", o("week", data[0], "total", data[1]));
        });
        on("user/mood/edit", false, (q, me) -> {
            me.add("moodMessage", q.get("moodMessage"));
            return o("moodMessage", me.get("moodMessage"));
        });
        on("user/systemLanguage", true, (q, me) -> {
            if (me != null) with(me, "systemLanguage", q.get("systemLanguage"), "systemLanguageIndex", q.get("systemLanguageIndex"), "fcm", q.get("fcmID"));
            return copy(q, "systemLanguage", "systemLanguageIndex");
        });
        on("user/fcm/update", false, (q, me) -> {
            me.add("fcm", q.get("fcmToken"));
            return null;
        });
        on("user/search", false, (q, me) -> {
            String k = str(q, "keyword").trim();
            return arr(users.values().stream().filter(u -> u != me && (str(u, "email").equalsIgnoreCase(k) || str(u, "userID").equals(k)))
                    .map(u -> o("userID", u.get("userID"), "userPhoto", u.get("userPhoto"), "name", u.get("userName"),
                            "email", u.get("email"), "friendStatus", friendStatus(me, str(u, "userID")))));
        });

        // notifications
        on("user/notify/list", false, (q, me) -> arr(notifications.stream().filter(x -> str(x, "target").equals(str(me, "userID")))
                .skip(n(q, "skip")).limit(n(q, "limit") > 0 ? n(q, "limit") : 20).map(x -> {
                    JsonObject r = x.deepCopy();
                    r.remove("target");
                    return r;
                })));
        on("user/notify/delete", false, (q, me) -> {
            if (b(q, "readAll")) notifications.stream().filter(x -> str(x, "target").equals(str(me, "userID"))).forEach(x -> x.addProperty("isRead", true));
            else notifications.removeIf(x -> str(x, "target").equals(str(me, "userID")) && str(x, "notifyID").equals(str(q, "notifyID")));
            return null;
        });
        on("user/unread/notify", true, (q, me) -> {
            if (me == null) return o("notify", 0, "chatRoom", 0, "isFirstUpdate", false);
            String myID = str(me, "userID");
            return o("notify", notifications.stream().filter(x -> str(x, "target").equals(myID) && !b(x, "isRead")).count(),
                    "chatRoom", rooms.values().stream().filter(r -> members(r).contains(myID) && unread(r, myID) > 0).count(),
                    "isFirstUpdate", false);
        });

        // social
        on("social/user/edit", false, (q, me) -> {
            String myID = str(me, "userID"), target = str(q, "targetID");
            JsonObject t = user(target);
            if (target.equals(myID)) throw new Err(22, "You cannot add yourself");
            switch (n(q, "mode")) {
                case 1:
                case 8:
                    if (friendStatus(me, target) == 1) break;
                    if (n(q, "mode") == 8 || friendInvites.remove(target + ">" + myID)) {
                        friendInvites.remove(myID + ">" + target);
                        friends.add(pair(myID, target));
                        roomOf(myID, target, 1);
                        notify(target, me, 202, "Friend request accepted", str(me, "userName") + " is now your friend");
                    } else {
                        friendInvites.add(myID + ">" + target);
                        notify(target, me, 201, "Friend request", str(me, "userName") + " wants to be your friend");
                    }
                    break;
                case 2:
                    friendInvites.remove(myID + ">" + target);
                    break;
                default:
                    friendInvites.remove(target + ">" + myID);
                    eternalInvites.remove(target + ">" + myID);
            }
            return o("userID", target, "userName", t.get("userName"), "friendStatus", friendStatus(me, target));
        });
        on("social/list", true, (q, me) -> {
            // The start's tab pages ask this for guests too; a guest has no one yet.
            if (me == null) return o("mode", n(q, "mode"), "list", List.of());
            String myID = str(me, "userID");
            List<JsonObject> list = new ArrayList<>();
            if (n(q, "mode") == 2) {
                Object[][] sets = {{friendInvites, 3}, {eternalInvites, 6}};
                for (Object[] set : sets)
                    for (String inv : (Set<String>) set[0]) {
                        String[] ab = inv.split(">");
                        if (ab[0].equals(myID) || ab[1].equals(myID))
                            list.add(person((int) set[1], ab[0].equals(myID) ? ab[1] : ab[0], ab[1].equals(myID) ? 1 : 2, ""));
                    }
            } else {
                Object[][] sets = {{friends, 1, 1}, {partners, 2, 4}, {eternals, 6, 5}};
                for (Object[] set : sets)
                    for (String p : (Set<String>) set[0]) {
                        List<String> ab = Arrays.asList(p.split("\\|"));
                        if (!ab.contains(myID)) continue;
                        String other = ab.get(0).equals(myID) ? ab.get(1) : ab.get(0);
                        list.add(person((int) set[1], other, 0, str(roomOf(myID, other, (int) set[2]), "roomID")));
                    }
            }
            list.forEach(p -> {
                String nick = nicknames.get(myID + ">" + str(p, "userID"));
                if (nick != null && !nick.isEmpty()) p.addProperty("userName", nick);
            });
            return o("mode", n(q, "mode"), "list", list);
        });
        on("chatRoom/nickname/edit", false, (q, me) -> {
            user(str(q, "friendID"));
            nicknames.put(str(me, "userID") + ">" + str(q, "friendID"), str(q, "nickName"));
            return o("nickName", str(q, "nickName"));
        });

        // chat rooms
        on("chatRoom/search", false, (q, me) -> {
            user(str(q, "targetID"));
            JsonObject r = roomOf(str(me, "userID"), str(q, "targetID"), n(q, "mode"));
            r.getAsJsonArray("hidden").remove(new JsonPrimitive(str(me, "userID")));
            return o("roomID", r.get("roomID"), "type", r.get("type"));
        });
        on("chatRoom/list", false, (q, me) -> {
            String myID = str(me, "userID");
            List<JsonObject> mine = rooms.values().stream().filter(r -> members(r).contains(myID) && !r.getAsJsonArray("hidden").contains(new JsonPrimitive(myID)))
                    .sorted(Comparator.comparingLong(r -> -roomItem(r, me).getAsJsonObject("message").get("sendTime").getAsLong()))
                    .collect(Collectors.toList());
            JsonObject result = o("study", List.of());
            Object[][] groups = {{"friend", 1}, {"classmate", 4}, {"eternal", 5}};
            for (Object[] g : groups)
                result.add((String) g[0], arr(mine.stream().filter(r -> n(r, "type") == (int) g[1]).map(r -> roomItem(r, me))));
            return result;
        });
        on("chatRoom/detail", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            return o("roomID", r.get("roomID"), "roomTitle", title(me, other(r, str(me, "userID"))), "roomType", has(q, "roomType") ? q.get("roomType") : r.get("type"),
                    "hasNotice", !r.getAsJsonArray("muted").contains(new JsonPrimitive(str(me, "userID"))), "RecentlyUsedStickers", List.of(),
                    "members", members(r).stream().map(id -> {
                        JsonObject u = user(id);
                        return o("userID", id, "name", u.get("userName"), "nickname", nicknames.getOrDefault(str(me, "userID") + ">" + id, ""),
                                "photo", u.get("userPhoto"), "friendStatus", friendStatus(me, id));
                    }));
        });
        on("chatRoom/edit", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            if (n(q, "mode") == 1) r.getAsJsonArray("hidden").add(str(me, "userID"));
            return null;
        });
        on("chatRoom/notice/set", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            JsonPrimitive myID = new JsonPrimitive(str(me, "userID"));
            r.getAsJsonArray("muted").remove(myID);
            if (!b(q, "hasNotice")) r.getAsJsonArray("muted").add(myID);
            return o("hasNotice", b(q, "hasNotice"));
        });
        on("chatRoom/msg", false, (q, me) -> {
            String myID = str(me, "userID");
            JsonObject r = room(str(q, "roomID"), me);
            List<JsonObject> ms = visible(r, myID);
            int anchor = -1;
            for (int i = 0; i < ms.size(); i++) if (str(ms.get(i), "hash").equals(str(q, "hash"))) anchor = i;
            int limit = n(q, "limit") > 0 ? n(q, "limit") : 20, from, to = ms.size();
            if (n(q, "mode") == 1 && anchor >= 0) from = anchor;
            else if (n(q, "mode") == 2 && anchor >= 0) {
                to = anchor;
                from = Math.max(0, anchor - 20);
            } else from = Math.max(0, ms.size() - limit);
            if (b(q, "read")) {
                r.getAsJsonObject("lastRead").addProperty(myID, ms.size());
                ms.forEach(m -> {
                    if (!m.getAsJsonArray("readRecord").contains(new JsonPrimitive(myID))) m.getAsJsonArray("readRecord").add(myID);
                });
            }
            return o("roomID", r.get("roomID"), "roomTitle", title(me, other(r, myID)), "type", has(q, "type") ? q.get("type") : r.get("type"),
                    "mode", n(q, "mode"), "message", ms.subList(from, to).stream().map(this::message));
        });
        on("chatRoom/msg/send", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            addMessage(r, str(me, "userID"), str(q, "hash"), n(q, "type"), str(q, "message"));
            return copy(q, "roomID", "hash", "message");
        });
        on("chatRoom/msg/withdraw", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            visible(r, str(me, "userID")).stream().filter(m -> str(m, "hash").equals(str(q, "hash")) && str(m, "sendID").equals(str(me, "userID")))
                    .findFirst().orElseThrow(() -> new Err(51, "No such message")).addProperty("withdrawn", true);
            return o("hash", str(q, "hash"));
        });
        on("chatRoom/msg/delete", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            visible(r, str(me, "userID")).stream().filter(m -> str(m, "hash").equals(str(q, "hash")))
                    .forEach(m -> m.getAsJsonArray("deletedFor").add(str(me, "userID")));
            return null;
        });
        on("chatRoom/msg/transit", false, (q, me) -> {
            long hash = System.currentTimeMillis();
            for (JsonElement roomID : q.getAsJsonArray("roomIDs")) {
                JsonObject r = room(roomID.getAsString(), me);
                for (JsonElement m : q.getAsJsonArray("messages"))
                    addMessage(r, str(me, "userID"), "" + hash++, n(m.getAsJsonObject(), "type"), str(m.getAsJsonObject(), "asset"));
            }
            return null;
        });
        on("chatRoom/msg/search", false, (q, me) -> {
            JsonObject r = room(str(q, "roomID"), me);
            String k = str(q, "keyword").toLowerCase();
            return o("keyword", str(q, "keyword"), "messages", visible(r, str(me, "userID")).stream()
                    .filter(m -> !b(m, "withdrawn") && str(m, "text").toLowerCase().contains(k))
                    .map(m -> copy(message(m), "hash", "sendID", "sendName", "sendPhoto", "sendTime", "text")));
        });
        on("chatRoom/partner/status", false, (q, me) -> o("mode", user(str(q, "targetID")).get("learningStatus")));

        // partners
        on("partner/apply", false, (q, me) -> {
            with(me, "gender", n(q, "gender"), "nativeLanguage", n(q, "nativeLanguage"), "learningLanguage", n(q, "learningLanguage"),
                    "avatar", str(q, "avatar"), "lifePhoto", str(q, "lifePhoto"), "skill", str(q, "skill"),
                    "interestRegion", has(q, "interestRegion") ? q.get("interestRegion") : new JsonArray(), "verify", 2, "isPublic", true);
            return null;
        });
        on("partner/detail", false, (q, me) -> {
            String myID = str(me, "userID");
            List<JsonObject> cs = candidates(me).collect(Collectors.toList());
            Predicate<JsonObject> study = u -> n(u, "learningLanguage") == n(me, "nativeLanguage");
            List<JsonObject> person = new ArrayList<>();
            for (String inv : partnerInvites) {
                String[] ab = inv.split(">");
                if (ab[0].equals(myID) || ab[1].equals(myID)) {
                    String other = ab[0].equals(myID) ? ab[1] : ab[0];
                    // status 1: the caller asked and waits for the reply (PartnerFragment passes it as IsWaitReply); 2: the caller was asked
                    person.add(with(basic(user(other)), "partnerID", other, "status", ab[0].equals(myID) ? 1 : 2));
                }
            }
            return o("userAvatar", cs.stream().limit(6).map(u -> basic(u).get("avatar")),
                    "eternalCount", List.of(cs.stream().filter(u -> n(u, "gender") == 1).count(), cs.stream().filter(u -> n(u, "gender") == 2).count(),
                            cs.stream().filter(study).count()),
                    "verify", me.get("verify"), "notReply", 0, "systemMode", me.get("systemMode"),
                    "user", with(basic(me), "lifePhoto", me.get("lifePhoto")),
                    "partner", partners.stream().filter(p -> Arrays.asList(p.split("\\|")).contains(myID)).map(p -> {
                        String other = p.replace(myID, "").replace("|", "");
                        return with(basic(user(other)), "partnerID", other, "roomID", str(roomOf(myID, other, 4), "roomID"));
                    }), "person", person,
                    "eternalMale", cs.stream().filter(u -> n(u, "gender") == 1).map(u -> with(basic(u), "lifePhoto", u.get("lifePhoto"))),
                    "eternalFemale", cs.stream().filter(u -> n(u, "gender") == 2).map(u -> with(basic(u), "lifePhoto", u.get("lifePhoto"))),
                    "eternalStudy", cs.stream().filter(study).map(u -> with(basic(u), "lifePhoto", u.get("lifePhoto"))));
        });
        on("partner/detail/switch", false, (q, me) -> {
            me.addProperty("isPublic", b(q, "isPublic"));
            return o("isPublic", b(q, "isPublic"));
        });
        on("partner/info", false, (q, me) -> {
            JsonObject u = user(str(q, "targetID"));
            JsonObject b = basic(u);
            return with(copy(b, "userID", "userName", "avatar", "level", "moodMsg", "learningStatus", "correctSpeakCount", "localRecordCount",
                    "nativeLanguage", "learningLanguage", "region", "gender", "isPublic", "matchInfo"), "partnerID", u.get("userID"),
                    "wallPhoto", u.get("userWallPhoto"), "lifePhoto", u.get("lifePhoto"), "isVerify", n(u, "verify") == 2 ? 1 : 0, "systemMode", u.get("systemMode"));
        });
        on("partner/info/edit", false, (q, me) -> {
            JsonObject e = copy(q, "nativeLanguage", "learningLanguage", "avatar", "skill", "interestRegion");
            // The form starts with an empty intro and sends regions only after a pick: empty ones keep what is stored.
            if (str(e, "skill").isEmpty()) e.add("skill", me.get("skill"));
            if (!has(e, "interestRegion") || e.getAsJsonArray("interestRegion").size() == 0) e.add("interestRegion", me.get("interestRegion"));
            e.entrySet().forEach(x -> me.add(x.getKey(), x.getValue()));
            return e;
        });
        on("partner/learn/status", false, (q, me) -> {
            me.addProperty("learningStatus", n(q, "mode"));
            return o("mode", n(q, "mode"));
        });
        on("partner/system/status", false, (q, me) -> {
            me.addProperty("systemMode", n(q, "mode"));
            return o("mode", n(q, "mode"));
        });
        on("partner/match", false, (q, me) -> {
            String myID = str(me, "userID"), other = str(q, "partnerID"), roomID = "";
            int mode = n(q, "mode");
            user(other);
            switch (mode) {
                case 1:
                    if (partnerInvites.remove(other + ">" + myID)) {
                        partners.add(pair(myID, other));
                        roomID = str(roomOf(myID, other, 4), "roomID");
                        notify(other, me, 503, "Partner request accepted", str(me, "userName") + " is now your partner");
                        mode = 4; // now partners
                    } else if (!partners.contains(pair(myID, other)) && partnerInvites.add(myID + ">" + other)) {
                        notify(other, me, 501, "Partner request", str(q, "message"));
                    }
                    break;
                case 2:
                    partnerInvites.remove(other + ">" + myID);
                    partnerInvites.remove(myID + ">" + other);
                    break;
                default:
                    if (partners.remove(pair(myID, other))) notify(other, me, 502, "Partner relation ended", str(me, "userName"));
            }
            return o("partnerID", other, "roomID", roomID, "mode", mode);
        });
        on("partner/eternal/match", false, (q, me) -> {
            String myID = str(me, "userID"), other = str(q, "partnerID");
            user(other);
            switch (n(q, "mode")) {
                case 2:
                    if (eternalInvites.remove(other + ">" + myID)) {
                        eternals.add(pair(myID, other));
                        roomOf(myID, other, 5);
                        notify(other, me, 702, "Invitation accepted", str(me, "userName"));
                    }
                    break;
                case 1:
                    if (!eternals.contains(pair(myID, other)) && eternalInvites.add(myID + ">" + other)) notify(other, me, 701, "Invitation", str(q, "message"));
                    break;
                case 4:
                    // An ended partnership of either kind is 502 (the partner's info screen closes); the app has
                    // no mode for a declined invitation: 704.
                    if (eternals.remove(pair(myID, other))) notify(other, me, 502, "Relation ended", str(me, "userName"));
                    else if (partners.remove(pair(myID, other))) notify(other, me, 502, "Partner relation ended", str(me, "userName"));
                    break;
                default:
                    if (eternalInvites.remove(other + ">" + myID)) notify(other, me, 704, "Invitation declined", str(me, "userName"));
            }
            return o("userID", other, "mode", n(q, "mode"));
        });

        // leaderboards
        on("leaderboard/people", true, (q, me) -> {
            // the app's tabs: 0 total, 1 week, 2 the caller and friends (ranked by the week, as user/info/study's friendRank)
            int mode = n(q, "mode");
            boolean week = mode != 0;
            List<JsonObject> ranked = users.values().stream().filter(u -> !str(u, "userName").isEmpty())
                    .filter(u -> mode != 2 || me != null && (u == me || friendStatus(me, str(u, "userID")) == 1))
                    .sorted(Comparator.comparingInt(u -> rank(str(u, "userID"), week))).collect(Collectors.toList());
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : ranked) {
                long[] c = counts(str(u, "userID"), week, 0);
                rows.add(o("userID", u.get("userID"), "rank", mode == 2 ? rows.size() + 1 : rank(str(u, "userID"), week), "name", u.get("userName"), "avatar", u.get("userPhoto"),
                        "coverUrl", u.get("userWallPhoto"), "correctSpeakCount", c[0], "localRecordCount", c[1], "level", u.get("level"),
                        "regionIndex", u.get("nationality")));
            }
            JsonObject mine = me == null ? o("rank", 0, "name", "", "avatar", "", "correctSpeakCount", 0, "localRecordCount", 0, "level", 0, "regionIndex", 0)
                    : rows.stream().filter(r -> r.get("userID").equals(me.get("userID"))).findFirst()
                    .orElse(o("rank", rank(str(me, "userID"), week), "name", me.get("userName"), "avatar", me.get("userPhoto"),
                            "correctSpeakCount", 0, "localRecordCount", 0, "level", me.get("level"), "regionIndex", me.get("nationality")));
            return with(copy(mine, "rank", "name", "avatar", "correctSpeakCount", "localRecordCount", "level", "regionIndex"),
                    "myCoverUrl", me == null ? "" : me.get("userWallPhoto"), "coverUrl", rows.isEmpty() ? "" : rows.get(0).get("coverUrl"),
                    "occupyDay", 0, "userID", me == null ? "" : me.get("userID"), "mode", n(q, "mode"), "rankList", rows);
        });
        on("leaderboard/country", true, (q, me) -> {
            Map<Integer, List<JsonObject>> byRegion = users.values().stream().collect(Collectors.groupingBy(u -> n(u, "nationality")));
            return o("userRegionIndex", me == null ? 0 : n(me, "nationality"), "peopleTotal", users.size(),
                    "region", byRegion.entrySet().stream().map(e -> o("regionIndex", e.getKey(), "peopleTotal", e.getValue().size(),
                            "peopleVariety", 0, "rankVariety", 0, "learn", e.getValue().stream().collect(Collectors.groupingBy(u -> n(u, "learnLanguage")))
                                    .entrySet().stream().map(l -> o("learnLanguage", l.getKey(), "peopleCount", l.getValue().size(),
                                            "avatar", l.getValue().stream().limit(5).map(u -> u.get("userPhoto")))))));
        });
        on("leaderboard/country/people", true, (q, me) -> {
            int region = me == null ? 0 : n(me, "nationality");
            Map<Integer, Long> byRegion = users.values().stream().collect(Collectors.groupingBy(u -> n(u, "nationality"), Collectors.counting()));
            return o("people", byRegion.getOrDefault(region, 0L), "region", region, "position", List.of(), "userRegionIndex", region,
                    "regionPopulation", byRegion.entrySet().stream().map(e -> o("regionIndex", e.getKey(), "people", e.getValue())));
        });

        // videos
        on("video/list", true, (q, me) -> {
            String k = str(q, "keyword").toLowerCase();
            List<Integer> levels = has(q, "levelArray") ? stream(q.getAsJsonArray("levelArray"))
                    .filter(e -> !e.isJsonNull()).map(JsonElement::getAsInt).collect(Collectors.toList()) : List.of();
            Comparator<JsonObject> order;
            switch (n(q, "sort")) {
                case 3: order = Comparator.comparingInt(v -> -videoWatches.getOrDefault(str(v, "videoID"), 0)); break;
                case 5: order = (a, b) -> 0; break; // recommended: the catalogue's own order
                case 6: order = Comparator.comparingLong(v -> -collectionCount(str(v, "videoID"))); break; // most saved
                default: order = Comparator.comparingLong(v -> -v.get("createTime").getAsLong());
            }
            List<JsonObject> list = videos.stream().filter(v -> !has(q, "language") || n(v, "language") == n(q, "language"))
                    .filter(v -> levels.isEmpty() || levels.contains(n(v, "level") + 1)) // asked 1-3, labelled 0-2
                    .filter(v -> k.isEmpty() || (str(v, "title") + " " + str(v, "content")).toLowerCase().contains(k))
                    .sorted(order).collect(Collectors.toList());
            int start = 0;
            for (int i = 0; i < list.size(); i++) if (str(list.get(i), "videoID").equals(str(q, "videoID"))) start = i;
            JsonObject r = echo(q);
            r.addProperty("sort", n(q, "sort"));
            r.addProperty("keyword", str(q, "keyword"));
            return with(r, "list", list.subList(start, Math.min(list.size(), start + 20)).stream()
                    .map(v -> with(listItem(v, me), "videoInfo", videoInfo(v, me, true))));
        });
        on("video/detail", true, (q, me) -> {
            JsonObject v = video(str(q, "videoID"));
            if (v == null) v = videos.stream().filter(x -> !youtubeID(str(q, "videoUrl")).isEmpty()
                    && youtubeID(str(x, "url")).equals(youtubeID(str(q, "videoUrl")))).findFirst().orElseThrow(() -> new Err(60, "No such video"));
            String videoID = str(v, "videoID");
            if (n(q, "mode") == 1) {
                videoWatches.merge(videoID, 1, Integer::sum);
                if (me != null) history.put(str(me, "userID") + ">" + videoID, System.currentTimeMillis());
            }
            JsonObject video = v;
            List<JsonArray> cs = captions(v);
            String myID = me == null ? "" : str(me, "userID");
            JsonObject captionResult = o("state", 4, "results", List.of(
                            o("language", lang(v, 0), "captions", range(cs.size()).map(i -> caption(me, video, cs.get(i), 1))),
                            o("language", lang(v, 1), "captions", range(cs.size()).map(i -> caption(me, video, cs.get(i), 2)))),
                    "collectionList", vocabulary.stream().filter(x -> str(x, "userID").equals(myID) && str(x, "videoID").equals(videoID))
                            .map(x -> copy(vocabItem(x), "vocabularyID", "vocabulary", "translated", "practiceCount", "correctCount", "spellCorrectCount")),
                    "totalCorrectCount", records.stream().filter(r -> str(r, "userID").equals(myID) && str(r, "videoID").equals(videoID) && correct(r)).count(),
                    "totalRecordCount", records.stream().filter(r -> str(r, "userID").equals(myID) && str(r, "videoID").equals(videoID) && local(r)).count(),
                    "allLanguageCorrectCount", counts(myID, false, 0)[0], "quizPronunceState", 0);
            return o("videoID", videoID, "language", v.get("language"), "audio", "", "mainEditor", "", "otherEditor", List.of(),
                    "videoInfo", o("type", 0, "videourl", v.get("url"), "title", v.get("title"), "thumbnails", v.get("thumbnails"),
                            "duration", v.get("duration"), "translatedLanguage", me == null ? 0 : n(me, "vocabLanguage"), "captionResult", captionResult),
                    "collections", favourites.stream().filter(f -> f.endsWith(">" + videoID)).map(f -> user(f.split(">")[0]))
                            .map(u -> o("userID", u.get("userID"), "userName", u.get("userName"), "userPhoto", u.get("userPhoto"))));
        });
        on("video/edit", false, (q, me) -> {
            JsonObject e = captionEdits.computeIfAbsent(str(me, "userID") + ">" + str(q, "videoID") + ">" + str(q, "caption"),
                    x -> o("editCaption", "", "translations", new JsonArray()));
            if (has(q, "editCaption")) e.add("editCaption", q.get("editCaption"));
            if (has(q, "editTranslation")) {
                JsonArray ts = e.getAsJsonArray("translations");
                for (Iterator<JsonElement> it = ts.iterator(); it.hasNext(); )
                    if (n(it.next().getAsJsonObject(), "language") == n(q, "language")) it.remove();
                ts.add(o("language", n(q, "language"), "content", str(q, "editTranslation")));
            }
            return o("caption", str(e, "editCaption"));
        });
        on("video/collection", false, (q, me) -> {
            String key = str(me, "userID") + ">" + str(q, "videoID");
            if (video(str(q, "videoID")) == null) throw new Err(60, "No such video");
            if (n(q, "mode") == 1 && favourites.add(key)) favouriteTimes.put(key, System.currentTimeMillis());
            if (n(q, "mode") == 2) favourites.remove(key);
            return null;
        });
        on("video/send/message", false, (q, me) -> {
            if (video(str(q, "videoID")) == null) throw new Err(60, "No such video");
            String uid = id("c");
            comments.add(with(echo(q), "uid", uid, "sendID", me.get("userID"), "sendTime", System.currentTimeMillis()));
            comments.stream().filter(c -> str(c, "uid").equals(str(q, "parent_uid")) && !str(c, "sendID").equals(str(me, "userID"))).findFirst()
                    .ifPresent(c -> {
                        JsonObject content = notify(str(c, "sendID"), me, 302, "New reply", str(q, "message")).getAsJsonObject("content");
                        // A video notice names the video: its id, then url, thread, title and thumbnails by information mode.
                        JsonObject v = video(str(q, "videoID"));
                        content.add("_id", v.get("videoID"));
                        content.add("informations", arr(Stream.of(o("mode", 1, "text", v.get("url")), o("mode", 2, "text", str(c, "uid")),
                                o("mode", 4, "text", v.get("title")), o("mode", 5, "text", v.get("thumbnails")))));
                    });
            return o("uid", uid);
        });
        on("video/study/log", false, (q, me) -> {
            String myID = str(me, "userID"), k = str(q, "keyword").toLowerCase();
            List<JsonObject> list = videos.stream().filter(v -> !has(q, "language") || n(v, "language") == n(q, "language"))
                    .filter(v -> k.isEmpty() || str(v, "title").toLowerCase().contains(k))
                    .map(v -> with(listItem(v, me), "getMedalTime", medalTime(me, v), "latestSeen", history.getOrDefault(myID + ">" + str(v, "videoID"), 0L),
                            "saveTime", favourites.contains(myID + ">" + str(v, "videoID")) ? favouriteTimes.get(myID + ">" + str(v, "videoID")) : 0L,
                            "videoInfo", videoInfo(v, me, false)))
                    .filter(v -> v.get(n(q, "mode") == 1 ? "saveTime" : n(q, "mode") == 3 ? "getMedalTime" : "latestSeen").getAsLong() > 0)
                    .sorted(Comparator.comparingLong(v -> -v.get(n(q, "mode") == 1 ? "saveTime" : n(q, "mode") == 3 ? "getMedalTime" : "latestSeen").getAsLong()))
                    .collect(Collectors.toList());
            return o("mode", n(q, "mode"), "language", n(q, "language"), "keyword", str(q, "keyword"), "list", list);
        });

        // study / vocabulary
        on("video/caption/collection", false, (q, me) -> {
            JsonArray info = new JsonArray();
            for (JsonElement e : q.getAsJsonArray("info")) {
                JsonObject i = e.getAsJsonObject().deepCopy();
                Predicate<JsonObject> same = v -> str(v, "userID").equals(str(me, "userID")) && (str(i, "vocabularyID").isEmpty()
                        ? str(v, "vocabulary").equals(str(i, "caption")) && n(v, "language") == n(i, "language") : str(v, "vocabularyID").equals(str(i, "vocabularyID")));
                if (n(q, "mode") == 1) {
                    JsonObject v = vocabulary.stream().filter(same).findFirst().orElse(null);
                    if (v == null) {
                        v = o("vocabularyID", removedVocabularyIDs.getOrDefault(vocabularyKey(str(me, "userID"), n(i, "language"), str(i, "caption")), id("w")), "userID", me.get("userID"), "language", n(i, "language"), "vocabulary", str(i, "caption"),
                                "translations", new JsonObject(), "videoID", str(i, "videoID"), "practiceCount", 0, "correctCount", 0, "spellCorrectCount", 0,
                                "days", new JsonObject(), "statuses", new JsonObject(), "t", System.currentTimeMillis());
                        vocabulary.add(v);
                    }
                    i.add("vocabularyID", v.get("vocabularyID"));
                } else {
                    vocabulary.stream().filter(same).forEach(v -> removedVocabularyIDs.put(vocabularyKey(str(v, "userID"), n(v, "language"), str(v, "vocabulary")), str(v, "vocabularyID")));
                    vocabulary.removeIf(same);
                }
                info.add(i);
            }
            return o("info", info, "mode", n(q, "mode"));
        });
        on("study/collection/check", true, (q, me) -> {
            JsonObject v = me == null ? null : vocabulary.stream().filter(x -> str(x, "userID").equals(str(me, "userID"))
                    && n(x, "language") == n(q, "language") && str(x, "vocabulary").equals(str(q, "vocabulary"))).findFirst().orElse(null);
            return with(copy(q, "language", "vocabulary"), "isAdded", v != null, "vocabularyID", v == null ? "" : v.get("vocabularyID"),
                    "videoID", v == null ? "" : v.get("videoID"));
        });
        on("study/vocabulary/list", false, (q, me) -> {
            String k = str(q, "keyword").toLowerCase();
            List<JsonObject> list = vocabulary.stream().filter(v -> str(v, "userID").equals(str(me, "userID")))
                    .filter(v -> !has(q, "language") || n(v, "language") == n(q, "language"))
                    .filter(v -> k.isEmpty() || (str(v, "vocabulary") + " " + translated(v)).toLowerCase().contains(k))
                    .sorted(n(q, "sort") == 1 ? Comparator.comparingLong(v -> v.get("t").getAsLong())
                            : n(q, "sort") == 2 ? Comparator.comparing(v -> str(v, "vocabulary")) : Comparator.comparingLong(v -> -v.get("t").getAsLong()))
                    .map(this::vocabItem).collect(Collectors.toList());
            return with(echo(q), "sort", n(q, "sort"), "vocabularyID", str(q, "vocabularyID"), "keyword", str(q, "keyword"),
                    "primaryLanguage", me.get("primaryLanguage"), "list", list);
        });
        on("study/vocabulary/edit", false, (q, me) -> {
            translate(me, with(vocab(me, str(q, "vocabularyID")), "vocabulary", str(q, "vocabulary")), str(q, "translated"));
            return copy(q, "vocabularyID", "vocabulary", "translated");
        });
        on("study/vocabulary/translated", false, (q, me) -> {
            for (JsonElement t : q.getAsJsonArray("translatedList"))
                translate(me, vocab(me, str(t.getAsJsonObject(), "vocabularyID")), str(t.getAsJsonObject(), "translated"));
            return null;
        });
        on("study/vocabulary/language", false, (q, me) -> {
            me.addProperty("vocabLanguage", n(q, "language"));
            return o("language", n(q, "language"));
        });
        on("study/vocabulary/translated/language", false, (q, me) -> o("language", me.get("vocabLanguage")));
        on("study/vocabulary/update", false, (q, me) -> {
            // mode 2 resets the text practice (types 0 spell and 1 speak) of all the caller's vocabulary
            if (n(q, "mode") == 2)
                vocabulary.stream().filter(v -> str(v, "userID").equals(str(me, "userID"))).forEach(v -> List.of("0", "1").forEach(t -> {
                    v.getAsJsonObject("statuses").remove(t);
                    v.getAsJsonObject("days").remove(t);
                }));
            return null;
        });
        on("study/vocabulary/speech/record", false, (q, me) -> {
            JsonObject r = with(copy(q, "vocabularyID", "mode", "videoID", "caption", "correctRate", "audioUrl"), "userID", me.get("userID"), "t", System.currentTimeMillis());
            if (!str(q, "vocabularyID").isEmpty()) {
                JsonObject v = vocab(me, str(q, "vocabularyID"));
                v.addProperty("practiceCount", n(v, "practiceCount") + 1);
                if (correct(r)) v.addProperty("correctCount", n(v, "correctCount") + 1);
            }
            records.add(r);
            return copy(q, "vocabularyID", "mode", "videoID", "caption");
        });
        on("study/practice/record", false, (q, me) -> {
            JsonObject v = vocab(me, str(q, "vocabularyID"));
            String type = "" + n(q, "type");
            boolean right = n(q, "mode") == 1;
            v.getAsJsonObject("statuses").addProperty(type, Math.max(n(v.getAsJsonObject("statuses"), type), right ? 3 : 2));
            if (!v.getAsJsonObject("days").has(type)) v.getAsJsonObject("days").add(type, new JsonArray());
            JsonArray days = v.getAsJsonObject("days").getAsJsonArray(type);
            JsonPrimitive today = new JsonPrimitive(System.currentTimeMillis() / DAY);
            if (right && !days.contains(today)) days.add(today);
            if (right && (type.equals("0") || type.equals("2"))) v.addProperty("spellCorrectCount", n(v, "spellCorrectCount") + 1);
            return with(copy(q, "vocabularyID", "type", "mode"), "correctDay", days.size());
        });
        on("study/quiz/record", false, (q, me) -> {
            quizRecords.add(with(copy(q, "mode", "videoID", "caption", "isCorrect"), "userID", me.get("userID"), "t", System.currentTimeMillis()));
            return paths.get("video/detail").run(o("videoID", str(q, "videoID"), "mode", 0), me);
        });
        on("study/relate/sentence", false, (q, me) -> {
            String k = str(q, "keyword").toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject v : videos)
                if (n(v, "language") == n(q, "language"))
                    for (JsonArray c : captions(v))
                        if (c.get(1).getAsString().toLowerCase().contains(k))
                            list.add(o("videoID", v.get("videoID"), "videoUrl", v.get("url"), "time", c.get(0), "sentence", c.get(1), "vocabularyID", ""));
            List<JsonObject> youglish = new ArrayList<>();
            Matcher m = YOUGLISH_ROW.matcher(str(q, "html"));
            while (m.find())
                youglish.add(o("youtubeID", m.group(1), "time", Integer.parseInt(m.group(2)), "sentence", unesc(m.group(3)), "vocabularyID", ""));
            return o("keyword", str(q, "keyword"), "list", list, "youglishList", youglish);
        });
        on("study/level", false, (q, me) -> {
            Set<String> ids = videos.stream().filter(v -> n(v, "language") == n(q, "language")).map(v -> str(v, "videoID")).collect(Collectors.toSet());
            return o("language", n(q, "language"), "level", me.get("level"),
                    "correctSpeak", count(str(me, "userID"), 0, Long.MAX_VALUE, r -> correct(r) && ids.contains(str(r, "videoID"))),
                    "localRecord", count(str(me, "userID"), 0, Long.MAX_VALUE, r -> local(r) && ids.contains(str(r, "videoID"))), "partnerVideoTime", 0);
        });
        on("study/speak/rate", false, (q, me) -> {
            me.add("speakRate", q.get("rate"));
            return o("rate", q.get("rate"));
        });

        // in-app pay: nothing here ever grants membership
        on("inapppay/goods", true, (q, me) -> o("goods", List.of(o("goodsID", "sub1.100", "duration", 1, "price", 100, "discount", 1.0),
                o("goodsID", "sub3.100", "duration", 3, "price", 270, "discount", 0.9), o("goodsID", "sub12.100", "duration", 12, "price", 960, "discount", 0.8)),
                "rate", 1.0, "isBought", false));
        on("inapppay/discount/check", false, (q, me) -> {
            if (!str(q, "code").equalsIgnoreCase("WELCOME10")) throw new Err(70, "Invalid discount code");
            long now = System.currentTimeMillis();
            return o("code", str(q, "code"), "discount", 0.9, "startTime", now - DAY, "endTime", now + 30 * DAY);
        });
        on("inapppay/member", true, (q, me) -> {
            String key = me == null ? "" : str(me, "userID");
            int watches = b(q, "isVideo") ? videoWatches.merge("member>" + key, 1, Integer::sum) : videoWatches.getOrDefault("member>" + key, 0);
            return o("isMember", false, "startTime", 0, "endTime", 0, "duration", 0, "isAD", true, "watchTimes", watches, "showAD", List.of(3, 6, 9));
        });
        on("inapppay/order/create", false, (q, me) -> {
            orders.add(with(echo(q), "userID", me.get("userID"), "payTime", System.currentTimeMillis()));
            return o("goodsID", str(q, "goodsID"), "androidParams", o("purchaseToken", str(q.getAsJsonObject("androidParams"), "purchaseToken")));
        });
        on("inapppay/order/check", false, (q, me) -> {
            // This stub rejects every order check with status 72, so no store purchase is ever
            // confirmed, unlike a real server, which accepts a valid purchase.
            throw new Err(72, "The purchase could not be verified");
        });
        on("inapppay/order", false, (q, me) -> o("orderList", orders.stream().filter(x -> str(x, "userID").equals(str(me, "userID")))
                .map(x -> o("orderId", str(x.getAsJsonObject("androidParams"), "orderId"), "purchaseToken", str(x.getAsJsonObject("androidParams"), "purchaseToken"),
                        "payTime", x.get("payTime"), "startTime", 0, "endTime", 0, "discount", 1.0, "price", 0, "cost", x.get("cost"),
                        "currency", x.get("currency"), "duration", 0, "status", 1))));
        on("inapppay/testflight", true, (q, me) -> o("isAndroid", true, "isAllow", false));

        on("Exception/log", true, (q, me) -> {
            exceptionLogs.add(echo(q));
            System.err.println("[stub-server] exception log: " + str(q, "errorFunction") + ": " + str(q, "errorReason"));
            return copy(q, "errorFunction", "errorReason");
        });
    }

    JsonObject person(int type, String userID, int status, String roomID) {
        JsonObject u = user(userID);
        return o("type", type, "userID", userID, "userName", u.get("userName"), "userRealName", u.get("userName"),
                "userPhoto", u.get("userPhoto"), "roomID", roomID, "status", status, "isChecked", false);
    }

    static Stream<JsonElement> stream(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false);
    }

    static Stream<Integer> range(int n) {
        return java.util.stream.IntStream.range(0, n).boxed();
    }
}
