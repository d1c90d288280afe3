// Stand-in for the servers the app talks to and that cannot be reached here: the app's own backend
// (demo.taxiapp.example and its other names), Google's place autocomplete/details web service
// (maps.googleapis.com) and Stripe's card-token endpoint (api.stripe.com, plus m/q.stripe.com).
// Written from the app's callers. Everything is kept in memory; no payment is made anywhere.
// Start from the project root: java stubs/server/StandInServer.java [keystore.p12] [port] [places.json]
// (or -Dstandin.keystore=, -Dstandin.port=, -Dstandin.places=). Key store password "standin".
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

/**
 * Serves over HTTPS on one loopback port, using a PKCS12 key store. It imitates the app's backend
 * routes, the Places autocomplete and details web service, and Stripe's card-token endpoint,
 * choosing among them by Host header and path. All state lives in static in-memory collections,
 * and each parsed request is routed under one class-wide lock. A ride moves one step along FLOW
 * each time its owner polls request/check. Card fares, and wallet fares the balance cannot cover,
 * become pending dues instead of charges.
 */
public class StandInServer {
    static final Set<String> BACKEND = Set.of("demo.taxiapp.example", "demo.rides.example", "demo.taxiservice.example",
            "demo.cabservice.example", "demo.rideapp.example", "api.rides.example", "api.rideapp.example");
    static final String MEDIA = "https://demo.taxiapp.example/storage/";
    static final SecureRandom RND = new SecureRandom();
    static final String PUBLISHABLE_KEY = "pk_test_" + randomId(24);
    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
    static final List<String> FLOW = List.of("SEARCHING", "STARTED", "ARRIVED", "PICKEDUP", "DROPPED", "COMPLETED");

    static final Map<String, User> usersByEmail = new LinkedHashMap<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final List<Ride> rides = new ArrayList<>();
    static List<Map<String, Object>> places = List.of();
    static int nextId = 1;

    // ---------------------------------------------------------------- model

    static class User {
        int id; String firstName, lastName, email, mobile, dialCode, password, gender, referralCode;
        BigDecimal wallet = BigDecimal.ZERO.setScale(2);
        double lat, lng;
        final List<Map<String, Object>> cards = new ArrayList<>(), tickets = new ArrayList<>(), favourites = new ArrayList<>(),
                contacts = new ArrayList<>(), notifications = new ArrayList<>();
        final Set<String> appliedPromos = new LinkedHashSet<>(), usedPromos = new HashSet<>();
        final List<Ride> dues = new ArrayList<>();

        void notify(String title, String description) {
            notifications.add(0, obj("id", nextId++, "title", title, "description", description, "created_at", now()));
        }
    }

    record Service(int id, String name, int fareBase, int baseDist, double perKm, double minFare, int waiting, int seats,
                   int speedKmh, String description) {}

    static final List<Service> SERVICES = List.of(
            new Service(1, "Mini", 3, 2, 1.10, 5, 2, 4, 28, "Compact cars for everyday rides"),
            new Service(2, "Sedan", 4, 2, 1.50, 7, 3, 4, 30, "Comfortable sedans with extra boot space"),
            new Service(3, "SUV", 6, 2, 2.10, 10, 4, 6, 30, "Room for six and their luggage"),
            new Service(4, "Luxury", 10, 3, 3.20, 18, 6, 4, 32, "Premium cars with professional chauffeurs"));

    record Promo(int id, String code, BigDecimal discount, String type, LocalDate startingAt, LocalDate expiration, String description) {}

    static final List<Promo> PROMOS = List.of(
            new Promo(1, "WELCOME10", new BigDecimal("10"), "percent", LocalDate.now().minusDays(30), LocalDate.now().plusDays(90), "10% off your ride"),
            new Promo(2, "FLAT5", new BigDecimal("5.00"), "amount", LocalDate.now().minusDays(10), LocalDate.now().plusDays(30), "$5 off any ride"),
            new Promo(3, "RIDE20", new BigDecimal("20"), "percent", LocalDate.now().minusDays(5), LocalDate.now().plusDays(14), "20% off this fortnight"),
            new Promo(4, "SUMMER15", new BigDecimal("15"), "percent", LocalDate.now().minusDays(120), LocalDate.now().minusDays(20), "15% off summer rides"));
    static final Map<String, Integer> promoUses = new HashMap<>();

