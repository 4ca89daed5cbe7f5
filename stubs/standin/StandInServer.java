// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The in-memory server behind {@link Bukkit}. Its folder holds plugins/NAME data folders.
 * <p>
 * Stand-in API for the start and tests:
 * <pre>
 *   StandInServer start(Path workDir)                 // creates it and sets Bukkit's server
 *   World createWorld(String name)                    // flat, NORMAL (see World for the terrain)
 *   World createWorld(String name, World.Environment environment)
 *   void loadChunk(World w, int cx, int cz) / unloadChunk(World w, int cx, int cz)  // with events
 *   JavaPlugin load(String pluginYml)                 // plugin.yml resource on the class path, e.g. "plugin.yml"
 *   JavaPlugin load(String mainClass, String name, String version)  // without a plugin.yml
 *   boolean enable(Plugin p)                          // true when it ended enabled
 *   void tick() / tick(int n)                         // scheduler, then worlds (weather, time), then entities
 *   Player join(String name) / void quit(Player p)    // PlayerJoinEvent / PlayerQuitEvent
 *   boolean dispatchCommand(CommandSender s, String line)
 *   void stop()                                       // disables plug-ins in reverse, keeps the worlds (worlds/NAME.txt), clears Bukkit's server
 * </pre>
 * A plug-in's resources are read from the class path under the folder of its plugin.yml (the class
 * path root for "plugin.yml"), or under "NAME/" for one loaded by class name. Logger lines print
 * as "[NAME] message" ("[NAME] WARNING: message" above INFO, FINE and below are not shown).
 */
public final class StandInServer implements Server {
    /** What the loader hands to a JavaPlugin's constructor. */
    public record PluginSetup(PluginDescriptionFile description, File dataFolder, String resourceRoot) {}

    private static PluginSetup pending;

    private final Path workDir;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    /** The op list: players who were operators when they last left keep it when they join again. */
    private final Set<UUID> ops = new HashSet<>();
    private int currentTick;

