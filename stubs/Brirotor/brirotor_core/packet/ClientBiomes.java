/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The stand-in server has no clients, so nothing goes over a network: this records, per owner and
 * player, what the client would have been sent (the snow biome with its exclusions, the overlay
 * cells), answers true for an online player, and lets tests read the record.
 */
package Brirotor.brirotor_core.packet;

import Brirotor.brirotor_core.visual.BlockPosition;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ClientBiomes implements ClientBiomesInterface {
    private final Map<String, Set<String>> snow = new ConcurrentHashMap<>();
    private final Map<String, Map<BlockPosition, NamespacedKey>> projections = new ConcurrentHashMap<>();

    private static String id(Plugin owner, UUID player) {
        return owner.getName() + "/" + player;
    }

    @Override public boolean snow(Plugin owner, Player player, Set<String> excluded) {
        if (!player.isOnline()) return false;
        snow.put(id(owner, player.getUniqueId()), Set.copyOf(excluded));
        return true;
    }

    @Override public boolean project(Plugin owner, Player player, Map<BlockPosition, NamespacedKey> cells) {
        if (!player.isOnline()) return false;
        projections.put(id(owner, player.getUniqueId()), Map.copyOf(cells));
        return true;
    }

    @Override public void clearProjection(Plugin owner, Player player) {
        projections.remove(id(owner, player.getUniqueId()));
    }

    @Override public void clear(Plugin owner, Player player) {
        snow.remove(id(owner, player.getUniqueId()));
        projections.remove(id(owner, player.getUniqueId()));
    }

    @Override public void release(Plugin owner) {
        snow.keySet().removeIf(id -> id.startsWith(owner.getName() + "/"));
        projections.keySet().removeIf(id -> id.startsWith(owner.getName() + "/"));
    }

    /** Stand-in member: the excluded biomes of the snow sent to this player, or null when none is shown. */
    public Set<String> snowShown(Plugin owner, UUID player) {
        return snow.get(id(owner, player));
    }

    /** Stand-in member: the overlay cells sent to this player (empty when none). */
    public Map<BlockPosition, NamespacedKey> projection(Plugin owner, UUID player) {
        return projections.getOrDefault(id(owner, player), Map.of());
    }
}
