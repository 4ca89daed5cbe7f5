// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Paper's chat event: a player sent a chat line. Cancelling keeps it from everyone; otherwise each
 * of {@link #viewers()} sees {@code <NAME> message}. The stand-in fires it on the thread that
 * chats (the main thread), so handlers may still hop to the main thread as on a real server.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private final Set<Audience> viewers;
    private Component message;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player, true);
        this.viewers = viewers;
        this.message = message;
    }

    /** Who will see the line; a handler may change this set. */
    public Set<Audience> viewers() { return viewers; }

    public Component message() { return message; }
}
