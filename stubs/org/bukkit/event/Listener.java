// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;

/** Marker of a class with @EventHandler methods. */
public interface Listener {}
