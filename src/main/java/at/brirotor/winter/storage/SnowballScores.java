/*
 * Counts snowball hits and tournament wins per player for one season, held in memory and persisted
 * through a VersionedStore that reads via StoreFiles and writes through the injected
 * AtomicFilesInterface. Every mutation goes through entry, which wipes all counters when a
 * different season number arrives and marks the ledger dirty, and saveIfDirty later writes it. The
 * read methods return nothing for any season other than the stored one, and rank is built on row
 * and top.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Per-player snowball hits and tournament wins behind one leaderboard. */
public final class SnowballScores {
    private final VersionedStore<Data> store;
    private Data data;
    /**
     * Set by entry and cleared only after store.save returns, so a failed write leaves it set and
     * the next saveIfDirty tries again.
     */
    private boolean dirty;

    /** All counters belong to one season and are cleared when the season changes. */
    public static final class Data {
        public int season;
        public Map<String, Entry> players = new HashMap<>();
    }

    /** One player's counters and last known name. */
    public static final class Entry {
        public String name;
        public int hits;
        public int wins;
    }

    /** Public leaderboard projection of one player's counters. */
    public record Row(UUID player, String name, int hits, int wins) {}

    /** Binds atomic persistence and rejects malformed ledgers before runtime starts. */
    public SnowballScores(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
        // Rejects a ledger with no players map or with a null entry, so the other methods can read
        // entry fields directly.
        if (data.players == null || data.players.values().stream().anyMatch(Objects::isNull))
            throw new IllegalStateException("Invalid snowball ledger");
        // Parses each key only to validate it: a non-UUID key makes UUID.fromString throw
        // IllegalArgumentException here, at construction, instead of in a later rows or top call.
        data.players.keySet().forEach(UUID::fromString);
    }

    /** Adds a hit to the current season and remembers the displayed name. */
    public void hit(UUID player, String name, int season) { entry(player, name, season).hits++; }

    /** Adds a tournament win to the given season. */
    public void win(UUID player, String name, int season) { entry(player, name, season).wins++; }

    /** Returns a player's current-season row even when no counter exists yet. */
    public Row row(UUID player, int season) {
        // An entry stored under any other season counts as absent, giving a zero row with an empty
        // name.
        Entry entry = data.season == season ? data.players.get(player.toString()) : null;
        return entry == null
                ? new Row(player, "", 0, 0)
                : new Row(player, entry.name, entry.hits, entry.wins);
    }

    /** Lists every known player of the current season, unsorted. */
    public List<Row> rows(int season) {
        if (data.season != season) return List.of();
        List<Row> rows = new ArrayList<>(data.players.size());
        // Null names from loaded data become empty strings in these rows.
        data.players.forEach((id, e) -> rows.add(new Row(
                UUID.fromString(id),
                e.name == null ? "" : e.name,
                e.hits,
                e.wins
        )));
        return rows;
    }

    /** Returns the best current-season rows, up to the limit. */
    public List<Row> top(int limit, int season) {
        if (data.season != season) return List.of();
        // Ordering is more hits first, then more wins, then name ignoring case with null names
        // last; A with 5 hits and 1 win and B with 5 hits and 2 wins rank B first. A negative
        // limit makes Stream.limit throw IllegalArgumentException.
        return data.players.entrySet().stream()
                .map(e -> new Row(
                        UUID.fromString(e.getKey()),
                        e.getValue().name,
                        e.getValue().hits,
                        e.getValue().wins
                ))
                .sorted(Comparator
                        .comparingInt(Row::hits).reversed()
                        .thenComparing(Comparator.comparingInt(Row::wins).reversed())
                        .thenComparing(Row::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .limit(limit)
                .toList();
    }

    /** Returns the one-based rank, or 0 when the player has no stats this season. */
    public int rank(UUID player, int season) {
        Row own = row(player, season);
        // No entry this season, or one with both counters zero, yields 0 without sorting the
        // ledger.
        if (own.hits() == 0 && own.wins() == 0) return 0;
        // Rank is the position in the full sorted list, so ties on hits and wins are broken by
        // name exactly as in top.
        List<Row> all = top(Integer.MAX_VALUE, season);
        for (int index = 0; index < all.size(); index++)
            if (all.get(index).player().equals(player)) return index + 1;
        return 0;
    }

    /** Writes the mutable ledger only after a mutation marks it dirty. */
    public void saveIfDirty() {
        if (!dirty) return;
        store.save(data);
        dirty = false;
    }

    /** Resets season-scoped counters before adding stats under a new season. */
    private Entry entry(UUID player, String name, int season) {
        if (data.season != season) {
            // A season change drops every player's counters, not only this player's.
            data.season = season;
            data.players = new HashMap<>();
        }
        Entry entry = data.players.computeIfAbsent(player.toString(), ignored -> new Entry());
        entry.name = name;
        // The caller increments the returned entry afterwards; that change is still covered by the
        // next saveIfDirty.
        dirty = true;
        return entry;
    }
}
