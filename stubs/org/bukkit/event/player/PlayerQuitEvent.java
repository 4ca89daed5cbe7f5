// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player quits the server; the quit message (null for none) is shown to everyone. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Component message;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
        this.message = quitMessage == null ? null : Component.text(quitMessage);
    }

    public PlayerQuitEvent(Player player, Component quitMessage) {
        super(player);
        this.message = quitMessage;
    }

    public Component quitMessage() { return message; }

    public void quitMessage(Component message) { this.message = message; }

    public String getQuitMessage() { return message == null ? null : standin.PlainText.of(message); }

    public void setQuitMessage(String message) { this.message = message == null ? null : Component.text(message); }
}
