// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.persistence;

/** Context handed to data types (unused by the stand-in's types). */
public interface PersistentDataAdapterContext {
}
