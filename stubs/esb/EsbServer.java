// Stand-in for the company's ESB server: the one form-encoded POST endpoint that the app talks to.
package esb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the company's ESB server on a loopback port. Each POST to {@link #PATH} carries
 * form fields whose "cmd" picks the command; every answer is HTTP 200 with
 * {"responseCode": int, "message": ...}, computed from the data file and the state kept while it
 * runs (SMS codes, validated phones, tokens, works, hazard reports).
 */
public class EsbServer {

    /** Path of the app's base URL. */
    public static final String PATH = "/modules/ESB_MobileAPI.do";

    /** Radius in km of "near" for LOCATION_FINDER and DIRECTION_AUTHORISER with nearme. */
    private static final double NEAR_KM = 50;

    /** The message that stands for "no entries" in the list answers. */
    private static final String NONE = "{\"\":\"\"}";

    /** Fields that each command needs; a missing or empty one answers -998. */
    private static final Map<String, String[]> REQUIRED = Map.ofEntries(
            Map.entry("APP_REGISTRATION", new String[]{"phone", "fb_token"}),
            Map.entry("APP_VALIDATION", new String[]{"phone", "sms_code", "esb_code"}),
            Map.entry("APP_TOKEN_REGISTER", new String[]{"phone", "fb_token"}),
            Map.entry("WO_TYPE_LIST", new String[]{}),
            Map.entry("LOGIN", new String[]{"phone", "mission"}),
            Map.entry("LONE_WORKER", new String[]{"phone", "loneid"}),
            Map.entry("NO_LONE_WORKER", new String[]{"phone", "loneid"}),
            Map.entry("LONE_WORKER_CANCEL", new String[]{"phone", "loneid"}),
            Map.entry("LONE_WORKER_NEED_EMERGENCY", new String[]{"phone", "loneid"}),
            Map.entry("RIGGING_WORK_CHECK", new String[]{"phone", "loneid", "wind_check"}),
            Map.entry("LOGOUT", new String[]{"phone", "wptw", "status"}),
            Map.entry("DEVELOPMENT_WORK_PREINSTALL", new String[]{"phone", "loneid", "image_0"}),
            Map.entry("DEVELOPMENT_WORK_POSTINSTALL", new String[]{"phone", "loneid", "image_0"}),
            Map.entry("LATE_EXIT", new String[]{"phone", "loneid", "lateexit"}),
            Map.entry("REPORT_HAZARD_TYPE", new String[]{"phone"}),
            Map.entry("REPORT_HAZARD_MISSION", new String[]{"phone", "mission"}),
            Map.entry("REPORT_HAZARD", new String[]{"phone", "mission", "description", "hazardtype"}),
            Map.entry("CHECK_VALIDITY", new String[]{"phone"}),
            Map.entry("CHECK_PTW", new String[]{"phone", "ptw", "mission"}),
            Map.entry("COUNTY_SITE_INFO", new String[]{"phone"}),
            Map.entry("SITE_INFO", new String[]{"phone", "county", "site"}),
            Map.entry("LOCATION_FINDER", new String[]{"phone", "latitude", "longitude"}),
            Map.entry("DIRECTION_AUTHORISER", new String[]{"phone", "latitude", "longitude"}));

    /** Mission and case states: CHECK_VALIDITY code, LOGIN code (0 lets a work start), text. */
    private static final Map<String, Object[]> JOB_STATES = Map.of(
            "valid", new Object[]{8, 0, "is valid: key access granted"},
            "open", new Object[]{601, 0, "is open"},
            "validated", new Object[]{600, 0, "is validated"},
            "notdeclared", new Object[]{500, 0, "is valid; no key is declared on it yet"},
            "keynotdeclared", new Object[]{502, 0, "is valid but its key is not declared"},
            "idblock", new Object[]{503, -300, "is blocked for your ID"},
            "keyneeddeclared", new Object[]{504, 0, "needs its key declared before access"},
            "blocked", new Object[]{602, -300, "is blocked"},
            "expired", new Object[]{603, -4000, "has expired"});

