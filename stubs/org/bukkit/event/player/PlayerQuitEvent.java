// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player quits the server; the quit message (null for none) is shown to everyone. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Component message;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
        this.message = quitMessage == null ? null : Component.text(quitMessage);
    }
}
