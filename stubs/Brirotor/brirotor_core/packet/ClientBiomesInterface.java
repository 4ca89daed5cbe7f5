/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Biomes shown to one player's client, per owner, without changing the world: snowy biomes
 * everywhere (except excluded ones), or overlays on given cells. true means the packets went out.
 */
package Brirotor.brirotor_core.packet;

import Brirotor.brirotor_core.visual.BlockPosition;

import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ClientBiomesInterface {
    boolean snow(Plugin owner, Player player, Set<String> excluded);

    boolean project(Plugin owner, Player player, Map<BlockPosition, NamespacedKey> cells);

    void clearProjection(Plugin owner, Player player);

    void clear(Plugin owner, Player player);

    void release(Plugin owner);
}
