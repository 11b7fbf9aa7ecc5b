// Stand-in for the app's servers (API base, passport, firmware files, Qiniu form upload), which are
// not reachable here: one small HTTP server on 127.0.0.1 that keeps real state (users, tickets,
// tokens, bikes, stages, trip files, OTA offers, uploads) and computes every answer from the request.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Every path is relative to base(). API root is base() itself, the passport is base() + "passport/",
 * firmware files are base() + "firmware/<name>", and Qiniu form uploads go to base() + "qiniu/".
 * Errors of the API and passport answer a non-2xx status with {"code": text, "message": text};
 * Qiniu errors answer {"error": text}.
 */
public class StandInServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SEED = "/standin/server/seed.json";
    private static final int WARRANTY_YEARS = 2;
    private static final String[] OTA_TYPES = {"watch", "mc", "bms", "mcu"};
    private static final String NICKNAME_FORMAT = "昵称格式错误,可包含:字母、数字、汉字、-、_，汉字长度：2-10，其他：4-20";
    private static final String BIKE_NAME_FORMAT = "长度:1 ~ 15";
    private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    private static final Pattern NICKNAME = Pattern.compile("[A-Za-z0-9\\u4e00-\\u9fa5_-]+");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern STAGE = Pattern.compile("stage/(\\d+)\\.api");
    private static final Pattern STAGE_RECORD = Pattern.compile("stage/(\\d+)/record\\.api");

    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private final SecureRandom random = new SecureRandom();

    private int nextUserId = 1001;
    private int nextBikeId = 201;
    private int nextStageId = 5001;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tickets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Bike> bikes = new LinkedHashMap<>();
    private final Map<Integer, Stage> stages = new LinkedHashMap<>();
    private final List<TripFile> tripFiles = new ArrayList<>();
    private final List<Station> stations = new ArrayList<>();
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    private final Map<String, OtaTicket> otaTickets = new HashMap<>();
    private final List<OtaReport> otaReports = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private String logPolicy = "no";

    // ------------------------------------------------------------------ start / stop

    /**
     * Loads the seed data and binds 127.0.0.1 on a free port.
     */
    public static StandInServer start() {
        StandInServer s = new StandInServer();
        try {
            s.loadSeed();
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            final StandInServer self = s;
            s.server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    self.handle(exchange);
                }
            });
            s.server.setExecutor(s.executor);
            s.server.start();
            s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ state for tests and the start

    /** Adds an account; returns its user id. */
    public synchronized int addUser(String email, String name, String password) {
        User u = newUser(email, name, password);
        return u.id;
    }

    /** Binds a bike (new or unbound) to the user of this email; returns the bike id. */
    public synchronized int addBike(String email, String vin, String name) {
        User u = userByEmail(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        Bike b = bikeByVin(vin);
        if (b == null) {
            b = new Bike(nextBikeId++, vin);
            bikes.put(b.id, b);
        }
        b.userId = u.id;
        b.name = name;
        return b.id;
    }

    /** A new session for this account, answered like user/login/ticket: {connected, token, key, user}. */
    public synchronized Map<String, Object> signIn(String email) {
        User u = userByEmail(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        return loginUser(u, newSession(u));
    }

    /** The account as user/login/ticket shows it (settings, bikes...), or null. */
    public synchronized Map<String, Object> user(String email) {
        User u = userByEmail(email);
        return u == null ? null : userJson(u);
    }

    /** The account's stages as stage.api lists them. */
    public synchronized List<Map<String, Object>> stages(String email) {
        List<Map<String, Object>> list = new ArrayList<>();
        User u = userByEmail(email);
        if (u != null) {
            for (Stage st : stages.values()) {
                if (st.userId == u.id) list.add(stageJson(st));
            }
        }
        return list;
    }

    /**
     * Offers a firmware file; bike/ota.api answers it to bikes whose module (type "watch", "mc",
     * "bms" or "mcu") has this hardware version and older software (for "bms" also older eeprom).
     * Returns the file's url.
     */
    public synchronized String addOtaOffer(String type, int hardware, int software, int eeprom,
                                           String remark, int sort, byte[] firmware) {
        return base + "firmware/" + newOffer(type, hardware, software, eeprom, remark, sort, firmware).name;
    }

    public synchronized void clearOtaOffers() {
        offers.clear();
    }

    /** What bike/ota/report.api received, in order. */
    public synchronized List<OtaReport> otaReports() {
        return new ArrayList<>(otaReports);
    }

    /** "yes", "no" or "wifi", answered by bike/init. */
    public synchronized void setLogPolicy(String policy) {
        logPolicy = policy;
    }

    /** Emails of the accepted password-reset requests, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** Bytes uploaded to Qiniu under this key, or null. */
    public synchronized byte[] upload(String key) {
        byte[] data = uploads.get(key);
        return data == null ? null : data.clone();
    }

    public synchronized List<String> uploadKeys() {
        return new ArrayList<>(uploads.keySet());
    }

    /** Trip files received by stage/<id>/record.api, in order. */
    public synchronized List<TripFile> tripFiles() {
        return new ArrayList<>(tripFiles);
    }

    public static final class TripFile {
        public final int stageId;
        public final int userId;
        public final String fileName;
        public final byte[] data;
        public final String description;

        TripFile(int stageId, int userId, String fileName, byte[] data, String description) {
            this.stageId = stageId;
            this.userId = userId;
            this.fileName = fileName;
            this.data = data;
            this.description = description;
        }
    }

    public static final class OtaReport {
        public final String ticket;
        public final String firmware;
        public final int bikeId;
        public final boolean success;

        OtaReport(String ticket, String firmware, int bikeId, boolean success) {
            this.ticket = ticket;
            this.firmware = firmware;
            this.bikeId = bikeId;
            this.success = success;
        }

        @Override
        public String toString() {
            return firmware + "@" + bikeId + ":" + success;
        }
    }

    // ------------------------------------------------------------------ seed

    private void loadSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(SEED);
        if (in == null) throw new IOException("missing " + SEED);
        JSONObject seed;
        try {
            seed = JSON.parseObject(new String(readAll(in), UTF8));
        } finally {
            in.close();
        }
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; us != null && i < us.size(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = newUser(j.getString("email"), j.getString("name"), j.getString("password"));
            u.sex = j.getIntValue("sex");
            u.birthday = j.getString("birthday");
            u.height = j.getIntValue("height");
            u.weight = j.getIntValue("weight");
            if (j.containsKey("register_date")) u.registerDate = j.getString("register_date");
            if (j.containsKey("unit_distance")) u.unitDistance = j.getString("unit_distance");
            u.avatarPath = j.getString("avatar_path");
            JSONArray sns = j.getJSONArray("sns");
            for (int k = 0; sns != null && k < sns.size(); k++) {
                JSONObject s = sns.getJSONObject(k);
                Sns one = new Sns();
                one.type = s.getString("type");
                one.openId = s.getString("open_id");
                one.name = s.getString("name");
                u.sns.add(one);
            }
        }
        JSONArray st = seed.getJSONArray("stations");
        for (int i = 0; st != null && i < st.size(); i++) {
            JSONObject j = st.getJSONObject(i);
            Station s = new Station();
            s.province = j.getString("province");
            s.city = j.getString("city");
            s.name = j.getString("name");
            s.address = j.getString("address");
            s.tel = j.getString("tel");
            s.latitude = j.getDoubleValue("latitude");
            s.longitude = j.getDoubleValue("longitude");
            stations.add(s);
        }
        // 固件: {type, hardware, software, eeprom, remark, sort, file (next to seed.json), cities}
        JSONArray ota = seed.getJSONArray("ota");
        for (int i = 0; ota != null && i < ota.size(); i++) {
            JSONObject j = ota.getJSONObject(i);
            InputStream f = StandInServer.class.getResourceAsStream("/standin/server/" + j.getString("file"));
            if (f == null) throw new IOException("missing firmware " + j.getString("file"));
            byte[] bytes;
            try {
                bytes = readAll(f);
            } finally {
                f.close();
            }
            Offer o = newOffer(j.getString("type"), j.getIntValue("hardware"), j.getIntValue("software"),
                    j.getIntValue("eeprom"), j.getString("remark"), j.getIntValue("sort"), bytes);
            JSONArray cities = j.getJSONArray("cities");
            for (int k = 0; cities != null && k < cities.size(); k++) {
                o.cities.add(cityKey(cities.getString(k)));
            }
        }
        if (seed.containsKey("log")) logPolicy = seed.getString("log");
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = Req.read(ex);
            synchronized (this) {
                resp = route(req);
            }
        } catch (Exception e) {
            resp = error(500, "服务器错误:" + e);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if (resp.body.length == 0) {
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(resp.body);
            out.close();
        }
        ex.close();
    }

    private Resp route(Req req) {
        String p = req.path;
        // 不需要登录的地址
        if (p.startsWith("passport/")) return passport(req, p.substring("passport/".length()));
        if (p.startsWith("firmware/")) return firmware(req, p.substring("firmware/".length()));
        if (p.equals("qiniu") || p.equals("qiniu/")) return qiniuPut(req);
        if (p.startsWith("qiniu/")) return uploaded(req, p.substring("qiniu/".length()));
        if (uploads.containsKey(p) && req.is("GET")) return uploaded(req, p);
        if (p.equals("user/login/ticket")) return loginTicket(req);
        if (p.equals("user/login")) return loginSns(req);
        if (p.equals("bike/init")) return req.is("GET") ? ok(obj("log", logPolicy)) : notAllowed(req);
        if (p.equals("bike/service/station.api")) return stations(req);
        if (p.equals("bike/service/station/cities.api")) return cities(req);

        // 需要 X-IR-USER-TOKEN 的地址
        boolean known = p.equals("user/changeunit.api") || p.equals("user/update.api") || p.startsWith("bike/")
                || p.equals("stage.api") || STAGE.matcher(p).matches() || STAGE_RECORD.matcher(p).matches();
        if (!known) return error(404, "接口不存在:" + p);
        User u = userOf(req);
        if (u == null) return error(401, "请重新登录");

        if (p.equals("user/changeunit.api")) return changeUnit(req, u);
        if (p.equals("user/update.api")) return updateUser(req, u);
        if (p.equals("bike/add.api")) return addBike(req, u);
        if (p.equals("bike/changename.api")) return changeBikeName(req, u);
        if (p.equals("bike/delete.api")) return deleteBike(req, u);
        if (p.equals("bike/service/expire_time.api")) return expireTime(req, u);
        if (p.equals("bike/service/save_first_use_time.api")) return saveFirstUse(req, u);
        if (p.equals("bike/ota.api")) return ota(req, u);
        if (p.equals("bike/ota/report.api")) return otaReport(req, u);
        if (p.equals("stage.api")) return req.is("GET") ? listStages(u) : createStage(req, u);
        Matcher m = STAGE.matcher(p);
        if (m.matches()) return updateStage(req, u, Integer.parseInt(m.group(1)));
        m = STAGE_RECORD.matcher(p);
        if (m.matches()) return uploadRecord(req, u, Integer.parseInt(m.group(1)));
        return error(404, "接口不存在:" + p);
    }

    // ------------------------------------------------------------------ passport

    private Resp passport(Req req, String op) {
        if (!req.is("POST")) return notAllowed(req);
        if (op.equals("login/email")) {
            User u = userByEmail(req.param("email"));
            if (u == null) return error(400, "账号不存在");
            if (!u.password.equals(req.param("password"))) return error(400, "密码有误");
            return ok(obj("ticket", newTicket(u)));
        }
        if (op.equals("register/email")) {
            String email = trim(req.param("email"));
            String name = trim(req.param("name"));
            String password = req.param("password");
            if (!EMAIL.matcher(email).matches()) return error(400, "邮箱格式错误");
            String nameError = checkNickname(name, null);
            if (nameError != null) return error(400, nameError);
            if (password == null || password.length() < 6) return error(400, "密码长度不能少于6位");
            if (userByEmail(email) != null) return error(400, "该邮箱已经注册,请直接登录");
            User u = newUser(email, name, password);
            return ok(obj("ticket", newTicket(u)));
        }
        if (op.equals("password/reset")) {
            User u = userByEmail(req.param("email"));
            if (u == null) return error(400, "账号不存在");
            passwordResets.add(u.email);
            return ok(obj("result", "ok", "email", u.email));
        }
        return error(404, "接口不存在:passport/" + op);
    }

    // ------------------------------------------------------------------ user

    private Resp loginTicket(Req req) {
        if (!req.is("POST")) return notAllowed(req);
        String ticket = req.param("ticket");
        Integer id = ticket == null ? null : tickets.get(ticket);
        if (id == null || !String.valueOf(id).equals(trim(req.param("id")))) return error(401, "登录凭证无效");
        tickets.remove(ticket);
        User u = users.get(id);
        return ok(loginUser(u, newSession(u)));
    }

    private Resp loginSns(Req req) {
        if (!req.is("POST")) return notAllowed(req);
        String type = trim(req.param("sns_type"));
        String openId = trim(req.param("sns_open_id"));
        if (type.isEmpty() || openId.isEmpty()) return error(400, "参数错误");
        for (User u : users.values()) {
            for (Sns s : u.sns) {
                if (s.type.equals(type) && s.openId.equals(openId)) {
                    s.snsId = req.param("sns_id");
                    s.token = req.param("sns_token");
                    if (!trim(req.param("sns_name")).isEmpty()) s.name = req.param("sns_name");
                    s.avatar = req.param("sns_avatar");
                    return ok(loginUser(u, newSession(u)));
                }
            }
        }
        // 第三方账号没有关联任何用户
        return ok(obj("connected", false));
    }

    private Resp changeUnit(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        String distance = req.param("distance");
        if (distance != null) {
            if (!distance.equals("km") && !distance.equals("mile")) return error(400, "参数错误");
            u.unitDistance = distance;
        }
        return ok(obj("result", "ok", "settings", settingsJson(u)));
    }

    /** Profile edits: any of name, sex, birthday, weight, height, avatar_path. */
    private Resp updateUser(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        String name = req.param("name");
        if (name != null) {
            String err = checkNickname(trim(name), u);
            if (err != null) return error(400, err);
        }
        Integer sex = intParam(req, "sex");
        Integer weight = intParam(req, "weight");
        Integer height = intParam(req, "height");
        if ((req.param("sex") != null && sex == null) || (req.param("weight") != null && weight == null)
                || (req.param("height") != null && height == null)) return error(400, "参数错误");
        String email = req.param("email");
        if (email != null) {
            email = trim(email);
            if (!EMAIL.matcher(email).matches()) return error(400, "邮箱格式错误");
            User other = userByEmail(email);
            if (other != null && other != u) return error(400, "该邮箱已经注册,请直接登录");
        }
        String birthday = req.param("birthday");
        if (birthday != null && !birthday.isEmpty()) {
            LocalDate d = parseDate(birthday);
            if (d == null) return error(400, "日期格式错误");
            birthday = d.toString();
        }
        if (name != null) u.name = trim(name);
        if (sex != null) u.sex = sex;
        if (weight != null) u.weight = weight;
        if (height != null) u.height = height;
        if (birthday != null) u.birthday = birthday;
        if (email != null) u.email = email;
        if (req.param("avatar_path") != null) u.avatarPath = req.param("avatar_path");
        return ok(obj("user", userJson(u)));
    }

    // ------------------------------------------------------------------ bikes

    private Resp addBike(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        String sequence = trim(req.param("sequence"));
        String vin = trim(req.param("vin"));
        if (vin.isEmpty()) vin = sequence;
        if (vin.isEmpty()) return error(400, "车架号不能为空");
        String name = trim(req.param("name"));
        if (name.isEmpty()) name = vin;
        if (name.length() > 15) return error(400, BIKE_NAME_FORMAT);
        Bike b = bikeByVin(vin);
        if (b != null && b.userId != 0 && b.userId != u.id) return error(400, "该车辆已被其他用户绑定");
        if (b == null) {
            b = new Bike(nextBikeId++, vin);
            bikes.put(b.id, b);
        }
        b.userId = u.id;
        b.name = name;
        b.sequence = sequence;
        return ok(obj("bike", bikeJson(b)));
    }

    private Resp changeBikeName(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        Bike b = ownBike(u, req.param("id"));
        if (b == null) return error(404, "车辆不存在");
        String name = trim(req.param("name"));
        if (name.length() < 1 || name.length() > 15) return error(400, BIKE_NAME_FORMAT);
        b.name = name;
        return ok(obj("id", b.id, "name", b.name));
    }

    private Resp deleteBike(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        Bike b = ownBike(u, req.param("id"));
        if (b == null) return error(404, "车辆不存在");
        // 解绑: 车辆记录保留, 可以再被绑定
        b.userId = 0;
        return ok(obj("result", "ok", "id", b.id));
    }

    private Resp expireTime(Req req, User u) {
        if (!req.is("GET")) return notAllowed(req);
        Bike b = ownBike(u, req.param("bike_id"));
        if (b == null) return error(404, "车辆不存在");
        return ok(obj("bike_id", b.id, "time", b.firstUse == null ? null : b.firstUse.plusYears(WARRANTY_YEARS).toString()));
    }

    /** The first use is kept once known; an empty time means today. Answers the warranty end. */
    private Resp saveFirstUse(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        Bike b = ownBike(u, req.param("bike_id"));
        if (b == null) return error(404, "车辆不存在");
        String time = trim(req.param("time"));
        LocalDate first = time.isEmpty() ? LocalDate.now() : parseDate(time);
        if (first == null) return error(400, "日期格式错误");
        if (b.firstUse == null) b.firstUse = first;
        return ok(obj("bike_id", b.id, "first_use_time", b.firstUse.toString(),
                "time", b.firstUse.plusYears(WARRANTY_YEARS).toString()));
    }

    private Resp stations(Req req) {
        if (!req.is("GET")) return notAllowed(req);
        String city = cityKey(req.param("city"));
        JSONArray data = new JSONArray();
        for (Station s : stations) {
            if (cityKey(s.city).equals(city)) {
                data.add(obj("name", s.name, "address", s.address, "tel", s.tel,
                        "latitude", s.latitude, "longitude", s.longitude));
            }
        }
        return ok(obj("city", trim(req.param("city")), "data", data));
    }

    private Resp cities(Req req) {
        if (!req.is("GET")) return notAllowed(req);
        Map<String, List<String>> provinces = new LinkedHashMap<>();
        for (Station s : stations) {
            List<String> cs = provinces.get(s.province);
            if (cs == null) {
                cs = new ArrayList<>();
                provinces.put(s.province, cs);
            }
            if (!cs.contains(s.city)) cs.add(s.city);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<String>> e : provinces.entrySet()) {
            data.add(obj("province_name", e.getKey(), "city_names", new JSONArray(new ArrayList<Object>(e.getValue()))));
        }
        return ok(obj("data", data));
    }

    // ------------------------------------------------------------------ OTA

    private Resp ota(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        String city = cityKey(req.param("city"));
        Integer bikeId = intParam(req, "bikeId");
        List<Offer> list = new ArrayList<>(offers.values());
        Collections.sort(list, new Comparator<Offer>() {
            @Override
            public int compare(Offer a, Offer b) {
                return a.sort - b.sort;
            }
        });
        JSONArray out = new JSONArray();
        for (Offer o : list) {
            if (!o.cities.isEmpty() && !o.cities.contains(city)) continue;
            Integer hw = intParam(req, o.type + "Hardware");
            Integer sw = intParam(req, o.type + "Software");
            Integer ee = intParam(req, o.type + "Eeprom");
            if (hw != null && hw != o.hardware) continue;
            boolean newer = sw == null || o.software > sw
                    || ("bms".equals(o.type) && ee != null && o.eeprom > ee);
            if (!newer) continue;
            String ticket = "ota-" + randomHex(8);
            otaTickets.put(ticket, new OtaTicket(o.name, bikeId == null ? 0 : bikeId));
            out.add(obj("url", base + "firmware/" + o.name, "type", o.type, "software", o.software,
                    "eeprom", o.eeprom, "hardware", o.hardware, "md5", o.md5, "ticket", ticket,
                    "remark", o.remark, "sort", o.sort));
        }
        return ok(obj("ota", out));
    }

    private Resp otaReport(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        String ticket = req.param("ticket");
        OtaTicket t = ticket == null ? null : otaTickets.get(ticket);
        if (t == null) return error(400, "ticket无效");
        otaReports.add(new OtaReport(ticket, t.firmware, t.bikeId, "true".equals(req.param("success"))));
        return ok(obj("result", "ok"));
    }

    private Resp firmware(Req req, String name) {
        if (!req.is("GET")) return notAllowed(req);
        Offer o = offers.get(name);
        if (o == null) return error(404, "固件不存在:" + name);
        return new Resp(200, "application/octet-stream", o.bytes);
    }

    // ------------------------------------------------------------------ stages

    private Resp listStages(User u) {
        JSONArray out = new JSONArray();
        for (Stage st : stages.values()) {
            if (st.userId == u.id) out.add(stageJson(st));
        }
        return ok(obj("stages", out));
    }

    /** One stage per user, bike and day: a second create for the same day updates that stage. */
    private Resp createStage(Req req, User u) {
        if (!req.is("POST")) return notAllowed(req);
        Double bikeId = doubleParam(req, "bike_id");
        String date = req.param("date") != null ? req.param("date") : req.param("create_date");
        LocalDate day = parseDate(date);
        if (bikeId == null) return error(400, "参数错误:bike_id");
        if (day == null) return error(400, "日期格式错误");
        Stage st = null;
        for (Stage one : stages.values()) {
            if (one.userId == u.id && one.bikeId == bikeId.intValue() && one.date.equals(day)) st = one;
        }
        if (st == null) {
            st = new Stage(nextStageId++, u.id, bikeId.intValue(), day);
            stages.put(st.id, st);
        }
        Resp bad = setStageValues(req, st);
        if (bad != null) return bad;
        return ok(obj("stage_id", st.id, "stage", stageJson(st)));
    }

    private Resp updateStage(Req req, User u, int id) {
        if (!req.is("POST") && !req.is("PUT")) return notAllowed(req);
        Stage st = stages.get(id);
        if (st == null || st.userId != u.id) return error(404, "骑行记录不存在");
        Resp bad = setStageValues(req, st);
        if (bad != null) return bad;
        return ok(obj("stage_id", st.id, "stage", stageJson(st)));
    }

    private Resp setStageValues(Req req, Stage st) {
        Double distance = doubleParam(req, "distance");
        Double calorie = doubleParam(req, "calorie");
        Double timeLength = doubleParam(req, "time_length");
        if ((req.param("distance") != null && distance == null) || (req.param("calorie") != null && calorie == null)
                || (req.param("time_length") != null && timeLength == null)) return error(400, "参数错误");
        if (distance != null) st.distance = distance;
        if (calorie != null) st.calorie = calorie.intValue();
        if (timeLength != null) st.timeLength = timeLength.intValue();
        return null;
    }

    private Resp uploadRecord(Req req, User u, int id) {
        if (!req.is("POST")) return notAllowed(req);
        Stage st = stages.get(id);
        if (st == null || st.userId != u.id) return error(404, "骑行记录不存在");
        Part file = req.parts.get("file");
        byte[] data;
        String fileName = null;
        if (file != null) {
            data = file.data;
            fileName = file.filename;
        } else if (req.param("file") != null) {
            data = req.param("file").getBytes(UTF8);
        } else {
            return error(400, "缺少文件");
        }
        tripFiles.add(new TripFile(id, u.id, fileName, data, req.param("description")));
        return ok(obj("result", "ok", "stage_id", id, "size", data.length));
    }

    // ------------------------------------------------------------------ Qiniu

    /** Form upload (fields token, key, file); answers the token's returnBody, plus hash and key. */
    private Resp qiniuPut(Req req) {
        if (!req.is("POST")) return qiniuError(405, "method not allowed");
        String token = req.param("token");
        if (token == null || token.trim().isEmpty()) return qiniuError(401, "token not specified");
        // Only the third colon-separated field of the upload token, the encoded put policy, is
        // read. The access key and signature in the first two fields are never checked in this
        // stub, unlike Qiniu, which rejects an upload token whose signature does not match.
        String[] parts = token.trim().split(":", 3);
        JSONObject policy;
        try {
            String encoded = parts[2].replaceAll("[\\s=]", "");
            policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(encoded), UTF8));
        } catch (Exception e) {
            return qiniuError(401, "bad token");
        }
        if (policy == null) return qiniuError(401, "bad token");
        long deadline = policy.getLongValue("deadline");
        if (deadline > 0 && deadline < System.currentTimeMillis() / 1000) return qiniuError(401, "token out of date");
        Part file = req.parts.get("file");
        if (file == null) return qiniuError(400, "file is empty");
        String scope = policy.getString("scope");
        String key = req.param("key");
        if (key == null && scope != null && scope.contains(":")) key = scope.substring(scope.indexOf(':') + 1);
        String hash = etag(file.data);
        if (key == null) key = hash;
        if (scope != null && scope.contains(":") && !scope.substring(scope.indexOf(':') + 1).equals(key)) {
            return qiniuError(403, "key doesn't match with scope");
        }
        uploads.put(key, file.data);

        JSONObject answer = new JSONObject(true);
        String returnBody = policy.getString("returnBody");
        if (returnBody != null) {
            answer = JSON.parseObject(fillReturnBody(returnBody, req, key, hash, file.data));
        }
        if (!answer.containsKey("hash")) answer.put("hash", hash);
        if (!answer.containsKey("key")) answer.put("key", key);
        return new Resp(200, "application/json; charset=utf-8", json(answer));
    }

    /** Replaces the magic variables $(...) with JSON values. */
    private String fillReturnBody(String body, Req req, String key, String hash, byte[] data) {
        int[] size = imageSize(data);
        Matcher m = Pattern.compile("\\$\\(([^)]+)\\)").matcher(body);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String var = m.group(1);
            Object value = null;
            // $(mimeType) is always application/octet-stream in this stub, unlike Qiniu, which
            // fills in the type it records for the uploaded file. Any other variable this chain
            // does not handle, such as $(bucket), becomes null here, whereas Qiniu fills $(bucket)
            // with the bucket name.
            if (var.equals("key")) value = key;
            else if (var.equals("hash") || var.equals("etag")) value = hash;
            else if (var.equals("fsize")) value = data.length;
            else if (var.equals("fname")) value = req.parts.get("file").filename;
            else if (var.equals("mimeType")) value = "application/octet-stream";
            else if (var.equals("imageInfo.width") && size != null) value = size[0];
            else if (var.equals("imageInfo.height") && size != null) value = size[1];
            else if (var.startsWith("x:")) value = req.param(var);
            m.appendReplacement(sb, Matcher.quoteReplacement(JSON.toJSONString(value, SerializerFeature.WriteMapNullValue)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Resp uploaded(Req req, String key) {
        if (!req.is("GET")) return notAllowed(req);
        byte[] data = uploads.get(key);
        if (data == null) return error(404, "文件不存在:" + key);
        String type = imageSize(data) != null ? "image/*" : "application/octet-stream";
        return new Resp(200, type, data);
    }

    private static Resp qiniuError(int status, String error) {
        return new Resp(status, "application/json; charset=utf-8", json(obj("error", error)));
    }

    private static int[] imageSize(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (Throwable e) {
            return null;
        }
    }

    /** Qiniu etag: 0x16 + sha1 of the data (up to 4 MB), else 0x96 + sha1 of the blocks' sha1s. */
    private static String etag(byte[] data) {
        int block = 4 * 1024 * 1024;
        byte[] out;
        if (data.length <= block) {
            byte[] sha1 = digest("SHA-1", data);
            out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha1, 0, out, 1, 20);
        } else {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                byte[] one = digest("SHA-1", Arrays.copyOfRange(data, i, Math.min(data.length, i + block)));
                all.write(one, 0, one.length);
            }
            byte[] sha1 = digest("SHA-1", all.toByteArray());
            out = new byte[21];
            out[0] = (byte) 0x96;
            System.arraycopy(sha1, 0, out, 1, 20);
        }
        return Base64.getUrlEncoder().encodeToString(out);
    }

    // ------------------------------------------------------------------ helpers (state)

    private Offer newOffer(String type, int hardware, int software, int eeprom, String remark, int sort, byte[] firmware) {
        Offer o = new Offer();
        o.type = type;
        o.hardware = hardware;
        o.software = software;
        o.eeprom = eeprom;
        o.remark = remark;
        o.sort = sort;
        o.bytes = firmware.clone();
        o.md5 = hex(digest("MD5", o.bytes));
        String name = type + "-" + hardware + "-" + software + "-" + eeprom;
        o.name = name + ".bin";
        for (int i = 2; offers.containsKey(o.name); i++) {
            o.name = name + "_" + i + ".bin";
        }
        offers.put(o.name, o);
        return o;
    }

    private User newUser(String email, String name, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = trim(email);
        u.name = name;
        u.password = password;
        u.registerDate = LocalDate.now().toString();
        u.sequence = 100000 + u.id;
        users.put(u.id, u);
        return u;
    }

    private User userByEmail(String email) {
        String e = trim(email).toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (u.email.toLowerCase(Locale.ROOT).equals(e)) return u;
        }
        return null;
    }

    /** The user named by the X-IR-USER-TOKEN header (X-USER-TOKEN is the same token). */
    private User userOf(Req req) {
        String token = req.header("X-IR-USER-TOKEN");
        if (token == null) token = req.header("X-USER-TOKEN");
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : users.get(s.userId);
    }

    private Bike bikeByVin(String vin) {
        for (Bike b : bikes.values()) {
            if (b.vin.equals(vin)) return b;
        }
        return null;
    }

    private Bike ownBike(User u, String id) {
        Double d = parseDouble(id);
        Bike b = d == null ? null : bikes.get(d.intValue());
        return b != null && b.userId == u.id ? b : null;
    }

    private String checkNickname(String name, User self) {
        int min = CHINESE.matcher(name).find() ? 2 : 4;
        int max = min == 2 ? 10 : 20;
        if (!NICKNAME.matcher(name).matches() || name.length() < min || name.length() > max) return NICKNAME_FORMAT;
        for (User u : users.values()) {
            if (u != self && u.name != null && u.name.equals(name)) return "该昵称已经被使用";
        }
        return null;
    }

    /** The ticket answer of the passport: JSON text {id, ticket}, used once by user/login/ticket. */
    private String newTicket(User u) {
        String ticket = randomHex(16);
        tickets.put(ticket, u.id);
        return json(obj("id", u.id, "ticket", ticket));
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.token = randomHex(20);
        s.key = randomHex(16);
        s.userId = u.id;
        sessions.put(s.token, s);
        return s;
    }

    private JSONObject loginUser(User u, Session s) {
        return obj("connected", true, "token", s.token, "key", s.key, "user", userJson(u));
    }

    private JSONObject userJson(User u) {
        JSONArray bs = new JSONArray();
        for (Bike b : bikes.values()) {
            if (b.userId == u.id) bs.add(bikeJson(b));
        }
        return obj("id", u.id, "name", u.name, "email", u.email, "birthday", u.birthday, "sex", u.sex,
                "weight", u.weight, "height", u.height, "register_date", u.registerDate,
                "avatar_path", u.avatarPath, "user_sequence", u.sequence, "settings", settingsJson(u), "bikes", bs);
    }

    private static JSONObject settingsJson(User u) {
        return obj("unit_distance", u.unitDistance, "unit_energy", u.unitEnergy);
    }

    /** distance: the sum of the bike's stages. */
    private JSONObject bikeJson(Bike b) {
        double distance = 0;
        for (Stage st : stages.values()) {
            if (st.bikeId == b.id) distance += st.distance;
        }
        return obj("id", b.id, "name", b.name, "distance", number(distance), "vin", b.vin);
    }

    private static JSONObject stageJson(Stage st) {
        return obj("id", st.id, "user_id", st.userId, "create_date", st.date.toString(), "equipment_id", st.bikeId,
                "calorie", st.calorie, "distance", number(st.distance), "time_length", st.timeLength);
    }

    // ------------------------------------------------------------------ helpers (plain)

    private static Resp ok(JSONObject o) {
        return new Resp(200, "application/json; charset=utf-8", json(o));
    }

    /** Error shape of the API and passport: HttpClient reads "code", GarageActivity and Retrofit callers "message". */
    private static Resp error(int status, String text) {
        return new Resp(status, "application/json; charset=utf-8", json(obj("code", text, "message", text)));
    }

    private static Resp notAllowed(Req req) {
        return error(405, "不支持的请求方法:" + req.method);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Whole numbers as integers, so clients reading an int or a float both parse them. */
    private static Number number(double d) {
        return d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE ? (Number) (long) d : (Number) d;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** "北京市" and "北京" name the same city. */
    private static String cityKey(String city) {
        String c = trim(city);
        return c.length() > 2 && c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private static Double parseDouble(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double doubleParam(Req req, String name) {
        return parseDouble(req.param(name));
    }

    private static Integer intParam(Req req, String name) {
        Double d = parseDouble(req.param(name));
        return d == null ? null : d.intValue();
    }

    /** "2017-3-5" or "2017-03-05". */
    private static LocalDate parseDate(String s) {
        try {
            String[] p = trim(s).split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ records

    private static class User {
        int id;
        String email;
        String password;
        String name;
        int sex;
        String birthday;
        int height;
        int weight;
        String registerDate;
        String avatarPath;
        int sequence;
        String unitDistance = "km";
        String unitEnergy = "kcal";
        final List<Sns> sns = new ArrayList<>();
    }

    private static class Sns {
        String type;
        String openId;
        String snsId;
        String name;
        String token;
        String avatar;
    }

    private static class Session {
        String token;
        String key;
        int userId;
    }

    private static class Bike {
        final int id;
        final String vin;
        int userId;
        String name;
        String sequence;
        LocalDate firstUse;

        Bike(int id, String vin) {
            this.id = id;
            this.vin = vin;
        }
    }

    private static class Stage {
        final int id;
        final int userId;
        final int bikeId;
        final LocalDate date;
        double distance;
        int calorie;
        int timeLength;

        Stage(int id, int userId, int bikeId, LocalDate date) {
            this.id = id;
            this.userId = userId;
            this.bikeId = bikeId;
            this.date = date;
        }
    }

    private static class Station {
        String province;
        String city;
        String name;
        String address;
        String tel;
        double latitude;
        double longitude;
    }

    private static class Offer {
        String name;
        String type;
        int hardware;
        int software;
        int eeprom;
        String md5;
        String remark;
        int sort;
        byte[] bytes;
        final List<String> cities = new ArrayList<>();
    }

    private static class OtaTicket {
        final String firmware;
        final int bikeId;

        OtaTicket(String firmware, int bikeId) {
            this.firmware = firmware;
            this.bikeId = bikeId;
        }
    }

    private static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, String body) {
            this(status, type, body.getBytes(UTF8));
        }

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Part {
        String filename;
        byte[] data;
    }

    /** A request: query, form-urlencoded and multipart text fields in params; multipart parts in parts. */
    private static class Req {
        String method;
        String path;
        com.sun.net.httpserver.Headers headers;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();

        boolean is(String m) {
            return method.equals(m);
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            r.path = path;
            r.headers = ex.getRequestHeaders();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = trim(r.header("Content-Type")).toLowerCase(Locale.ROOT);
            if (type.startsWith("multipart/")) {
                parseMultipart(body, boundary(r.header("Content-Type")), r);
            } else if (type.startsWith("application/x-www-form-urlencoded") || (type.isEmpty() && body.length > 0)) {
                parseForm(new String(body, UTF8), r.params);
            }
            return r;
        }

        private static void parseForm(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                try {
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    into.put(k, v);
                } catch (Exception ignored) {
                    // 无法解码的参数忽略
                }
            }
        }

        private static String boundary(String contentType) {
            Matcher m = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(contentType);
            return m.find() ? m.group(2).trim() : null;
        }

        private static void parseMultipart(byte[] body, String boundary, Req r) {
            if (boundary == null) return;
            byte[] delim = ("--" + boundary).getBytes(UTF8);
            byte[] headerEnd = "\r\n\r\n".getBytes(UTF8);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int end = next;
                if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                int he = indexOf(body, headerEnd, start);
                if (he >= 0 && he <= end) {
                    String headers = new String(body, start, he - start, UTF8);
                    Part part = new Part();
                    part.data = Arrays.copyOfRange(body, Math.min(he + 4, end), end);
                    String name = null;
                    for (String line : headers.split("\r\n")) {
                        if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                        Matcher n = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(line.substring(line.indexOf(':') + 1));
                        if (n.find()) name = n.group(1);
                        Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                        if (f.find()) part.filename = f.group(1);
                    }
                    if (name != null) {
                        r.parts.put(name, part);
                        if (part.filename == null) r.params.put(name, new String(part.data, UTF8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