    /** PTW states: CHECK_PTW code, LOGIN code (0 lets a work start), text. */
    private static final Map<String, Object[]> PTW_STATES = Map.of(
            "ok", new Object[]{1100, 0, "is valid"},
            "sync", new Object[]{1101, 0, "is valid; the key needs a sync"},
            "noaccess", new Object[]{-900, -2000, "gives you no access"},
            "closed", new Object[]{-600, -600, "is already validated and closed"},
            "expired", new Object[]{-4000, -4000, "has expired"});

    /**
     * A work opened by LOGIN; the lone-worker, wind, late-exit, photo, hazard and logout commands
     * act on it while it is open.
     */
    public static final class Work {
        public final int id;
        public final String phone, mission, site;
        /** The PTW id, null for a work without PTW. */
        public final String ptw;
        /** The PTW's work type id, -1 without PTW. */
        public final int type;
        public boolean open = true, lone;
        /** PASSED or FAILED once the wind check is sent. */
        public String windCheck;
        /** Late exit in epoch ms, 0 if none. */
        public long lateExit;
        /** Logout status 1-3, 0 while open. */
        public int status, emergencies;
        /** Decoded pre and post installation photos. */
        public final List<byte[]> pre = new ArrayList<>(), post = new ArrayList<>();

        Work(int id, String phone, EsbData.Job job, EsbData.Ptw ptw) {
            this.id = id;
            this.phone = phone;
            this.mission = job.id;
            this.site = job.site.name;
            this.ptw = ptw == null ? null : ptw.id;
            this.type = ptw == null ? -1 : ptw.type;
        }
    }

    /**
     * A hazard report; workId is 0 when sent without an open work.
     */
    public static final class Hazard {
        public final int workId;
        public final String phone, mission, site, type, description;
        public final List<byte[]> photos;

        Hazard(int workId, String phone, EsbData.Job job, String type, String description, List<byte[]> photos) {
            this.workId = workId;
            this.phone = phone;
            this.mission = job.id;
            this.site = job.site.name;
            this.type = type;
            this.description = description;
            this.photos = photos;
        }
    }

    private final EsbData data;
    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> validated = new HashSet<>();
    private final List<Work> works = new ArrayList<>();
    private final List<Hazard> hazards = new ArrayList<>();

    private EsbServer(EsbData data, HttpServer http) {
        this.data = data;
        this.http = http;
    }

    /**
     * Loads the data file and listens on the loopback port (0 picks a free one).
     */
    public static EsbServer start(int port, Path dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EsbServer server = new EsbServer(EsbData.load(dataFile), http);
        http.createContext(PATH, server::handle);
        http.start();
        return server;
    }

