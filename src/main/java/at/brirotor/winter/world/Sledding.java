/*
 * Listens for boat moves, exits and player quits. Each move with a player aboard first passes a
 * sledding flag check, cached per player and block for one second. If the boat is on or just above
 * snow, the move can raise the boat's horizontal velocity through SleddingMath, and it then drives
 * a per-player stopwatch. Moving into a run's start area from outside opens a run, and reaching
 * its finish area records the time. Both maps are keyed by player UUID and are cleared on exit and
 * on quit.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.WinterFlags;
import at.brirotor.winter.storage.SledRuns;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** Speeds up boats ridden over snow and times sled runs between a run's start and finish points. */
public final class Sledding implements Listener {
    /**
     * Half-width in blocks of the square around a start or finish point that counts as reaching
     * it; near() allows 3 blocks vertically.
     */
    static final double TRIGGER = 2.5;
    /**
     * Milliseconds an open run may last; the limit is checked only on the rider's next move.
     */
    static final long TIMEOUT = 600_000L;

    /**
     * Settings re-read from the host on every move; runs only matters while enabled is true, as
     * timed() combines both.
     */
    public record Options(boolean enabled, double multiplier, double maxSpeed, boolean runs) {
        public Options(boolean enabled, double multiplier, double maxSpeed) {
            this(enabled, multiplier, maxSpeed, true);
        }

        public boolean timed() {
            return enabled && runs;
        }
    }

    public interface Host {
        Options sleddingOptions();

        SledRuns sledRuns();

        WinterFlags flags();

        void sledMessage(Player player, String key, Object... placeholders);
    }

    private final Host host;

    public Sledding(Plugin plugin, Host host) {
        this.host = host;
    }

    private record Active(String run, long started) {
    }

    /**
     * At most one open run per rider; while one is open, timing() never looks for another start.
     */
    private final Map<UUID, Active> running = new HashMap<>();

    private record Decision(Location block, long checked, boolean allowed) {
    }

    private final Map<UUID, Decision> decisions = new HashMap<>();

    /** Reuses the last flag decision for the same block for up to one second. */
    private boolean allowed(Player player, Location location) {
        // Block-aligned copy, so any position inside the same block equals the cached one.
        Location block = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        long now = System.nanoTime();
        Decision previous = decisions.get(player.getUniqueId());
        if (previous != null && block.equals(previous.block()) && now - previous.checked() < 1_000_000_000L) {
            return previous.allowed();
        }
        boolean allowed = host.flags().allowed(WinterFlags.Key.SLEDDING, player, location, false);
        decisions.put(player.getUniqueId(), new Decision(block, now, allowed));
        return allowed;
    }

    static boolean snow(Material type) {
        return type == Material.SNOW || type == Material.SNOW_BLOCK || type == Material.POWDER_SNOW;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void move(VehicleMoveEvent event) {
        if (!(event.getVehicle() instanceof Boat boat)) return;
        Player rider = null;
        // Only the first player passenger counts as the rider; any others are ignored.
        for (Entity passenger : boat.getPassengers()) if (passenger instanceof Player value) {
            rider = value;
            break;
        }
        if (rider == null) return;
        Options options = host.sleddingOptions();
        boolean boost = options != null && options.enabled() && onSnow(boat.getLocation());
        boolean timed = options != null && options.timed();
        // Reads as (!boost && !timed) || !allowed, so the flag lookup is skipped when neither
        // feature applies; either way any open run is dropped without a message.
        if (!boost && !timed || !allowed(rider, event.getTo())) {
            running.remove(rider.getUniqueId());
            return;
        }
        if (boost) {
            Vector vector = boat.getVelocity();
            double horizontal = Math.hypot(vector.getX(), vector.getZ());
            double result = SleddingMath.speed(horizontal, options.multiplier(),
                    event.getTo().getY() < event.getFrom().getY() - 0.01, options.maxSpeed());
            // Velocity is rewritten only when the boost adds something; below 0.02 SleddingMath
            // returns its input, which also keeps horizontal nonzero here. Example: horizontal 0.5
            // and a result of 0.55 scale x and z by 1.1.
            if (result > horizontal + 0.0001)
                boat.setVelocity(new Vector(vector.getX() * result / horizontal, vector.getY(), vector.getZ() * result / horizontal));
        }
        if (timed) timing(rider, event.getFrom(), event.getTo());
        else running.remove(rider.getUniqueId());
    }

    private static boolean onSnow(Location location) {
        Block inside = location.getBlock();
        // Also samples 0.2 blocks lower, so a boat resting on top of a snow block still counts.
        Block below = location.clone().subtract(0.0, 0.2, 0.0).getBlock();
        return snow(inside.getType()) || snow(below.getType());
    }

    private void timing(Player player, Location from, Location to) {
        SledRuns runs = host.sledRuns();
        if (runs == null) return;
        long now = System.currentTimeMillis();
        Active active = running.get(player.getUniqueId());
        if (active != null) {
            if (now - active.started() > TIMEOUT) {
                running.remove(player.getUniqueId());
                host.sledMessage(player, "sled.timeout", "run", active.run());
                return;
            }
            SledRuns.Run stored = runs.run(active.run()).orElse(null);
            // The run can vanish from the store mid-ride; the stopwatch is then dropped silently.
            if (stored == null) {
                running.remove(player.getUniqueId());
                return;
            }
            // Finishing needs this move's destination within the finish area; elapsed time is
            // measured to this event.
            if (stored.hasFinish && near(to, stored.world, stored.fx, stored.fy, stored.fz)) {
                running.remove(player.getUniqueId());
                long millis = now - active.started();
                SledRuns.Result result = runs.record(active.run(), player.getUniqueId(), player.getName(), millis);
                // A rank of 0 selects the outside keys, otherwise the finished keys; personalBest
                // picks the -best variant of each.
                host.sledMessage(player, result.rank() == 0
                                ? result.personalBest() ? "sled.outside-best" : "sled.outside"
                                : result.personalBest() ? "sled.finished-best" : "sled.finished",
                        "run", active.run(), "time", SledRuns.format(millis), "rank", result.rank());
            }
            return;
        }
        // A run starts when the rider enters its start area from outside.
        for (String name : runs.names()) {
            SledRuns.Run run = runs.run(name).orElse(null);
            // Only runs with a finish point can start; names() order decides which start wins when
            // areas overlap.
            if (run != null && run.hasFinish && near(to, run.world, run.sx, run.sy, run.sz)
                    && !near(from, run.world, run.sx, run.sy, run.sz)) {
                running.put(player.getUniqueId(), new Active(name, now));
                host.sledMessage(player, "sled.started", "run", name);
                return;
            }
        }
    }

    /** Leaving the boat cancels the rider's running stopwatch. */
    @EventHandler
    public void exit(VehicleExitEvent event) {
        if (event.getExited() instanceof Player player) {
            decisions.remove(player.getUniqueId());
            if (running.remove(player.getUniqueId()) != null) host.sledMessage(player, "sled.cancelled");
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        decisions.remove(event.getPlayer().getUniqueId());
        running.remove(event.getPlayer().getUniqueId());
    }

    private static boolean near(Location location, String world, double x, double y, double z) {
        // A location without a world never matches. Example with TRIGGER 2.5: an x offset of 2.4
        // with y offset 3 is near, 2.6 is not.
        return location.getWorld() != null && location.getWorld().getName().equals(world)
                && Math.abs(location.getX() - x) <= TRIGGER && Math.abs(location.getZ() - z) <= TRIGGER
                && Math.abs(location.getY() - y) <= 3.0;
    }
}
