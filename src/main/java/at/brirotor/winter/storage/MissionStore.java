/*
 * Counts the progress of the community missions per season year in one JSON document loaded
 * through a VersionedStore that reads via StoreFiles and writes through the injected
 * AtomicFilesInterface. The first contribution to a mission in a year stores the mission's
 * definition beside its count, and from then on that stored definition decides the goal and the
 * reward for the year, even if the configuration changes. advance adds one, saves at once and
 * takes the step back if the save throws; it answers true only for the contribution that reaches
 * the goal, and a completed mission takes no more. A document whose definitions fail their own
 * checks, or whose counts lie outside 0..goal, refuses to load.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import at.brirotor.winter.CommunityMissions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Community mission progress per season year. */
public final class MissionStore {
    private final VersionedStore<Data> store;
    private final Data data;

    /** Season year → mission id → progress, each in the order first contributed to. */
    public static final class Data {
        public Map<Integer, Map<String, Stored>> years = new LinkedHashMap<>();
    }

    /** One mission's definition as it was at its first contribution, and its count. */
    public static final class Stored {
        public CommunityMissions.Definition definition;
        public int count;
    }

    /**
     * A mission's state in a year; rewardId is the gift id its reward is credited under, one per
     * year and mission.
     */
    public record Progress(CommunityMissions.Definition definition, int count, String rewardId) {}

    /** Binds atomic persistence and rejects malformed progress before any contribution counts. */
    public MissionStore(Path path, AtomicFilesInterface files) {
        this.store = new VersionedStore<>(StoreFiles.backend(path, files), Data.class, 1, Map.of(), Data::new, null);
        // Definitions are records whose constructor checks id, goal and reward, so a bad stored
        // definition already fails inside load.
        this.data = store.load();
        if (data.years == null) throw new IllegalStateException("Invalid community missions");
        data.years.forEach((year, missions) -> {
            if (year == null || missions == null) throw new IllegalStateException("Invalid community missions");
            missions.forEach((id, stored) -> {
                if (stored == null || stored.definition == null || !stored.definition.id().equals(id)
                        || stored.count < 0 || stored.count > stored.definition.goal())
                    throw new IllegalStateException("Invalid community mission " + id + " of " + year);
            });
        });
    }

    /** The mission's progress in the year; one never contributed to shows the given definition at 0. */
    public Progress progress(int year, CommunityMissions.Definition definition) {
        Stored stored = stored(year, definition.id());
        return stored == null
                ? new Progress(definition, 0, rewardId(year, definition.id()))
                : progress(year, stored);
    }

    /**
     * Counts one contribution and saves it. Returns true only when this contribution reaches the
     * stored goal; a mission already complete is left alone and returns false without a write.
     */
    public boolean advance(int year, CommunityMissions.Definition definition) {
        Map<String, Stored> missions = data.years.get(year);
        boolean newYear = missions == null;
        if (newYear) missions = new LinkedHashMap<>();
        Stored stored = missions.get(definition.id());
        boolean created = stored == null;
        if (created) {
            stored = new Stored();
            stored.definition = definition;
        }
        if (stored.count >= stored.definition.goal()) return false;
        stored.count++;
        if (created) missions.put(definition.id(), stored);
        if (newYear) data.years.put(year, missions);
        try {
            store.save(data);
        } catch (RuntimeException failure) {
            stored.count--;
            if (created) missions.remove(definition.id());
            if (newYear) data.years.remove(year);
            throw failure;
        }
        return stored.count == stored.definition.goal();
    }

    /** The missions of the year that reached their goal, in the order first contributed to. */
    public List<Progress> completed(int year) {
        Map<String, Stored> missions = data.years.get(year);
        if (missions == null) return List.of();
        List<Progress> out = new ArrayList<>();
        for (Stored stored : missions.values())
            if (stored.count >= stored.definition.goal()) out.add(progress(year, stored));
        return out;
    }

    private Stored stored(int year, String id) {
        Map<String, Stored> missions = data.years.get(year);
        return missions == null ? null : missions.get(id);
    }

    private static Progress progress(int year, Stored stored) {
        return new Progress(stored.definition, stored.count, rewardId(year, stored.definition.id()));
    }

    /** Like the calendar's gift ids, e.g. "2024/MISSION/warm_supper". */
    private static String rewardId(int year, String id) {
        return year + "/MISSION/" + id;
    }
}
