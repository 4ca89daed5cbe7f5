/*
 * Holds the winter runtime state: per-world storm forecasts keyed by world UUID, a manual date
 * override, the thaw flag and the set of celebrated years, loaded once through a VersionedStore
 * backed by StoreFiles and an AtomicFilesInterface. The mutators forecast, mode and celebrate
 * change memory first, save the whole document, and restore the previous values if the save
 * throws, so memory matches the file after a failed write. Changes made directly on the object
 * from data() reach disk only through an explicit save.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import at.brirotor.winter.world.WinterStorms;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Persists per-world storm forecasts, the admin date override and the thaw flag. */
public final class WinterState {
    private final VersionedStore<Data> store;
    private Data data;

    /** Calendar override plus the lifetime celebrated-year ledger. */
    public static final class Data {
        public String manualDate;
        public boolean thaw;
        public Map<UUID, WinterStorms.Storm> forecasts = new HashMap<>();
        public Set<Integer> celebratedYears = new HashSet<>();
    }

    /** Binds atomic persistence and rejects malformed state before runtime can mutate it. */
    public WinterState(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
        if (data.celebratedYears == null) throw new IllegalStateException("Invalid winter state");
    }

    /** Exposes the mutable state. */
    public Data data() { return data; }

    /** Persists already-applied runtime changes with one atomic write. */
    public void save() { store.save(data); }

    /** Stages one forecast mutation, persists it, and rolls it back on write failure. */
    public void forecast(UUID world, WinterStorms.Storm next) {
        WinterStorms.Storm old = data.forecasts.get(world);
        // Equal forecasts, including both null, skip the write entirely; a null next clears the
        // world's forecast.
        if (Objects.equals(old, next)) return;
        if (next == null) data.forecasts.remove(world);
        else data.forecasts.put(world, next);
        try {
            save();
        } catch (RuntimeException failure) {
            // Restores the exact previous mapping, so a world that had no forecast ends up with no
            // key rather than a null value.
            if (old == null) data.forecasts.remove(world);
            else data.forecasts.put(world, old);
            throw failure;
        }
    }

    /** Atomically changes mode state and reverts in-memory fields if persistence fails. */
    public void mode(String date, boolean thaw) {
        String oldDate = data.manualDate;
        boolean oldThaw = data.thaw;
        data.manualDate = date;
        data.thaw = thaw;
        try {
            save();
        } catch (RuntimeException failure) {
            data.manualDate = oldDate;
            data.thaw = oldThaw;
            throw failure;
        }
    }

    /** Records a year as celebrated once; returns false if it already was. */
    public boolean celebrate(int year) {
        // Set.add returns false for a year already present, which needs no write.
        if (!data.celebratedYears.add(year)) return false;
        try {
            save();
            return true;
        } catch (RuntimeException failure) {
            // Removing the year again lets a later celebrate retry after a failed write.
            data.celebratedYears.remove(year);
            throw failure;
        }
    }
}
