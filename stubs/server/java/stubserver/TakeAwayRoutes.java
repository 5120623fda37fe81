/*
 * Serves the take-away endpoints from the store's gadget JSON: the catalogue routes walk the
 * gadget's flat items list by parentId, and the cart routes keep one Cart per session-token header
 * and gadget id in the store's shared state. An order goes through PUT cart for the choices, then
 * cart/process, which accepts only a payment listed in the gadget's paymentSolutions, then
 * orders/invoice or orders/points, which each check that stored payment before calling place.
 * place prices the cart through view, lowers the stock (and the points when paid with them), puts
 * the order first in the shared list that history reads, and resets the cart.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Take-away gadgets: catalogue pages of the gadget's "items" in app.json (6 a page), tabs, the
 * neighbour category, carts per session and gadget with stock and per-order limits, orders paid by
 * invoice/cash or points (kept, with a number), and the user's order history. Card (Stripe) and
 * PayPal purchases are never completed here.
 */
final class TakeAwayRoutes {
    static final int PAGE = 6;
    private static final String TA = "/api/[^/]+/apps/[^/]+/take_away";
    private static final List<String> OFFLINE = Arrays.asList("invoice", "cash", "card_delivery", "card_phone");

    private TakeAwayRoutes() {
    }

    /** A session's cart in one gadget: product id -> pieces, the order form's choices, the payment. */
    static final class Cart {
        final Map<Long, Integer> quantities = new LinkedHashMap<>();
        JsonObject details = new JsonObject();
        String payment;
    }

    static void register(StubServer s) {
        s.on("GET", TA + "/items", c -> page(c, search(c, null, null, c.param("query"))));
        s.on("GET", TA + "/(\\d+)/items", TakeAwayRoutes::items);
        s.on("GET", TA + "/(\\d+)/categories/neighbour", TakeAwayRoutes::neighbour);
        s.on("GET", TA + "/(\\d+)/tabs", TakeAwayRoutes::tabs);
        s.on("POST", TA + "/(\\d+)/cart/items", TakeAwayRoutes::addRemove);
        s.on("GET", TA + "/(\\d+)/cart", c -> Reply.json(view(c, gadget(c), cart(c))));
        s.on("PUT", TA + "/(\\d+)/cart", TakeAwayRoutes::update);
        s.on("POST", TA + "/(\\d+)/cart/process", TakeAwayRoutes::process);
        s.on("POST", TA + "/(\\d+)/orders/invoice", TakeAwayRoutes::invoice);
        s.on("POST", TA + "/(\\d+)/orders/points", TakeAwayRoutes::points);
        s.on("POST", TA + "/(\\d+)/orders/(stripe|paypal)", c -> Reply.error(402, "The payment was not completed"));
        s.on("GET", TA + "/(\\d+)/orders", TakeAwayRoutes::history);
    }

    private static JsonObject user(Call c) {
        String token = c.header(LoginRoutes.HEADER);
        return token == null ? null : c.store.tokens.get(token);
    }

    private static JsonObject gadget(Call c) {
        return c.store.gadget(c.pathLong(1));
    }

