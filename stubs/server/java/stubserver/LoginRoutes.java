package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Users and their profiles, passwords, reset and phone codes, countries, captchas, access
 * requests and delivery locations. Users are seeded from app.json "users" (with a "password"),
 * countries from "countries". The user object of a token is kept in Store.tokens as the app gets
 * it; codes are printed to the log as a phone would receive them.
 */
final class LoginRoutes {
    /** The request header carrying the user token. */
    static final String HEADER = "X-User-Token";
    private static final String API = "/api/[^/]+/apps/[^/]+";
    private static final String ME = API + "/users/me";
    private static final Random RANDOM = new Random();

    private LoginRoutes() {
    }

    static void register(StubServer s) {
        s.on("POST", API + "/users/login", LoginRoutes::login);
        s.on("POST", API + "/users", LoginRoutes::signUp);
        s.on("GET", ME, signedIn(c -> {
            // a test may hold the profile answer at a closed gate (a Semaphore) until it opens it
            Semaphore gate = (Semaphore) c.store.state.get("login.profileGate");
            if (gate != null && gate.tryAcquire(60, TimeUnit.SECONDS)) gate.release();
            return Reply.json(user(c));
        }));
        s.on("PUT", ME, signedIn(LoginRoutes::update));
        s.on("POST", ME + "/password", signedIn(LoginRoutes::changePassword));
        s.on("GET", ME + "/exists", LoginRoutes::exists);
        s.on("POST", ME + "/phone", signedIn(LoginRoutes::confirmPhone));
        s.on("POST", ME + "/social", signedIn(LoginRoutes::link));
        s.on("DELETE", ME + "/social/([^/]+)", signedIn(LoginRoutes::unlink));
        s.on("POST", API + "/users/password/code", LoginRoutes::sendResetCode);
        s.on("POST", API + "/users/password/reset", LoginRoutes::reset);
        s.on("GET", API + "/countries", c -> Reply.json(c.store.app.get("countries")));
        s.on("GET", API + "/captcha", c -> captcha(c, s.url()));
        s.on("GET", "/captcha/([0-9a-f-]+)\\.png", LoginRoutes::captchaImage);
        s.on("GET", "/avatars/(\\d+)\\.jpg", LoginRoutes::avatar);
        s.on("POST", API + "/access-requests", LoginRoutes::requestAccess);
        s.on("GET", ME + "/delivery-locations", signedIn(c -> Reply.json(locations(c, user(c)))));
        s.on("POST", ME + "/delivery-locations", signedIn(LoginRoutes::addLocation));
    }

    private static StubServer.Handler signedIn(StubServer.Handler handler) {
        return c -> user(c) == null ? Reply.error(401, "Not signed in") : handler.handle(c);
    }

    /** The signed-in user of the call, or null. */
    static JsonObject user(Call c) {
        String token = c.header(HEADER);
        return token == null ? null : c.store.tokens.get(token);
    }

    /** Users, passwords by user id, and the state of codes, kept per store. */
    private static List<JsonObject> users(Store store) {
        Map<Long, String> passwords = passwords(store);
        return store.state("login.users", () -> {
            List<JsonObject> users = new ArrayList<>();
            JsonArray seeded = store.app.getAsJsonArray("users");
            if (seeded != null) {
                for (JsonElement e : seeded) {
                    JsonObject user = e.getAsJsonObject().deepCopy();
                    passwords.put(user.get("id").getAsLong(), user.remove("password").getAsString());
                    users.add(user);
                }
            }
            return users;
        });
    }

    private static Map<Long, String> passwords(Store store) {
        return store.state("login.passwords", ConcurrentHashMap::new);
    }

