package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start area: app status with the widget updates, app content, one gadget, promo content and
 * whether the signed-in end user still exists. All computed from app.json and the store.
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
        s.on("GET", APP + "/end-user/exists", StartRoutes::endUserExists);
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
    static long version(JsonObject gadget) {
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

    /** false: no user has this token; null: the user has to confirm a phone; true otherwise. */
    private static Reply endUserExists(Call call) {
        JsonObject user = call.store.tokens.get(String.valueOf(call.header("Authorization")));
        if (user == null) return Reply.json(false);
        JsonElement confirmed = user.get("phoneConfirmed");
        if (confirmed != null && !confirmed.getAsBoolean()) return Reply.json(JsonNull.INSTANCE);
        return Reply.json(true);
    }
}
