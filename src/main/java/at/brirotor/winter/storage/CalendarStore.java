/*
 * Remembers which advent calendar doors each player opened, per calendar year, in one JSON
 * document loaded through a VersionedStore that reads via StoreFiles and writes through the
 * injected AtomicFilesInterface. open changes memory first, saves the whole document at once and
 * takes the door back out if the save throws, so memory matches the file after a failed write.
 * A document with missing maps or door numbers outside 1..24 refuses to load.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import at.brirotor.winter.season.AdventCalendar;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Opened advent doors per player and year. */
public final class CalendarStore {
    private final VersionedStore<Data> store;
    private final Data data;

    /** Player → year → opened door days. */
    public static final class Data {
        public Map<UUID, Map<Integer, Set<Integer>>> players = new HashMap<>();
    }

    /** Binds atomic persistence and rejects a malformed calendar before any door is shown. */
    public CalendarStore(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
        if (data.players == null) throw new IllegalStateException("Invalid advent calendar");
        data.players.forEach((player, years) -> {
            if (player == null || years == null) throw new IllegalStateException("Invalid advent calendar");
            years.forEach((year, days) -> {
                if (year == null || days == null || days.stream().anyMatch(day -> !door(day)))
                    throw new IllegalStateException("Invalid advent calendar entry of " + player);
            });
        });
    }

    /** A snapshot of the door days the player opened in the year; later opens do not change it. */
    public Set<Integer> opened(UUID player, int year) {
        Map<Integer, Set<Integer>> years = data.players.get(player);
        Set<Integer> days = years == null ? null : years.get(year);
        return days == null ? Set.of() : Set.copyOf(days);
    }

    /**
     * Marks a door opened and saves at once; returns false, without writing, when it already was.
     * A failed save leaves the door unopened and rethrows.
     */
    public boolean open(UUID player, int year, int day) {
        if (!door(day)) throw new IllegalArgumentException("No advent door " + day);
        Map<Integer, Set<Integer>> years = data.players.computeIfAbsent(player, id -> new TreeMap<>());
        Set<Integer> days = years.computeIfAbsent(year, y -> new TreeSet<>());
        if (!days.add(day)) return false;
        try {
            store.save(data);
            return true;
        } catch (RuntimeException failure) {
            // Also drops the containers made for this door, so the file and memory stay alike.
            days.remove(day);
            if (days.isEmpty()) years.remove(year);
            if (years.isEmpty()) data.players.remove(player);
            throw failure;
        }
    }

    private static boolean door(Integer day) {
        return day != null && day >= 1 && day <= AdventCalendar.DOORS;
    }
}
