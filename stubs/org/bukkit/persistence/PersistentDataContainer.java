// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Key to primitive value storage. Arrays are copied in and out. Reading a key with a type whose
 * primitive type differs from the stored value throws IllegalArgumentException, as in the game.
 */
public class PersistentDataContainer implements PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        values.put(key, copy(type.toPrimitive(value, this)));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(v)), this);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    private static Object copy(Object v) {
        if (v instanceof byte[] b) return b.clone();
        if (v instanceof int[] i) return i.clone();
        if (v instanceof long[] l) return l.clone();
        return v;
    }
}
