// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** An event about a plug-in. */
public abstract class PluginEvent extends ServerEvent {
    private final Plugin plugin;

    public PluginEvent(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
}