    static class Ride {
        int id; String bookingId, otp; User user; Service service;
        double sLat, sLng, dLat, dLng, distance; String sAddress, dAddress, paymentMode, cardId, promo, cancelReason;
        BigDecimal fare, discount = BigDecimal.ZERO.setScale(2), due;
        String status, createdAt, scheduleAt, finishedAt; boolean cleared;
        final Map<String, Object> options = new LinkedHashMap<>();

        Map<String, Object> json() {
            Map<String, Object> m = obj("id", id, "booking_id", bookingId, "status", status, "s_address", sAddress,
                    "d_address", dAddress, "s_latitude", sLat, "s_longitude", sLng, "d_latitude", dLat, "d_longitude", dLng,
                    "distance", round(distance), "otp", otp, "payment_mode", paymentMode, "card_id", cardId,
                    "promocode", promo, "discount", discount, "estimated_fare", fare, "name", service.name,
                    "created_at", createdAt, "schedule_at", scheduleAt, "finished_at", finishedAt,
                    "cancel_reason", cancelReason, "currency", "$");
            m.putAll(options);
            return m;
        }
    }

    // ---------------------------------------------------------------- plumbing

    static class Fail extends RuntimeException {
        final int code; final Object body;
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    record Reply(int code, Object body, String type) {
        static Reply ok(Object body) { return new Reply(200, body, "application/json"); }
    }

    record Req(String method, String host, String path, Map<String, String> query, Map<String, Object> body, Headers headers) {
        String s(String k) {
            Object v = body.containsKey(k) ? body.get(k) : query.get(k);
            return v == null ? "" : String.valueOf(v).trim();
        }
        String required(String k, String label) {
            String v = s(k);
            if (v.isEmpty() || v.equals("null")) throw invalid(k, "The " + label + " field is required.");
            return v;
        }
        double num(String k, String label) {
            try { return Double.parseDouble(required(k, label)); }
            catch (NumberFormatException e) { throw invalid(k, "The " + label + " must be a number."); }
        }
    }

    static Fail invalid(String field, String message) {
        return new Fail(422, obj("message", "The given data was invalid.", "errors", obj(field, List.of(message))));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String now() { return LocalDateTime.now().format(SQL); }
    static BigDecimal money(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP); }
    static BigDecimal round(double v) { return money(v); }

    static String randomId(int n) {
        String a = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(RND.nextInt(a.length())));
        return b.toString();
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        String ks = System.getProperty("standin.keystore", args.length > 0 ? args[0] : "stubs/standin.p12");
        int port = Integer.parseInt(System.getProperty("standin.port", args.length > 1 ? args[1] : "443"));
        String placesFile = System.getProperty("standin.places", args.length > 2 ? args[2] : "stubs/server/places.json");
        places = castList(Json.parse(Files.readString(Path.of(placesFile))));

        char[] pw = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in server ready");
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req req = new Req(ex.getRequestMethod().toUpperCase(), host, path, decodeForm(ex.getRequestURI().getRawQuery()),
                    parseBody(raw), ex.getRequestHeaders());
            synchronized (StandInServer.class) { reply = route(req); }
        } catch (Fail f) {
            reply = new Reply(f.code, f.body, "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, obj("message", "Server error: " + e), "application/json");
        }
        byte[] out = reply.body instanceof byte[] b ? b : Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.err.println(ex.getRequestMethod() + " " + host + " " + path + " " + reply.code);
    }

    static Map<String, Object> parseBody(String raw) {
        String t = raw.trim();
        if (t.isEmpty()) return new HashMap<>();
        if (t.startsWith("{")) return castMap(Json.parse(t));
        return new HashMap<>(decodeForm(t));
    }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Reply route(Req r) {
        if (BACKEND.contains(r.host)) {
            if (r.path.startsWith("/storage/")) return image(r.path);
            if (r.path.startsWith("/api/user/")) return backend(r, r.path.substring("/api/user/".length()).replaceAll("/+$", ""));
        } else if (r.host.equals("maps.googleapis.com")) {
            if (r.path.equals("/maps/api/place/autocomplete/json")) return autocomplete(r);
            if (r.path.equals("/maps/api/place/details/json")) return placeDetails(r);
        } else if (r.host.equals("api.stripe.com")) {
            if (r.path.equals("/v1/tokens") && r.method.equals("POST")) return stripeToken(r);
        } else if (r.host.equals("m.stripe.com") || r.host.equals("q.stripe.com")) {
            return Reply.ok(obj());
        }
        throw new Fail(404, obj("message", "Not found: " + r.host + r.path));
    }

