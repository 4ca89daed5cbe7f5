/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One placeholder of a namespace (immutable): a global value, a value of the subject player or a
 * value of the viewer, optionally safe to compute off the main thread, with a description ref.
 */
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class PlaceholderValue {
    enum Kind { GLOBAL, PLAYER, VIEWER }

    final String key;
    final Kind kind;
    final Function<Player, ?> value;
    final boolean asyncSafe;
    final String description;

    private PlaceholderValue(String key, Kind kind, Function<Player, ?> value, boolean asyncSafe, String description) {
        this.key = key;
        this.kind = kind;
        this.value = value;
        this.asyncSafe = asyncSafe;
        this.description = description;
    }

    public static PlaceholderValue global(String key, Supplier<?> value) {
        return new PlaceholderValue(key, Kind.GLOBAL, player -> value.get(), false, null);
    }

    public static PlaceholderValue player(String key, Function<Player, ?> value) {
        return new PlaceholderValue(key, Kind.PLAYER, value, false, null);
    }

    public static PlaceholderValue viewer(String key, Function<Player, ?> value) {
        return new PlaceholderValue(key, Kind.VIEWER, value, false, null);
    }

    public PlaceholderValue asyncSafe() {
        return new PlaceholderValue(key, kind, value, true, description);
    }

    public PlaceholderValue description(String ref) {
        return new PlaceholderValue(key, kind, value, asyncSafe, ref);
    }

    public String key() { return key; }
}
