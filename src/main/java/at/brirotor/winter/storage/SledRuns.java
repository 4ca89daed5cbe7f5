/*
 * Keeps the named sled runs, each with a start point, an optional finish point in the same world,
 * its leaderboard and every rider's personal best, in one JSON document loaded through a
 * VersionedStore that reads via StoreFiles and writes through the injected AtomicFilesInterface.
 * Every change builds a new Run object, puts it in place, saves the whole document at once and
 * puts the old object back if the save throws; a Run handed out is never changed afterwards, so
 * callers can tell a change by identity. Moving the start or the finish clears the run's times.
 * The leaderboard holds each rider's best time once, fastest first (an equal time keeps the rider
 * who set it first ahead), at most TOP entries. A document with a bad run name, a run without a
 * world, or times that are out of order refuses to load.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

/** Named sled runs with their best times. */
public final class SledRuns {
    /** Most runs a server may define. */
    public static final int MAX_RUNS = 64;
    /** Leaderboard length of each run. */
    public static final int TOP = 10;

    private final VersionedStore<Data> store;
    private final Data data;

    /** Runs by name, sorted by name. */
    public static final class Data {
        public TreeMap<String, Run> runs = new TreeMap<>();
    }

    /** One run: start (s*), finish (f*, valid when hasFinish), both in world, and its times. */
    public static final class Run {
        public String world;
        public double sx, sy, sz;
        public boolean hasFinish;
        public double fx, fy, fz;
        /** The leaderboard, fastest first. */
        public List<Time> best = new ArrayList<>();
        /** Each rider's fastest time in milliseconds. */
        public Map<UUID, Long> personalBests = new HashMap<>();
    }

    /** One leaderboard line: the rider, the name they rode under, and the time. */
    public static final class Time {
        public UUID player;
        public String name;
        public long millis;
    }

    /** A finished ride: its leaderboard place (0 when it is not on the board) and whether it beat the rider's best. */
    public record Result(int rank, boolean personalBest) {}

    /** Binds atomic persistence and rejects malformed runs before any ride is timed. */
    public SledRuns(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
        if (data.runs == null) throw new IllegalStateException("Invalid sled runs");
        data.runs.forEach((name, run) -> {
            if (!name.equals(name(name)) || !valid(run)) throw new IllegalStateException("Invalid sled run " + name);
        });
    }

    /** The run name for typed text: trimmed, lower case, 1 to 24 of a-z, 0-9, _ and -; null otherwise. */
    public static String name(String raw) {
        if (raw == null) return null;
        String name = raw.trim().toLowerCase(Locale.ROOT);
        return name.matches("[a-z0-9_-]{1,24}") ? name : null;
    }

    /** A time as minutes:seconds.milliseconds, e.g. 83456 gives "1:23.456". */
    public static String format(long millis) {
        long value = Math.max(0, millis);
        return String.format(Locale.ROOT, "%d:%02d.%03d", value / 60_000, value / 1000 % 60, value % 1000);
    }

    /** All run names, sorted. */
    public List<String> names() {
        return List.copyOf(data.runs.keySet());
    }

    public Optional<Run> run(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(data.runs.get(name));
    }

    /**
     * Creates a run or moves its start, clearing its times; a finish in the same world is kept.
     * Returns false when a new run would pass MAX_RUNS.
     */
    public boolean start(String name, String world, double x, double y, double z) {
        checkName(name);
        checkPoint(x, y, z);
        Run old = data.runs.get(name);
        if (old == null && data.runs.size() >= MAX_RUNS) return false;
        Run next = new Run();
        next.world = Objects.requireNonNull(world, "world");
        next.sx = x;
        next.sy = y;
        next.sz = z;
        if (old != null && old.hasFinish && old.world.equals(world)) {
            next.hasFinish = true;
            next.fx = old.fx;
            next.fy = old.fy;
            next.fz = old.fz;
        }
        put(name, old, next);
        return true;
    }

