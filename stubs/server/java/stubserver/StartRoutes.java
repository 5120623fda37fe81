package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * App start: app status with the widget updates, app content, one gadget and promo content,
 * computed from app.json and the store, and the pictures app.json names at the server.
 * (Whether the end user exists: LoginRoutes.)
 */
public final class StartRoutes {

    private static final String APP = "/api/[^/]+/apps/[^/]+";

    private StartRoutes() {
    }

    /** The sync calls the app made, in order ("status", "content", "gadget 3", "promo 3"). */
    public static List<String> syncLog(Store store) {
        return store.state("start.sync", CopyOnWriteArrayList::new);
    }

    public static void register(StubServer s) {
        s.on("GET", APP + "/status", StartRoutes::status);
        s.on("GET", APP + "/content", call -> {
            syncLog(call.store).add("content");
            return Reply.json(content(call.store));
        });
        s.on("GET", APP + "/gadgets/(\\d+)", StartRoutes::gadget);
        s.on("GET", APP + "/gadgets/(\\d+)/promo", StartRoutes::promo);
        s.on("GET", "/images/([\\w.-]+)", StartRoutes::image);
    }

    /** The app status, its app content and one update (gadget id, version) per gadget. */
    private static Reply status(Call call) {
        syncLog(call.store).add("status");
        JsonObject status = call.store.app.getAsJsonObject("appStatus").deepCopy();
        status.add("appContent", call.store.app.getAsJsonObject("appContent").deepCopy());
        JsonArray updates = new JsonArray();
        for (JsonElement gadget : call.store.gadgets()) {
            JsonObject update = new JsonObject();
            update.add("id", gadget.getAsJsonObject().get("id"));
            update.addProperty("updatedAt", version(gadget.getAsJsonObject()));
            updates.add(update);
        }
        status.add("widgetUpdates", updates);
        return Reply.json(status);
    }

    /** A gadget's version changes whenever its definition does (routes may change it). */
    private static long version(JsonObject gadget) {
        return gadget.toString().hashCode() & 0xffffffffL;
    }

    private static JsonObject content(Store store) {
        JsonObject content = store.app.getAsJsonObject("appContent").deepCopy();
        content.add("gadgets", store.gadgets().deepCopy());
        return content;
    }

    private static Reply gadget(Call call) {
        syncLog(call.store).add("gadget " + call.path(1));
        JsonObject gadget = call.store.gadget(call.pathLong(1));
        return gadget == null ? Reply.error(404, "No gadget " + call.path(1)) : Reply.json(gadget);
    }

    /** The promo gadget's content, as PromoRoutes computes it. */
    private static Reply promo(Call call) {
        syncLog(call.store).add("promo " + call.path(1));
        JsonObject gadget = call.store.gadget(call.pathLong(1));
        if (gadget == null) return Reply.error(404, "No gadget " + call.path(1));
        return PromoRoutes.content(call);
    }

    /** A placeholder picture, banner-wide (the home header leaves rows in view): one oval, its colour told by the name. */
    private static Reply image(Call call) throws Exception {
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int hash = call.path(1).hashCode();
        g.setColor(Color.getHSBColor((hash & 0xFF) / 256f, 0.6f, 0.55f + (hash >> 8 & 3) * 0.15f));
        g.fillOval(0, 0, 300, 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }
}
