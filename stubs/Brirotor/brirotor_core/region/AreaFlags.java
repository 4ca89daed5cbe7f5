/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The registry of area flags; a flag's key is "<owner-lowercase>:<id>", and regions set it in
 * their flag map.
 */
package Brirotor.brirotor_core.region;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class AreaFlags {
    private final RegionService regions;
    private final Map<String, AreaFlag> flags = new ConcurrentHashMap<>();

    public AreaFlags(RegionService regions) {
        this.regions = regions;
    }

    public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String nameRef, String descRef) {
        String key = owner.getName().toLowerCase(Locale.ROOT) + ":" + id;
        AreaFlag flag = new AreaFlag(regions, key, kind, nameRef, descRef);
        flags.put(key, flag);
        return flag;
    }

    /** Stand-in member: the registered flags by key. */
    public Map<String, AreaFlag> registered() { return Map.copyOf(flags); }

    /** Stand-in member: called by Core when the owner is disabled. */
    public void ownerDisabled(Plugin owner) {
        flags.keySet().removeIf(key -> key.startsWith(owner.getName().toLowerCase(Locale.ROOT) + ":"));
    }
}
