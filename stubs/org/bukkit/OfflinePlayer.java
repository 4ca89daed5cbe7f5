// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known by id and name, online or not. {@link Player} is the online form. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null when this player is not online. */
    Player getPlayer();

    boolean isOp();

    void setOp(boolean op);
}
