/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The regions announced by owners, kept in memory per (owner, kind): sync replaces them as a
 * whole, at() lists those containing a location, flag() lets the smallest containing region that
 * sets the flag decide.
 */
package Brirotor.brirotor_core.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class RegionService {
    private final Map<String, List<Region>> regions = new ConcurrentHashMap<>();

    public void sync(Plugin owner, String kind, List<Region> list) {
        String id = owner.getName() + "\n" + kind;
        if (list.isEmpty()) regions.remove(id);
        else regions.put(id, List.copyOf(list));
    }

    public List<Region> at(Location location) {
        List<Region> out = new ArrayList<>();
        for (List<Region> list : regions.values())
            for (Region region : list) if (region.shape().contains(location)) out.add(region);
        return out;
    }

    public boolean flag(Location location, String flag, boolean def) {
        Region decider = null;
        for (Region region : at(location)) {
            if (region.flags().containsKey(flag)
                    && (decider == null || region.shape().volume() < decider.shape().volume())) decider = region;
        }
        return decider == null ? def : decider.flags().get(flag);
    }

    /** Stand-in member: called by Core when the owner is disabled. */
    public void ownerDisabled(Plugin owner) {
        regions.keySet().removeIf(id -> id.startsWith(owner.getName() + "\n"));
    }
}
