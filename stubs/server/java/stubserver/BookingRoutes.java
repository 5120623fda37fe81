/*
 * Serves two POST routes of the stub server: a booking request for a gadget whose key is "booking"
 * and a form submission for a "form_editor" gadget, both read through call.store. A booking is
 * checked for overlap against the gadget's stored items and appended to them only when the asked
 * start is free. A form body is URL-decoded into an ordered field map and added to a per-gadget
 * list held in the store's shared state under FORMS. Errors and results both go back through
 * Reply.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bookings of a booking gadget (kept as the gadget's items, so the next sync brings them to the
 * app) and form submissions per form editor gadget.
 */
public final class BookingRoutes {

    /**
     * Has no capture group, so in both routes the (\\d+) gadget id is the first group, read as
     * path(1) and pathLong(1).
     */
    private static final String APP = "/api/[^/]+/apps/[^/]+";
    /** Gadget id -> sent forms (field name -> value), in the order they came. */
    public static final String FORMS = "booking.forms";

    private BookingRoutes() {
    }

    public static void register(StubServer s) {
        s.on("POST", APP + "/gadgets/(\\d+)/bookings", BookingRoutes::book);
        s.on("POST", APP + "/gadgets/(\\d+)/forms", BookingRoutes::sendForm);
    }

    /**
     * Books the asked start for the selected services' total duration (the gadget's interval when
     * none). A taken span answers 422 with the next free start, found in steps of the interval (a
     * minute at least).
     */
    private static synchronized Reply book(Call call) {
        JsonObject gadget = call.store.gadget(call.pathLong(1));
        // A gadget of another kind answers the same 404 as a missing one.
        if (gadget == null || !"booking".equals(gadget.get("key").getAsString())) {
            return Reply.error(404, "No booking gadget " + call.path(1));
        }
        JsonObject body = call.json().getAsJsonObject();
        JsonObject data = body.getAsJsonObject("widgetBookingData");
        // isBlank counts an absent key and a whitespace-only value alike, so " " as the name is
        // refused.
        if (data == null || isBlank(data, "clientName") || isBlank(data, "clientEmail")) {
            return Reply.error(422, "Name and e-mail are required");
        }
        int interval = gadget.getAsJsonObject("settings").get("intervalMinutes").getAsInt();
        int minutes = 0;
        JsonArray serviceIds = new JsonArray();
        if (data.has("bookingServices")) {
            // Each sent service must exist among the gadget's bookingServices, and their durations
            // add up: services of 30 and 45 minutes give 75, so span is 4500 seconds.
            for (JsonElement sent : data.getAsJsonArray("bookingServices")) {
                JsonObject service = service(gadget, sent.getAsJsonObject().get("id").getAsLong());
                if (service == null) return Reply.error(422, "Unknown service " + sent);
                minutes += service.get("intervalMinutes").getAsInt();
                serviceIds.add(service.get("id"));
            }
        }
        // With no services sent, or only zero-minute ones, the gadget's interval is the span: 60
        // minutes gives 3600 seconds.
        long span = (minutes > 0 ? minutes : interval) * 60L;

        // The asked date and time are wall-clock values in the app's timezone, so the same body
        // gives different epoch seconds for apps in different zones.
        ZoneId zone = ZoneId.of(call.store.app.getAsJsonObject("appContent").get("timezone").getAsString());
        long asked = ZonedDateTime.of(body.get("year").getAsInt(), body.get("month").getAsInt(),
                body.get("day").getAsInt(), body.get("hour").getAsInt(), body.get("minutes").getAsInt(),
                0, 0, zone).toEpochSecond();
        JsonArray bookings = gadget.getAsJsonArray("items");
        long start = asked;
        // Steps of the interval, or 1 minute when it is 0, so the loop always moves forward. With
        // interval 30, a booking from 10:00 to 11:00 and a 60-minute request at 10:30, the 10:30
        // start overlaps and 11:00 is free. Because book is synchronized, this check and the add
        // below cannot interleave with another booking.
        while (overlaps(bookings, start, start + span)) {
            start += Math.max(interval, 1) * 60L;
        }
        // A shifted start is only reported, not booked; the client has to send the suggested time
        // again.
        if (start != asked) {
            // Formats in the app's zone with English month names, e.g. "05 Mar 11:00".
            String slot = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US)
                    .format(Instant.ofEpochSecond(start).atZone(zone));
            JsonArray base = new JsonArray();
            base.add("Next available slot is " + slot);
            JsonObject details = new JsonObject();
            details.add("base", base);
            JsonObject error = new JsonObject();
            error.addProperty("message", "This interval is not available");
            error.add("details", details);
            JsonObject json = new JsonObject();
            json.add("error", error);
            return Reply.status(422, json);
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("id", call.store.nextId());
        booking.addProperty("startAt", start);
        booking.addProperty("endAt", start + span);
        booking.add("services", serviceIds);
        // Optional client fields are copied only when sent, keeping their JSON types.
        for (String key : new String[]{"clientName", "clientEmail", "clientPhone", "clientText", "isUrgent"}) {
            if (data.has(key)) booking.add(key, data.get(key));
        }
        bookings.add(booking);
        return Reply.status(201, booking);
    }

    private static JsonObject service(JsonObject gadget, long id) {
        for (JsonElement service : gadget.getAsJsonArray("bookingServices")) {
            if (service.getAsJsonObject().get("id").getAsLong() == id) return service.getAsJsonObject();
        }
        return null;
    }

    /**
     * Spans are half-open: a booking ending at 11:00 does not overlap one starting at 11:00.
     */
    private static boolean overlaps(JsonArray bookings, long start, long end) {
        for (JsonElement b : bookings) {
            JsonObject booking = b.getAsJsonObject();
            if (start < booking.get("endAt").getAsLong() && end > booking.get("startAt").getAsLong()) return true;
        }
        return false;
    }

    private static boolean isBlank(JsonObject data, String key) {
        return !data.has(key) || data.get(key).getAsString().trim().isEmpty();
    }

    /** Keeps the sent fields ("field[id]", "field[id][title]", "send_copy_to_user") per gadget. */
    private static Reply sendForm(Call call) {
        long gadgetId = call.pathLong(1);
        JsonObject gadget = call.store.gadget(gadgetId);
        if (gadget == null || !"form_editor".equals(gadget.get("key").getAsString())) {
            return Reply.error(404, "No form gadget " + call.path(1));
        }
        // Keeps the order of the fields as sent; a repeated name keeps its first position but the
        // last value.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : call.body.split("&")) {
            // Empty pieces, as from a trailing "&" or an empty body, are skipped.
            if (pair.isEmpty()) continue;
            // The limit of 2 leaves any further "=" inside the value, and a name without "=" gets
            // an empty value.
            String[] kv = pair.split("=", 2);
            // URLDecoder also turns "+" into a space.
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Created on first use and shared by every later call on this store.
        Map<Long, List<Map<String, String>>> forms = call.store.state(FORMS, ConcurrentHashMap::new);
        forms.computeIfAbsent(gadgetId, id -> new ArrayList<>()).add(fields);
        return Reply.status(201, fields);
    }
}