    private static Map<String, String> codes(Store store, String kind) {
        return store.state("login." + kind, ConcurrentHashMap::new);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Reply withToken(Call c, JsonObject user) {
        String token = UUID.randomUUID().toString();
        c.store.tokens.put(token, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return Reply.json(reply);
    }

    private static Reply login(Call c) {
        String login = String.valueOf(c.param("login"));
        String password = String.valueOf(c.param("password"));
        synchronized (c.store) {
            for (JsonObject user : users(c.store)) {
                if ((login.equals(str(user, "login")) || login.equals(str(user, "phone")))
                        && password.equals(passwords(c.store).get(user.get("id").getAsLong()))) {
                    return withToken(c, user);
                }
            }
        }
        return Reply.error(422, "Wrong login or password");
    }

    private static Reply signUp(Call c) {
        JsonObject body = c.json().getAsJsonObject().getAsJsonObject("endUser");
        String login = str(body, "login");
        String password = str(body, "password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return Reply.error(422, "Login and password are required");
        }
        synchronized (c.store) {
            for (JsonObject user : users(c.store)) {
                if (login.equals(str(user, "login"))) return Reply.error(422, "This login is already taken");
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", c.store.nextId());
            user.add("customFields", new JsonArray());
            applyProfile(c.store, user, body, url(c));
            passwords(c.store).put(user.get("id").getAsLong(), password);
            users(c.store).add(user);
            return withToken(c, user);
        }
    }

    /** Copies the profile fields the app sent; a new phone has to be confirmed again. */
    private static void applyProfile(Store store, JsonObject user, JsonObject body, String url) {
        for (String key : new String[]{"login", "email", "firstName", "lastName", "city", "zip", "address",
                "contactEmail", "female", "birthdate", "countryId"}) {
            if (body.has(key)) user.add(key, body.get(key));
        }
        String phone = str(body, "phone");
        if (phone != null && !phone.equals(str(user, "phone"))) {
            user.addProperty("phone", phone);
            user.addProperty("phoneConfirmed", phone.isEmpty());
        }
        if (body.has("countryId")) {
            for (JsonElement country : store.app.getAsJsonArray("countries")) {
                if (country.getAsJsonObject().get("id").getAsLong() == body.get("countryId").getAsLong()) {
                    user.add("countryName", country.getAsJsonObject().get("name"));
                }
            }
        }
        if (body.has("profileImage")) {
            long id = user.get("id").getAsLong();
            store.<Map<Long, byte[]>>state("login.avatars", ConcurrentHashMap::new).put(id, Base64.getMimeDecoder().decode(str(body, "profileImage")));
            JsonObject avatar = new JsonObject();
            avatar.addProperty("original", url + "/avatars/" + id + ".jpg");
            user.add("avatar", avatar);
        }
        JsonObject values = body.getAsJsonObject("customFields");
        if (values != null) {
            JsonArray fields = new JsonArray();
            JsonArray defined = store.app.getAsJsonObject("appStatus").getAsJsonArray("customFields");
            for (JsonElement d : defined == null ? new JsonArray() : defined) {
                String id = d.getAsJsonObject().get("id").getAsString();
                if (values.has(id)) {
                    JsonObject field = d.getAsJsonObject().deepCopy();
                    field.add("value", values.get(id));
                    fields.add(field);
                }
            }
            user.add("customFields", fields);
        }
    }

    /** This server's address as the app reaches it. */
    private static String url(Call c) {
        return "http://" + c.header("Host");
    }

    private static Reply avatar(Call c) {
        byte[] jpeg = c.store.<Map<Long, byte[]>>state("login.avatars", ConcurrentHashMap::new).get(c.pathLong(1));
        return jpeg == null ? Reply.error(404, "No avatar") : Reply.bytes("image/jpeg", jpeg);
    }

    private static Reply update(Call c) {
        JsonObject user = user(c);
        JsonObject body = c.json().getAsJsonObject().getAsJsonObject("endUser");
        String email = str(body, "email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error(422, "Email is invalid");
        }
        synchronized (c.store) {
            applyProfile(c.store, user, body, url(c));
        }
        return Reply.json(user);
    }

    private static Reply changePassword(Call c) {
        long id = user(c).get("id").getAsLong();
        if (!String.valueOf(c.param("old_password")).equals(passwords(c.store).get(id))) {
            return Reply.error(422, "The current password is wrong");
        }
        passwords(c.store).put(id, c.param("password"));
        return Reply.empty();
    }

    /** false: the user is gone; null: the phone is not confirmed yet. */
    private static Reply exists(Call c) {
        JsonObject user = user(c);
        if (user == null || !users(c.store).contains(user)) return Reply.json(false);
        if (user.has("phoneConfirmed") && !user.get("phoneConfirmed").getAsBoolean()) return Reply.json(JsonNull.INSTANCE);
        return Reply.json(true);
    }

    private static String sendCode(Store store, String kind, String phone) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        codes(store, kind).put(phone, code);
        System.out.println("stub server: " + kind + " code for " + phone + ": " + code);
        return code;
    }

    private static Reply confirmPhone(Call c) {
        JsonObject user = user(c);
        String phone = c.param("phone");
        String code = c.param("code");
        if (code == null) {
            sendCode(c.store, "confirm", phone);
            return Reply.empty();
        }
        if (!code.equals(codes(c.store, "confirm").get(phone))) return Reply.error(422, "Wrong code");
        codes(c.store, "confirm").remove(phone);
        user.addProperty("phone", phone);
        user.addProperty("phoneConfirmed", true);
        return Reply.empty();
    }

    private static Reply link(Call c) {
        JsonObject user = user(c);
        JsonObject model = c.json().getAsJsonObject();
        if (str(model, "token") == null) return Reply.error(422, "No token");
        JsonArray social = new JsonArray();
        social.add(model);
        user.add("socialModelsList", social);
        return Reply.json(model);
    }

    private static Reply unlink(Call c) {
        JsonObject user = user(c);
        user.remove("socialModelsList");
        JsonObject model = new JsonObject();
        model.addProperty("provider", c.path(1));
        return Reply.json(model);
    }

    private static JsonObject userByPhone(Store store, String phone) {
        for (JsonObject user : users(store)) {
            if (phone != null && phone.equals(str(user, "phone"))) return user;
        }
        return null;
    }

    private static Reply sendResetCode(Call c) {
        if (!"1".equals(c.param("type")) || userByPhone(c.store, c.param("login")) == null) {
            return Reply.error(404, "No user with this phone");
        }
        sendCode(c.store, "reset", c.param("login"));
        return Reply.empty();
    }

    private static Reply reset(Call c) {
        String phone = c.param("phone");
        JsonObject user = userByPhone(c.store, phone);
        String code = codes(c.store, "reset").get(phone);
        if (user == null || code == null || !code.equals(c.param("code"))) return Reply.error(422, "Wrong code");
        codes(c.store, "reset").remove(phone);
        passwords(c.store).put(user.get("id").getAsLong(), c.param("password"));
        return Reply.empty();
    }

    private static Reply captcha(Call c, String url) {
        String key = UUID.randomUUID().toString();
        codes(c.store, "captcha").put(key, String.format("%05d", RANDOM.nextInt(100000)));
        JsonObject captcha = new JsonObject();
        captcha.addProperty("captchaKey", key);
        captcha.addProperty("captchaUrl", url + "/captcha/" + key + ".png");
        return Reply.json(captcha);
    }

    /** The captcha's digits drawn from a 3x5 pixel font, 4 pixels to a font pixel. */
    private static Reply captchaImage(Call c) throws Exception {
        String text = codes(c.store, "captcha").get(c.path(1));
        if (text == null) return Reply.error(404, "No such captcha");
        int[] font = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};
        BufferedImage image = new BufferedImage(text.length() * 16 + 4, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, 0xFFFFFF);
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = font[text.charAt(i) - '0'];
            for (int bit = 0; bit < 15; bit++) {
                if ((glyph >> (14 - bit) & 1) == 0) continue;
                for (int p = 0; p < 16; p++) {
                    image.setRGB(4 + i * 16 + bit % 3 * 4 + p % 4, 4 + bit / 3 * 4 + p / 4, 0x202020);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }

    private static Reply requestAccess(Call c) {
        JsonObject body = c.json().getAsJsonObject();
        String email = str(body, "email");
        String key = String.valueOf(str(body, "captchaKey"));
        String text = codes(c.store, "captcha").get(key);
        if (text == null || !text.equals(str(body, "captcha"))) return Reply.error(422, "The captcha text is wrong");
        if (email == null || !email.contains("@")) return Reply.error(422, "Email is invalid");
        codes(c.store, "captcha").remove(key);
        c.store.<List<String>>state("login.accessRequests", ArrayList::new).add(email);
        return Reply.json(new JsonObject());
    }

    private static List<JsonObject> locations(Call c, JsonObject user) {
        return c.store.state("login.locations." + user.get("id").getAsLong(), ArrayList::new);
    }

    private static Reply addLocation(Call c) {
        JsonObject user = user(c);
        JsonObject location = c.json().getAsJsonObject();
        if (str(location, "address") == null || str(location, "address").trim().isEmpty()) {
            return Reply.error(422, "Address can't be blank");
        }
        location.addProperty("id", c.store.nextId());
        synchronized (c.store) {
            List<JsonObject> locations = locations(c, user);
            locations.add(location);
            user.addProperty("locationsCount", locations.size());
        }
        return Reply.json(location);
    }
}
