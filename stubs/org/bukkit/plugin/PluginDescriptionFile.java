// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The facts of plugin.yml: name, main, version and permissions (each with its default and children).
 */
public final class PluginDescriptionFile {
    private final String name, main, version;
    private final Map<String, Map<String, Object>> permissions;

    /** A description with only name, version and main class (the other fields empty). */
    public PluginDescriptionFile(String name, String version, String main) {
        this(Map.of("name", name, "version", version, "main", main));
    }

    /** Reads plugin.yml from a stream. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(read(stream));
    }

    private PluginDescriptionFile(Map<?, ?> map) {
        name = string(map, "name", null);
        main = string(map, "main", null);
        version = string(map, "version", null);
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+") || main == null || version == null) {
            throw new IllegalArgumentException("plugin.yml needs a valid name, main and version");
        }
        permissions = sections(map.get("permissions"));
    }

    private static Map<?, ?> read(InputStream stream) throws InvalidDescriptionException {
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Object o = new Yaml(new LoaderOptions()).load(reader);
            if (!(o instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            return m;
        } catch (InvalidDescriptionException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
    }

    private static String string(Map<?, ?> m, String key, String def) {
        Object v = m.get(key);
        return v == null ? def : v.toString();
    }

    private static Map<String, Map<String, Object>> sections(Object o) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                Map<String, Object> inner = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> v) for (var f : v.entrySet()) inner.put(String.valueOf(f.getKey()), f.getValue());
                out.put(String.valueOf(e.getKey()), inner);
            }
        }
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    /** Stand-in: the permissions section, permission name to its fields (default, description, children). */
    public Map<String, Map<String, Object>> getPermissionSections() { return permissions; }
}
