/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One player offered by the picker; player() is empty once they are offline.
 */
package Brirotor.brirotor_core.picker;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Candidate {
    final UUID id;
    final String name;

    Candidate(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public Optional<Player> player() {
        Player player = Bukkit.getServer().getPlayer(id);
        return player != null && player.isOnline() ? Optional.of(player) : Optional.empty();
    }
}
