// Stand-in of the club's server (member API, content, vouchers, bookings, SPay payment gateway) for local runs and tests.
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ClubServer {
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss"), HM = DateTimeFormatter.ofPattern("HH:mm"),
            DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> PRIVATE = Set.of("profile", "profile_update", "upload_image", "voucher_listing", "retrieve_fac_cats",
            "retrieve_facility_list", "retrieve_facility", "retrieve_time_slot_availability", "get_court", "retrieve_court_availability",
            "final_reservation", "submit_enquiry", "retrieve_reservation", "cancel_reservation");

    static class Member { String id, username, md5, memberId, fullName, email, gender, nation, mobile, dob, status, since, outstanding, photo = "", token = ""; }
    static class Content { String id, cat, author, cover, title, text; LocalDate date; List<String> links = new ArrayList<>(), photos = new ArrayList<>(); }
    static class Voucher { String id, owner, title, desc, image, redeemedBy; LocalDateTime validUntil, redeemedAt; }
    static class Facility { String code, cat, name, cover, startDay, endDay, desc; int maxHours; List<Hours> hours = new ArrayList<>(); List<Court> courts = new ArrayList<>(); }
    static class Court { String id, code, name, type; List<Hours> open = new ArrayList<>(); }
    static class Booking { String id, owner, fac, court, pax, remark, status; LocalDate date; LocalTime from, to; }
    static class Order { String id, no, merUid, amount, desc, status; }
    record Named(String id, String name) {}
    record Page(String id, String title, String body) {}
    record Hours(String days, Set<DayOfWeek> on, LocalTime from, LocalTime to) {}
    record Busy(String reason, String message) {}
    record Reply(int code, String type, byte[] body) {
        static Reply json(int code, Object o) { return new Reply(code, "application/json; charset=utf-8", ClubServer.json(o).getBytes(UTF_8)); }
    }
    static class Refuse extends RuntimeException { Refuse(String message) { super(message); } }

    // The store: seeded from seed.txt, then changed by what the app's users do.
    static final Map<String, Member> members = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();              // session id -> usr_id
    static final List<Named> categories = new ArrayList<>(), facCats = new ArrayList<>();
    static final Map<String, Content> contents = new LinkedHashMap<>();
    static final List<Voucher> vouchers = new ArrayList<>();
    static final Map<String, List<Page>> pages = new HashMap<>();
    static final Map<String, Facility> facilities = new LinkedHashMap<>();
    static final List<Booking> bookings = new ArrayList<>();
    static final List<Map<String, Object>> contactForms = new ArrayList<>();
    static final Map<String, String> gatewayKeys = new HashMap<>();         // api key -> secret
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();                // uploaded files by URL path
    static String base;
    static byte[] placeholder;
    static int memberSeq, bookingSeq, orderSeq;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Files.exists(Path.of("stubs/server/seed.txt")) ? Path.of("stubs/server") : Path.of(".");
        base = "http://127.0.0.1:" + port;
        placeholder = Files.readAllBytes(dir.resolve("placeholder.png"));
        seed(Files.readAllLines(dir.resolve("seed.txt"), UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ClubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ClubServer listening on " + base + "/ (" + members.size() + " members, " + facilities.size() + " facilities)");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // a form posted in the body (the app sends passwords there) adds to the query's fields
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
                q.putAll(query(new String(body, UTF_8)));
            synchronized (ClubServer.class) {
                r = route(path, q, body, ex.getRequestHeaders());
            }
        } catch (RuntimeException e) {
            r = new Reply(400, "text/plain; charset=utf-8", ("Bad request: " + e).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Reply route(String path, Map<String, String> q, byte[] body, Headers headers) throws Exception {
        if (path.startsWith("/api/private/") && path.endsWith(".php")) {
            Object r = api(path.substring("/api/private/".length(), path.length() - 4), q, body, headers);
            if (r instanceof Reply reply) return reply;
            if (r != null) return Reply.json(200, r);
        } else if (path.equals("/gateway")) {
            return gateway(headers, body);
        } else if (path.startsWith("/pages/")) {
            Reply r = page(path);
            if (r != null) return r;
        } else if (files.containsKey(path)) {
            return new Reply(200, "image/jpeg", files.get(path));
        } else if (path.startsWith("/images/") || path.startsWith("/admin/images/") || path.startsWith("/vouchers/")) {
            return new Reply(200, "image/png", placeholder);
        }
        return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
    }

    // ---- the app's calls: private/<name>.php ----

    static Object api(String name, Map<String, String> q, byte[] body, Headers headers) {
        switch (name) {
            case "login": return login(q);
            case "register": return register(q);
            case "forget_password": return forgetPassword(q);
            case "retrieve_main": return retrieveMain();
            case "retrieve_content": return retrieveContent(q.getOrDefault("id", ""));
            case "retrieve_amenities_page": return Map.of("amenities_list", pageList("amenities"));
            case "retrieve_byelaw_page": return Map.of("byelaw_list", pageList("byelaws"));
            case "submit_contact_us": return Map.of("contactus", List.of(outcome(() -> contactUs(q))));
            case "voucher_view": return voucherView(q.getOrDefault("u", ""), q.getOrDefault("vid", ""));
        }
        if (!PRIVATE.contains(name)) return null;
        Member me = members.get(q.getOrDefault("u", ""));
        if (me == null || !me.id.equals(sessions.get(q.getOrDefault("s", ""))))
            return m("session", status("NO", "Session expired. Please log in again"));
        Map<String, Object> r = m("session", status("YES", ""));
        Facility f = facilities.get(q.getOrDefault("id", ""));
        switch (name) {
            case "profile" -> r.put("profile", List.of(profile(me)));
            case "profile_update" -> r.put("profile_update", List.of(outcome(() -> updateProfile(me, q))));
            case "upload_image" -> r.put("photo", List.of(upload(me, body, headers.getFirst("Content-Type"))));
            case "voucher_listing" -> r.put("vouchers", voucherList(me, q.getOrDefault("status", "NEW")));
            case "retrieve_fac_cats" -> r.put("facilities", facCats.stream().map(c -> m("id", c.id(), "name", c.name())).toList());
            case "retrieve_facility_list" -> r.put("facilities", facilities.values().stream().filter(x -> x.cat.equals(q.get("id")))
                    .map(x -> m("code", x.code, "name", x.name, "cover_photo", x.cover, "start_day", x.startDay, "end_day", x.endDay)).toList());
            case "retrieve_facility" -> r.put("facility", f == null ? List.of() : List.of(facility(f)));
            case "retrieve_time_slot_availability" -> r.put("time_slot", f == null ? List.of() : timeSlots(f, LocalDate.parse(q.get("date"))));
            case "get_court" -> r.put("session_available", courts(f, q, false));
            case "retrieve_court_availability" -> r.put("available_sub_facs", courts(f, q, true));
            case "final_reservation" -> r.put("reservation", List.of(outcome(() -> book(me, q, false))));
            case "submit_enquiry" -> r.put("reservation", List.of(outcome(() -> book(me, q, true))));
            case "retrieve_reservation" -> r.put("reservation", reservations(me));
            case "cancel_reservation" -> r.put("cancellation", List.of(outcome(() -> cancel(me, q.getOrDefault("rid", "")))));
        }
        return r;
    }

    /** Runs one action; a refusal becomes {"id":"","status":"NO","message":...}. */
    static Map<String, Object> outcome(Supplier<Map<String, Object>> action) {
        try {
            return action.get();
        } catch (Refuse e) {
            return m("id", "", "status", "NO", "message", e.getMessage());
        } catch (DateTimeException | NullPointerException e) {
            return m("id", "", "status", "NO", "message", "Invalid date or time");
        }
    }

    static List<Object> status(String status, String message) {
        return List.of(m("status", status, "message", message));
    }

    static Map<String, Object> login(Map<String, String> q) {
        Member me = byUsername(b64(q.get("u")));
        String message = "Invalid username or password", session = "";
        if (me != null && me.md5.equals(q.getOrDefault("p", ""))) {
            message = me.status.equals("Active") ? "Active" : "Account " + me.status.toLowerCase() + ". Please contact the club office.";
        }
        if (message.equals("Active")) {
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, me.id);
            me.token = q.getOrDefault("ft", "");
        }
        return m("login", List.of(m("status", session.isEmpty() ? "NO" : "YES", "message", message,
                "usr_id", session.isEmpty() ? "" : me.id, "session", session)));
    }

    static Map<String, Object> register(Map<String, String> q) {
        String username = b64(q.get("u")).trim(), md5 = q.getOrDefault("p", "");
        String message = username.isEmpty() || md5.isEmpty() ? "Username and password are required"
                : byUsername(username) != null ? "Username already taken" : "";
        String id = "";
        if (message.isEmpty()) {
            Member n = new Member();
            n.id = id = String.valueOf(++memberSeq);
            n.username = username;
            n.md5 = md5;
            n.memberId = String.format("SC%04d", memberSeq);
            n.fullName = n.email = n.gender = n.nation = n.mobile = n.dob = "";
            n.status = "Active";
            n.since = LocalDate.now().toString();
            n.outstanding = "0.00";
            members.put(n.id, n);
            message = "Registration successful";
        }
        return m("register", List.of(m("status", id.isEmpty() ? "NO" : "YES", "message", message, "usr_id", id)));
    }

    static Map<String, Object> forgetPassword(Map<String, String> q) {
        String email = q.getOrDefault("e", "").trim(), memberId = q.getOrDefault("m", "").trim();
        Member me = members.values().stream().filter(x -> !email.isEmpty() && x.email.equalsIgnoreCase(email)
                && x.memberId.equalsIgnoreCase(memberId)).findFirst().orElse(null);
        if (me == null) return m("forgot_password", m("status", "NO", "message", "The email and member ID do not match our records."));
        String password = UUID.randomUUID().toString().substring(0, 8);
        me.md5 = md5(password);
        System.out.println("[mail to " + me.email + "] Your temporary password for " + me.username + " is " + password);
        return m("forgot_password", m("status", "YES", "message", "A temporary password has been sent to " + me.email + "."));
    }

    static Map<String, Object> profile(Member me) {
        boolean owes = Double.parseDouble(me.outstanding) > 0;
        return m("id", me.id, "member_id", me.memberId, "username", me.username, "full_name", me.fullName, "email", me.email,
                "gender", me.gender, "nation", me.nation, "mobile_num", me.mobile, "dob", me.dob, "status", me.status,
                "member_since", me.since, "cover_photo", me.photo, "outstanding_final", me.outstanding,
                "outstanding_date", LocalDate.now().withDayOfMonth(1).minusDays(1).toString(),
                "outstanding_link", owes ? base + "/pages/statement/" + me.id + ".html" : "");
    }

    static Map<String, Object> updateProfile(Member me, Map<String, String> q) {
        String username = q.getOrDefault("uname", "").trim(), photo = q.getOrDefault("pht", "");
        Member other = username.isEmpty() ? null : byUsername(username);
        if (other != null && other != me) throw new Refuse("Username already taken. ");
        if (!photo.isEmpty() && !files.containsKey("/photos/" + photo)) throw new Refuse("Photo not found. ");
        if (!username.isEmpty()) me.username = username;
        if (!photo.isEmpty()) me.photo = photo;
        if (!q.getOrDefault("pass", "").isEmpty()) me.md5 = q.get("pass");
        if (!q.getOrDefault("eml", "").isEmpty()) me.email = b64(q.get("eml"));
        if (!q.getOrDefault("phn", "").isEmpty()) me.mobile = q.get("phn");
        if (!q.getOrDefault("fname", "").isEmpty()) me.fullName = q.get("fname");
        return m("status", "YES", "message", "Profile updated. ");
    }

    /** Takes the file part of PostData's multipart body and keeps it under /photos/. */
    static Map<String, Object> upload(Member me, byte[] body, String contentType) {
        String boundary = "--" + String.valueOf(contentType).replaceAll(".*boundary=", "").replace("\"", "").trim();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("filename=")) continue;
            String data = part.substring(end + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            if (data.isEmpty()) break;
            String key = me.id + "_" + System.currentTimeMillis() + ".jpg";
            files.put("/photos/" + key, data.getBytes(ISO_8859_1));
            return m("status", "SENT", "img_key", key);
        }
        return m("status", "FAILED", "img_key", "");
    }

    static Map<String, Object> retrieveMain() {
        Map<String, Object> sections = new LinkedHashMap<>();
        for (Named c : categories)
            sections.put(c.name(), contents.values().stream().filter(x -> x.cat.equals(c.id())).map(ClubServer::item).toList());
        return m("category", categories.stream().map(c -> m("id", c.id(), "name", c.name())).toList(), "content", List.of(sections));
    }

    static Map<String, Object> item(Content c) {
        return m("id", c.id, "title", c.title, "content", c.text, "date", c.date.toString(), "author", c.author, "cover_photo", c.cover);
    }

    static Map<String, Object> retrieveContent(String id) {
        Content c = contents.get(id);
        if (c == null) return m("content", List.of(), "sub_photo", List.of());
        Map<String, Object> r = item(c);
        for (int i = 0; i < 5; i++) r.put("url_" + (i + 1), i < c.links.size() ? c.links.get(i) : "");
        return m("content", List.of(r), "sub_photo", c.photos.stream().map(p -> m("photo_url", p)).toList());
    }

    static List<Object> pageList(String kind) {
        return pages.getOrDefault(kind, List.of()).stream()
                .map(p -> (Object) m("id", p.id(), "title", p.title(), "page_url", base + "/pages/" + kind + "/" + p.id() + ".html")).toList();
    }

    static Map<String, Object> contactUs(Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim(), phone = q.getOrDefault("num", "").trim();
        if (name.isEmpty() || phone.isEmpty()) throw new Refuse("Please fill in your name and contact number.");
        contactForms.add(m("name", name, "member_id", q.getOrDefault("mid", ""), "email", b64(q.get("email")), "phone", phone,
                "message", q.getOrDefault("msg", ""), "received", LocalDateTime.now().format(DT)));
        System.out.println("[contact form " + contactForms.size() + "] " + json(contactForms.get(contactForms.size() - 1)));
        return m("status", "YES", "message", "Thank you, " + name + ". Your enquiry (ref. C" + contactForms.size() + ") has been received.");
    }

    // ---- vouchers ----

    static String voucherState(Voucher v) {
        return v.redeemedAt != null ? "USED" : v.validUntil.isBefore(LocalDateTime.now()) ? "EXPIRED" : "NEW";
    }

    /** NEW: unused and still valid; USED: redeemed or expired. */
    static List<Object> voucherList(Member me, String status) {
        return vouchers.stream().filter(v -> v.owner.equals(me.id) && voucherState(v).equals("NEW") != status.equals("USED"))
                .sorted(Comparator.comparing((Voucher v) -> v.validUntil))
                .map(v -> (Object) m("id", v.id, "title", v.title, "description", v.desc, "image_url", v.image,
                        "valid_date", v.validUntil.toLocalDate().toString(), "valid_time", v.validUntil.toLocalTime().format(HMS),
                        "redemption_status", voucherState(v), "redemption_date", v.redeemedAt == null ? "" : v.redeemedAt.format(DT),
                        "redemption_by", v.redeemedBy)).toList();
    }

    static Reply voucherView(String usrId, String vid) {
        Voucher v = vouchers.stream().filter(x -> x.id.equals(vid) && x.owner.equals(usrId)).findFirst().orElse(null);
        if (v == null) return html(404, "Voucher", "<p>Voucher not found.</p>");
        Member me = members.get(usrId);
        String used = v.redeemedAt == null ? "" : "<p>Redeemed " + v.redeemedAt.format(DT) + " by " + esc(v.redeemedBy) + "</p>";
        return html(200, v.title, "<img src=\"/vouchers/" + esc(v.image) + "\" width=\"200\"><p>" + esc(v.desc) + "</p>"
                + "<p>Valid until " + v.validUntil.format(DT) + "</p><p>Status: <b>" + voucherState(v) + "</b></p>" + used
                + "<p>Voucher code: <b>" + me.memberId + "-" + v.id + "</b></p><p>Show this page at the counter to redeem.</p>");
    }

    // ---- facilities and bookings ----

    static Map<String, Object> facility(Facility f) {
        List<Object> open = new ArrayList<>();
        for (Court c : f.courts)
            for (Hours h : c.open) open.add(m("name", c.name, "days", h.days(), "start_time", h.from().format(HMS), "end_time", h.to().format(HMS)));
        return m("code", f.code, "name", f.name, "description", f.desc, "cover_photo", f.cover, "start_day", f.startDay, "end_day", f.endDay,
                "total_booking_duration", String.valueOf(f.maxHours),
                "opening_hours", f.hours.stream().map(h -> m("days", h.days(), "open_time", h.from().format(HMS), "close_time", h.to().format(HMS))).toList(),
                "open_court_info", open);
    }

    static Hours hoursOn(Facility f, LocalDate d) {
        return f.hours.stream().filter(h -> h.on().contains(d.getDayOfWeek())).findFirst().orElse(null);
    }

    /** The courts of a facility; one null "unit" when the facility is booked as a whole. */
    static List<Court> units(Facility f) {
        return f.courts.isEmpty() ? Collections.singletonList(null) : f.courts;
    }

    static boolean active(Booking b) {
        return b.status.equals("CONFIRMED") || b.status.equals("PENDING");
    }

    /** Why a court (or the whole facility when c is null) can't be had from..to on d; null when it is free. */
    static Busy busy(Facility f, Court c, LocalDate d, LocalTime from, LocalTime to) {
        Hours h = hoursOn(f, d);
        if (h == null || from.isBefore(h.from()) || to.isAfter(h.to()))
            return new Busy("Closed", h == null ? "Closed on " + d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                    : "Opening hours are " + h.from().format(HM) + " - " + h.to().format(HM));
        String code = c == null ? "" : c.code;
        for (Booking b : bookings)
            if (active(b) && b.fac.equals(f.code) && b.court.equals(code) && b.date.equals(d) && b.from.isBefore(to) && from.isBefore(b.to))
                return new Busy("Reserved", "Reserved " + b.from.format(HM) + " - " + b.to.format(HM));
        if (c != null)
            for (Hours o : c.open)
                if (o.on().contains(d.getDayOfWeek()) && o.from().isBefore(to) && from.isBefore(o.to()))
                    return new Busy("Open Court", "Open court " + o.from().format(HM) + " - " + o.to().format(HM));
        return null;
    }

    /** One entry for the day's opening hours: a key per half hour ("HH:mm:ss") holding the number of free courts. */
    static List<Object> timeSlots(Facility f, LocalDate d) {
        Hours h = hoursOn(f, d);
        if (h == null) return List.of();
        Map<String, Object> e = m("facility_name", f.name, "all_sub_facility_list", f.courts.stream().map(c -> c.code).collect(Collectors.joining(",")),
                "date", d.toString(), "open_time", h.from().format(HMS), "close_time", h.to().format(HMS));
        for (LocalTime t = h.from(); t.isBefore(h.to()); t = t.plusMinutes(30)) {
            LocalTime from = t;
            e.put(t.format(HMS), String.valueOf(units(f).stream().filter(c -> busy(f, c, d, from, from.plusMinutes(30)) == null).count()));
        }
        return List.of(e);
    }

    /** Courts free or taken for date/stime/etime: get_court's shape, or retrieve_court_availability's when old is true. */
    static List<Object> courts(Facility f, Map<String, String> q, boolean old) {
        if (f == null) return List.of();
        LocalDate d = LocalDate.parse(q.get("date"));
        LocalTime from = LocalTime.parse(q.get("stime")), to = endTime(q.get("etime"));
        List<Object> r = new ArrayList<>();
        for (Court c : f.courts) {
            Busy b = busy(f, c, d, from, to);
            String available = b == null ? "YES" : "NO";
            r.add(old ? m("sub_fac_id", c.code, "sub_fac_name", c.name, "available", available, "reason", b == null ? "" : b.reason(), "message", b == null ? "" : b.message())
                    : m("session_id", c.id, "code", c.code, "title", c.name, "type", c.type, "available", available, "reserved", b == null ? "" : b.message()));
        }
        return r;
    }

    /** An end time as the app sends it ("09:59:59" for a slot ending at 10:00) made exclusive. */
    static LocalTime endTime(String s) {
        LocalTime t = LocalTime.parse(s);
        return t.getSecond() > 0 ? t.withSecond(0).plusMinutes(1) : t;
    }

    /** final_reservation (a CONFIRMED court booking) or submit_enquiry (a PENDING request for the whole facility). */
    static Map<String, Object> book(Member me, Map<String, String> q, boolean enquiry) {
        Facility f = facilities.get(q.getOrDefault("fa", ""));
        if (f == null) throw new Refuse("Facility not found");
        LocalDate d = LocalDate.parse(q.get("ds")), today = LocalDate.now();
        LocalTime from = LocalTime.parse(q.get("ts")), to = endTime(q.get("te"));
        if (!from.isBefore(to)) throw new Refuse("The end time must be after the start time");
        if (LocalDateTime.of(d, from).isBefore(LocalDateTime.now())) throw new Refuse("The selected time has passed");
        if (d.isBefore(today.plusDays(Long.parseLong(f.startDay))) || d.isAfter(today.plusDays(Long.parseLong(f.endDay))))
            throw new Refuse(f.name + " takes bookings from " + f.startDay + " to " + f.endDay + " days ahead");
        if (Duration.between(from, to).toMinutes() > f.maxHours * 60L) throw new Refuse(f.name + " can be booked for at most " + f.maxHours + " hours");
        List<Court> free = units(f).stream().filter(x -> busy(f, x, d, from, to) == null).toList();   // may hold the null unit
        Court c = enquiry ? (free.isEmpty() ? units(f).get(0) : free.get(0)) : f.courts.stream().filter(x -> x.code.equals(q.get("sb"))).findFirst().orElse(null);
        if (!enquiry && c == null && !f.courts.isEmpty()) throw new Refuse("Please select a court");
        Busy b = busy(f, c, d, from, to);
        if (b != null) throw new Refuse((c == null ? f.name : c.name) + " is not available: " + b.message());
        Booking n = new Booking();
        n.id = String.valueOf(++bookingSeq);
        n.owner = me.id;
        n.fac = f.code;
        n.court = c == null ? "" : c.code;
        n.date = d;
        n.from = from;
        n.to = to;
        n.pax = q.getOrDefault("px", "");
        n.remark = q.getOrDefault("rm", "");
        n.status = enquiry ? "PENDING" : "CONFIRMED";
        bookings.add(n);
        String what = (c == null ? f.name : f.name + ", " + c.name) + " on " + d + " " + from.format(HM) + " - " + to.format(HM);
        return m("id", n.id, "status", "YES", "message", enquiry ? "Your enquiry for " + what + " has been sent. The club will contact you to confirm."
                : "Your reservation for " + what + " is confirmed.");
    }

    /** The member's reservations that have not ended: active ones first, each group by start. */
    static List<Object> reservations(Member me) {
        LocalDateTime now = LocalDateTime.now();
        return bookings.stream().filter(b -> b.owner.equals(me.id) && LocalDateTime.of(b.date, b.to).isAfter(now))
                .sorted(Comparator.comparing((Booking b) -> !active(b)).thenComparing(b -> b.date).thenComparing(b -> b.from))
                .map(b -> {
                    Facility f = facilities.get(b.fac);
                    String court = f.courts.stream().filter(c -> c.code.equals(b.court)).map(c -> c.name).findFirst().orElse("");
                    return (Object) m("id", b.id, "facility_name", f.name, "facility_id", f.code, "sub_facility_code", b.court,
                            "sub_facility_name", court, "date_start", b.date.toString(), "time_start", b.from.format(HMS),
                            "date_end", b.date.toString(), "time_end", b.to.minusSeconds(1).format(HMS), "pax", b.pax,
                            "remark", b.remark, "facility_img_url", f.cover, "status", b.status);
                }).toList();
    }

    static Map<String, Object> cancel(Member me, String rid) {
        Booking b = bookings.stream().filter(x -> x.id.equals(rid) && x.owner.equals(me.id)).findFirst().orElse(null);
        if (b == null) throw new Refuse("Reservation not found");
        if (!active(b)) throw new Refuse("This reservation is already cancelled");
        if (!LocalDateTime.of(b.date, b.from).isAfter(LocalDateTime.now())) throw new Refuse("A reservation that has started can't be cancelled");
        b.status = "CANCELLED";
        return m("status", "YES", "message", "Reservation cancelled");
    }

    // ---- pages served as HTML ----

    static Reply page(String path) {
        String[] p = path.split("/");   // "", "pages", kind, "<id>.html"
        if (p.length != 4 || !p[3].endsWith(".html")) return null;
        String id = p[3].substring(0, p[3].length() - 5);
        if (p[2].equals("statement")) {
            Member me = members.get(id);
            return me == null ? null : html(200, "Statement of Account", "<p>" + esc(me.fullName) + " (" + me.memberId + ")</p><p>Statement date: "
                    + LocalDate.now().withDayOfMonth(1).minusDays(1) + "</p><p>Outstanding balance: <b>RM" + me.outstanding + "</b></p>");
        }
        return pages.getOrDefault(p[2], List.of()).stream().filter(x -> x.id().equals(id)).findFirst()
                .map(x -> html(200, x.title(), x.body())).orElse(null);
    }

    static Reply html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- payment gateway (SPay): POST /gateway {"component":"order","action":...,"param":{...}} ----

    static Reply gateway(Headers h, byte[] body) throws Exception {
        String apiKey = String.valueOf(h.getFirst("X-API-KEY")), secret = gatewayKeys.get(apiKey), auth = h.getFirst("Authorization");
        if (secret == null || auth == null || !secret.equals(decrypt(auth, apiKey, secret)))
            return Reply.json(401, m("code", "unauthorized", "message", "Invalid API key or authorization"));
        Map<?, ?> req = (Map<?, ?>) new Parser(new String(body, UTF_8)).value();
        Map<?, ?> p = req.get("param") instanceof Map<?, ?> map ? map : Map.of();
        if (!"order".equals(req.get("component"))) return Reply.json(400, m("code", "invalid_component", "message", "Unknown component"));
        if ("add".equals(req.get("action"))) {
            String amount = String.valueOf(p.get("pay_amount"));
            if (!amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) <= 0)
                return Reply.json(400, m("code", "invalid_amount", "message", "pay_amount must be a positive number"));
            Order o = new Order();
            o.id = String.valueOf(++orderSeq);
            o.no = p.get("order_no") == null || String.valueOf(p.get("order_no")).isEmpty() ? "ORD" + (100000 + orderSeq) : String.valueOf(p.get("order_no"));
            o.merUid = String.valueOf(p.get("mer_uid"));
            o.amount = amount;
            o.desc = String.valueOf(p.get("description"));
            o.status = "pending";
            orders.put(o.id, o);
            String enc = encrypt(json(m("order_id", o.id, "order_no", o.no, "mer_uid", o.merUid, "pay_amount", o.amount, "description", o.desc)), apiKey, secret);
            return Reply.json(200, m("code", "success", "result", m("order_id", o.id, "order_no", o.no, "enc_data", enc)));
        }
        if ("sarawakpay_decrypt".equals(req.get("action"))) {
            // No wallet can pay here, so the member's pending orders end unpaid.
            orders.values().stream().filter(o -> o.merUid.equals(String.valueOf(p.get("mer_uid"))) && o.status.equals("pending")).forEach(o -> o.status = "failed");
            return Reply.json(200, m("code", "payment_failed", "message", "The payment was not completed"));
        }
        return Reply.json(400, m("code", "invalid_action", "message", "Unknown action"));
    }

    /** Crypto.java's scheme: AES/CBC/PKCS5Padding, key = api key + secret cut or 0-padded to 16, Base64(IV + cipher text). */
    static SecretKeySpec key(String apiKey, String secret) {
        StringBuilder k = new StringBuilder(apiKey + secret);
        while (k.length() < 16) k.append('0');
        return new SecretKeySpec(k.substring(0, 16).getBytes(UTF_8), "AES");
    }

    static String encrypt(String text, String apiKey, String secret) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(apiKey, secret));
        byte[] ct = c.doFinal(text.getBytes(UTF_8)), all = Arrays.copyOf(c.getIV(), 16 + ct.length);
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String decrypt(String data, String apiKey, String secret) {
        try {
            byte[] b = Base64.getDecoder().decode(data.trim());
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key(apiKey, secret), new IvParameterSpec(b, 0, 16));
            return new String(c.doFinal(b, 16, b.length - 16), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- seed ----

    static void seed(List<String> lines) {
        LocalDate today = LocalDate.now();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "member" -> {
                    Member n = new Member();
                    n.id = f[1]; n.username = f[2]; n.md5 = f[3]; n.memberId = f[4]; n.fullName = f[5]; n.email = f[6]; n.gender = f[7];
                    n.nation = f[8]; n.mobile = f[9]; n.dob = f[10]; n.status = f[11]; n.since = f[12]; n.outstanding = f[13];
                    members.put(n.id, n);
                    memberSeq = Math.max(memberSeq, Integer.parseInt(n.id));
                }
                case "category" -> categories.add(new Named(f[1], f[2]));
                case "content" -> {
                    Content c = new Content();
                    c.id = f[1]; c.cat = f[2]; c.date = today.plusDays(Long.parseLong(f[3])); c.author = f[4]; c.cover = f[5]; c.title = f[6]; c.text = f[7];
                    for (String l : f[8].split(",")) if (!l.isBlank()) c.links.add(l.startsWith("/") ? base + l : l);
                    contents.put(c.id, c);
                }
                case "photo" -> contents.get(f[1]).photos.add(f[2]);
                case "voucher" -> {
                    Voucher v = new Voucher();
                    v.id = f[1]; v.owner = f[2]; v.title = f[3]; v.desc = f[4]; v.image = f[5]; v.redeemedBy = f[10];
                    v.validUntil = LocalDateTime.of(today.plusDays(Long.parseLong(f[6])), LocalTime.parse(f[7]));
                    v.redeemedAt = f[8].isEmpty() ? null : LocalDateTime.of(today.plusDays(Long.parseLong(f[8])), LocalTime.parse(f[9]));
                    vouchers.add(v);
                }
                case "page" -> pages.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Page(f[2], f[3], f[4]));
                case "faccat" -> facCats.add(new Named(f[1], f[2]));
                case "facility" -> {
                    Facility x = new Facility();
                    x.code = f[1]; x.cat = f[2]; x.name = f[3]; x.cover = f[4]; x.startDay = f[5]; x.endDay = f[6]; x.maxHours = Integer.parseInt(f[7]); x.desc = f[8];
                    facilities.put(x.code, x);
                }
                case "hours" -> facilities.get(f[1]).hours.add(hours(f[2], f[3], f[4]));
                case "court" -> {
                    Court c = new Court();
                    c.id = f[1]; c.code = f[3]; c.name = f[4]; c.type = f[5];
                    facilities.get(f[2]).courts.add(c);
                }
                case "opencourt" -> facilities.get(f[1]).courts.stream().filter(c -> c.code.equals(f[2])).findFirst().orElseThrow()
                        .open.add(hours(f[3], f[4], f[5]));
                case "booking" -> {
                    Booking b = new Booking();
                    b.id = f[1]; b.owner = f[2]; b.fac = f[3]; b.court = f[4]; b.date = today.plusDays(Long.parseLong(f[5]));
                    b.from = LocalTime.parse(f[6]); b.to = LocalTime.parse(f[7]); b.pax = f[8]; b.remark = f[9]; b.status = f[10];
                    bookings.add(b);
                    bookingSeq = Math.max(bookingSeq, Integer.parseInt(b.id));
                }
                case "gateway" -> gatewayKeys.put(f[1], f[2]);
                default -> throw new IllegalArgumentException("seed.txt: unknown record " + f[0]);
            }
        }
    }

    /** Days as "Mon-Fri", "Sat,Sun" or "Daily". */
    static Hours hours(String days, String from, String to) {
        Set<DayOfWeek> on = EnumSet.noneOf(DayOfWeek.class);
        for (String part : (days.equals("Daily") ? "Mon-Sun" : days).split(",")) {
            String[] range = part.split("-");
            for (int i = day(range[0]).ordinal(); i <= day(range[range.length - 1]).ordinal(); i++) on.add(DayOfWeek.values()[i]);
        }
        return new Hours(days, on, LocalTime.parse(from), LocalTime.parse(to));
    }

    static DayOfWeek day(String s) {
        return Arrays.stream(DayOfWeek.values()).filter(d -> d.name().startsWith(s.trim().toUpperCase())).findFirst().orElseThrow();
    }

    // ---- small helpers: query, Base64, md5, JSON ----

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The app's Base64 (android.util.Base64 NO_PADDING, with a trailing newline); "" when it isn't Base64. */
    static String b64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s.replaceAll("\\s", "")), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Member byUsername(String username) {
        return members.values().stream().filter(x -> x.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> map)
            return map.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> list) return list.stream().map(ClubServer::json).collect(Collectors.joining(",", "[", "]"));
        if (o == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Reads the gateway's JSON body: objects, arrays and strings; other values are kept as their text. */
    static class Parser {
        final String s;
        int i;

        Parser(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> obj = new LinkedHashMap<>();
                List<Object> arr = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) { i++; return c == '{' ? obj : arr; }
                do {
                    if (c == '{') { String k = (String) value(); ws(); i++; obj.put(k, value()); } else arr.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? obj : arr;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return t.equals("null") ? null : t;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
