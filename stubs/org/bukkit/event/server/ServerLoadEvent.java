// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;

/** The server finished starting or reloading. */
public class ServerLoadEvent extends ServerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    /** Startup or reload. */
    public enum LoadType { STARTUP, RELOAD }

    private final LoadType type;

    public ServerLoadEvent(LoadType type) { this.type = type; }

    public LoadType getType() { return type; }
}
