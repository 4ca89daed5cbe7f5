/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Player preferences in <Core data folder>/prefs/<owner>.json as {"<uuid>": {"<key>": value}},
 * one file per owner, read on first use, kept in memory and written atomically on every change.
 */
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlayerPrefs implements PlayerPrefsInterface {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path folder;
    private final AtomicFilesInterface files;
    private final Map<String, JsonObject> owners = new HashMap<>();

    public PlayerPrefs(Path folder, AtomicFilesInterface files) {
        this.folder = folder;
        this.files = files;
    }

    private Path file(Plugin owner) {
        return folder.resolve(owner.getName().toLowerCase(Locale.ROOT) + ".json");
    }

    private synchronized JsonElement get(Plugin owner, Player player, String key) {
        JsonObject values = data(owner).getAsJsonObject(player.getUniqueId().toString());
        return values == null ? null : values.get(key);
    }

    private synchronized void put(Plugin owner, Player player, String key, JsonPrimitive value) {
        JsonObject all = data(owner);
        String id = player.getUniqueId().toString();
        JsonObject values = all.getAsJsonObject(id);
        if (values == null) all.add(id, values = new JsonObject());
        values.add(key, value);
        try {
            files.write(file(owner), GSON.toJson(all).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private JsonObject data(Plugin owner) {
        return owners.computeIfAbsent(owner.getName(), name -> {
            Path file = file(owner);
            try {
                if (!Files.exists(file)) return new JsonObject();
                return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    @Override public boolean bool(Plugin owner, Player player, String key, boolean def) {
        JsonElement v = get(owner, player, key);
        return v instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : def;
    }

    @Override public void setBool(Plugin owner, Player player, String key, boolean value) {
        put(owner, player, key, new JsonPrimitive(value));
    }

    @Override public double number(Plugin owner, Player player, String key, double def) {
        JsonElement v = get(owner, player, key);
        return v instanceof JsonPrimitive p && p.isNumber() ? p.getAsDouble() : def;
    }

    @Override public void setNumber(Plugin owner, Player player, String key, double value) {
        put(owner, player, key, new JsonPrimitive(value));
    }

    @Override public String text(Plugin owner, Player player, String key, String def) {
        JsonElement v = get(owner, player, key);
        return v instanceof JsonPrimitive p && p.isString() ? p.getAsString() : def;
    }

    @Override public void setText(Plugin owner, Player player, String key, String value) {
        put(owner, player, key, new JsonPrimitive(value));
    }
}
