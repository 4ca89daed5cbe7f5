// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory, with Bukkit's rules: a getter without a default falls back to the
 * root's defaults, a getter with a default uses only that default; dotted paths create sections on
 * set; getConfigurationSection of a path only in the defaults creates that section.
 */
public class MemorySection implements ConfigurationSection {
    /** A value with the comment lines above it and those after it on its line. */
    protected static final class Entry {
        Object value;
        List<String> comments = Collections.emptyList();
        List<String> inline = Collections.emptyList();

        Entry(Object value) { this.value = value; }
    }

    protected final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Creates a root section; only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration c)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = c;
        this.fullPath = "";
    }

    /**
     * A parent whose root is null is accepted here. Bukkit rejects such an orphaned section with
     * IllegalArgumentException.
     */
    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /** The full path of a key in a section. */
    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        if (base == null || base.isEmpty()) return key == null ? "" : key;
        return key == null || key.isEmpty() ? base : base + "." + key;
    }

    @Override public String getCurrentPath() { return fullPath; }
    @Override public Configuration getRoot() { return root; }

    // ---- navigation

    private Entry entry(String path) {
        MemorySection section = this;
        int dot;
        String rest = path;
        // The separator is always '.' in this stub. Bukkit splits paths on its configurable
        // options().pathSeparator(), which is '.' by default.
        while ((dot = rest.indexOf('.')) >= 0) {
            Entry e = section.map.get(rest.substring(0, dot));
            if (e == null || !(e.value instanceof MemorySection s)) return null;
            section = s;
            rest = rest.substring(dot + 1);
        }
        return section.map.get(rest);
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = this;
        String rest = path;
        int dot;
        while ((dot = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, dot);
            Entry e = section.map.get(key);
            MemorySection next;
            if (e != null && e.value instanceof MemorySection s) {
                next = s;
            } else {
                if (value == null) return;
                next = (MemorySection) section.createSection(key);
            }
            section = next;
            rest = rest.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(rest);
            return;
        }
        // A section from elsewhere is stored as a copy, built at this key with its values and
        // comments. Bukkit's set stores the given object itself. A section already at this key is
        // kept as it is.
        if (value instanceof ConfigurationSection other && other != section.map.getOrDefault(rest, new Entry(null)).value) {
            value = copySection(section, rest, other);
        }
        Entry e = section.map.get(rest);
        if (e == null) section.map.put(rest, new Entry(value));
        else e.value = value;
    }

    /** A copy (values and comments) of a section placed at key in target. */
    private static MemorySection copySection(MemorySection target, String key, ConfigurationSection from) {
        MemorySection copy = new MemorySection(target, key);
        for (String k : from.getKeys(false)) {
            copy.set(k, from.get(k, null));
            copy.setComments(k, from.getComments(k));
            copy.setInlineComments(k, from.getInlineComments(k));
        }
        return copy;
    }

    @Override public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        // Parents are looked up with get(..., null), which ignores the defaults. A parent that
        // exists only in the defaults is therefore created empty here, and its default values are
        // not pulled in.
        if (dot >= 0) {
            Object p = get(path.substring(0, dot), null);
            section = p instanceof MemorySection s ? s : (MemorySection) createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        MemorySection created = new MemorySection(section, key);
        Entry e = section.map.get(key);
        if (e == null) section.map.put(key, new Entry(created));
        else e.value = created;
        return created;
    }

    // ---- keys and presence

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        if (root.options().copyDefaults() && getDefaultSection() != null) out.addAll(getDefaultSection().getKeys(deep));
        keys(this, out, deep, "");
        return out;
    }

    private static void keys(MemorySection s, Set<String> out, boolean deep, String prefix) {
        for (var e : s.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue().value instanceof MemorySection sub) keys(sub, out, true, prefix + e.getKey() + ".");
        }
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root.options().copyDefaults() && getDefaultSection() != null) out.putAll(getDefaultSection().getValues(deep));
        values(this, out, deep, "");
        return out;
    }

    private static void values(MemorySection s, Map<String, Object> out, boolean deep, String prefix) {
        for (var e : s.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection sub) values(sub, out, true, prefix + e.getKey() + ".");
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }

    @Override public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    // ---- typed getters

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    @Override public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }
    @Override public int getInt(String path, int def) {
        Object v = get(path, def);
        return v instanceof Number n ? n.intValue() : def;
    }

    @Override public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }
    @Override public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        return v instanceof Boolean b ? b : def;
    }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0);
    }
    @Override public double getDouble(String path, double def) {
        Object v = get(path, def);
        return v instanceof Number n ? n.doubleValue() : def;
    }

    @Override public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }
    @Override public List<?> getList(String path, List<?> def) {
        Object v = get(path, def);
        return v instanceof List<?> l ? l : def;
    }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        v = get(path, getDefault(path));
        return v instanceof ConfigurationSection ? createSection(path) : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    // ---- comments

    @Override public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.comments;
    }
    @Override public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.inline;
    }
    @Override public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }
    @Override public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inline = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
