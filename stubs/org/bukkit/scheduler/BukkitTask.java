// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.scheduler;


/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
