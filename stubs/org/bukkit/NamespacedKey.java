// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A key "namespace:key"; equal by both parts. */
public final class NamespacedKey implements Comparable<NamespacedKey> {
    public static final String MINECRAFT = "minecraft";
    private static final java.util.regex.Pattern NAMESPACE = java.util.regex.Pattern.compile("[a-z0-9._-]+");
    private static final java.util.regex.Pattern KEY = java.util.regex.Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Only the character patterns are checked here; Bukkit also rejects a key of 256 or more
        // characters in total.
        if (namespace == null || key == null || !NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "ns:key" or "key" (minecraft namespace); null when invalid. */
    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null in this stub, whereas Bukkit throws
        // IllegalArgumentException.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? minecraft(text) : new NamespacedKey(colon == 0 ? MINECRAFT : text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public int compareTo(NamespacedKey o) { return toString().compareTo(o.toString()); }
}
