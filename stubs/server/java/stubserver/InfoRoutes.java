package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Information gadget: team members create and edit items, anyone rates an item (confirmed at once
 * unless the gadget's settings ask for moderation), and a plain directions answer for the route map.
 */
final class InfoRoutes {
    private static final String ITEMS = "/api/[^/]+/apps/[^/]+/gadgets/(\\d+)/information_items";

    static void register(StubServer s) {
        s.on("POST", ITEMS, c -> saveItem(c, c.pathLong(1), 0));
        s.on("PUT", ITEMS + "/(\\d+)", c -> saveItem(c, c.pathLong(1), c.pathLong(2)));
        s.on("POST", ITEMS + "/(\\d+)/ratings", InfoRoutes::rate);
        s.on("GET", "/maps/api/directions/json", InfoRoutes::directions);
        s.on("GET", "/information/pictures/(\\d+)\\.jpg", InfoRoutes::picture);
    }

    private static Reply saveItem(Call c, long gadgetId, long itemId) {
        JsonObject user = user(c);
        if (user == null || !user.has("teamMember") || !user.get("teamMember").getAsBoolean()) {
            return Reply.error(403, "Only team members can add or edit articles");
        }
        JsonObject gadget = c.store.gadget(gadgetId);
        if (gadget == null) return Reply.error(404, "No such gadget");
        byte[] dataPart = part(c, "data");
        JsonObject body = new JsonParser().parse(dataPart == null ? c.body : new String(dataPart, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject data = body.getAsJsonObject("widget_information_data");
        String title = str(data, "title");
        if (title == null || title.trim().isEmpty()) return Reply.error(422, "Title can't be blank");
        synchronized (c.store) {
            JsonArray items = gadget.getAsJsonArray("items");
            JsonObject item;
            if (itemId == 0) {
                long categoryId = data.has("category_id") ? data.get("category_id").getAsLong() : 0;
                JsonObject category = find(items, categoryId);
                if (categoryId != 0 && (category == null || !"category".equals(str(category, "type")))) {
                    return Reply.error(422, "No such category");
                }
                item = new JsonObject();
                item.addProperty("id", c.store.nextId());
                item.addProperty("gadgetId", gadgetId);
                item.addProperty("type", "item");
                item.addProperty("categoryId", categoryId);
                item.addProperty("position", items.size() + 1);
                item.add("tags", new JsonArray());
                item.add("contacts", new JsonArray());
                item.add("ratings", new JsonArray());
                items.add(item);
                if (category != null) category.getAsJsonArray("items").add(item.get("id"));
            } else {
                item = find(items, itemId);
                if (item == null || !"item".equals(str(item, "type"))) return Reply.error(404, "No such item");
            }
            item.addProperty("title", title);
            item.addProperty("searchableTitle", title.toUpperCase());
            for (String key : new String[]{"description", "address", "latitude", "longitude"}) {
                if (data.has(key)) item.add(key, data.get(key));
            }
            if (data.has("tag_list")) {
                JsonArray tags = new JsonArray();
                for (String tag : str(data, "tag_list").split(",")) {
                    if (!tag.trim().isEmpty()) {
                        tags.add(tag.trim());
                    }
                }
                item.add("tags", tags);
            }
            byte[] picture = part(c, "picture");
            if (picture != null) {
                long id = item.get("id").getAsLong();
                c.store.<Map<Long, byte[]>>state("info.pictures", ConcurrentHashMap::new).put(id, picture);
                String url = "http://" + c.header("Host") + "/information/pictures/" + id + ".jpg";
                item.addProperty("originalPhoto", url);
                item.addProperty("largePhoto", url);
            }
            saveContacts(c.store, item.getAsJsonArray("contacts"), data.getAsJsonArray("contacts_attributes"),
                    body.getAsJsonArray("remove_contacts"));
            return Reply.json(item);
        }
    }

    private static void saveContacts(Store store, JsonArray contacts, JsonArray sent, JsonArray removed) {
        if (removed != null) {
            for (JsonElement id : removed) {
                contacts.remove(find(contacts, id.getAsLong()));
            }
        }
        if (sent == null) return;
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject contact = in.has("id") ? find(contacts, in.get("id").getAsLong()) : null;
            if (contact == null) {
                contact = new JsonObject();
                contact.addProperty("id", store.nextId());
                contacts.add(contact);
            }
            contact.addProperty("itemType", str(in, "item_type"));
            contact.addProperty("label", str(in, "label"));
            contact.addProperty("value", str(in, "value"));
        }
    }

    private static Reply rate(Call c) {
        JsonObject gadget = c.store.gadget(c.pathLong(1));
        JsonObject item = gadget == null ? null : find(gadget.getAsJsonArray("items"), c.pathLong(2));
        if (item == null) return Reply.error(404, "No such item");
        JsonObject in = c.json().getAsJsonObject();
        int rate = in.get("rate").getAsInt();
        if (rate < 1 || rate > 5) return Reply.error(422, "Rate must be 1 to 5");
        JsonObject user = user(c);
        JsonObject settings = gadget.getAsJsonObject("settings");
        JsonObject rating = new JsonObject();
        rating.addProperty("id", c.store.nextId());
        rating.addProperty("userId", user == null ? 0 : user.get("id").getAsLong());
        rating.addProperty("name", str(in, "name"));
        rating.addProperty("comment", str(in, "comment"));
        rating.addProperty("rate", rate);
        rating.addProperty("confirmed", settings == null || !settings.has("ratingsModeration")
                || !settings.get("ratingsModeration").getAsBoolean());
        synchronized (c.store) {
            if (rating.get("confirmed").getAsBoolean()) {
                item.getAsJsonArray("ratings").add(rating);
            } else {
                c.store.<List<JsonObject>>state("info.pendingRatings", java.util.concurrent.CopyOnWriteArrayList::new).add(rating);
            }
        }
        return Reply.json(rating);
    }

    /** Two straight steps: along the origin's latitude to the destination's longitude, then to it. */
    private static Reply directions(Call c) {
        // Only a "lat,lng" pair is read from origin and destination, and anything else gets the
        // stub's own 400 error body; the public directions service also accepts addresses and
        // place IDs, and this stub checks no key or other parameter.
        double[] from = latLng(c.param("origin"));
        double[] to = latLng(c.param("destination"));
        if (from == null || to == null) return Reply.error(400, "origin and destination are lat,lng");
        double[] corner = {from[0], to[1]};
        // Each step here holds only start_location and end_location, and the leg and route hold
        // nothing else; the public directions service also gives fields such as distances,
        // durations, instructions and polylines, so none of those are present in this answer.
        JsonArray steps = new JsonArray();
        steps.add(step(from, corner));
        steps.add(step(corner, to));
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return Reply.json(answer);
    }

    private static JsonObject step(double[] a, double[] b) {
        JsonObject step = new JsonObject();
        step.add("start_location", point(a));
        step.add("end_location", point(b));
        return step;
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        return parts.length != 2 ? null : new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** The named part of a multipart body as bytes (ISO-8859-1 keeps them one char each), or null. */
    private static byte[] part(Call c, String name) {
        String type = String.valueOf(c.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String body = new String(c.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Reply picture(Call c) {
        byte[] jpeg = c.store.<Map<Long, byte[]>>state("info.pictures", ConcurrentHashMap::new).get(c.pathLong(1));
        return jpeg == null ? Reply.error(404, "No picture") : Reply.bytes("image/jpeg", jpeg);
    }

    /** The signed-in user of the call (LannorenApi.HEADER_USER_TOKEN), or null. */
    private static JsonObject user(Call c) {
        String token = c.header(LoginRoutes.HEADER);
        return token == null ? null : c.store.tokens.get(token);
    }

    private static JsonObject find(JsonArray list, long id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }
}
