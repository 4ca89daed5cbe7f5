// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/** A plug-in is being disabled (fired before its handlers and tasks are dropped). */
public class PluginDisableEvent extends PluginEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    public PluginDisableEvent(Plugin plugin) { super(plugin); }
}