    /** A player who was online once. */
    private record Known(UUID id, String name) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public Player getPlayer() { return Bukkit.getServer().getPlayer(id); }
        @Override public boolean isOp() { Player p = getPlayer(); return p != null && p.isOp(); }
        @Override public void setOp(boolean op) { Player p = getPlayer(); if (p != null) p.setOp(op); }
    }

    private StandInServer(Path workDir) { this.workDir = workDir; }

    /** Creates the server in a working folder and makes it Bukkit's server (a previous stand-in server is stopped first). */
    public static StandInServer start(Path workDir) {
        if (Bukkit.getServer() instanceof StandInServer previous) previous.stop();
        try {
            Files.createDirectories(workDir.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + workDir, e);
        }
        StandInServer server = new StandInServer(workDir);
        Bukkit.setServer(server);
        return server;
    }

    // ---- logging

    /** A logger printing "[NAME] message" to standard output. */
    public static Logger logger(String name) {
        Logger l = Logger.getLogger("standin." + name + "." + UUID.randomUUID());
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String text = r.getMessage();
                if (r.getParameters() != null && r.getParameters().length > 0) {
                    text = java.text.MessageFormat.format(text, r.getParameters());
                }
                PrintStream out = System.out;
                synchronized (out) {
                    out.println("[" + name + "] " + (r.getLevel().intValue() > Level.INFO.intValue() ? r.getLevel() + ": " : "") + text);
                    if (r.getThrown() != null) r.getThrown().printStackTrace(out);
                }
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() {}
        });
        return l;
    }

    // ---- plug-ins

    /** Stand-in: hands the prepared setup to the JavaPlugin being constructed (once). */
    public static synchronized PluginSetup takeSetup() {
        PluginSetup s = pending;
        pending = null;
        return s;
    }

    /** Loads a plug-in from its plugin.yml on the class path (e.g. "plugin.yml"); calls onLoad. */
    public JavaPlugin load(String pluginYml) {
        PluginDescriptionFile description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(pluginYml)) {
            if (in == null) throw new IllegalArgumentException("No " + pluginYml + " on the class path");
            description = new PluginDescriptionFile(in);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalArgumentException("Cannot read " + pluginYml, e);
        }
        int slash = pluginYml.lastIndexOf('/');
        return load(description, slash < 0 ? "" : pluginYml.substring(0, slash + 1));
    }

    /** Loads a plug-in class with a name and version but no plugin.yml; its resources lie under "NAME/". */
    public JavaPlugin load(String mainClass, String name, String version) {
        return load(new PluginDescriptionFile(name, version, mainClass), name + "/");
    }

    private JavaPlugin load(PluginDescriptionFile description, String resourceRoot) {
        if (pluginManager.getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("Plugin already loaded: " + description.getName());
        }
        JavaPlugin plugin;
        synchronized (StandInServer.class) {
            pending = new PluginSetup(description, workDir.resolve("plugins").resolve(description.getName()).toFile(), resourceRoot);
            try {
                Class<?> main = Class.forName(description.getMain(), true, StandInServer.class.getClassLoader());
                plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot create " + description.getMain(), e);
            } finally {
                pending = null;
            }
        }
        pluginManager.addPlugin(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Enables a loaded plug-in; true when it is enabled afterwards. */
    public boolean enable(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
        return plugin.isEnabled();
    }

    /** Disables every plug-in in reverse load order, removes the players and clears Bukkit's server. */
    public void stop() {
        pluginManager.disablePlugins();
        for (World w : worlds.values()) {
            try {
                w.save(worldFile(w.getName()));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        for (Player p : new ArrayList<>(players.values())) {
            players.remove(p.getUniqueId());
            if (p.getWorld() != null) p.getWorld().removeEntity(p);
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---- ticks

    /** One tick: due scheduler tasks, then each world (time, weather), then each entity. */
    public void tick() {
        currentTick++;
        scheduler.heartbeat(currentTick);
        for (World w : new ArrayList<>(worlds.values())) {
            w.tick();
            for (Entity e : w.getEntities()) e.tick();
        }
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    // ---- worlds

    /** Where a world is kept between starts: worlds/NAME.txt in the working folder. */
    private Path worldFile(String name) { return workDir.resolve("worlds").resolve(name + ".txt"); }

    /** Creates a flat overworld (fires WorldLoadEvent), with what the last start kept of it. */
    public World createWorld(String name) { return createWorld(name, World.Environment.NORMAL); }

    public World createWorld(String name, World.Environment environment) {
        if (getWorld(name) != null) throw new IllegalArgumentException("World exists: " + name);
        UUID id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        World world = new World(name, id, environment, name.hashCode());
        if (Files.exists(worldFile(name))) {
            try {
                world.load(worldFile(name));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        worlds.put(name.toLowerCase(Locale.ROOT), world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public void loadChunk(World world, int cx, int cz) { world.loadChunk(cx, cz); }
    public void unloadChunk(World world, int cx, int cz) { world.unloadChunk(cx, cz); }

    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public World getWorld(String name) { return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT)); }
    @Override public World getWorld(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    // ---- players

    /** A player joins at the spawn of world "world" and PlayerJoinEvent fires. */
    @Override public Player join(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        World spawn = getWorld("world");
        if (spawn == null) throw new IllegalStateException("No world named 'world'");
        Player player = new Player(name, id, spawn.getSpawnLocation());
        player.setOp(ops.contains(id));
        known.put(id, new Known(id, name));
        players.put(id, player);
        spawn.addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, null));
        return player;
    }

    /** PlayerQuitEvent fires, then the player leaves the server and its world. */
    @Override public void quit(Player player) {
        if (players.get(player.getUniqueId()) != player) return;
        pluginManager.callEvent(new PlayerQuitEvent(player, null));
        player.closeInventory();
        if (player.isOp()) ops.add(player.getUniqueId()); else ops.remove(player.getUniqueId());
        players.remove(player.getUniqueId());
        if (player.getWorld() != null) player.getWorld().removeEntity(player);
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }
    @Override public Player getPlayer(UUID id) { return id == null ? null : players.get(id); }
    @Override public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        Known k = known.get(id);
        return k != null ? k : new Known(id, null);
    }

    // ---- the rest of Server

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }

    @Override public BlockData createBlockData(String data) { return StandInBlockData.parse(data); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }
}
