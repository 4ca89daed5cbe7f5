/*
 * Wraps the core's area flags for the winter features behind one allowed check. NONE permits
 * everything and is used when the core lacks flag support. Registered creates one core flag per
 * Key, with localized name and description references, and stores them in an EnumMap for lookup.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.region.AreaFlag;
import Brirotor.brirotor_core.region.AreaFlags;

import java.util.EnumMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface WinterFlags {
    enum Key {
        COLD("cold"), STORMS("storms"), SLEDDING("sledding"), SNOWBALL_FIGHT("snowball-fight"),
        BUILD_HALO("build-halo"), LAMPS("lamps");

        final String id;

        Key(String id) {
            this.id = id;
        }
    }

    WinterFlags NONE = (key, player, location, tell) -> true;

    boolean allowed(Key key, Player player, Location location, boolean tell);

    static WinterFlags register(boolean supported, WinterPlugin plugin, API core) {
        return supported ? new Registered(plugin, core) : NONE;
    }

    final class Registered implements WinterFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        private Registered(WinterPlugin plugin, API core) {
            AreaFlags registry = core.area().flags();
            for (Key key : Key.values()) {
                AreaFlag.Kind kind = switch (key) {
                    // Storms and lamps are world-wide flags; the rest are checked per player.
                    case STORMS, LAMPS -> AreaFlag.Kind.WORLD;
                    default -> AreaFlag.Kind.PLAYER;
                };
                String label = "area-flag." + key.id;
                flags.put(key, registry.register(plugin.owner(), key.id, kind,
                        plugin.lang().ref(label), plugin.lang().ref(label + "-desc")));
            }
        }

        @Override public boolean allowed(Key key, Player player, Location location, boolean tell) {
            AreaFlag flag = flags.get(key);
            // World flags ignore player and tell. Player flags either notify the player when
            // refused or check silently, depending on tell.
            return key == Key.STORMS || key == Key.LAMPS ? flag.allowed(location)
                    : tell ? flag.allowedOrTell(player, location) : flag.allowed(player, location);
        }
    }
}
