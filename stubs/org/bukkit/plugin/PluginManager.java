// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-ins by name, their enabling and disabling, event dispatch and the permission defaults of
 * every plugin.yml.
 * <p>
 * Events go, as in the game, to the handlers of the event's handler list: a handler is filed under
 * the nearest class of its parameter type (itself or a superclass) that declares a static
 * getHandlerList(), and an event reaches the handlers filed under the same list as its own class.
 * Handlers run by priority LOWEST..MONITOR, then in registration order; ignoreCancelled handlers
 * skip a cancelled event; an exception in a handler is logged and the next handler runs.
 */
public class PluginManager {
    /** One handler registration. */
    private record Registration(Object list, Listener listener, EventPriority priority, EventExecutor executor,
                                Plugin plugin, boolean ignoreCancelled, long order) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Object, List<Registration>> handlers = new HashMap<>();
    private final Map<Class<?>, Object> listKeys = new HashMap<>();
    private long order;

    // ---- plug-ins

    /** Stand-in: adds a loaded plug-in (by its name, case-insensitive lookup). */
    public void addPlugin(Plugin plugin) {
        String key = plugin.getName().toLowerCase(Locale.ROOT);
        if (plugins.containsKey(key)) throw new IllegalArgumentException("Plugin already loaded: " + plugin.getName());
        plugins.put(key, plugin);
    }

    public Plugin getPlugin(String name) { return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT)); }

    /** Enables a loaded plug-in: onEnable, then PluginEnableEvent. If onEnable throws, the plug-in is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * Disables an enabled plug-in: PluginDisableEvent, then onDisable, then its scheduled tasks and
     * event handlers are dropped.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        unregister(plugin);
    }

    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    // ---- permissions

    /**
     * Stand-in: the plugin.yml default of a permission for an op or a non-op: true, false, "op",
     * "not op" (a missing default means "op"). A permission not declared itself takes the value
     * given to it in the children of a declared permission whose default applies. Null when no
     * plugin.yml says anything about it.
     */
    public Boolean permissionDefault(String perm, boolean op) {
        Boolean direct = null, viaParent = null;
        for (Plugin p : plugins.values()) {
            for (var e : p.getDescription().getPermissionSections().entrySet()) {
                boolean parentApplies = applies(e.getValue().get("default"), op);
                if (e.getKey().equalsIgnoreCase(perm)) direct = parentApplies;
                if (parentApplies && e.getValue().get("children") instanceof Map<?, ?> children) {
                    for (var c : children.entrySet()) {
                        if (String.valueOf(c.getKey()).equalsIgnoreCase(perm) && viaParent == null) {
                            viaParent = Boolean.parseBoolean(String.valueOf(c.getValue()));
                        }
                    }
                }
            }
        }
        return direct != null && (direct || viaParent == null) ? direct : viaParent;
    }

    private static boolean applies(Object def, boolean op) {
        String d = def == null ? "op" : def.toString().toLowerCase(Locale.ROOT);
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> op;
            case "not op", "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            default -> throw new IllegalArgumentException("Unknown permission default: " + def);
        };
    }

    // ---- events

    /** Registers every @EventHandler method of the listener (public or not, declared or inherited public). */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName).thenComparing(Method::toString));
        for (Method m : sorted) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            add(type, listener, eh.priority(), executor, plugin, eh.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        add(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    private void add(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
                     Plugin plugin, boolean ignoreCancelled) {
        Object list = listKey(type);
        handlers.computeIfAbsent(list, k -> new ArrayList<>())
                .add(new Registration(list, listener, priority, executor, plugin, ignoreCancelled, order++));
    }

    /** The handler list an event class uses: that of the nearest class declaring static getHandlerList(), else the class. */
    private Object listKey(Class<?> type) {
        return listKeys.computeIfAbsent(type, t -> {
            for (Class<?> c = t; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod("getHandlerList");
                    if (Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        return m.invoke(null);
                    }
                } catch (NoSuchMethodException ignored) {
                    // look at the superclass
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return t;
        });
    }

    /** Runs every handler of the event's handler list. */
    public void callEvent(Event event) {
        List<Registration> regs = handlers.get(listKey(event.getClass()));
        if (regs == null || regs.isEmpty()) return;
        List<Registration> run = new ArrayList<>(regs);
        run.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order));
        for (Registration r : run) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getDescription().getFullName(), cause);
            } catch (Throwable t) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getDescription().getFullName(), t);
            }
        }
    }

    /** Stand-in: drops every handler of the plug-in. */
    public void unregister(Plugin plugin) {
        for (List<Registration> regs : handlers.values()) regs.removeIf(r -> r.plugin() == plugin);
    }
}
