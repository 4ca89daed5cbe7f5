/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * World events. A Domain belongs to one owner and name: it holds definitions, a source and the
 * running events; start() runs an event until stop() or until its maxDuration has passed
 * (checked by expire(), which Core calls every second); close() stops all and forgets the
 * definitions and the source. Nothing is persisted.
 */
package Brirotor.brirotor_core.worldevent;

import Brirotor.brirotor_core.worldevent.engine.ActiveEvent;
import Brirotor.brirotor_core.worldevent.engine.EventDefinition;
import Brirotor.brirotor_core.worldevent.engine.EventRuntime;
import Brirotor.brirotor_core.worldevent.engine.EventScope;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class WorldEvents {
    private WorldEvents() {
    }

    public static WorldEventView view(ActiveEvent event) {
        return new WorldEventView(event.definition().id(), event.instanceId(), event.scopeKey());
    }

    public static final class Domain {
        private final Plugin owner;
        private final String name;
        private final Runnable closed;
        private final Map<String, EventDefinition> definitions = new ConcurrentHashMap<>();
        private final EventRuntime runtime = new EventRuntime();
        private volatile WorldEventSource source;

        Domain(Plugin owner, String name, Runnable closed) {
            this.owner = owner;
            this.name = name;
            this.closed = closed;
        }

        public void register(EventDefinition definition) {
            definitions.put(definition.id(), definition);
        }

        public void source(WorldEventSource source) {
            this.source = source;
        }

        public EventRuntime runtime() { return runtime; }

        public void start(String definitionId, EventScope scope, String scopeKey) {
            EventDefinition definition = definitions.get(definitionId);
            if (definition == null) throw new IllegalArgumentException("Unknown world event " + definitionId + " in " + name);
            long running = runtime.running().stream().filter(e -> e.definition().id().equals(definitionId)).count();
            if (running >= definition.maxInstances())
                throw new IllegalStateException("World event " + definitionId + " runs " + running + " times already");
            runtime.running().add(new ActiveEvent(UUID.randomUUID(), definition, scope, scopeKey, Instant.now()));
        }

        public void stop(UUID instanceId) {
            runtime.running().removeIf(e -> e.instanceId().equals(instanceId));
        }

        public void close() {
            runtime.running().clear();
            definitions.clear();
            source = null;
            closed.run();
        }

        /** Stand-in member: ends the events whose maxDuration has passed. */
        public void expire(Instant now) {
            runtime.running().removeIf(e -> e.definition().maxDuration() != null
                    && !e.started().plus(e.definition().maxDuration()).isAfter(now));
        }

        /** Stand-in members: the owner and the source (or null). */
        public Plugin owner() { return owner; }
        public WorldEventSource currentSource() { return source; }
    }
}
