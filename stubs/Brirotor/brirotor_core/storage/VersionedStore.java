/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One JSON document of type T kept in the envelope {"version": n, "data": {...}}. load reads the
 * text through the Backend: no text gives a fresh object (nothing is written); otherwise the
 * envelope is parsed strictly, a newer version than this code knows is refused, the migrations
 * from the stored version up to the current one are applied in order, and the data is bound with
 * Gson. save writes the whole envelope through the Backend. Every failure is unchecked, so callers
 * decide whether to roll back or refuse to start.
 */
package Brirotor.brirotor_core.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A versioned JSON document with forward migrations. */
public final class VersionedStore<T> {
    /** Where the document's text lives. */
    public interface Backend {
        /** The stored text, or null when there is none yet. */
        String read();

        /** Replaces the stored text. */
        void write(String value);
    }

    private final Backend backend;
    private final Class<T> type;
    private final int version;
    private final Map<Integer, UnaryOperator<JsonObject>> migrations;
    private final Supplier<T> fresh;
    private final Gson gson;

    /**
     * @param migrations the step from each older version n to n + 1, keyed by n
     * @param gson the binding to use; null gives a default that writes readable, indented JSON
     */
    public VersionedStore(Backend backend, Class<T> type, int version,
                          Map<Integer, UnaryOperator<JsonObject>> migrations, Supplier<T> fresh, Gson gson) {
        if (version < 1) throw new IllegalArgumentException("version must be at least 1");
        this.backend = Objects.requireNonNull(backend, "backend");
        this.type = Objects.requireNonNull(type, "type");
        this.version = version;
        this.migrations = migrations == null ? Map.of() : Map.copyOf(migrations);
        this.fresh = Objects.requireNonNull(fresh, "fresh");
        this.gson = gson != null ? gson
                : new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /** Reads, migrates and binds the document; a missing document gives fresh.get(). */
    public T load() {
        String text = backend.read();
        if (text == null) return fresh.get();
        JsonObject envelope = parse(text);
        JsonElement stored = envelope.get("version");
        if (!(stored instanceof JsonPrimitive primitive) || !primitive.isNumber())
            throw new IllegalStateException("Stored document has no version");
        int from;
        try {
            from = primitive.getAsInt();
        } catch (NumberFormatException notInt) {
            throw new IllegalStateException("Stored document has a bad version: " + primitive);
        }
        if (from < 1 || primitive.getAsDouble() != from)
            throw new IllegalStateException("Stored document has a bad version: " + primitive);
        if (from > version)
            throw new IllegalStateException("Stored document version " + from
                    + " is newer than the supported version " + version);
        if (!(envelope.get("data") instanceof JsonObject data))
            throw new IllegalStateException("Stored document has no data object");
        for (int step = from; step < version; step++) {
            UnaryOperator<JsonObject> migration = migrations.get(step);
            if (migration == null)
                throw new IllegalStateException("No migration from version " + step + " to " + (step + 1));
            data = migration.apply(data);
            if (data == null) throw new IllegalStateException("Migration from version " + step + " gave no data");
        }
        T value = gson.fromJson(data, type);
        if (value == null) throw new IllegalStateException("Stored document has no data");
        return value;
    }

    /** Writes the value in the current version's envelope. */
    public void save(T value) {
        Objects.requireNonNull(value, "value");
        JsonObject envelope = new JsonObject();
        envelope.addProperty("version", version);
        envelope.add("data", gson.toJsonTree(value, type));
        backend.write(gson.toJson(envelope));
    }

    /** Parses strict JSON and requires one object that fills the whole text. */
    private JsonObject parse(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.STRICT);
            JsonElement root = gson.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT)
                throw new JsonParseException("Text after the stored document");
            if (!(root instanceof JsonObject object))
                throw new IllegalStateException("Stored document is not a JSON object");
            return object;
        } catch (IOException malformed) {
            // A MalformedJsonException is an IOException; the reader only reads from memory, so
            // this is always bad content, reported unchecked like Gson's own parse errors.
            throw new JsonParseException("Malformed stored document: " + malformed.getMessage(), malformed);
        } catch (IllegalStateException | JsonParseException bad) {
            throw bad;
        } catch (RuntimeException other) {
            throw new JsonParseException("Malformed stored document", other);
        }
    }
}
