// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** The four game modes. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE
}