    // ---------------------------------------------------------------- backend

    static Reply backend(Req r, String p) {
        String m = r.method;
        switch (m + " " + p) {
            case "POST signup": return signup(r);
            case "POST signin": return signin(r);
            case "GET stripekey": return Reply.ok(obj("publishable_key", PUBLISHABLE_KEY));
        }
        User u = auth(r);
        switch (m + " " + p) {
            case "GET details": return Reply.ok(details(u));
            case "GET logout":
                tokens.values().removeIf(x -> x == u);
                return Reply.ok(obj("message", "Logged out successfully"));
            case "GET card": return Reply.ok(u.cards);
            case "POST card": return addCard(u, r.required("stripe_token", "stripe token"), r.s("card_id"), r.s("last4"), r.s("brand"), true);
            case "POST card/destory": {
                String id = r.required("card_id", "card id");
                Map<String, Object> card = findCard(u, id);
                u.cards.remove(card);
                if (!u.cards.isEmpty() && u.cards.stream().noneMatch(c -> Integer.valueOf(1).equals(c.get("is_default"))))
                    u.cards.get(0).put("is_default", 1);
                u.notify("Card removed", "Your " + card.get("brand") + " card ending " + card.get("last_four") + " was removed.");
                return Reply.ok(obj("message", "Card deleted"));
            }
            case "GET payment_mode":
                return Reply.ok(obj("cash", "1", "card", "1", "wallet", u.wallet.signum() > 0 ? "1" : "0",
                        "cards", u.cards.size(), "wallet_balance", u.wallet.toPlainString()));
            case "GET promocode/list": return Reply.ok(obj("promocode", PROMOS.stream().map(pr -> promoJson(u, pr)).toList()));
            case "POST promocode/add": return addPromo(u, r.required("promocode", "promocode"));
            case "GET services": return services(r);
            case "POST send/request": return sendRequest(u, r);
            case "GET request/check": {
                List<Object> data = new ArrayList<>();
                for (Ride ride : currentRides(u)) { data.add(ride.json()); advance(ride); }
                return Reply.ok(obj("data", data, "cash", 1, "card", 1, "currency", "$"));
            }
            case "GET request/clear": {
                Ride ride = findRide(u, r.required("request_id", "request id"));
                if (FLOW.indexOf(ride.status) >= 0 && !ride.status.equals("COMPLETED"))
                    throw invalid("request_id", "The ride is still in progress.");
                ride.cleared = true;
                return Reply.ok(currentRides(u).stream().map(Ride::json).toList());
            }
            case "POST cancel/request": return cancel(u, r);
            case "GET trips": {
                List<Object> out = new ArrayList<>();
                for (int i = rides.size() - 1; i >= 0; i--) if (rides.get(i).user == u) out.add(rides.get(i).json());
                return Reply.ok(out);
            }
            case "GET user-care": return Reply.ok(obj("message", u.tickets));
            case "POST user-care": {
                String text = r.required("enquiry", "enquiry");
                String ticketId = "TKT" + (1000 + nextId++);
                u.tickets.add(0, obj("id", nextId++, "ticket_id", ticketId, "enquiry", text, "enquire_type", r.s("enquire_type"), "status", "0",
                        "created_at", LocalDateTime.now(ZoneOffset.UTC).format(ISO)));
                u.notify("Support ticket opened", "Ticket " + ticketId + " was opened.");
                return Reply.ok(obj("message", "Your enquiry has been received. Ticket " + ticketId + " is open.", "ticket_id", ticketId));
            }
            case "GET get_pendingdue": {
                if (u.dues.isEmpty()) return Reply.ok(obj("message", "0"));
                Ride first = u.dues.get(0);
                return Reply.ok(obj("message", String.valueOf(u.dues.size()), "due_pending", totalDue(u).toPlainString(),
                        "data", obj("status", first.status, "booking_id", first.bookingId, "created_at", first.createdAt,
                                "s_address", first.sAddress, "d_address", first.dAddress, "amount", first.due.toPlainString())));
            }
            case "POST pay_pendingdue": {
                Map<String, Object> card = findCard(u, r.required("card_id", "card id"));
                if (u.dues.isEmpty()) throw invalid("card_id", "There is no pending due to pay.");
                BigDecimal total = totalDue(u);
                u.dues.clear();
                u.notify("Pending due paid", "$" + total + " paid with the card ending " + card.get("last_four") + ".");
                return Reply.ok(obj("message", "Your pending due of $" + total + " has been paid with the card ending " + card.get("last_four") + "."));
            }
            case "GET emergency-contacts": return Reply.ok(u.contacts);
            case "POST emergency-contacts": {
                String name = r.required("name", "name"), mobile = r.required("mobile", "mobile");
                if (!mobile.matches("\\+?[0-9 ()-]{5,20}")) throw invalid("mobile", "The mobile format is invalid.");
                u.contacts.add(obj("id", nextId++, "name", name, "mobile", mobile));
                u.notify("Emergency contact added", name + " was added to your emergency contacts.");
                return Reply.ok(obj("message", "Contact added"));
            }
            case "GET location": return Reply.ok(u.favourites);
            case "POST location": {
                String address = r.required("address", "address");
                double lat = r.num("latitude", "latitude"), lng = r.num("longitude", "longitude");
                String type = r.s("type").isEmpty() ? "favourite" : r.s("type");
                u.favourites.removeIf(f -> f.get("address").equals(address) && f.get("type").equals(type));
                u.favourites.add(obj("id", nextId++, "address", address, "latitude", lat, "longitude", lng, "type", type));
                return Reply.ok(obj("message", "Address added to favourites"));
            }
            case "GET notifications": return Reply.ok(u.notifications);
            case "POST update/location": {
                u.lat = r.num("latitude", "latitude");
                u.lng = r.num("longitude", "longitude");
                return Reply.ok(obj("message", "Location updated"));
            }
        }
        throw new Fail(404, obj("message", "No route for " + m + " /api/user/" + p));
    }

