package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Promo gadgets: the content (sync path in StartRoutes) computed from the take-away gadgets' products marked new, hot or
 * discounted (one entry per take-away gadget and list), and the session's take-away carts.
 */
final class PromoRoutes {
    private static final String PROMO = "/api/[^/]+/apps/[^/]+/gadgets/(\\d+)/promo";
    private static final String[] LISTS = {"promo", "newest", "hot", "discounted"};

    private PromoRoutes() {
    }

    static void register(StubServer s) {
        s.on("GET", PROMO + "/carts", PromoRoutes::carts);
    }

    private static boolean flag(JsonObject item, String key) {
        return item.has(key) && item.get(key).getAsBoolean();
    }

    private static boolean isPromo(Call c) {
        JsonObject gadget = c.store.gadget(c.pathLong(1));
        return gadget != null && "promo".equals(gadget.get("key").getAsString());
    }

    /** Answered through StartRoutes' sync path. */
    static Reply content(Call c) {
        if (!isPromo(c)) {
            return Reply.error(404, "No promo gadget");
        }
        JsonObject content = new JsonObject();
        for (String list : LISTS) content.add(list, new JsonArray());
        for (JsonElement g : c.store.gadgets()) {
            JsonObject gadget = g.getAsJsonObject();
            if (!"take_away".equals(gadget.get("key").getAsString())) continue;
            Map<String, JsonArray> items = new LinkedHashMap<>();
            for (String list : LISTS) items.put(list, new JsonArray());
            for (JsonElement e : gadget.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                if (!"item".equals(item.get("type").getAsString())) continue;
                boolean isNew = flag(item, "isNew"), hot = flag(item, "isHot");
                boolean discounted = item.has("discount") && item.get("discount").getAsFloat() > 0;
                JsonObject shown = TakeAwayRoutes.decorate(gadget, item);
                if (isNew) items.get("newest").add(shown);
                if (hot) items.get("hot").add(shown);
                if (discounted) items.get("discounted").add(shown);
                if (isNew || hot || discounted) items.get("promo").add(shown);
            }
            for (String list : LISTS) {
                if (items.get(list).size() == 0) continue;
                JsonObject entry = new JsonObject();
                entry.add("id", gadget.get("id"));
                entry.add("title", gadget.get("title"));
                entry.add("settings", gadget.get("settings"));
                entry.add("items", items.get(list));
                content.getAsJsonArray(list).add(entry);
            }
        }
        return Reply.json(content);
    }

    /** The session's non-empty carts of every take-away gadget. */
    private static Reply carts(Call c) {
        if (!isPromo(c)) {
            return Reply.error(404, "No promo gadget");
        }
        Map<String, TakeAwayRoutes.Cart> all = c.store.state("takeaway.carts", LinkedHashMap::new);
        JsonArray carts = new JsonArray();
        for (JsonElement g : c.store.gadgets()) {
            JsonObject gadget = g.getAsJsonObject();
            TakeAwayRoutes.Cart cart;
            synchronized (all) {
                cart = all.get(c.header("X-Session-Token") + ":" + gadget.get("id").getAsLong());
            }
            if ("take_away".equals(gadget.get("key").getAsString()) && cart != null && !cart.quantities.isEmpty()) {
                carts.add(TakeAwayRoutes.view(c, gadget, cart));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("carts", carts);
        return Reply.json(answer);
    }
}
