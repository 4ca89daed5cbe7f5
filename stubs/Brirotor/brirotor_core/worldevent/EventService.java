/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's world event hub: one Domain per (owner, name), made on first use. It also merges all
 * sources' modifiers into spawn weights: spawns() says how many mobs a natural spawn of a
 * skeleton, spider or creeper becomes (w < 1: none with probability 1 - w; w > 1: one extra with
 * probability w - 1). CorePlugin asks it on each natural CreatureSpawnEvent.
 */
package Brirotor.brirotor_core.worldevent;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class EventService {
    private static final List<String> WEIGHTED = List.of("skeleton", "spider", "creeper");
    private final Map<String, WorldEvents.Domain> domains = new ConcurrentHashMap<>();

    public WorldEvents.Domain domain(Plugin owner, String name) {
        String id = owner.getName() + "/" + name;
        return domains.computeIfAbsent(id, key -> new WorldEvents.Domain(owner, name, () -> domains.remove(key)));
    }

    /** Stand-in member: the product of every source's modifier for key at a place. */
    public double modifier(String key, Location at) {
        double w = 1.0;
        for (WorldEvents.Domain domain : domains.values()) {
            WorldEventSource source = domain.currentSource();
            if (source != null && at.getWorld() != null)
                w *= source.modifier(key, at.getWorld().getUID(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
        }
        return w;
    }

    /** Stand-in member: how many mobs (0, 1 or 2) a natural spawn of this mob becomes here. */
    public int spawns(String mob, Location at, Random random) {
        String name = mob.toLowerCase(Locale.ROOT);
        if (!WEIGHTED.contains(name)) return 1;
        double w = modifier("spawn." + name + ".weight", at);
        if (w < 1.0) return random.nextDouble() < 1.0 - w ? 0 : 1;
        if (w > 1.0) return random.nextDouble() < w - 1.0 ? 2 : 1;
        return 1;
    }

    /** Stand-in member: ends expired events in every domain (Core runs it every second). */
    public void expire() {
        Instant now = Instant.now();
        for (WorldEvents.Domain domain : domains.values()) domain.expire(now);
    }

    /** Stand-in member: called by Core when the owner is disabled. */
    public void ownerDisabled(Plugin owner) {
        for (WorldEvents.Domain domain : List.copyOf(domains.values()))
            if (domain.owner().getName().equals(owner.getName())) domain.close();
    }
}