    /** Sets the finish of an existing run whose start lies in the same world, clearing its times. */
    public boolean finish(String name, String world, double x, double y, double z) {
        checkPoint(x, y, z);
        Run old = name == null ? null : data.runs.get(name);
        if (old == null || !old.world.equals(world)) return false;
        Run next = new Run();
        next.world = old.world;
        next.sx = old.sx;
        next.sy = old.sy;
        next.sz = old.sz;
        next.hasFinish = true;
        next.fx = x;
        next.fy = y;
        next.fz = z;
        put(name, old, next);
        return true;
    }

    /** Removes a run with its times; false when there was none. */
    public boolean delete(String name) {
        Run old = name == null ? null : data.runs.get(name);
        if (old == null) return false;
        put(name, old, null);
        return true;
    }

    /**
     * Records a finished ride. A time that beats the rider's personal best replaces it and the
     * rider's line on the board; the result's rank is that line's place, or 0 when the time is not
     * on the board (slower than the board, or not the rider's best). Nothing is written for a time
     * that is not a personal best or for a run that no longer exists.
     */
    public Result record(String name, UUID player, String playerName, long millis) {
        if (millis <= 0) throw new IllegalArgumentException("A ride takes some time");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(playerName, "playerName");
        Run old = name == null ? null : data.runs.get(name);
        if (old == null) return new Result(0, false);
        Long previous = old.personalBests.get(player);
        if (previous != null && previous <= millis) return new Result(0, false);
        Run next = copy(old);
        next.personalBests.put(player, millis);
        next.best.removeIf(time -> time.player.equals(player));
        // Equal times keep the earlier rider ahead, so the new line goes after them.
        int place = 0;
        while (place < next.best.size() && next.best.get(place).millis <= millis) place++;
        int rank = 0;
        if (place < TOP) {
            Time time = new Time();
            time.player = player;
            time.name = playerName;
            time.millis = millis;
            next.best.add(place, time);
            if (next.best.size() > TOP) next.best.subList(TOP, next.best.size()).clear();
            rank = place + 1;
        }
        put(name, old, next);
        return new Result(rank, true);
    }

    /** Replaces a run (null removes it), saves, and restores the old run if the save throws. */
    private void put(String name, Run old, Run next) {
        if (next == null) data.runs.remove(name);
        else data.runs.put(name, next);
        try {
            store.save(data);
        } catch (RuntimeException failure) {
            if (old == null) data.runs.remove(name);
            else data.runs.put(name, old);
            throw failure;
        }
    }

    private static Run copy(Run run) {
        Run next = new Run();
        next.world = run.world;
        next.sx = run.sx;
        next.sy = run.sy;
        next.sz = run.sz;
        next.hasFinish = run.hasFinish;
        next.fx = run.fx;
        next.fy = run.fy;
        next.fz = run.fz;
        next.best = new ArrayList<>(run.best);
        next.personalBests = new HashMap<>(run.personalBests);
        return next;
    }

    private static void checkName(String name) {
        if (name == null || !name.equals(name(name))) throw new IllegalArgumentException("Not a run name: " + name);
    }

    /** Refuses a point the file could not be read back with. */
    private static void checkPoint(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException("Not a point: " + x + ", " + y + ", " + z);
    }

    /** Checks a loaded run: a world, finite points, a short ordered board and positive times. */
    private static boolean valid(Run run) {
        if (run == null || run.world == null || run.world.isBlank() || run.best == null || run.personalBests == null
                || run.best.size() > TOP) return false;
        for (double v : new double[] {run.sx, run.sy, run.sz, run.fx, run.fy, run.fz})
            if (!Double.isFinite(v)) return false;
        long last = 0;
        for (Time time : run.best) {
            if (time == null || time.player == null || time.name == null || time.millis < Math.max(1, last))
                return false;
            last = time.millis;
        }
        for (Map.Entry<UUID, Long> best : run.personalBests.entrySet())
            if (best.getKey() == null || best.getValue() == null || best.getValue() <= 0) return false;
        return true;
    }
}
