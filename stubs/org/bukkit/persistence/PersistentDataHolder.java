// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