    static User auth(Req r) {
        String h = Optional.ofNullable(r.headers.getFirst("Authorization")).orElse("").trim();
        User u = tokens.get(h.substring(h.lastIndexOf(' ') + 1));
        if (u == null) throw new Fail(401, obj("message", "Unauthenticated."));
        return u;
    }

    static Reply signup(Req r) {
        String first = r.required("first_name", "first name"), last = r.required("last_name", "last name");
        String email = r.required("email", "email").toLowerCase(), mobile = r.required("mobile", "mobile");
        String password = r.s("password");
        if (password.isEmpty()) throw invalid("password", "The password field is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "The email must be a valid email address.");
        if (usersByEmail.containsKey(email)) throw invalid("email", "The email has already been taken.");
        if (password.length() < 6) throw invalid("password", "The password must be at least 6 characters.");
        String ref = r.s("refferal_code");
        User referrer = ref.isEmpty() || ref.equals("null") ? null
                : usersByEmail.values().stream().filter(x -> x.referralCode.equalsIgnoreCase(ref)).findFirst()
                .orElseThrow(() -> invalid("refferal_code", "The selected refferal code is invalid."));
        User u = new User();
        u.id = nextId++; u.firstName = first; u.lastName = last; u.email = email; u.mobile = mobile;
        u.dialCode = r.s("dial_code"); u.password = password; u.gender = r.s("gender");
        String stem = (first.replaceAll("[^A-Za-z]", "") + "XXX").substring(0, 3).toUpperCase();
        do u.referralCode = stem + (1000 + RND.nextInt(9000));
        while (usersByEmail.values().stream().anyMatch(x -> x.referralCode.equals(u.referralCode)));
        usersByEmail.put(email, u);
        u.notify("Welcome", "Welcome aboard, " + first + "! Your referral code is " + u.referralCode + ".");
        if (referrer != null) {
            referrer.wallet = referrer.wallet.add(money(5));
            referrer.notify("Referral bonus", first + " signed up with your code: $5.00 added to your wallet.");
            u.notify("Referral applied", "You signed up with " + referrer.firstName + "'s referral code.");
        }
        if (!r.s("card_token").isEmpty()) addCard(u, r.s("card_token"), r.s("card_cardid"), r.s("card_last4"), r.s("card_brand"), false);
        return Reply.ok(obj("success", "1", "message", "Registration successful. Please sign in.", "id", u.id));
    }

    static Reply signin(Req r) {
        String email = r.required("email", "email").toLowerCase(), password = r.required("password", "password");
        User u = usersByEmail.get(email);
        if (u == null || !u.password.equals(password))
            throw new Fail(401, obj("message", "These credentials do not match our records."));
        String token = randomId(40);
        tokens.put(token, u);
        return Reply.ok(obj("token_type", "Bearer", "access_token", token));
    }

    static Map<String, Object> details(User u) {
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "mobile", u.mobile,
                "dial_code", u.dialCode, "gender", u.gender, "picture", MEDIA + "user/" + u.id + ".png",
                "wallet_balance", u.wallet.toPlainString(), "currency", "$", "refferal_code", u.referralCode, "contact_number", "+44 20 7946 0000",
                "latitude", u.lat, "longitude", u.lng);
    }

