/*
 * Keeps the positions registered as winter lamps, each as a text key "<world uuid>,<x>,<y>,<z>",
 * in one JSON document loaded through a VersionedStore that reads via StoreFiles and writes through
 * the injected AtomicFilesInterface. Keys keep the order they were added in, which is the order
 * keys() returns and the file lists. add, remove and change alter memory, save the whole document
 * once and undo their own change if the save throws. A document with a key that is not in the
 * canonical form refuses to load.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Registered lamp positions. */
public final class LampStore {
    private final VersionedStore<Data> store;
    private final Data data;

    /** Lamp keys in the order they were added. */
    public static final class Data {
        public Set<String> lamps = new LinkedHashSet<>();
    }

    /** A lamp key taken apart. */
    public record Position(UUID world, int x, int y, int z) {}

    /** Binds atomic persistence and rejects malformed lamp lists before any lamp is shown. */
    public LampStore(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
        if (data.lamps == null || data.lamps.stream().anyMatch(key -> parse(key) == null))
            throw new IllegalStateException("Invalid lamp list");
    }

    /** The key of a block position. */
    public static String key(UUID world, int x, int y, int z) {
        return world + "," + x + "," + y + "," + z;
    }

    /** The position of a key, or null when the text is not a key exactly as key() writes it. */
    public static Position parse(String key) {
        if (key == null) return null;
        String[] parts = key.split(",", -1);
        if (parts.length != 4) return null;
        try {
            Position p = new Position(UUID.fromString(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            // Only the canonical form counts, so "+1" or an upper-case UUID cannot make a second
            // key for one block.
            return key(p.world(), p.x(), p.y(), p.z()).equals(key) ? p : null;
        } catch (IllegalArgumentException notAKey) {
            return null;
        }
    }

    public boolean has(String key) {
        return data.lamps.contains(key);
    }

    public int size() {
        return data.lamps.size();
    }

    /** A copy of the keys in the order they were added. */
    public List<String> keys() {
        return List.copyOf(data.lamps);
    }

    /** Registers one lamp; false, without writing, when it already is one. */
    public boolean add(String key) {
        return change(List.of(key), true) > 0;
    }

    /** Unregisters one lamp; false, without writing, when it was none. */
    public boolean remove(String key) {
        return change(List.of(key), false) > 0;
    }

    /**
     * Adds or removes a batch of keys with a single write and returns how many changed; keys
     * already in the wanted state are skipped. If the write fails, every change of the batch is
     * undone and the failure rethrown.
     */
    public int change(Collection<String> keys, boolean add) {
        if (add) for (String key : keys)
            if (parse(key) == null) throw new IllegalArgumentException("Not a lamp key: " + key);
        // Removed keys must go back to their old places on a failed write, so the order before
        // a removal is kept.
        List<String> before = add ? null : List.copyOf(data.lamps);
        List<String> changed = new ArrayList<>();
        for (String key : keys)
            if (add ? data.lamps.add(key) : data.lamps.remove(key)) changed.add(key);
        if (changed.isEmpty()) return 0;
        try {
            store.save(data);
            return changed.size();
        } catch (RuntimeException failure) {
            // The saved list holds the whole batch or, after a failure, none of it.
            if (add) changed.forEach(data.lamps::remove);
            else restore(before);
            throw failure;
        }
    }

    private void restore(List<String> before) {
        data.lamps.clear();
        data.lamps.addAll(before);
    }
}
