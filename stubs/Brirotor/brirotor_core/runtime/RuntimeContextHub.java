/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Providers of runtime context (per owner, by id) that consumers query by channel: query() asks
 * every provider serving the channel for a snapshot and returns the non-null ones.
 */
package Brirotor.brirotor_core.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class RuntimeContextHub {
    public enum Channel { WORLD_EVENT }

    public record Query(UUID worldId) {}

    public record Snapshot(String id, Channel channel, int priority, long revision, Set<String> tags,
            Map<String, String> texts, Map<String, Double> numbers) {}

    public interface Provider {
        String id();

        Set<Channel> channels();

        /** May return null: nothing to say for this query. */
        Snapshot snapshot(Channel channel, Query query);
    }

    private record Registered(Plugin owner, Provider provider) {}

    private final Map<String, Registered> providers = new ConcurrentHashMap<>();

    public void register(Plugin owner, Provider provider) {
        providers.put(provider.id(), new Registered(owner, provider));
    }

    public List<Snapshot> query(Channel channel, Query query) {
        List<Snapshot> out = new ArrayList<>();
        for (Registered r : providers.values()) {
            Snapshot snapshot = r.provider.channels().contains(channel) ? r.provider.snapshot(channel, query) : null;
            if (snapshot != null) out.add(snapshot);
        }
        return out;
    }

    public void unregisterOwner(Plugin owner) {
        providers.values().removeIf(r -> r.owner.getName().equals(owner.getName()));
    }
}