    static Reply addCard(User u, String token, String cardId, String last4, String brand, boolean tell) {
        if (cardId.isEmpty()) cardId = "card_" + randomId(14);
        for (Map<String, Object> c : u.cards)
            if (c.get("card_id").equals(cardId)) throw invalid("card_id", "This card has already been added.");
        u.cards.add(obj("id", nextId++, "last_four", last4, "card_id", cardId, "brand", brand,
                "is_default", u.cards.isEmpty() ? 1 : 0));
        u.notify("Card added", "Your " + brand + " card ending " + last4 + " was added.");
        return tell ? Reply.ok(obj("message", "Card added")) : null;
    }

    static Map<String, Object> findCard(User u, String cardId) {
        return u.cards.stream().filter(c -> c.get("card_id").equals(cardId) || String.valueOf(c.get("id")).equals(cardId))
                .findFirst().orElseThrow(() -> invalid("card_id", "The selected card id is invalid."));
    }

    // ---------------------------------------------------------------- promo codes

    static String promoState(User u, Promo p) {
        LocalDate today = LocalDate.now();
        if (today.isAfter(p.expiration)) return "promocode_expired";
        if (today.isBefore(p.startingAt)) return "promocode_not_started";
        if (u.appliedPromos.contains(p.code)) return "promocode_already_in_use";
        return "promocode_available";
    }

    static Map<String, Object> promoJson(User u, Promo p) {
        String state = promoState(u, p);
        return obj("id", p.id, "promo_code", p.code, "discount", p.discount, "discount_type", p.type,
                "use_count", promoUses.getOrDefault(p.code, 0), "starting_at", p.startingAt.toString(),
                "expiration", p.expiration.toString(), "description", p.description,
                "status", switch (state) {
                    case "promocode_expired" -> "EXPIRED";
                    case "promocode_already_in_use" -> "ADDED";
                    case "promocode_not_started" -> "UPCOMING";
                    default -> "ACTIVE";
                });
    }

