// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that schedules and cancels itself. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }
    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
    public synchronized int getTaskId() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.getTaskId();
    }

    public synchronized BukkitTask runTask(Plugin p) { return set(Bukkit.getScheduler().runTask(p, this)); }
    public synchronized BukkitTask runTaskLater(Plugin p, long delay) { return set(Bukkit.getScheduler().runTaskLater(p, this, delay)); }
    public synchronized BukkitTask runTaskTimer(Plugin p, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimer(p, this, delay, period)); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin p) { return set(Bukkit.getScheduler().runTaskAsynchronously(p, this)); }
    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin p, long delay) { return set(Bukkit.getScheduler().runTaskLaterAsynchronously(p, this, delay)); }
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimerAsynchronously(p, this, delay, period)); }

    private BukkitTask set(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
        return t;
    }
}