    /**
     * Port from -Desb.port (8080), data file from -Desb.data (stubs/esb/esb-data.txt).
     */
    public static void main(String[] args) throws IOException {
        EsbServer server = start(Integer.getInteger("esb.port", 8080),
                Paths.get(System.getProperty("esb.data", "stubs/esb/esb-data.txt")));
        System.out.println("ESB stand-in listening on " + server.getUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to the phone, null if none. */
    public synchronized String smsCodeFor(String phone) {
        return smsCodes.get(phone);
    }

    /** The push token last registered for the phone, null if none. */
    public synchronized String tokenFor(String phone) {
        return tokens.get(phone);
    }

    /** Every work opened so far, open or logged out, oldest first. */
    public synchronized List<Work> works() {
        return new ArrayList<>(works);
    }

    /** Every hazard report received, oldest first. */
    public synchronized List<Hazard> hazards() {
        return new ArrayList<>(hazards);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] out = Json.write(answer(fields)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Map<String, Object> answer(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", "");
        String[] required = REQUIRED.get(cmd);
        if (required == null) {
            return reply(-999, "Unknown command " + cmd);
        }
        for (String field : required) {
            if (p.getOrDefault(field, "").isEmpty()) {
                return reply(-998, "Field " + field + " is required");
            }
        }
        String phone = p.get("phone");
        switch (cmd) {
            case "APP_REGISTRATION":
                return register(phone, p.get("fb_token"));
            case "APP_VALIDATION":
                return validate(phone, p.get("sms_code").trim(), p.get("esb_code").trim());
            case "APP_TOKEN_REGISTER":
                if (!data.users.containsKey(phone)) {
                    return reply(-1, "Phone " + phone + " is not registered in the ESB");
                }
                tokens.put(phone, p.get("fb_token"));
                return reply(1, "Token registered");
            default:
        }
        if (phone != null && !validated.contains(phone)) {
            return reply(-800, "Phone " + phone + " is not activated");
        }
        switch (cmd) {
            case "WO_TYPE_LIST":
                return workTypes();
            case "LOGIN":
                return login(phone, p);
            case "LOGOUT":
                return logout(phone, p);
            case "REPORT_HAZARD_TYPE":
                return hazardTypes();
            case "REPORT_HAZARD_MISSION":
                return hazardMission(p.get("mission"));
            case "REPORT_HAZARD":
                return hazard(phone, p);
            case "CHECK_VALIDITY":
                return checkValidity(p.getOrDefault("mission", ""), p.getOrDefault("caseid", ""));
            case "CHECK_PTW":
                return checkPtw(p.get("ptw"), p.get("mission"));
            case "COUNTY_SITE_INFO":
                return counties();
            case "SITE_INFO":
                return siteInfo(p.get("county"), p.get("site"));
            case "LOCATION_FINDER":
                return nearSites(p);
            case "DIRECTION_AUTHORISER":
                return authorisers(p);
            default:
                return workCommand(cmd, phone, p);
        }
    }

    private Map<String, Object> register(String phone, String token) {
        if (!data.users.containsKey(phone)) {
            return reply(-1, "Phone " + phone + " is not registered in the ESB");
        }
        if (validated.contains(phone)) {
            return reply(-800, "Phone " + phone + " is already activated");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        tokens.put(phone, token);
        System.out.println("SMS to " + phone + ": " + code);
        return reply(1, "An SMS code was sent to " + phone);
    }

    private Map<String, Object> validate(String phone, String smsCode, String esbCode) {
        EsbData.User user = data.users.get(phone);
        if (user == null) {
            return reply(-2, "Phone " + phone + " is not registered in the ESB");
        }
        if (validated.contains(phone)) {
            return reply(-800, "Phone " + phone + " is already activated");
        }
        if (!smsCode.equals(smsCodes.get(phone)) || !esbCode.equals(user.esbCode)) {
            return reply(-2, "Wrong SMS code or ESB code");
        }
        validated.add(phone);
        return reply(2, Map.of("user_profile", String.valueOf(user.profile)));
    }

    private Map<String, Object> workTypes() {
        List<Object> list = new ArrayList<>();
        data.workTypes.forEach((id, t) -> {
            if (t[0].equals("development")) {
                list.add(Map.of("wo_id", id, "wo_type_description", t[1]));
            }
        });
        return reply(0, Json.write(list));
    }

    /**
     * With a PTW, checks it against the mission; without, checks the mission (or the case for an
     * internal id) and the site. Then opens a work.
     */
    private Map<String, Object> login(String phone, Map<String, String> p) {
        String ptwId = p.getOrDefault("ptw", "");
        String mission = p.get("mission");
        String caseId = p.getOrDefault("caseid", "");
        EsbData.Ptw ptw = null;
        EsbData.Job job;
        if (!ptwId.isEmpty()) {
            ptw = data.ptws.get(ptwId);
            if (ptw == null) {
                return reply(-700, "PTW " + ptwId + " not found");
            }
            if (!ptw.mission.id.equals(mission)) {
                return reply(-701, "PTW " + ptwId + " does not belong to mission " + mission);
            }
            Object[] state = PTW_STATES.get(ptw.state);
            if ((Integer) state[1] != 0) {
                return reply((Integer) state[1], ptw + " " + state[2]);
            }
            job = ptw.mission;
        } else {
            String site = p.getOrDefault("site", "");
            if (site.isEmpty()) {
                return reply(-998, "Field site is required");
            }
            job = caseId.isEmpty() ? data.missions.get(mission) : data.job(caseId);
            if (job == null) {
                return caseId.isEmpty() ? reply(-701, "Mission " + mission + " not found")
                        : reply(-500, "Case " + caseId + " not found");
            }
            Object[] state = JOB_STATES.get(job.state);
            if ((Integer) state[1] != 0) {
                return reply((Integer) state[1], job + " " + state[2]);
            }
            if (!job.site.matches(site)) {
                return reply(-300, "Site " + site + " is not the site of " + job);
            }
        }
        Work work = new Work(works.size() + 1, phone, job, ptw);
        works.add(work);
        boolean development = data.isKind(work.type, "development");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", work.id);
        m.put("wt", ptw == null ? "NOT_PTW_NOT_WT" : ptw.type);
        m.put("ptw", ptw == null ? "###PTW###" : ptw.id);
        m.put("preinstall", !development || photosHeld(work, true) ? "1" : "0");
        m.put("postinstall", !development || photosHeld(work, false) ? "1" : "0");
        m.put("rigging", data.isKind(work.type, "rigging"));
        if (!job.site.wind.isEmpty()) {
            m.put("wind_status", job.site.wind);
        }
        if (!job.si.isEmpty()) {
            m.put("SI", job.si);
        }
        return reply(300, Json.write(m));
    }

    /**
     * True when this work, or any work on the same PTW, holds pre (or post) installation photos.
     */
    private boolean photosHeld(Work work, boolean pre) {
        for (Work w : works) {
            if ((w == work || work.ptw != null && work.ptw.equals(w.ptw)) && !(pre ? w.pre : w.post).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the work (by loneid, else the phone's latest open work on wptw); a status other than
     * 1 also closes its PTW. A PTW closed meanwhile answers -3000, the work still closed.
     */
    private Map<String, Object> logout(String phone, Map<String, String> p) {
        long status = number(p.get("status"));
        if (status < 1 || status > 3) {
            return reply(-3001, "Unknown logout status " + p.get("status"));
        }
        Work work = null;
        if (p.containsKey("loneid")) {
            work = openWork(phone, p.get("loneid"));
        } else {
            String ptw = "###PTW###".equals(p.get("wptw")) ? null : p.get("wptw");
            for (Work w : works) {
                if (w.open && w.phone.equals(phone) && Objects.equals(w.ptw, ptw)) {
                    work = w;
                }
            }
        }
        if (work == null) {
            return reply(-3001, "No open work to log out");
        }
        work.open = false;
        work.status = (int) status;
        if (work.ptw != null) {
            EsbData.Ptw ptw = data.ptws.get(work.ptw);
            if (ptw.state.equals("closed")) {
                return reply(-3000, ptw + " was already finished; work " + work.id + " is closed");
            }
            if (status != 1) {
                ptw.state = "closed";
            }
        }
        return reply(3000, "Work " + work.id + " logged out");
    }

    /**
     * The lone-worker, wind check, photo and late exit commands, all on an open work of the phone.
     */
    private Map<String, Object> workCommand(String cmd, String phone, Map<String, String> p) {
        Work w = openWork(phone, p.get("loneid"));
        int fail = cmd.contains("LONE") ? -400 : cmd.equals("RIGGING_WORK_CHECK") ? -200
                : cmd.equals("LATE_EXIT") ? -1000 : cmd.endsWith("PREINSTALL") ? -100 : -101;
        if (w == null) {
            return reply(fail, "No open work " + p.get("loneid") + " for phone " + phone);
        }
        switch (cmd) {
            case "LONE_WORKER":
                w.lone = true;
                return reply(200, "Lone working is on for work " + w.id);
            case "NO_LONE_WORKER":
                w.lone = false;
                return reply(6000, "Work " + w.id + " is not lone working");
            case "LONE_WORKER_CANCEL":
                if (!w.lone) {
                    return reply(fail, "Lone working is not on for work " + w.id);
                }
                w.lone = false;
                return reply(203, "Lone working cancelled for work " + w.id);
            case "LONE_WORKER_NEED_EMERGENCY":
                w.emergencies++;
                System.out.println("EMERGENCY: " + phone + " at " + w.site + " (work " + w.id + ")");
                return reply(202, "Emergency assistance requested for work " + w.id);
            case "RIGGING_WORK_CHECK":
                String check = p.get("wind_check").toUpperCase();
                if (!check.equals("PASSED") && !check.equals("FAILED")) {
                    return reply(fail, "Unknown wind check " + check);
                }
                w.windCheck = check;
                return reply(400, check.equals("PASSED") ? "Wind check passed: rigging may start"
                        : "Wind check failed: no rigging work at " + w.site);
            case "LATE_EXIT":
                long time = number(p.get("lateexit"));
                if (time <= 0) {
                    return reply(fail, "Invalid late exit time " + p.get("lateexit"));
                }
                w.lateExit = time;
                return reply(1000, "Late exit for work " + w.id + " set to " + LocalTime.ofInstant(
                        Instant.ofEpochMilli(time), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")));
            default:
                return photos(w, p, cmd.endsWith("PREINSTALL"));
        }
    }

    private Map<String, Object> photos(Work w, Map<String, String> p, boolean pre) {
        int code = pre ? 100 : 101;
        if (!data.isKind(w.type, "development")) {
            return reply(-code, "Work " + w.id + " is not a development work");
        }
        if (!pre && !photosHeld(w, true)) {
            return reply(-code, "Send the pre-installation photos of work " + w.id + " first");
        }
        List<byte[]> images;
        try {
            images = images(p);
        } catch (IllegalArgumentException e) {
            return reply(-code, "A photo is not valid Base64");
        }
        (pre ? w.pre : w.post).addAll(images);
        return reply(code, "Photos stored for work " + w.id + ": " + images.size());
    }

    private Map<String, Object> hazardTypes() {
        List<Object> list = new ArrayList<>();
        data.hazardTypes.forEach((id, type) -> list.add(Map.of("id", id, "type", type)));
        return list.isEmpty() ? reply(-9, "No hazard types") : reply(9, Json.write(list));
    }

    private Map<String, Object> hazardMission(String mission) {
        EsbData.Job job = data.job(mission);
        if (job == null) {
            return reply(-701, "Mission " + mission + " not found");
        }
        Object[] state = JOB_STATES.get(job.state);
        if ((Integer) state[1] != 0) {
            return reply((Integer) state[1], job + " " + state[2]);
        }
        return reply(0, job.toString());
    }

    /**
     * Checks the mission, the site (when sent), the hazard type (text or id) and the work (when a
     * loneid is sent), then keeps the report with its decoded photos.
     */
    private Map<String, Object> hazard(String phone, Map<String, String> p) {
        EsbData.Job job = data.job(p.get("mission"));
        if (job == null) {
            return reply(-701, "Mission " + p.get("mission") + " not found");
        }
        String site = p.getOrDefault("site", "");
        if (!site.isEmpty() && !job.site.matches(site)) {
            return reply(-102, "Site " + site + " is not the site of " + job);
        }
        String type = null;
        for (Map.Entry<Integer, String> e : data.hazardTypes.entrySet()) {
            if (e.getValue().equalsIgnoreCase(p.get("hazardtype")) || String.valueOf(e.getKey()).equals(p.get("hazardtype"))) {
                type = e.getValue();
            }
        }
        if (type == null) {
            return reply(-102, "Unknown hazard type " + p.get("hazardtype"));
        }
        int workId = 0;
        if (p.containsKey("loneid")) {
            Work w = openWork(phone, p.get("loneid"));
            if (w == null) {
                return reply(-102, "No open work " + p.get("loneid") + " for phone " + phone);
            }
            workId = w.id;
        }
        try {
            hazards.add(new Hazard(workId, phone, job, type, p.get("description"), images(p)));
        } catch (IllegalArgumentException e) {
            return reply(-102, "A photo is not valid Base64");
        }
        return reply(102, "Hazard report " + hazards.size() + " received");
    }

    private Map<String, Object> checkValidity(String mission, String caseId) {
        if (mission.isEmpty() && caseId.isEmpty()) {
            return reply(-998, "Field mission or caseid is required");
        }
        EsbData.Job job = mission.isEmpty() ? data.cases.get(caseId) : data.missions.get(mission);
        if (job == null) {
            return reply(-8, (mission.isEmpty() ? "Case " + caseId : "Mission " + mission) + " not found");
        }
        Object[] state = JOB_STATES.get(job.state);
        return reply((Integer) state[0], job + " " + state[2]);
    }

    private Map<String, Object> checkPtw(String ptwId, String mission) {
        EsbData.Ptw ptw = data.ptws.get(ptwId);
        if (ptw == null) {
            return reply(-700, "PTW " + ptwId + " not found");
        }
        if (!ptw.mission.id.equals(mission)) {
            return reply(-700, "PTW " + ptwId + " does not belong to mission " + mission);
        }
        Object[] state = PTW_STATES.get(ptw.state);
        return reply((Integer) state[0], ptw + " " + state[2]);
    }

    private Map<String, Object> counties() {
        Map<String, List<Object>> byCounty = new LinkedHashMap<>();
        for (EsbData.Site s : data.sites) {
            byCounty.computeIfAbsent(s.county, k -> new ArrayList<>()).add(s.fields);
        }
        List<Object> list = new ArrayList<>();
        byCounty.forEach((county, sites) -> list.add(Map.of("county", county, "sites", sites)));
        return list.isEmpty() ? reply(-7, "No sites") : reply(7, Json.write(list));
    }

    private Map<String, Object> siteInfo(String county, String name) {
        for (EsbData.Site s : data.sites) {
            if (s.county.equalsIgnoreCase(county) && s.name.equalsIgnoreCase(name)) {
                return reply(7, Json.write(s.fields));
            }
        }
        return reply(-7, "Site " + name + " not found in " + county);
    }

    /**
     * The sites within NEAR_KM of the point with their distance in km, nearest first.
     */
    private Map<String, Object> nearSites(Map<String, String> p) {
        double lat = coordinate(p.get("latitude"));
        double lon = coordinate(p.get("longitude"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return reply(-5, "Invalid coordinates");
        }
        List<Map<String, Object>> near = new ArrayList<>();
        for (EsbData.Site s : data.sites) {
            double km = km(lat, lon, s.lat, s.lon);
            if (km <= NEAR_KM) {
                Map<String, Object> m = new LinkedHashMap<>(s.fields);
                m.put("distance", Math.round(km * 100) / 100.0);
                near.add(m);
            }
        }
        near.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
        return reply(5, near.isEmpty() ? NONE : Json.write(near));
    }

    /**
     * The authorisers of the named site, or with nearme those within NEAR_KM of the point, with
     * their distance in km from the point, nearest first.
     */
    private Map<String, Object> authorisers(Map<String, String> p) {
        double lat = coordinate(p.get("latitude"));
        double lon = coordinate(p.get("longitude"));
        boolean nearMe = "NEARME".equalsIgnoreCase(p.get("nearme"));
        String site = p.getOrDefault("site", "");
        if (!nearMe && site.isEmpty()) {
            return reply(-998, "Field site or nearme is required");
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return reply(-6, "Invalid coordinates");
        }
        if (!nearMe && data.sites.stream().noneMatch(s -> s.name.equalsIgnoreCase(site))) {
            return reply(-6, "Site " + site + " not found");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (EsbData.Authoriser a : data.authorisers) {
            double km = km(lat, lon, a.lat, a.lon);
            if (nearMe ? km <= NEAR_KM : a.site.name.equalsIgnoreCase(site)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("site", a.name);
                m.put("athoriser_location", a.site.name);
                m.put("distance", Math.round(km * 100) / 100.0);
                m.put("latitude", a.lat);
                m.put("longitude", a.lon);
                list.add(m);
            }
        }
        list.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
        return reply(6, list.isEmpty() ? NONE : Json.write(list));
    }

    private Work openWork(String phone, String loneId) {
        long id = number(loneId);
        for (Work w : works) {
            if (w.id == id && w.open && w.phone.equals(phone)) {
                return w;
            }
        }
        return null;
    }

    /** The photos sent as image_0, image_1, ... decoded from Base64. */
    private static List<byte[]> images(Map<String, String> p) {
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; p.containsKey("image_" + i); i++) {
            images.add(Base64.getMimeDecoder().decode(p.get("image_" + i)));
        }
        return images;
    }

    /** Great-circle distance in km (haversine). */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double coordinate(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static Map<String, Object> reply(int code, Object message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responseCode", code);
        m.put("message", message);
        return m;
    }
}
