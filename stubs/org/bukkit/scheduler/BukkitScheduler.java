// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Tasks driven by server ticks. A task scheduled at tick T with delay d runs at tick T + max(d, 1)
 * (delay 0 means the next tick), a repeating task then every max(period, 1) ticks. Each
 * {@link #heartbeat(long)} runs the tasks due at that tick in order of due tick, then scheduling
 * order; a task scheduled while the tick runs waits for a later tick. Async tasks run the same way
 * on the main thread. A task's exception is logged and the task keeps its schedule.
 */
public class BukkitScheduler {
    /** One scheduled task. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Consumer<BukkitTask> body;
        final long period;
        final boolean sync;
        long nextRun;
        boolean cancelled;

        Task(int id, Plugin owner, Consumer<BukkitTask> body, long delay, long period, boolean sync) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.sync = sync;
            this.nextRun = currentTick + Math.max(delay, 1);
        }

        @Override public void cancel() { cancelTask(id); }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private long currentTick;
    private int nextId = 1;

    private BukkitTask schedule(Plugin plugin, Consumer<BukkitTask> body, long delay, long period, boolean sync) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task must not be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, body, delay, period <= 0 && period != -1 ? 1 : period, sync);
        tasks.put(t.id, t);
        return t;
    }

    private static Consumer<BukkitTask> of(Runnable r) { return t -> r.run(); }

    public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, of(r), 0, -1, true); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, of(r), delay, -1, true); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, of(r), delay, period, true); }

    public void cancelTask(int id) {
        Task t = tasks.remove(id);
        if (t != null) t.cancelled = true;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks.values())) if (t.owner == plugin) cancelTask(t.id);
    }

    /** Stand-in: advances to the given tick and runs every task due by then. */
    public void heartbeat(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.nextRun <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.accept(t);
            } catch (Throwable ex) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName()
                        + " generated an exception", ex);
            }
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else tasks.remove(t.id);
        }
    }
}