    private static List<JsonObject> items(JsonObject gadget) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : gadget.getAsJsonArray("items")) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    private static Long parentId(JsonObject item) {
        JsonElement p = item.get("parentId");
        return p == null || p.isJsonNull() ? null : p.getAsLong();
    }

    private static boolean isCategory(JsonObject item) {
        return "category".equals(item.get("type").getAsString());
    }

    private static List<JsonObject> children(JsonObject gadget, Long parentId) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject item : items(gadget)) {
            if (parentId == null ? parentId(item) == null : parentId.equals(parentId(item))) {
                children.add(item);
            }
        }
        return children;
    }

    private static JsonObject item(JsonObject gadget, long id) {
        for (JsonObject item : items(gadget)) {
            if (item.get("id").getAsLong() == id) return item;
        }
        return null;
    }

    private static int pages(int count) {
        return Math.max(1, (count + PAGE - 1) / PAGE);
    }

    /** An item as the app gets it: counts of a category, the price before the item's discount. */
    static JsonObject decorate(JsonObject gadget, JsonObject item) {
        JsonObject out = item.deepCopy();
        long gadgetId = gadget.get("id").getAsLong();
        out.addProperty("gadgetId", gadgetId);
        out.addProperty("addedWidgetId", gadgetId);
        if (isCategory(item)) {
            List<JsonObject> children = children(gadget, item.get("id").getAsLong());
            int products = 0;
            for (JsonObject child : children) products += isCategory(child) ? 0 : 1;
            out.addProperty("itemsCount", children.size());
            out.addProperty("productsCount", products);
            out.addProperty("totalPagesCount", pages(children.size()));
        } else {
            float price = num(item, "price");
            float discount = num(item, "discount");
            out.addProperty("initialPrice", discount > 0 ? price * 100f / (100f - discount) : price);
        }
        return out;
    }

    private static float num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0f : e.getAsFloat();
    }

    private static Integer intOrNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    private static boolean matches(JsonObject item, String query) {
        return query == null || query.isEmpty()
                || item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** Products of the subtree (of one gadget, or of every take-away gadget) matching the query. */
    private static List<JsonObject> search(Call c, JsonObject inGadget, Long categoryId, String query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement g : c.store.gadgets()) {
            JsonObject gadget = g.getAsJsonObject();
            if ("take_away".equals(gadget.get("key").getAsString()) && (inGadget == null || inGadget == gadget)) {
                collect(gadget, categoryId, query, found);
            }
        }
        return found;
    }

    private static void collect(JsonObject gadget, Long parentId, String query, List<JsonObject> found) {
        for (JsonObject child : children(gadget, parentId)) {
            if (isCategory(child)) {
                collect(gadget, child.get("id").getAsLong(), query, found);
            } else if (matches(child, query)) {
                found.add(decorate(gadget, child));
            }
        }
    }

    private static Reply page(Call c, List<JsonObject> all) {
        int page = c.param("page") == null ? 1 : Integer.parseInt(c.param("page"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++) {
            items.add(all.get(i));
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("items", items);
        wrapper.addProperty("totalPagesCount", pages(all.size()));
        return Reply.json(wrapper);
    }

    private static Reply items(Call c) {
        JsonObject gadget = gadget(c);
        String categoryParam = c.param("category_id");
        Long categoryId = categoryParam == null || "0".equals(categoryParam) ? null : Long.valueOf(categoryParam);
        String query = c.param("query");
        if (query != null && !query.isEmpty()) {
            return page(c, search(c, gadget, categoryId, query));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject child : children(gadget, categoryId)) {
            if (!"categories".equals(c.param("type")) || isCategory(child)) {
                list.add(decorate(gadget, child));
            }
        }
        return page(c, list);
    }

    private static Reply neighbour(Call c) {
        JsonObject gadget = gadget(c);
        JsonObject category = c.param("category_id") == null ? null : item(gadget, Long.parseLong(c.param("category_id")));
        if (category == null) {
            return Reply.error(404, "No category");
        }
        List<JsonObject> siblings = new ArrayList<>();
        for (JsonObject sibling : children(gadget, parentId(category))) {
            if (isCategory(sibling)) siblings.add(sibling);
        }
        int i = siblings.indexOf(category) + ("true".equals(c.param("next")) ? 1 : -1);
        if (i < 0 || i >= siblings.size()) {
            return Reply.error(404, "No more categories");
        }
        return Reply.json(decorate(gadget, siblings.get(i)));
    }

    private static Reply tabs(Call c) {
        JsonObject gadget = gadget(c);
        JsonArray newest = new JsonArray(), hot = new JsonArray(), discounted = new JsonArray();
        for (JsonObject item : items(gadget)) {
            if (isCategory(item)) continue;
            if (item.has("isNew") && item.get("isNew").getAsBoolean()) newest.add(decorate(gadget, item));
            if (item.has("isHot") && item.get("isHot").getAsBoolean()) hot.add(decorate(gadget, item));
            if (num(item, "discount") > 0) discounted.add(decorate(gadget, item));
        }
        JsonObject tabs = new JsonObject();
        tabs.add("newestItems", newest);
        tabs.add("hotItems", hot);
        tabs.add("discountedItems", discounted);
        return Reply.json(tabs);
    }

    private static Cart cart(Call c) {
        Map<String, Cart> carts = c.store.state("takeaway.carts", LinkedHashMap::new);
        synchronized (carts) {
            return carts.computeIfAbsent(c.header("X-Session-Token") + ":" + c.path(1), k -> new Cart());
        }
    }

    /**
     * One piece more or less; a product with a base quantity goes in and out at that quantity.
     * Refused (0) beyond the stock or the maximum per order.
     */
    private static Reply addRemove(Call c) {
        JsonObject gadget = gadget(c);
        JsonObject product = item(gadget, Long.parseLong(c.param("item_id")));
        Cart cart = cart(c);
        JsonObject answer = new JsonObject();
        int added = 0, removed = 0;
        synchronized (cart) {
            if (product != null && !isCategory(product)) {
                long id = product.get("id").getAsLong();
                int count = cart.quantities.getOrDefault(id, 0);
                Integer base = intOrNull(product, "baseQty");
                int baseQty = base == null ? 1 : Math.max(1, base);
                if ("true".equals(c.param("add"))) {
                    int n = count == 0 ? baseQty : 1;
                    Integer stock = intOrNull(product, "remainingQuantity");
                    Integer max = intOrNull(product, "maxQuantityPerOrder");
                    if ((stock == null || count + n <= stock) && (max == null || count + n <= max)) {
                        added = n;
                    }
                } else if (count > 0) {
                    removed = count <= baseQty ? count : 1;
                }
                int now = count + added - removed;
                if (now > 0) cart.quantities.put(id, now);
                else cart.quantities.remove(id);
            }
        }
        answer.addProperty("itemsAdded", added);
        answer.addProperty("itemsRemoved", removed);
        return Reply.json(answer);
    }

    /** The cart as the app gets it (TakeAwayOrder), with its total after discount, delivery, options and tax. */
    static JsonObject view(Call c, JsonObject gadget, Cart cart) {
        JsonObject settings = gadget.getAsJsonObject("settings");
        JsonObject details = cart.details;
        JsonArray lines = new JsonArray();
        float sum = 0, discountable = 0;
        synchronized (cart) {
            for (Map.Entry<Long, Integer> e : cart.quantities.entrySet()) {
                JsonObject product = decorate(gadget, item(gadget, e.getKey()));
                Integer stock = intOrNull(product, "remainingQuantity");
                JsonObject line = new JsonObject();
                line.addProperty("itemId", e.getKey());
                line.addProperty("price", num(product, "price"));
                line.addProperty("initialPrice", num(product, "initialPrice"));
                line.addProperty("quantity", e.getValue());
                line.addProperty("available", stock == null || stock >= e.getValue());
                line.add("product", product);
                lines.add(line);
                float amount = num(product, "price") * e.getValue();
                sum += amount;
                if (!product.has("disabledInvoiceDiscount") || !product.get("disabledInvoiceDiscount").getAsBoolean()) {
                    discountable += amount;
                }
            }
        }
        if (details.has("discountId") && gadget.has("discounts")) {
            for (JsonElement d : gadget.getAsJsonArray("discounts")) {
                if (d.getAsJsonObject().get("id").getAsLong() == details.get("discountId").getAsLong()) {
                    sum -= discountable * num(d.getAsJsonObject(), "percent") / 100f;
                }
            }
        }
        boolean delivery = details.has("deliveryType") && "delivery".equals(details.get("deliveryType").getAsString());
        if (delivery) {
            sum += num(settings, "deliveryPrice");
        }
        if (details.has("options") && settings.has("takeAwayDropDowns")) {
            for (JsonElement dd : settings.getAsJsonArray("takeAwayDropDowns")) {
                JsonObject dropDown = dd.getAsJsonObject();
                JsonElement chosen = details.getAsJsonObject("options").get(dropDown.get("id").getAsString());
                boolean counts = !dropDown.has("deliveryRelated") || !dropDown.get("deliveryRelated").getAsBoolean() || delivery;
                if (chosen != null && counts) {
                    for (JsonElement o : dropDown.getAsJsonArray("options")) {
                        if (o.getAsJsonObject().get("id").getAsLong() == chosen.getAsLong()) sum += num(o.getAsJsonObject(), "price");
                    }
                }
            }
        }
        boolean taxIncluded = settings.has("taxIsIncluded") && settings.get("taxIsIncluded").getAsBoolean();
        if (!taxIncluded) {
            sum += sum * num(settings, "taxPercent") / 100f;
        }
        JsonObject order = new JsonObject();
        order.add("items", lines);
        JsonArray widgets = new JsonArray();
        if (lines.size() > 0) widgets.add(gadget.get("id"));
        order.add("widgets", widgets);
        order.addProperty("taxPercent", num(settings, "taxPercent"));
        order.addProperty("taxIsIncluded", taxIncluded);
        if (settings.has("taxTitle")) order.add("taxTitle", settings.get("taxTitle"));
        order.addProperty("totalPrice", String.format(Locale.US, "%.2f", sum));
        return order;
    }

    /** The order form's choices (delivery, options, discount, text, fields) and the quantities. */
    private static Reply update(Call c) {
        Cart cart = cart(c);
        JsonObject body = c.json().getAsJsonObject().getAsJsonObject("cart");
        synchronized (cart) {
            if (cart.quantities.isEmpty()) {
                return Reply.error(422, "The cart is empty");
            }
            JsonObject quantities = body.getAsJsonObject("quantities");
            if (quantities != null && quantities.has("products")) {
                for (Map.Entry<String, JsonElement> e : quantities.getAsJsonObject("products").entrySet()) {
                    cart.quantities.put(Long.valueOf(e.getKey()), e.getValue().getAsInt());
                }
            }
            body.remove("quantities");
            cart.details = body;
        }
        return Reply.empty();
    }

    private static Reply process(Call c) {
        Cart cart = cart(c);
        String payment = c.param("payment");
        boolean known = false;
        for (JsonElement p : gadget(c).getAsJsonObject("settings").getAsJsonArray("paymentSolutions")) {
            known |= p.getAsString().equals(payment);
        }
        if (cart.quantities.isEmpty()) {
            return Reply.error(422, "The cart is empty");
        }
        if (!known) {
            return Reply.error(422, "Unknown payment " + payment);
        }
        cart.payment = payment;
        return Reply.empty();
    }

    private static Reply invoice(Call c) {
        Cart cart = cart(c);
        if (!OFFLINE.contains(cart.payment)) {
            return Reply.error(422, "The cart is not processed for this payment");
        }
        return place(c, cart, null);
    }

    /** Pays with the user's points of this gadget (or the shared ones, gadget 0). */
    private static Reply points(Call c) {
        Cart cart = cart(c);
        JsonObject user = user(c);
        if (user == null) {
            return Reply.error(401, "Not signed in");
        }
        if (!"points".equals(cart.payment)) {
            return Reply.error(422, "The cart is not processed for this payment");
        }
        JsonObject account = null;
        if (user.has("points")) {
            for (JsonElement p : user.getAsJsonArray("points")) {
                long gadgetId = p.getAsJsonObject().get("gadgetId").getAsLong();
                if (gadgetId == c.pathLong(1) || (gadgetId == 0 && account == null)) account = p.getAsJsonObject();
            }
        }
        float total = Float.parseFloat(view(c, gadget(c), cart).get("totalPrice").getAsString());
        int needed = (int) Math.ceil(total);
        if (account == null || account.get("available").getAsInt() < needed) {
            return Reply.error(422, "Not enough points");
        }
        return place(c, cart, account);
    }

    /** Keeps the order with a number, takes the pieces from the stock and empties the cart. */
    private static Reply place(Call c, Cart cart, JsonObject pointsAccount) {
        JsonObject user = user(c);
        if (user == null) {
            return Reply.error(401, "Not signed in");
        }
        JsonObject gadget = gadget(c);
        JsonObject order;
        synchronized (c.store) {
            if (cart.quantities.isEmpty()) {
                return Reply.error(422, "The cart is empty");
            }
            order = view(c, gadget, cart);
            if (pointsAccount != null) {
                int needed = (int) Math.ceil(Float.parseFloat(order.get("totalPrice").getAsString()));
                pointsAccount.addProperty("available", pointsAccount.get("available").getAsInt() - needed);
            }
            for (Map.Entry<Long, Integer> e : cart.quantities.entrySet()) {
                JsonObject product = item(gadget, e.getKey());
                Integer stock = intOrNull(product, "remainingQuantity");
                if (stock != null) product.addProperty("remainingQuantity", Math.max(0, stock - e.getValue()));
            }
            order.addProperty("number", String.valueOf(c.store.nextId()));
            order.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            order.addProperty("payment", cart.payment);
            order.add("details", cart.details);
            order.addProperty("userId", user.get("id").getAsLong());
            order.addProperty("gadgetId", gadget.get("id").getAsLong());
            List<JsonObject> orders = c.store.state("takeaway.orders", ArrayList::new);
            orders.add(0, order);
            cart.quantities.clear();
            cart.details = new JsonObject();
            cart.payment = null;
        }
        JsonObject answer = new JsonObject();
        answer.add("number", order.get("number"));
        return Reply.json(answer);
    }

    private static Reply history(Call c) {
        JsonObject user = user(c);
        JsonArray mine = new JsonArray();
        List<JsonObject> orders = c.store.state("takeaway.orders", ArrayList::new);
        synchronized (c.store) {
            for (JsonObject order : orders) {
                if (user != null && order.get("userId").getAsLong() == user.get("id").getAsLong()
                        && order.get("gadgetId").getAsLong() == c.pathLong(1)) {
                    mine.add(order);
                }
            }
        }
        return Reply.json(mine);
    }
}
