/*
 * Plugin entry point that chooses between a lite mode and the full winter plugin when it is
 * enabled, and rewrites the bundled setup questions on the fly. When the server loads the plugin,
 * onEnable stores the chosen Mode, and onDisable hands the shutdown to that same object before
 * clearing it. When anything asks for the setup resource, getResource reads the packaged JSON and
 * passes it to setup. setup adds the server's overworlds, the configured worlds and the current
 * zone time, then returns the result as an in-memory stream. The static helpers take plain values,
 * so they need no running server.
 */
package at.brirotor.winter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.World;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class WinterBootstrap extends JavaPlugin {
    private Mode mode;

    /**
     * Returns null both in lite mode and before enabling or after disabling, when mode is null;
     * otherwise it returns the active full mode object.
     */
    public Object fullPlugin() {
        return mode instanceof LiteMode ? null : mode;
    }

    @Override
    public InputStream getResource(String name) {
        InputStream input = super.getResource(name);
        // Only the setup resource is rewritten; every other resource, and a missing one, passes
        // through untouched.
        if (!"setup.yml".equals(name) || input == null) return input;
        // The setup questions are filled with the server's current worlds and time zone.
        try (InputStream stream = input) {
            // The try-with-resources closes the packaged stream after parsing, because the caller
            // gets a new byte stream instead.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            List<String> worlds = getServer().getWorlds().stream()
                    .filter(world -> world.getEnvironment() == World.Environment.NORMAL)
                    .map(WorldInfo::getName)
                    .sorted()
                    .toList();
            List<String> configured = getConfig().getStringList("worlds");
            String zone = getConfig().getString("timezone", "Europe/Vienna");
            return setup(json, worlds, configured, zone, ZonedDateTime.now());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Mutates json in place and serialises it as UTF-8; the caller's questions array and
     * worldQuestion object must exist whenever worlds is non-empty.
     */
    static InputStream setup(JsonObject json, List<String> worlds, List<String> configured, String zone,
                             ZonedDateTime now) {
        JsonArray questions = json.getAsJsonArray("questions");
        for (JsonElement element : questions) {
            JsonObject question = element.getAsJsonObject();
            if (!question.get("id").getAsString().equals("timezone")) continue;
            question.addProperty("recommended", zone);
            JsonObject labels = question.getAsJsonObject("text");
            // The stamp is year-month-day hour:minute plus the zone ID, appended in brackets to
            // the text of every language.
            String local = now.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm VV"));
            for (String language : labels.keySet())
                labels.addProperty(language, labels.get(language).getAsString() + " (" + local + ")");
        }
        if (!worlds.isEmpty()) {
            JsonObject question = json.getAsJsonObject("worldQuestion");
            JsonArray options = new JsonArray();
            Gson gson = new Gson();
            List<List<String>> choices = new ArrayList<>();
            // The configured list goes first as one combined option, and each world follows as its
            // own option. For example, configured [a] with worlds [a, b] gives [[a], [b]], not
            // [[a], [a], [b]].
            if (!configured.isEmpty()) choices.add(configured);
            for (String world : worlds)
                if (!choices.contains(List.of(world))) choices.add(List.of(world));
            for (List<String> choice : choices) {
                JsonObject option = new JsonObject();
                // Option IDs follow insertion order, so the choices above become world0 and
                // world1.
                option.addProperty("id", "world" + options.size());
                JsonObject labels = new JsonObject();
                for (String language : question.getAsJsonObject("text").keySet())
                    labels.addProperty(language, String.join(", ", choice));
                option.add("label", labels);
                JsonObject set = new JsonObject();
                set.add("config.yml:worlds", gson.toJsonTree(choice));
                option.add("set", set);
                options.add(option);
            }
            question.add("options", options);
            // A recommendation is set only when no configured world still exists. It then points
            // at the first sorted world, which is world0 if nothing is configured and world1
            // otherwise.
            if (configured.stream().noneMatch(worlds::contains))
                question.addProperty("recommended", "world" + choices.indexOf(List.of(worlds.getFirst())));
            questions.add(question);
        }
        // The template is always removed, so with no worlds the output simply has no world
        // question.
        json.remove("worldQuestion");
        return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onEnable() {
        Plugin core = getServer().getPluginManager().getPlugin("brirotor_core");
        // The full mode is used only when brirotor_core is present, enabled and reports a supported
        // version; any other case falls back to LiteMode.
        mode = core == null || !core.isEnabled() || !supported(core.getDescription().getVersion())
                ? new LiteMode(this) : new WinterPlugin(this);
        mode.onEnable();
    }

    // Accepts core versions of at least 0.65.
    static boolean supported(String version) {
        // Needs major.minor with optional further numeric parts and a suffix: 0.65.1+b passes
        // (minor 65), 0.64 fails, and 1.0-rc passes (major 1).
        Matcher match = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)*(?:[-+][\\w.-]+)?").matcher(version);
        if (!match.matches()) return false;
        try {
            return Integer.parseInt(match.group(1)) > 0 || Integer.parseInt(match.group(2)) >= 65;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        if (mode != null) mode.onDisable();
        // Clearing the mode means a second disable call does nothing.
        mode = null;
    }

    Mode mode() {
        return mode;
    }

    interface Mode {
        void onEnable();

        void onDisable();
    }
}
