// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Per-event-class handler list marker. In the stand-in the plugin manager keeps all registrations
 * and dispatches by the event's class; the static unregisterAll calls reach it.
 */
public class HandlerList {
    public HandlerList() {}

    /** Drops every handler of the listener from every event. */
    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener); }
    /** Drops every handler of the plug-in from every event. */
    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregister(plugin); }
    public static void unregisterAll() { Bukkit.getPluginManager().unregisterAllHandlers(); }

    /** Drops this listener's handlers (all events: the stand-in keeps one list). */
    public void unregister(Listener listener) { unregisterAll(listener); }
    public void unregister(Plugin plugin) { unregisterAll(plugin); }
}
