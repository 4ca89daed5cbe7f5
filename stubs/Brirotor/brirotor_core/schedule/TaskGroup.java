/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A named group of an owner's repeating tasks on the server scheduler. cancel() stops and forgets
 * every task and leaves the group usable (also from inside one of its own tasks); close() does the
 * same for good, and later timers are refused.
 */
package Brirotor.brirotor_core.schedule;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskGroup {
    private final Plugin owner;
    private final String name;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private boolean closed;

    TaskGroup(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public synchronized void timer(long delay, long period, Runnable task) {
        if (closed) throw new IllegalStateException("Task group " + name + " is closed");
        tasks.add(Bukkit.getScheduler().runTaskTimer(owner, task, delay, period));
    }

    public void cancel() {
        List<BukkitTask> running;
        synchronized (this) {
            running = List.copyOf(tasks);
            tasks.clear();
        }
        for (BukkitTask task : running) task.cancel();
    }

    public void close() {
        synchronized (this) {
            closed = true;
        }
        cancel();
    }
}
