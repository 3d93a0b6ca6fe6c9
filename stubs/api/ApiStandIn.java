/*
 * Stand-in for the campus API server, for runs and tests.
 *
 * Plays the server the app talks to: the API under /api-ecampus/api/<tag> and stored files under
 * /api-ecampus/public/<path>. Its data lives in memory, seeded from a JSON data file
 * (stubs/api/seed.json by default): users with passwords, the weekly lecture plan with students
 * and attendance, feeds with comments, moderators and message threads. Every reply is computed
 * from that data and the request, the signed-in user coming from "Authorization: Bearer <token>".
 * Errors are a non-2xx status with the JSON body {"message": ..., "body": ...}.
 *
 * Run: java -cp gson.jar:classes api.ApiStandIn [port] [seed file]; tests: ApiStandIn.start(0).
 */
package api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStandIn {

    static final ZoneId ZONE = ZoneId.of("Asia/Calcutta");
    static final String API = "/api-ecampus/api/";
    static final String PUBLIC = "/api-ecampus/public/";
    static final String FEED_DIR = "storage/feeds/";
    static final String ATTACHMENT_DIR = "storage/attachment/";
    /** Date.toString() text, e.g. "Mon Mar 04 00:00:00 IST 2024"; "IST" is read as India. */
    static final DateTimeFormatter START_DATE = new DateTimeFormatterBuilder()
            .appendPattern("EEE MMM dd HH:mm:ss ")
            .appendZoneText(TextStyle.SHORT, Set.of(ZONE))
            .appendPattern(" yyyy").toFormatter(Locale.US);

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    /** Weekly plan: one entry per lecture slot (unique "slot" 1-99) on a weekday. */
    private final List<JsonObject> lectures = new ArrayList<>();
    /** Attendance by lecture record id, then student id: 1 present, 2 absent. */
    private final Map<Integer, Map<Integer, Integer>> attendance = new HashMap<>();
    private final List<JsonObject> moderators = new ArrayList<>();
    private final List<JsonObject> feeds = new ArrayList<>();
    private final List<JsonObject> threads = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Uploaded feed files: server name -> name the file was sent with. */
    private final Map<String, String> uploads = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> resetTokens = new HashMap<>();
    private int lastId;

    /** A failed request: the status and the {"message", "body"} reply. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String body;

        Fail(int status, String message, String body) {
            super(message);
            this.status = status;
            this.body = body;
        }

        Fail(int status, String message) {
            this(status, message, message);
        }
    }

    private ApiStandIn(int port, JsonObject seed) throws IOException {
        load(seed);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiStandIn start(int port) throws IOException {
        return start(port, "stubs/api/seed.json");
    }

    public static ApiStandIn start(int port, String seedFile) throws IOException {
        Path path = Paths.get(seedFile);
        try (Reader reader = Files.exists(path) ? Files.newBufferedReader(path)
                : new InputStreamReader(ApiStandIn.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            return new ApiStandIn(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/api/seed.json");
        System.out.println("API stand-in on http://127.0.0.1:" + api.port() + "/api-ecampus/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** The reset token made by the last forgot-password request for this e-mail (the mailed link). */
    public synchronized String resetTokenFor(String email) {
        for (Map.Entry<String, Integer> e : resetTokens.entrySet()) {
            if (str(users.get(e.getValue()), "email").equalsIgnoreCase(email)) return e.getKey();
        }
        return null;
    }

    // ---------------------------------------------------------------- seed

    private void load(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("lectures")) lectures.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("moderators")) moderators.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("feeds")) feeds.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("threads")) threads.add(e.getAsJsonObject());
        // Seeded marks are for this week's days of the named weekdays (the app's weeks start on
        // Sunday, so on a Sunday that is the coming Monday's week).
        LocalDate monday = LocalDate.now(ZONE).plusDays(1).with(DayOfWeek.MONDAY);
        for (JsonElement e : seed.getAsJsonArray("attendance")) {
            JsonObject a = e.getAsJsonObject();
            LocalDate day = monday.with(DayOfWeek.valueOf(str(a, "day")));
            Map<Integer, Integer> marks = new HashMap<>();
            for (Map.Entry<String, JsonElement> m : a.getAsJsonObject("marks").entrySet()) {
                marks.put(Integer.parseInt(m.getKey()), m.getValue().getAsInt());
            }
            attendance.put(recordId(day, num(a, "slot")), marks);
        }
        for (JsonObject u : users.values()) seedFile(str(u, "image"));
        for (JsonObject f : feeds) {
            lastId = Math.max(lastId, num(f, "id"));
            for (JsonElement p : f.getAsJsonArray("images")) seedFile(p.getAsString());
            for (JsonElement p : f.getAsJsonArray("files")) seedFile(p.getAsString());
        }
        for (JsonObject t : threads) {
            lastId = Math.max(lastId, num(t, "id"));
            for (JsonElement m : t.getAsJsonArray("messages")) {
                lastId = Math.max(lastId, num(m.getAsJsonObject(), "id"));
                for (JsonElement a : m.getAsJsonObject().getAsJsonArray("attachments")) {
                    seedFile(ATTACHMENT_DIR + a.getAsString());
                }
            }
        }
    }

    /** Puts a small generated file at a public path: a tiny PNG for images, text otherwise. */
    private void seedFile(String path) {
        if (path.isEmpty() || files.containsKey(path)) return;
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            files.put(path, TinyPng.make(2, 2, path.hashCode() & 0xFFFFFF));
        } else {
            files.put(path, ("Stand-in file " + path + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(PUBLIC)) {
                serveFile(ex, path.substring(PUBLIC.length()));
                return;
            }
            if (!path.startsWith(API)) throw new Fail(404, "Not found", path);
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonElement reply;
            synchronized (this) {
                reply = route(ex, path.substring(API.length()), raw);
            }
            send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            JsonObject error = new JsonObject();
            error.addProperty("message", f.getMessage());
            error.addProperty("body", f.body);
            send(ex, f.status, "application/json", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Server error");
            error.addProperty("body", String.valueOf(e));
            send(ex, 500, "application/json", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(path);
        }
        if (bytes == null) throw new Fail(404, "File not found", path);
        String lower = path.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private JsonElement route(HttpExchange ex, String tag, byte[] raw) {
        String method = ex.getRequestMethod();
        String[] parts = tag.split("/");
        switch (parts[0]) {
            case "login":
                return login(body(method, raw), ex.getRequestHeaders().getFirst("Host"));
            case "forgot-password":
                return forgotPassword(body(method, raw));
            case "update-forget-password":
                return updatePassword(body(method, raw));
            default:
        }
        JsonObject user = signedIn(ex);
        switch (parts[0]) {
            case "faculty-weekly-lectures":
                return weeklyLectures(user, body(method, raw));
            case "get-latest-content":
                return latestContent(user, get(method));
            case "get-feeds":
                return feedPage(body(method, raw));
            case "post-news-feed-comment":
                return postComment(user, body(method, raw));
            case "get-feed-moderators":
                return moderatorList(get(method));
            case "upload-feed-image":
                return upload(ex, post(method, raw), "imageName");
            case "upload-feed-attachments":
                return upload(ex, post(method, raw), "fileName");
            case "post-news-feed":
                return postFeed(user, body(method, raw));
            case "get-inbox":
            case "get-sentbox":
            case "get-starred-messages":
                if (parts.length != 3) throw new Fail(404, "Use " + parts[0] + "/<per page>/<page>");
                return messageList(user, parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), get(method));
            case "get-single-message":
                return singleMessage(user, body(method, raw));
            case "delete-message":
                return deleteMessage(user, body(method, raw));
            case "send-message":
                return sendMessage(user, body(method, raw));
            case "get-lecture-students-list":
                return lectureStudents(user, body(method, raw));
            case "set-student-attendance-multi":
                return setAttendance(user, body(method, raw));
            default:
                throw new Fail(404, "Unknown request", tag);
        }
    }

    private static byte[] post(String method, byte[] raw) {
        if (!method.equals("POST")) throw new Fail(405, "Use POST");
        return raw;
    }

    private static boolean get(String method) {
        if (!method.equals("GET")) throw new Fail(405, "Use GET");
        return true;
    }

    private static JsonObject body(String method, byte[] raw) {
        String text = new String(post(method, raw), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "The body is not a JSON object");
        }
    }

    private JsonObject signedIn(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (id == null) throw new Fail(401, "Unauthenticated", "Sign in again");
        return users.get(id);
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement login(JsonObject in, String host) {
        String username = str(in, "username").trim();
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (str(u, "username").equalsIgnoreCase(username)) user = u;
        }
        if (user == null || !str(user, "password").equals(str(in, "password"))) {
            throw new Fail(401, "Invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, num(user, "id"));
        user.addProperty("firebaseToken", str(in, "firebaseToken"));
        JsonObject out = new JsonObject();
        out.addProperty("status", num(user, "status"));
        out.addProperty("token", token);
        out.addProperty("type", str(user, "type"));
        out.addProperty("id", num(user, "id"));
        out.addProperty("image", "http://" + host + PUBLIC + str(user, "image"));
        out.addProperty("name", fullName(user));
        out.addProperty("accountType", str(user, "accountType"));
        out.addProperty("username", str(user, "username"));
        return out;
    }

    private JsonElement forgotPassword(JsonObject in) {
        String email = str(in, "email").trim();
        for (JsonObject u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(email) && !email.isEmpty()) {
                resetTokens.values().remove(num(u, "id"));
                String token = UUID.randomUUID().toString().replace("-", "");
                resetTokens.put(token, num(u, "id"));
                JsonObject out = new JsonObject();
                out.addProperty("response", "Success");
                out.addProperty("message", "A link to reset your password has been sent to " + email);
                out.addProperty("link", "https://portal.example/reset-password/" + token);
                return out;
            }
        }
        throw new Fail(404, "No account uses this e-mail", "No account uses the e-mail " + email);
    }

    private JsonElement updatePassword(JsonObject in) {
        Integer id = resetTokens.remove(str(in, "token"));
        if (id == null) throw new Fail(400, "Invalid or used reset link", "This reset link is invalid or was already used");
        String password = str(in, "password");
        if (password.length() < 6) throw new Fail(400, "The password needs 6 characters or more");
        users.get(id).addProperty("password", password);
        return reply("Your password has been changed, sign in with the new one");
    }

    // ---------------------------------------------------------------- lectures

    /** Record id of a lecture slot on a day: the day number since 1970 times 100 plus the slot. */
    static int recordId(LocalDate day, int slot) {
        return (int) (day.toEpochDay() * 100 + slot);
    }

    private JsonObject slot(int recordId) {
        for (JsonObject l : lectures) {
            if (num(l, "slot") == recordId % 100
                    && LocalDate.ofEpochDay(recordId / 100).getDayOfWeek() == DayOfWeek.valueOf(str(l, "day"))) return l;
        }
        throw new Fail(404, "No such lecture", "No lecture has the time table id " + recordId);
    }

    private boolean isStaff(JsonObject user) {
        return str(user, "type").equals("faculty");
    }

    private List<JsonObject> lecturesOn(JsonObject user, LocalDate day) {
        int id = num(user, "id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : lectures) {
            if (DayOfWeek.valueOf(str(l, "day")) == day.getDayOfWeek()
                    && (num(l, "facultyId") == id || ids(l, "students").contains(id))) out.add(l);
        }
        out.sort(Comparator.comparing(l -> str(l, "start")));
        return out;
    }

    private static long epoch(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZONE).toEpochSecond();
    }

    /** A lecture as LecturesRealm reads it; staff get its students, students their own mark. */
    private JsonObject lectureJson(JsonObject l, LocalDate day, JsonObject viewer) {
        int record = recordId(day, num(l, "slot"));
        Map<Integer, Integer> marks = attendance.getOrDefault(record, Collections.emptyMap());
        JsonObject out = new JsonObject();
        out.addProperty("timeTableIdRecordId", record);
        for (String key : new String[]{"room", "subjectName", "subjectCode", "batch", "section", "branchCode"}) {
            out.addProperty(key, str(l, key));
        }
        out.addProperty("semester", num(l, "semester"));
        out.addProperty("startTime", epoch(day, str(l, "start")));
        out.addProperty("endTime", epoch(day, str(l, "end")));
        out.addProperty("status", marks.isEmpty() ? 0 : 1);
        JsonArray students = new JsonArray();
        if (isStaff(viewer)) {
            for (int id : ids(l, "students")) students.add(studentJson(id, marks.getOrDefault(id, 0)));
        } else {
            out.addProperty("present", marks.getOrDefault(num(viewer, "id"), 0));
            out.addProperty("facultyName", fullName(users.get(num(l, "facultyId"))));
        }
        out.add("students", students);
        return out;
    }

    private JsonObject studentJson(int id, int status) {
        JsonObject u = users.get(id);
        JsonObject out = new JsonObject();
        out.addProperty("studentId", id);
        out.addProperty("firstName", str(u, "firstName"));
        out.addProperty("lastName", str(u, "lastName"));
        out.addProperty("enrollNo", str(u, "enrollNo"));
        out.addProperty("image", str(u, "image"));
        out.addProperty("status", status);
        return out;
    }

    private JsonElement weeklyLectures(JsonObject user, JsonObject in) {
        LocalDate start;
        try {
            start = ZonedDateTime.parse(str(in, "startDate"), START_DATE).withZoneSameInstant(ZONE).toLocalDate();
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad startDate", "startDate must read like Mon Mar 04 00:00:00 IST 2024");
        }
        int count = in.has("count") ? num(in, "count") : 7;
        JsonArray days = new JsonArray();
        for (int i = 0; i < count; i++) {
            LocalDate day = start.plusDays(i);
            JsonObject d = new JsonObject();
            d.addProperty("lectureDate", day.atStartOfDay(ZONE).toEpochSecond());
            JsonArray list = new JsonArray();
            for (JsonObject l : lecturesOn(user, day)) list.add(lectureJson(l, day, user));
            d.add("lectures", list);
            days.add(d);
        }
        JsonObject out = new JsonObject();
        out.add("response", days);
        out.addProperty("current_week", str(in, "current_week"));
        return out;
    }

    private JsonElement lectureStudents(JsonObject user, JsonObject in) {
        int record = num(in, "timeTableId");
        JsonObject l = slot(record);
        if (num(l, "facultyId") != num(user, "id")) throw new Fail(403, "Not your lecture");
        Map<Integer, Integer> marks = attendance.getOrDefault(record, Collections.emptyMap());
        JsonArray students = new JsonArray();
        for (int id : ids(l, "students")) students.add(studentJson(id, marks.getOrDefault(id, 0)));
        JsonObject info = new JsonObject();
        info.addProperty("branchCode", str(l, "branchCode"));
        info.addProperty("section", str(l, "section"));
        info.addProperty("subjectCode", str(l, "subjectCode"));
        info.addProperty("subjectName", str(l, "subjectName"));
        JsonObject out = new JsonObject();
        out.add("response", students);
        out.add("lectureInfo", info);
        return out;
    }

    private JsonElement setAttendance(JsonObject user, JsonObject in) {
        // An empty list (nothing left to upload) has nothing to save and is answered as saved.
        if (!in.has("data")) throw new Fail(400, "No attendance sent");
        Map<Integer, Map<Integer, Integer>> taken = new LinkedHashMap<>();
        for (JsonElement e : in.getAsJsonArray("data")) {
            JsonObject item = e.getAsJsonObject();
            int record = num(item, "timeTableId");
            JsonObject l = slot(record);
            if (num(l, "facultyId") != num(user, "id")) throw new Fail(403, "Not your lecture", "Lecture " + record + " is not yours");
            Map<Integer, Integer> marks = new HashMap<>();
            for (JsonElement s : item.getAsJsonArray("attendanceList")) {
                int id = num(s.getAsJsonObject(), "studentId");
                int status = num(s.getAsJsonObject(), "status");
                if (!ids(l, "students").contains(id)) throw new Fail(400, "Student " + id + " is not in lecture " + record);
                if (status != 1 && status != 2) throw new Fail(400, "Status must be 1 (present) or 2 (absent)");
                marks.put(id, status);
            }
            taken.put(record, marks);
        }
        attendance.putAll(taken);
        return reply("Attendance saved for " + taken.size() + (taken.size() == 1 ? " lecture" : " lectures"));
    }

    // ---------------------------------------------------------------- feeds

    private JsonObject fileJson(int feedId, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        JsonObject out = new JsonObject();
        out.addProperty("feedId", feedId);
        out.addProperty("path", path);
        out.addProperty("filename", name);
        out.addProperty("originalName", uploads.getOrDefault(name, name));
        return out;
    }

    private JsonObject feedJson(JsonObject f) {
        int id = num(f, "id");
        JsonObject author = users.get(num(f, "userId"));
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("firstName", str(author, "firstName"));
        out.addProperty("lastName", str(author, "lastName"));
        out.addProperty("profileImage", str(author, "image"));
        out.addProperty("time", f.get("time").getAsLong());
        out.addProperty("content", str(f, "content"));
        out.addProperty("category", str(f, "category"));
        JsonArray images = new JsonArray();
        for (JsonElement p : f.getAsJsonArray("images")) images.add(fileJson(id, p.getAsString()));
        JsonArray attached = new JsonArray();
        for (JsonElement p : f.getAsJsonArray("files")) attached.add(fileJson(id, p.getAsString()));
        JsonArray comments = new JsonArray();
        for (JsonElement c : f.getAsJsonArray("comments")) comments.add(commentJson(id, c.getAsJsonObject()));
        out.add("images", images);
        out.add("files", attached);
        out.add("comments", comments);
        return out;
    }

    private JsonObject commentJson(int feedId, JsonObject c) {
        JsonObject author = users.get(num(c, "userId"));
        JsonObject out = new JsonObject();
        out.addProperty("feedId", feedId);
        out.addProperty("comment", str(c, "comment"));
        out.addProperty("firstName", str(author, "firstName"));
        out.addProperty("lastName", str(author, "lastName"));
        out.addProperty("profileImage", str(author, "image"));
        out.addProperty("time", c.get("time").getAsLong());
        return out;
    }

    /** Feeds of a filter ("blank" or "" all, "TPO", "REST" the others), newest first. */
    private List<JsonObject> feedsFor(String filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feeds) {
            boolean tpo = str(f, "category").equals("TPO");
            if (filter.equals("TPO") ? tpo : !filter.equals("REST") || !tpo) out.add(f);
        }
        out.sort(Comparator.comparingLong((JsonObject f) -> f.get("time").getAsLong())
                .thenComparingInt(f -> num(f, "id")).reversed());
        return out;
    }

    private JsonElement feedPage(JsonObject in) {
        String filter = str(in, "filterBy");
        if (!filter.isEmpty() && !filter.equals("blank") && !filter.equals("TPO") && !filter.equals("REST")) {
            throw new Fail(400, "filterBy must be blank, TPO or REST");
        }
        List<JsonObject> all = feedsFor(filter);
        int limit = in.has("limit") ? num(in, "limit") : 10;
        int page = in.has("pageNo") ? num(in, "pageNo") : 1;
        if (limit < 1 || page < 1) throw new Fail(400, "limit and pageNo start at 1");
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) data.add(feedJson(all.get(i)));
        JsonObject response = new JsonObject();
        response.add("data", data);
        response.addProperty("count", all.size());
        JsonObject out = new JsonObject();
        out.add("response", response);
        return out;
    }

    private JsonObject feed(int id) {
        for (JsonObject f : feeds) {
            if (num(f, "id") == id) return f;
        }
        throw new Fail(404, "No such feed", "No feed has the id " + id);
    }

    private JsonElement postComment(JsonObject user, JsonObject in) {
        JsonObject f = feed(num(in, "feedId"));
        String text = str(in, "comment").trim();
        if (text.isEmpty()) throw new Fail(400, "The comment is empty");
        JsonObject c = new JsonObject();
        c.addProperty("userId", num(user, "id"));
        c.addProperty("comment", text);
        c.addProperty("time", Instant.now().getEpochSecond());
        f.getAsJsonArray("comments").add(c);
        JsonArray data = new JsonArray();
        data.add(commentJson(num(f, "id"), c));
        JsonObject out = reply("Comment posted");
        out.add("data", data);
        return out;
    }

    private JsonElement moderatorList(boolean get) {
        JsonArray list = new JsonArray();
        for (JsonObject m : moderators) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", num(m, "userId"));
            o.addProperty("moderatorName", fullName(users.get(num(m, "userId"))) + " (" + str(m, "category") + ")");
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("response", list);
        return out;
    }

    private JsonElement upload(HttpExchange ex, byte[] raw, String key) {
        Multipart.Part part = Multipart.find(ex.getRequestHeaders().getFirst("Content-Type"), raw, "file");
        if (part == null || part.filename.isEmpty() || part.data.length == 0) {
            throw new Fail(400, "No file was sent", "Send the file as the multipart part \"file\"");
        }
        String original = part.filename.substring(part.filename.lastIndexOf('/') + 1);
        String name = (++lastId) + "_" + original.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(FEED_DIR + name, part.data);
        uploads.put(name, original);
        JsonObject response = new JsonObject();
        response.addProperty(key, name);
        JsonObject out = new JsonObject();
        out.add("response", response);
        out.addProperty("message", "Uploaded");
        return out;
    }

    private JsonElement postFeed(JsonObject user, JsonObject in) {
        String content = str(in, "content");
        if (content.trim().isEmpty()) throw new Fail(400, "The feed is empty");
        JsonObject moderator = null;
        for (JsonObject m : moderators) {
            if (String.valueOf(num(m, "userId")).equals(str(in, "moderatorId"))) moderator = m;
        }
        if (moderator == null) throw new Fail(400, "Choose a moderator");
        JsonArray images = uploaded(in, "image");
        JsonArray attached = uploaded(in, "attachment");
        JsonObject f = new JsonObject();
        f.addProperty("id", ++lastId);
        f.addProperty("userId", num(user, "id"));
        f.addProperty("category", str(moderator, "category"));
        f.addProperty("moderatorId", num(moderator, "userId"));
        f.addProperty("content", content);
        f.addProperty("time", Instant.now().getEpochSecond());
        f.add("images", images);
        f.add("files", attached);
        f.add("comments", new JsonArray());
        feeds.add(f);
        JsonObject out = reply("Your feed has been posted");
        out.add("data", feedJson(f));
        return out;
    }

    private JsonArray uploaded(JsonObject in, String key) {
        JsonArray paths = new JsonArray();
        if (in.has(key)) {
            for (JsonElement e : in.getAsJsonArray(key)) {
                if (!uploads.containsKey(e.getAsString())) throw new Fail(400, "Unknown upload " + e.getAsString());
                paths.add(FEED_DIR + e.getAsString());
            }
        }
        return paths;
    }

    // ---------------------------------------------------------------- messages

    private static boolean visible(JsonObject m, int uid) {
        return (num(m, "senderId") == uid || ids(m, "receivers").contains(uid)) && !ids(m, "deletedFor").contains(uid);
    }

    private static List<JsonObject> messages(JsonObject thread, int uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : thread.getAsJsonArray("messages")) {
            if (visible(e.getAsJsonObject(), uid)) out.add(e.getAsJsonObject());
        }
        out.sort(Comparator.comparingLong(m -> m.get("time").getAsLong()));
        return out;
    }

    private JsonObject person(int id, boolean withIdAndEmail) {
        JsonObject u = users.get(id);
        JsonObject out = new JsonObject();
        if (withIdAndEmail) out.addProperty("id", id);
        out.addProperty("full_name", fullName(u));
        if (withIdAndEmail) out.addProperty("email", str(u, "email"));
        out.addProperty("profile_image", str(u, "image"));
        return out;
    }

    /** One row of a list: the thread, its latest message of the kind the box holds. */
    private JsonObject threadRow(String box, JsonObject thread, List<JsonObject> shown, int uid) {
        JsonObject last = shown.get(shown.size() - 1);
        boolean attached = false;
        for (JsonObject m : messages(thread, uid)) attached |= m.getAsJsonArray("attachments").size() > 0;
        boolean starred = ids(thread, "starredBy").contains(uid);
        JsonObject info = new JsonObject();
        info.addProperty("subject", str(thread, "subject"));
        info.addProperty("attachment", attached ? 1 : 0);
        info.addProperty("star_status", starred ? 1 : 0);
        JsonObject row = new JsonObject();
        row.addProperty("thread_id", num(thread, "id"));
        row.addProperty("updated_on", last.get("time").getAsLong());
        if (box.equals("get-inbox")) {
            row.add("senders", person(num(last, "senderId"), false));
            row.add("info", info);
        } else if (box.equals("get-sentbox")) {
            JsonArray receivers = new JsonArray();
            for (int id : ids(last, "receivers")) receivers.add(person(id, false));
            row.add("receivers", receivers);
            row.add("info", info);
        } else {
            Set<Integer> senders = new LinkedHashSet<>();
            for (int i = shown.size() - 1; i >= 0; i--) senders.add(num(shown.get(i), "senderId"));
            JsonArray list = new JsonArray();
            for (int id : senders) list.add(person(id, false));
            row.add("senders", list);
            row.addProperty("subject", str(thread, "subject"));
            row.addProperty("attachment", attached ? 1 : 0);
        }
        return row;
    }

    /** The user's rows of a box, newest first. */
    private List<JsonObject> box(String box, int uid) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : threads) {
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject m : messages(t, uid)) {
                boolean sent = num(m, "senderId") == uid;
                if (box.equals("get-inbox") ? !sent : box.equals("get-sentbox") ? sent : ids(t, "starredBy").contains(uid)) {
                    shown.add(m);
                }
            }
            if (!shown.isEmpty()) rows.add(threadRow(box, t, shown, uid));
        }
        rows.sort(Comparator.comparingLong((JsonObject r) -> r.get("updated_on").getAsLong())
                .thenComparingInt(r -> num(r, "thread_id")).reversed());
        return rows;
    }

    private JsonElement messageList(JsonObject user, String box, int perPage, int page, boolean get) {
        if (perPage < 1 || page < 0) throw new Fail(400, "Pages hold 1 or more rows and start at 0");
        List<JsonObject> rows = box(box, num(user, "id"));
        JsonArray list = new JsonArray();
        for (int i = page * perPage; i < Math.min(rows.size(), (page + 1) * perPage); i++) list.add(rows.get(i));
        JsonObject out = new JsonObject();
        out.add("response", list);
        out.addProperty("total", rows.size());
        return out;
    }

    private JsonObject thread(int id) {
        for (JsonObject t : threads) {
            if (num(t, "id") == id) return t;
        }
        throw new Fail(404, "No such message", "No message thread has the id " + id);
    }

    /** A message as SingleMessageView.Response reads it. */
    private JsonObject messageJson(JsonObject thread, JsonObject m) {
        JsonObject sender = users.get(num(m, "senderId"));
        JsonObject out = new JsonObject();
        out.addProperty("msg_id", num(m, "id"));
        out.addProperty("thread_id", num(thread, "id"));
        out.addProperty("subject", m.has("subject") ? str(m, "subject") : str(thread, "subject"));
        out.addProperty("body", str(m, "body"));
        out.addProperty("created_on", m.get("time").getAsLong());
        out.addProperty("sender_id", num(sender, "id"));
        out.addProperty("full_name", fullName(sender));
        out.addProperty("email", str(sender, "email"));
        out.addProperty("profile_image", str(sender, "image"));
        JsonArray attachments = new JsonArray();
        JsonArray names = m.getAsJsonArray("attachments");
        for (int i = 0; i < names.size(); i++) {
            JsonObject a = new JsonObject();
            a.addProperty("attach_id", num(m, "id") * 100 + i + 1);
            a.addProperty("attachment", names.get(i).getAsString());
            attachments.add(a);
        }
        out.add("attachment", attachments);
        JsonArray receivers = new JsonArray();
        for (int id : ids(m, "receivers")) receivers.add(person(id, true));
        out.add("receivers", receivers);
        return out;
    }

    private JsonElement singleMessage(JsonObject user, JsonObject in) {
        JsonObject t = thread(num(in, "thread_id"));
        List<JsonObject> shown = messages(t, num(user, "id"));
        if (shown.isEmpty()) throw new Fail(404, "No such message", "This message is not in your mailbox");
        JsonArray list = new JsonArray();
        for (JsonObject m : shown) list.add(messageJson(t, m));
        JsonObject out = new JsonObject();
        out.addProperty("subject", str(t, "subject"));
        out.add("response", list);
        return out;
    }

    /** type 2 removes the one message from the user's view, any other type the whole thread. */
    private JsonElement deleteMessage(JsonObject user, JsonObject in) {
        int uid = num(user, "id");
        int msgId = num(in, "msg_id");
        for (JsonObject t : threads) {
            for (JsonObject m : messages(t, uid)) {
                if (num(m, "id") != msgId) continue;
                List<JsonObject> gone = num(in, "type") == 2 ? List.of(m) : messages(t, uid);
                for (JsonObject g : gone) {
                    if (!g.has("deletedFor")) g.add("deletedFor", new JsonArray());
                    g.getAsJsonArray("deletedFor").add(uid);
                }
                return reply(gone.size() == 1 ? "Message deleted" : "Conversation deleted");
            }
        }
        throw new Fail(404, "No such message", "No message " + msgId + " in your mailbox");
    }

    /** Receivers as user ids, or usernames / e-mails, in an array or a comma-separated text. */
    private List<Integer> receivers(JsonElement e) {
        List<String> keys = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement r : e.getAsJsonArray()) {
                keys.add(r.isJsonObject() ? String.valueOf(num(r.getAsJsonObject(), "id")) : r.getAsString());
            }
        } else if (e != null) {
            for (String r : e.getAsString().split(",")) keys.add(r);
        }
        List<Integer> ids = new ArrayList<>();
        for (String key : keys) {
            key = key.trim();
            if (key.isEmpty()) continue;
            Integer found = null;
            for (JsonObject u : users.values()) {
                if (String.valueOf(num(u, "id")).equals(key) || str(u, "username").equalsIgnoreCase(key)
                        || str(u, "email").equalsIgnoreCase(key)) found = num(u, "id");
            }
            if (found == null) throw new Fail(400, "Unknown receiver " + key);
            if (!ids.contains(found)) ids.add(found);
        }
        if (ids.isEmpty()) throw new Fail(400, "Add at least one receiver");
        return ids;
    }

    private JsonElement sendMessage(JsonObject user, JsonObject in) {
        int uid = num(user, "id");
        List<Integer> to = receivers(in.get("receivers"));
        String subject = str(in, "subject").trim();
        String text = str(in, "body").trim();
        if (subject.isEmpty()) throw new Fail(400, "The subject is empty");
        if (text.isEmpty()) throw new Fail(400, "The message is empty");
        int type = in.has("compose_type") ? num(in, "compose_type") : 0;
        int threadId = in.has("thread_id") ? num(in, "thread_id") : 0;
        JsonArray attachments = new JsonArray();
        JsonObject t;
        if (type == 2 || type == 3 || ((type == 0 || type == 1) && threadId > 0)) {
            t = thread(threadId);
            if (messages(t, uid).isEmpty()) throw new Fail(403, "Not your conversation");
        } else {
            t = new JsonObject();
            t.addProperty("id", ++lastId);
            t.addProperty("subject", subject);
            t.add("starredBy", new JsonArray());
            t.add("messages", new JsonArray());
            threads.add(t);
        }
        if (type == 1 && in.has("message_id")) {
            for (JsonObject old : threads) {
                for (JsonObject m : messages(old, uid)) {
                    if (num(m, "id") == num(in, "message_id")) attachments.addAll(m.getAsJsonArray("attachments"));
                }
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", ++lastId);
        m.addProperty("senderId", uid);
        m.add("receivers", gson.toJsonTree(to));
        m.addProperty("subject", subject);
        m.addProperty("body", text);
        m.addProperty("time", Instant.now().getEpochSecond());
        m.add("attachments", attachments);
        t.getAsJsonArray("messages").add(m);
        return messageJson(t, m);
    }

    // ---------------------------------------------------------------- home

    private JsonElement latestContent(JsonObject user, boolean get) {
        int uid = num(user, "id");
        JsonArray feed = new JsonArray();
        List<JsonObject> all = feedsFor("blank");
        if (!all.isEmpty()) feed.add(feedJson(all.get(0)));
        JsonArray message = new JsonArray();
        List<JsonObject> inbox = box("get-inbox", uid);
        if (!inbox.isEmpty()) message.add(inbox.get(0));
        JsonArray lecture = new JsonArray();
        long now = Instant.now().getEpochSecond();
        LocalDate today = LocalDate.now(ZONE);
        for (int i = 0; i < 8 && lecture.size() == 0; i++) {
            for (JsonObject l : lecturesOn(user, today.plusDays(i))) {
                if (epoch(today.plusDays(i), str(l, "start")) > now) {
                    lecture.add(lectureJson(l, today.plusDays(i), user));
                    break;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("newsfeed", feed);
        out.add("message", message);
        out.add("lecture", lecture);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject reply(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("response", text);
        return out;
    }

    private static String fullName(JsonObject u) {
        return str(u, "firstName") + " " + str(u, "lastName");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            throw new Fail(400, "A number is needed for " + key);
        }
    }

    static List<Integer> ids(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsInt());
        }
        return out;
    }
}