    static Reply addPromo(User u, String code) {
        Promo p = PROMOS.stream().filter(x -> x.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (p == null) return Reply.ok(obj("code", "promocode_invalid", "message", "The promocode " + code + " is not valid."));
        String state = promoState(u, p);
        if (!state.equals("promocode_available"))
            return Reply.ok(obj("code", state, "message", switch (state) {
                case "promocode_expired" -> "The promocode " + p.code + " has expired.";
                case "promocode_already_in_use" -> "You have already used the promocode " + p.code + ".";
                default -> "The promocode " + p.code + " is not active yet.";
            }));
        u.appliedPromos.add(p.code);
        promoUses.merge(p.code, 1, Integer::sum);
        u.notify("Promocode applied", p.code + ": " + p.description + ".");
        return Reply.ok(obj("code", "promocode_applied", "message", "Promocode " + p.code + " applied: " + p.description + "."));
    }

    // ---------------------------------------------------------------- fares and rides

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Route length in km from s through the optional stops to d; negative when a point is missing. */
    static double routeKm(Req r) {
        List<double[]> pts = new ArrayList<>();
        for (String pre : List.of("s_", "stop1_", "stop2_", "d_")) {
            String la = r.s(pre + "latitude"), ln = r.s(pre + "longitude");
            if (la.isEmpty() || ln.isEmpty() || la.equals("null") || ln.equals("null")) {
                if (pre.startsWith("stop")) continue;
                return -1;
            }
            try { pts.add(new double[]{Double.parseDouble(la), Double.parseDouble(ln)}); }
            catch (NumberFormatException e) { return -1; }
        }
        double km = 0;
        for (int i = 1; i < pts.size(); i++) km += haversine(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return km;
    }

    static BigDecimal fare(Service s, double km) {
        return money(Math.max(s.minFare, s.fareBase + Math.max(0, km - s.baseDist) * s.perKm));
    }

    static BigDecimal tax(BigDecimal fare) { return fare.multiply(new BigDecimal("0.05")).setScale(2, RoundingMode.HALF_UP); }

    static int minutes(Service s, double km) { return Math.max(1, (int) Math.ceil(km / s.speedKmh * 60)); }

    static Reply services(Req r) {
        double km = routeKm(r);
        if (km <= 0.01) return Reply.ok(obj("success", "0", "message", "No services available for this route."));
        List<Object> data = new ArrayList<>();
        for (Service s : SERVICES) {
            BigDecimal fare = fare(s, km), tax = tax(fare);
            int min = minutes(s, km);
            data.add(obj("service_id", s.id, "service_name", s.name, "service_image", MEDIA + "service/" + s.id + ".png",
                    "description_image", MEDIA + "service/" + s.id + "-detail.png", "estimated_fare", fare.add(tax),
                    "distance", round(km), "distance_unit", "km", "fare_type", 1, "fare_base", s.fareBase, "base_dist", s.baseDist,
                    "distance_fare", money(s.perKm), "min_fare", money(s.minFare), "fare_waiting", s.waiting,
                    "estimated_time", min + " mins", "time", min + " mins", "currency", "$",
                    "payment_description", "$" + s.fareBase + " base fare for the first " + s.baseDist + " km, then $" + money(s.perKm) + "/km (minimum $" + money(s.minFare) + ")",
                    "description", s.description, "seats_available", s.seats, "tax_price", tax, "base_price", money(s.fareBase)));
        }
        return Reply.ok(obj("success", "1", "data", data));
    }

    static Reply sendRequest(User u, Req r) {
        double sLat = r.num("s_latitude", "s latitude"), sLng = r.num("s_longitude", "s longitude");
        double dLat = r.num("d_latitude", "d latitude"), dLng = r.num("d_longitude", "d longitude");
        String st = r.s("service_type");
        Service service = SERVICES.stream().filter(s -> String.valueOf(s.id).equals(st.isEmpty() ? "1" : st)).findFirst()
                .orElseThrow(() -> invalid("service_type", "The selected service type is invalid."));
        if (rides.stream().anyMatch(x -> x.user == u && FLOW.indexOf(x.status) >= 0 && !x.status.equals("COMPLETED")))
            throw invalid("request", "Already a ride is in progress. Please try again later.");
        String mode = r.s("payment_mode").isEmpty() ? "CASH" : r.s("payment_mode").toUpperCase();
        if (!List.of("CASH", "CARD", "WALLET").contains(mode)) throw invalid("payment_mode", "The selected payment mode is invalid.");
        Ride ride = new Ride();
        if (mode.equals("CARD")) ride.cardId = (String) findCard(u, r.required("card_id", "card id")).get("card_id");
        String date = r.s("schedule_date"), time = r.s("schedule_time");
        if (!date.isEmpty() || !time.isEmpty()) {
            LocalDateTime at;
            try { at = LocalDateTime.parse(date + " " + time, DateTimeFormatter.ofPattern("d-M-yyyy H:mm")); }
            catch (Exception e) { throw invalid("schedule_date", "The schedule date and time are not valid."); }
            if (at.isBefore(LocalDateTime.now())) throw invalid("schedule_date", "The schedule date must be a date after now.");
            ride.scheduleAt = at.format(SQL);
        }
        ride.id = nextId++; ride.user = u; ride.service = service; ride.paymentMode = mode;
        ride.bookingId = "QRZ" + (100000 + RND.nextInt(900000)); ride.otp = String.valueOf(1000 + RND.nextInt(9000));
        ride.sLat = sLat; ride.sLng = sLng; ride.dLat = dLat; ride.dLng = dLng;
        ride.sAddress = r.s("s_address"); ride.dAddress = r.s("d_address");
        for (String k : List.of("handicap_access", "travel_pet", "station_wagon", "corporate")) ride.options.put(k, r.s(k));
        ride.distance = Math.max(0, routeKm(r));
        ride.fare = fare(service, ride.distance).add(tax(fare(service, ride.distance)));
        String code = r.s("promocode");
        Promo p = PROMOS.stream().filter(x -> x.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (p != null && !u.usedPromos.contains(p.code) && !promoState(u, p).equals("promocode_expired") && !promoState(u, p).equals("promocode_not_started")) {
            ride.promo = p.code;
            ride.discount = (p.type.equals("percent") ? ride.fare.multiply(p.discount).divide(new BigDecimal(100)) : p.discount.min(ride.fare))
                    .setScale(2, RoundingMode.HALF_UP);
            ride.fare = ride.fare.subtract(ride.discount);
            u.usedPromos.add(p.code);
            u.appliedPromos.add(p.code);
        }
        ride.status = ride.scheduleAt != null ? "SCHEDULED" : "SEARCHING";
        ride.createdAt = now();
        rides.add(ride);
        u.notify("Ride requested", service.name + " ride " + ride.bookingId + " to " + (ride.dAddress.isEmpty() ? dLat + ", " + dLng : ride.dAddress)
                + (ride.scheduleAt != null ? " scheduled for " + ride.scheduleAt : "") + ", estimated fare $" + ride.fare + ".");
        return Reply.ok(obj("success", "1", "message", ride.scheduleAt != null ? "Ride scheduled" : "New request created",
                "request_id", ride.id, "booking_id", ride.bookingId));
    }

    static List<Ride> currentRides(User u) {
        return rides.stream().filter(x -> x.user == u && !x.cleared && FLOW.contains(x.status)).toList();
    }

    static void advance(Ride ride) {
        int i = FLOW.indexOf(ride.status);
        if (i < 0 || i == FLOW.size() - 1) return;
        ride.status = FLOW.get(i + 1);
        if (!ride.status.equals("COMPLETED")) return;
        ride.finishedAt = now();
        ride.user.notify("Ride completed", "Ride " + ride.bookingId + " completed. Fare $" + ride.fare + " (" + ride.paymentMode + ").");
        if (ride.paymentMode.equals("WALLET") && ride.user.wallet.compareTo(ride.fare) >= 0) {
            ride.user.wallet = ride.user.wallet.subtract(ride.fare);
        } else if (!ride.paymentMode.equals("CASH")) {
            // No charge is ever made: a card (or short wallet) ride leaves its fare as a pending due.
            ride.due = ride.fare;
            ride.user.dues.add(ride);
            ride.user.notify("Payment pending", "$" + ride.fare + " for ride " + ride.bookingId + " is pending.");
        }
    }

    static Ride findRide(User u, String id) {
        return rides.stream().filter(x -> x.user == u && (String.valueOf(x.id).equals(id) || x.bookingId.equals(id))).findFirst()
                .orElseThrow(() -> invalid("request_id", "The selected request id is invalid."));
    }

    static Reply cancel(User u, Req r) {
        Ride ride = findRide(u, r.required("request_id", "request id"));
        switch (ride.status) {
            case "COMPLETED" -> throw invalid("request_id", "The ride is already completed.");
            case "CANCELLED" -> throw invalid("request_id", "The ride is already cancelled.");
            case "PICKEDUP", "DROPPED" -> throw invalid("request_id", "The ride has already begun and cannot be cancelled.");
        }
        boolean fee = ride.status.equals("STARTED") || ride.status.equals("ARRIVED");
        ride.status = "CANCELLED";
        ride.cancelReason = r.s("cancel_reason");
        ride.finishedAt = now();
        u.notify("Ride cancelled", "Ride " + ride.bookingId + " was cancelled.");
        if (fee) {
            ride.due = money(ride.service.minFare);
            u.dues.add(ride);
            u.notify("Cancellation fee", "A $" + ride.due + " fee for cancelling ride " + ride.bookingId + " after a driver was assigned is pending.");
        }
        return Reply.ok(obj("message", "Request cancelled" + (fee ? ". A cancellation fee of $" + ride.due + " is pending." : "")));
    }

    static BigDecimal totalDue(User u) {
        return u.dues.stream().map(x -> x.due).reduce(BigDecimal.ZERO.setScale(2), BigDecimal::add);
    }

    // ---------------------------------------------------------------- places and Stripe

    static Reply autocomplete(Req r) {
        // Matches a plain case-insensitive substring of "name, address" against the loaded places
        // and ignores any key parameter. The Places web service refuses a request without a valid
        // key with REQUEST_DENIED, and its predictions carry more fields than place_id and
        // description.
        String input = r.s("input").toLowerCase();
        if (input.isEmpty()) return Reply.ok(obj("status", "INVALID_REQUEST", "predictions", List.of()));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : places) {
            String desc = p.get("name") + ", " + p.get("address");
            if (desc.toLowerCase().contains(input))
                out.add(obj("place_id", p.get("id"), "description", desc));
        }
        return Reply.ok(obj("status", out.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", out));
    }

    static Reply placeDetails(Req r) {
        String id = r.s("placeid").isEmpty() ? r.s("place_id") : r.s("placeid");
        for (Map<String, Object> p : places)
            if (p.get("id").equals(id))
                return Reply.ok(obj("status", "OK", "result", obj("geometry", obj("location", obj("lat", p.get("lat"), "lng", p.get("lng"))))));
        return Reply.ok(obj("status", id.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND"));
    }

    static Reply stripeToken(Req r) {
        String auth = Optional.ofNullable(r.headers.getFirst("Authorization")).orElse("");
        // Accepts any key that starts with pk_, not only the PUBLISHABLE_KEY handed out by
        // stripekey. Stripe answers a key it did not issue with a 401 invalid_request_error.
        if (!auth.matches("Bearer pk_\\S+"))
            throw new Fail(401, obj("error", obj("type", "invalid_request_error", "message", "Invalid API Key provided.")));
        String number = r.s("card[number]").replaceAll("\\D", "");
        // Checks only that there are at least 12 digits. There is no checksum, expiry or CVC
        // check, while Stripe rejects numbers failing the Luhn check as incorrect_number and
        // requires card[exp_month] and card[exp_year].
        if (number.length() < 12)
            throw new Fail(402, obj("error", obj("type", "card_error", "code", "incorrect_number", "param", "number",
                    "message", "Your card number is incorrect.")));
        // The brand comes from the leading digit or two alone. For example, any number starting
        // with 6 is Discover and any starting with 5 is MasterCard, whereas Stripe uses the
        // issuers' full number ranges.
        String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                : number.startsWith("34") || number.startsWith("37") ? "American Express" : number.startsWith("6") ? "Discover" : "Unknown";
        // The token and its card carry only a few fields. Stripe's card object also includes
        // exp_month, exp_year and funding, among others.
        return Reply.ok(obj("id", "tok_" + randomId(24), "object", "token", "type", "card", "livemode", false, "used", false,
                "created", Instant.now().getEpochSecond(),
                "card", obj("object", "card", "id", "card_" + randomId(24), "last4", number.substring(number.length() - 4), "brand", brand)));
    }

    // ---------------------------------------------------------------- images

    static Reply image(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/storage/(user|service)/(\\d+)(-detail)?\\.png").matcher(path);
        if (!m.matches()) throw new Fail(404, obj("message", "Not found"));
        int id = Integer.parseInt(m.group(2));
        boolean exists = m.group(1).equals("user") ? usersByEmail.values().stream().anyMatch(u -> u.id == id)
                : SERVICES.stream().anyMatch(s -> s.id == id);
        if (!exists) throw new Fail(404, obj("message", "Not found"));
        return new Reply(200, png(48, 48, path.hashCode()), "image/png");
    }

    /** A small PNG: a disc of one colour (derived from seed) on a light background. */
    static byte[] png(int w, int h, int seed) {
        try {
            int r = 64 + (seed & 0x7f), g = 64 + ((seed >> 8) & 0x7f), b = 64 + ((seed >> 16) & 0x7f);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    double dx = x - w / 2.0 + .5, dy = y - h / 2.0 + .5;
                    boolean in = dx * dx + dy * dy <= (w / 2.2) * (w / 2.2);
                    raw.write(in ? r : 240); raw.write(in ? g : 240); raw.write(in ? b : 240);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream hb = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(hb);
            hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", hb.toByteArray());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t); d.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- JSON

    @SuppressWarnings("unchecked") static Map<String, Object> castMap(Object o) {
        if (!(o instanceof Map)) throw invalid("body", "The request body must be a JSON object.");
        return (Map<String, Object>) o;
    }
    @SuppressWarnings("unchecked") static List<Map<String, Object>> castList(Object o) { return (List<Map<String, Object>>) o; }

    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw p.bad();
            return v;
        }

        RuntimeException bad() { return invalid("body", "Malformed JSON at offset " + i + "."); }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        char peek() { ws(); if (i >= s.length()) throw bad(); return s.charAt(i); }
        void expect(char c) { if (peek() != c) throw bad(); i++; }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++;
                if (peek() == '}') { i++; return m; }
                do { String k = string(); expect(':'); m.put(k, value()); } while (comma('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (comma(']'));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw bad();
            return new BigDecimal(s.substring(start, i));
        }

        boolean comma(char close) {
            char c = peek(); i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw bad();
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw bad();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof BigDecimal d) b.append(d.toPlainString());
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof Collection<?> c) {
                b.append('[');
                boolean first = true;
                for (Object x : c) { if (!first) b.append(','); first = false; write(x, b); }
                b.append(']');
            } else quote(String.valueOf(o), b);
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
