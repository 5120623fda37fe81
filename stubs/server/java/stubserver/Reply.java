package stubserver;

import com.google.gson.JsonObject;

/** The stub server's answer to a Call: a status and a JSON body. */
public final class Reply {

    public final int status;
    public final String body;
    /** A non-JSON answer (an image) and its content type, or null. */
    public final byte[] bytes;
    public final String type;

    private Reply(int status, String body) {
        this(status, body, null, null);
    }

    private Reply(int status, String body, byte[] bytes, String type) {
        this.status = status;
        this.body = body;
        this.bytes = bytes;
        this.type = type;
    }

    /** 200 with raw bytes of the given content type. */
    public static Reply bytes(String type, byte[] bytes) {
        return new Reply(200, null, bytes, type);
    }

    /** 200 with the object as JSON (a JsonElement, a Map, a List, a String...). */
    public static Reply json(Object value) {
        return status(200, value);
    }

    public static Reply status(int status, Object value) {
        return new Reply(status, value == null ? null : StubServer.GSON.toJson(value));
    }

    /** 204, no body. */
    public static Reply empty() {
        return new Reply(204, null);
    }

    /** An error answer in the app's ErrorResponse form: {"error": {"message": ...}}. */
    public static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return status(status, body);
    }
}
