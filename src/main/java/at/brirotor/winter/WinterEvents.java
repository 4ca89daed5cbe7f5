/*
 * Connects winter seasons and holidays to the core's world-event system in a domain named
 * winter-is-coming. The constructor registers four event definitions, a source that reports active
 * events and scales spawn weights, and a runtime context provider. Events and context are set up
 * only when publishEvents is true; the source is always installed. tick is meant to be called
 * repeatedly, and each call brings the running events in line with the current season and holiday.
 * close unregisters the context provider and closes the domain.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.runtime.RuntimeContextHub;
import Brirotor.brirotor_core.worldevent.WorldEventSource;
import Brirotor.brirotor_core.worldevent.WorldEventView;
import Brirotor.brirotor_core.worldevent.WorldEvents;
import Brirotor.brirotor_core.worldevent.engine.ActiveEvent;
import Brirotor.brirotor_core.worldevent.engine.EventDefinition;
import Brirotor.brirotor_core.worldevent.engine.EventScope;
import Brirotor.brirotor_core.worldevent.engine.EventType;

import at.brirotor.winter.season.SeasonCalendar;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class WinterEvents implements AutoCloseable {
    private final WinterPlugin plugin;
    private final WorldEvents.Domain domain;
    private final RuntimeContextHub context;

    public WinterEvents(WinterPlugin plugin, API core) {
        this(plugin, core, true);
    }

    WinterEvents(WinterPlugin plugin, API core, boolean publishEvents) {
        this.plugin = plugin;
        this.context = publishEvents ? core.runtime().context() : null;
        this.domain = core.events().domain(plugin.owner(), "winter-is-coming");
        if (publishEvents)
            for (String id : List.of("winter_season", "winter_advent", "winter_christmas", "winter_new_year"))
                domain.register(new EventDefinition(id, Set.of(EventScope.WORLD), EventType.MIXED,
                        "season", 0.0, Set.of("winter", id), Duration.ZERO, Duration.ofDays(370),
                        Duration.ofDays(370), Set.of(), Set.of(), Set.of(id), 0.0, 0.0, 128));
        domain.source(new WorldEventSource() {
            @Override public List<WorldEventView> active() {
                return domain.runtime().activeEvents().stream().map(WorldEvents::view).toList();
            }
            @Override public List<WorldEventView> activeAt(UUID world, int x, int y, int z) {
                // Coordinates are ignored, because every event is world-scoped and its scope key
                // is the world UUID as text.
                return active().stream().filter(event -> event.scopeKey().equals(world.toString())).toList();
            }
            // Scales mob spawn weights by the local winter intensity.
            @Override public double modifier(String key, UUID worldId, int x, int y, int z) {
                World world = Bukkit.getWorld(worldId);
                WinterSettings s = plugin.settings();
                // The neutral weight of 1.0 is returned for unknown or uncontrolled worlds, when
                // spawn changes are off, and where the terrain disallows the location.
                if (world == null || !plugin.controls(world) || !s.spawns() || !plugin.terrain().allowed(new Location(world, x, y, z))) return 1.0;
                double target = switch (key) {case "spawn.skeleton.weight" -> s.skeleton(); case "spawn.spider.weight" -> s.spider(); case "spawn.creeper.weight" -> s.creeper(); default -> 1.0;};
                // Interpolates toward the configured weight: a skeleton target of 1.5 at intensity
                // 0.4 gives 1 + 0.5 × 0.4 = 1.2, and intensity 0 leaves 1.0.
                return 1.0 + (target - 1.0) * plugin.localAt(new Location(world, x, y, z)).intensity();
            }
        });
        if (context != null) context.register(plugin.owner(), new RuntimeContextHub.Provider() {
            @Override public String id() {return "winter-is-coming";}
            @Override public Set<RuntimeContextHub.Channel> channels() {return Set.of(RuntimeContextHub.Channel.WORLD_EVENT);}
            @Override public RuntimeContextHub.Snapshot snapshot(RuntimeContextHub.Channel channel, RuntimeContextHub.Query query) {
                // Returning null means no snapshot when world events are switched off or when the
                // asked world is not one of the active winter worlds.
                if (!plugin.switches().on(WinterSwitches.Feature.WORLD_EVENTS) || !plugin.activeWorldIds().contains(query.worldId())) return null;
                SeasonCalendar.State season = plugin.season();
                return new RuntimeContextHub.Snapshot(id(), channel, 0, plugin.revision(),
                        Set.of("WINTER", "WINTER:" + season.phase(), "HOLIDAY:" + plugin.holiday()),
                        Map.of("winter.phase", season.phase(), "winter.holiday", plugin.holiday()),
                        Map.of("winter.intensity", season.intensity()));
            }
        });
    }

    // Starts and stops the world events so they match the current season and holiday.
    public void tick() {
        // Without publishing, no definitions were registered, so there is nothing to reconcile.
        if (context == null) return;
        Set<String> desired = new HashSet<>();
        if (plugin.switches().on(WinterSwitches.Feature.WORLD_EVENTS)) for (World world : Bukkit.getWorlds())
            if (plugin.settings().includes(world)) {
                // The season event needs a controlled world, while holiday events run on every
                // included world. For example, holiday ADVENT gives winter_advent/<uuid>.
                if (plugin.controls(world)) desired.add("winter_season/" + world.getUID());
                String holiday = plugin.holiday();
                if (!holiday.equals("NONE")) desired.add("winter_" + holiday.toLowerCase(Locale.ROOT) + "/" + world.getUID());
            }
        Set<String> existing = new HashSet<>();
        // The runtime list is copied because stopping events while iterating would change the live
        // list.
        for (ActiveEvent event : List.copyOf(domain.runtime().activeEvents())) {
            String key = event.definition().id() + "/" + event.scopeKey();
            if (!desired.contains(key)) domain.stop(event.instanceId()); else existing.add(key);
        }
        for (String key : desired) if (!existing.contains(key)) {
            // The split is safe because neither event IDs nor UUIDs contain "/", so parts holds
            // exactly the event ID and the world UUID.
            String[] parts = key.split("/"); domain.start(parts[0], EventScope.WORLD, parts[1]);
        }
    }

    @Override public void close() {
        if (context != null) context.unregisterOwner(plugin.owner());
        domain.close();
    }
}
