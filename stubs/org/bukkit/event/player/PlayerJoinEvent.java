// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player joins the server; the join message (null for none) is shown to everyone. */
public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Component message;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
        this.message = joinMessage == null ? null : Component.text(joinMessage);
    }
}
