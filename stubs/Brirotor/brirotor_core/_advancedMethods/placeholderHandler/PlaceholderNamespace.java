/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * An owner's placeholder namespace: %<ns>_<key>% answers from the value added under key (adding
 * the same key again replaces it).
 */
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class PlaceholderNamespace {
    final Plugin owner;
    final String name;
    final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();

    PlaceholderNamespace(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public PlaceholderNamespace add(PlaceholderValue value) {
        values.put(value.key, value);
        return this;
    }
}
