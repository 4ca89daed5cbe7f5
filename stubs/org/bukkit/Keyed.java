// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
