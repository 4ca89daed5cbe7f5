/*
 * The full Winter mode, run inside a WinterBootstrap that is the plugin the server actually knows.
 * onEnable reads config.yml through hub mode into a runtime config and builds the stores, world
 * subsystems, menus, listeners, placeholders and the /winter command tree, then starts repeating
 * tasks. refresh() turns the date (manual or real), the season calendar, the optional fast season
 * clock and the thaw flag into the published season, holiday and active worlds, and the per-world
 * queries answer from those. The first storage failure sets `failed`, cancels the tasks and closes
 * subsystems, and most later work checks that flag. /winter reload validates the file, cancels
 * tasks, swaps every settings object, reconfigures and starts the tasks again.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._uiMethods.settings.ConfigEditorInterface;
import Brirotor.brirotor_core._uiMethods.settings.PlayerPrefsInterface;
import Brirotor.brirotor_core._uiMethods.settings.SettingPolicy;
import Brirotor.brirotor_core.commands.Arg;
import Brirotor.brirotor_core.commands.CommandSpec;
import Brirotor.brirotor_core.commands.CoreCommandsInterface;
import Brirotor.brirotor_core.item.RewardPouch;
import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;
import Brirotor.brirotor_core.schedule.TaskGroup;

import at.brirotor.winter.fun.SnowballDuels;
import at.brirotor.winter.season.AdventCalendar;
import at.brirotor.winter.season.HolidayRules;
import at.brirotor.winter.season.LocalSeasons;
import at.brirotor.winter.season.SeasonCalendar;
import at.brirotor.winter.season.SeasonClock;
import at.brirotor.winter.season.SeasonRules;
import at.brirotor.winter.storage.CalendarStore;
import at.brirotor.winter.storage.LampStore;
import at.brirotor.winter.storage.LegacyJournal;
import at.brirotor.winter.storage.MissionStore;
import at.brirotor.winter.storage.SledRuns;
import at.brirotor.winter.storage.SnowballScores;
import at.brirotor.winter.storage.TrackedBlocks;
import at.brirotor.winter.storage.WinterState;
import at.brirotor.winter.world.BlizzardEffects;
import at.brirotor.winter.world.BlizzardZones;
import at.brirotor.winter.world.BuildAreas;
import at.brirotor.winter.world.ChunkRecordStorage;
import at.brirotor.winter.world.ColdModel;
import at.brirotor.winter.world.EditAware;
import at.brirotor.winter.world.Sledding;
import at.brirotor.winter.world.SnowCover;
import at.brirotor.winter.world.SnowZones;
import at.brirotor.winter.world.Snowfall;
import at.brirotor.winter.world.WarmthReserve;
import at.brirotor.winter.world.WinterCold;
import at.brirotor.winter.world.WinterLamps;
import at.brirotor.winter.world.WinterListeners;
import at.brirotor.winter.world.WinterStorms;
import at.brirotor.winter.world.WinterTerrain;
import at.brirotor.winter.world.WinterWeather;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Implements the bootstrap's mode contract, so it is created with its bootstrap and receives
 * onEnable and onDisable from it. Listeners, tasks, commands and Core registrations are all made
 * against the bootstrap, never against this object.
 */
public final class WinterPlugin implements WinterBootstrap.Mode {

    /** Resource id of the plugin page that Core's update check looks up. */
    private static final int SPIGOT_RESOURCE_ID = 0;

    /** The full plugin behind a Winter bootstrap, or null when the bootstrap runs another mode. */
    public static WinterPlugin of(Plugin p) {
        // Uses pattern matching, so any non-Winter plugin, a null argument or a bootstrap running
        // a different mode all yield null; callers must check for null before use.
        return p instanceof WinterBootstrap b && b.fullPlugin() instanceof WinterPlugin w ? w : null;
    }

    /**
     * Fixed at construction; every delegating method below and every registration with Bukkit or
     * Core goes through it.
     */
    private final WinterBootstrap bootstrap;
    WinterPlugin(WinterBootstrap bootstrap) { this.bootstrap = bootstrap; }

    /** The bootstrap this mode runs under. */
    public Plugin owner() { return bootstrap; }
    /**
     * Identity, enabled state, logging, config and data folder are forwarded to the bootstrap, so
     * code holding this mode sees the same values the server and Core see for the plugin.
     */
    public Server getServer() { return bootstrap.getServer(); }
    public String getName() { return bootstrap.getName(); }
    public boolean isEnabled() { return bootstrap.isEnabled(); }
    public Logger getLogger() { return bootstrap.getLogger(); }
    public FileConfiguration getConfig() { return bootstrap.getConfig(); }
    public File getDataFolder() { return bootstrap.getDataFolder(); }
    public void saveConfig() { bootstrap.saveConfig(); }
    private void saveDefaultConfig() { bootstrap.saveDefaultConfig(); }

    /** Re-reads config.yml, validates every section and only then adopts it into the live config. */
    public void reloadConfig() {
        // Parses into a separate YamlConfiguration, so a parse or read failure leaves the live
        // config exactly as it was.
        var reloaded = new YamlConfiguration();
        try {
            // Load failures surface as IOException or InvalidConfigurationException and are
            // converted into an IllegalArgumentException by the catch below.
            reloaded.load(new File(getDataFolder(), "config.yml"));
            // Keep the packaged defaults behind the re-read file.
            if (getConfig().getDefaults() != null) reloaded.setDefaults(getConfig().getDefaults());
            // The parsed values are thrown away here; each read runs only so that a section that
            // fails to read stops the reload before anything live is touched.
            WinterSettings.read(reloaded); // validate before adopting, so /winter reload cannot half-apply
            ColdModel.Settings.read(reloaded);
            WarmthReserve.Settings.read(reloaded);
            AdventCalendar.Settings.read(reloaded);
            SnowballDuels.Settings.read(reloaded);
            CommunityMissions.Settings.read(reloaded);
            var switches = WinterSwitches.read(reloaded);
            // The build halo switch comes from the re-read file, not from the live switches, so
            // the areas are checked against the settings about to be adopted.
            BuildAreas.Settings.read(reloaded, switches.on(WinterSwitches.Feature.BUILD_HALO));
            Snowfall.Settings.read(reloaded);
            // Replace the contents of the live config instead of swapping the object.
            getConfig().loadFromString(reloaded.saveToString());
        } catch (InvalidConfigurationException | IOException ex) {
            // As an IllegalArgumentException the refusal reaches guarded(), which answers the
            // sender with the "invalid" message instead of treating it as a storage failure.
            throw new IllegalArgumentException("config.yml: " + ex.getMessage(), ex); // refuse bad config
        }
    }

    /** The config with hub mode applied, or the plain config before it was read. */
    public FileConfiguration runtimeConfig() {
        // runtimeConfig is set in onEnable and on reload; before that, callers get the raw config
        // without hub mode applied.
        return runtimeConfig == null ? getConfig() : runtimeConfig;
    }

    /**
     * Read once in onEnable and never re-read on reload, so hub mode changes only take effect
     * after a restart.
     */
    private HubMode hubMode;
    /**
     * The raw config after hub mode has been applied; every settings read except the hub mode
     * itself goes through this.
     */
    private FileConfiguration runtimeConfig;
    private WinterSettings settings;
    private WinterSwitches switches;
    public WinterSettings settings() { return settings; }
    /** Never null: falls back to the default switches before onEnable read them. */
    public WinterSwitches switches() { return switches == null ? WinterSwitches.DEFAULTS : switches; }
    /**
     * Starts as WinterFlags.NONE so flag checks work before onEnable has registered the real
     * flags.
     */
    private WinterFlags flags = WinterFlags.NONE;
    public WinterFlags flags() { return flags; }

    private WinterState state;
    private TrackedBlocks journal;
    private WinterTerrain terrain;
    private WinterWeather weather;
    private WinterStorms storms;
    private WinterEvents events;
    private WinterCold coldLoop;
    /**
     * The default cold, reserve and duel settings let placeholders and menus read values before
     * onEnable has parsed the config.
     */
    private ColdModel.Settings cold = ColdModel.Settings.DEFAULTS;
    private WarmthReserve.Settings reserve = WarmthReserve.Settings.DEFAULTS;
    private AdventCalendar.Settings calendarSettings;
    private CalendarStore calendarStore;
    private WinterLamps lamps;
    private WinterAdminMenu adminMenu;
    private CalendarMenu calendar;
    private WinterPlayerMenu playerMenu;
    private WinterLists lists;
    WinterLists lists() { return lists; }
    private SnowballDuels.Settings duels = SnowballDuels.Settings.DEFAULTS;
    private SnowballFight duelMode;
    private SledRuns sledRuns;
    private CommunityMissions missions;
    /**
     * Null when no old journal file is left to move; several tasks and the status output branch on
     * that.
     */
    private LegacyJournal legacyJournal; // the old blocks.jsonl journal, null once nothing is left in it
    private API core;
    private TaskGroup tasks;
    private Lang lang;
    private RewardPouch gifts;
    /**
     * Volatile because the placeholder source reads these three without any lock; refresh() always
     * replaces them whole and never mutates them, so a reader sees either the old or the new
     * value.
     */
    private volatile SeasonCalendar.State season;
    private volatile Set<UUID> activeWorlds = Set.of();
    private volatile String holiday = "NONE";
    /**
     * revision rises on every refresh(); generation rises on each reload and each date or thaw
     * change, so holders can tell that the season inputs were replaced.
     */
    private long revision, generation;
    /**
     * Only ever set to true, in storageFailure(); nothing in this class clears it, so a failure
     * lasts until the plugin is enabled again.
     */
    private boolean failed;
    /**
     * Counts one-second ticks for the world events cadence; it is not reset on reload.
     */
    private int seconds;
    /**
     * The clock of the previous celebration() call, used to detect the moment the year changes
     * between two calls.
     */
    private ZonedDateTime previousClock;
    private LocalSeasons locals;
    private BlizzardZones blizzards;
    private BlizzardEffects blizzardEffects;
    private SeasonMenus seasonMenus;
    /**
     * Counts the per-tick runs that reach the blizzard check, for the every-tenth-tick cadence.
     */
    private int blizzardTicks;

    @Override
    public void onEnable() {
        try {
            // Core's API is required; any missing piece makes the catch below disable the plugin.
            if (!CoreApi.atLeast("0.65.0")) throw new IllegalStateException("Brirotor Core 0.65.0 or newer is required");
            core = CoreApi.api().orElseThrow();
            core.admin().updates().spigot(bootstrap, SPIGOT_RESOURCE_ID);
            // Writes the packaged config.yml only when the file is absent, so the reload and
            // migrations below always have a file to read.
            saveDefaultConfig();
            // Switches missing from an older config.yml were written into it; read the file again.
            if (WinterSwitches.addMissing(bootstrap) > 0) reloadConfig();
            try {
                // Hands Core's config editor a reload action that runs as the console, so an edit
                // made in the menu goes through the same path as /winter reload.
                core.settings().config().registerAll(bootstrap,
                        () -> commandReload(getServer().getConsoleSender()), false);
            } catch (RuntimeException configMenuUnavailable) {
                getLogger().fine("Config menu unavailable: " + configMenuUnavailable);
            }
            // Hub mode is read from the raw config first, because it decides which sections apply
            // and which subsystems are built below.
            hubMode = HubMode.read(getConfig());
            runtimeConfig = hubMode.apply(getConfig());
            settings = WinterSettings.read(runtimeConfig());
            // A missing or non-overworld world only produces a warning; it stays in the settings
            // and simply never matches a loaded world.
            for (String name : settings.worlds()) {
                World world = getServer().getWorld(name);
                if (world == null || world.getEnvironment() != World.Environment.NORMAL)
                    getLogger().warning("Configured winter world is not a loaded overworld: " + name);
            }
            cold = ColdModel.Settings.read(runtimeConfig());
            reserve = WarmthReserve.Settings.read(runtimeConfig());
            calendarSettings = AdventCalendar.Settings.read(runtimeConfig());
            duels = SnowballDuels.Settings.read(runtimeConfig());
            switches = WinterSwitches.read(runtimeConfig());
            try {
                // Runs before the language files are registered, so Core loads the files with
                // their placeholders already updated.
                int fixed = LangMigration.migrateFolder(core.data().files(), getDataFolder().toPath().resolve("lang"));
                if (fixed > 0) getLogger().info("Updated placeholders in " + fixed
                        + " language file(s); backups end in .bak-1.2");
            } catch (IOException ex) {
                getLogger().warning("Could not update language placeholders: " + ex);
            }
            lang = core.lang().register(bootstrap);
            // The flags need both Core's area-flags capability and this mode; without the
            // capability the returned flags decide on their own.
            flags = WinterFlags.register(CoreApi.has("area-flags"), this, core);
            describeSwitches();
            try {
                if (on(WinterSwitches.Feature.TUTORIAL)) core.registerTutorial(bootstrap);
            } catch (RuntimeException noTutorial) {
                getLogger().fine("Tutorial not registered: " + noTutorial);
            }
            gifts = core.loot().pouches().open(bootstrap, core, "winter");
            state = new WinterState(getDataFolder().toPath().resolve("state.json"), core.data().files());
            // May return null, in which case there is nothing to move and the legacy-related tasks
            // and messages are skipped.
            legacyJournal = LegacyJournal.open(getDataFolder().toPath().resolve("blocks.jsonl"), core.data().files());
            ChunkRecordStorage chunkData = WinterTerrain.chunkStorage(bootstrap);
            // The session id lets the tracked blocks tell records written in this JVM run apart
            // from older ones; warnings go to this plugin's log.
            journal = new TrackedBlocks(chunkData, legacyJournal, session(), message -> getLogger().warning(message));
            if (legacyJournal != null) {
                getLogger().info("Moving " + legacyJournal.size()
                        + " positions of the old journal blocks.jsonl into their chunks as the chunks load;"
                        + " the original file is kept as blocks.jsonl.bak-1.24.1");
            }
            // Build mode needs spots too, so zones exist whenever build-mode is allowed; the
            // zones.areas call below depends on that.
            if (hubMode.allows("season-spots") || hubMode.allows("build-mode")) {
                zones = new SnowZones(getDataFolder().toPath().resolve("spots.yml"), core.data().files());
            }
            if (hubMode.allows("build-mode")) {
                building = new WinterBuilding(this, core, new BuildAreas(System::currentTimeMillis));
                zones.areas(building.areas());
            }
            // Blizzard zones are always loaded from blizzards.yml; the switch is checked only when
            // they are used.
            blizzards = new BlizzardZones(getDataFolder().toPath().resolve("blizzards.yml"), core.data().files());
            if (zones != null) {
                // The extra predicate is evaluated on every query, so toggling the blizzard zones
                // switch changes spot coverage without re-registering anything.
                zones.extra((world, x, z) -> on(WinterSwitches.Feature.BLIZZARD_ZONES)
                        && blizzards.coversColumn(world, x, z));
            }
            // Local seasons resolve world names through worldName, which falls back to the UUID
            // text for unloaded worlds.
            locals = new LocalSeasons(WinterPlugin::worldName);
            // Must run after settings and state exist: configureLocals reads the calendar and,
            // once state is present, the current date.
            configureZones();
            syncBlizzardRegions();
            // The host answers through WinterPlugin.this at call time, so snowfall always sees the
            // settings, zones and seasons current after a reload.
            snowfall = new Snowfall(bootstrap, new Snowfall.Host() {
                @Override
                public boolean managed(World world) {
                    return WinterPlugin.this.settings.includes(world);
                }

                @Override
                public boolean winterActive(World world) {
                    return WinterPlugin.this.controls(world);
                }

                @Override
                public boolean insideSpots(UUID world, double x, double z) {
                    // A column outside every spot is refused when spots limit winter; a column
                    // whose world is not loaded counts as inside.
                    if (WinterPlugin.this.zones != null && !WinterPlugin.this.zones.insideSpots(world, x, z)) return false;
                    World loaded = Bukkit.getWorld(world);
                    return loaded == null || WinterPlugin.this.localColumn(loaded, x, z).winter();
                }
            }, core.settings().prefs());
            // Snowfall gets its own settings here and on each reload; the call does not happen
            // anywhere else.
            snowfall.configure(Snowfall.Settings.read(runtimeConfig()));
            // Snowfall keeps per-player state, which is dropped on quit so it does not grow with
            // every player who ever joined.
            getServer().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void quit(PlayerQuitEvent event) {
                    WinterPlugin.this.snowfall.forget(event.getPlayer().getUniqueId());
                }
            }, bootstrap);
            if (building != null) {
                getServer().getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void quit(PlayerQuitEvent event) {
                        WinterPlugin.this.building.left(event.getPlayer());
                    }

                    // MONITOR with ignoreCancelled means build mode only learns of bucket empties
                    // that actually went through; the affected block is the neighbour of the
                    // clicked block on the clicked face.
                    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
                    public void bucket(PlayerBucketEmptyEvent event) {
                        // Skipped after a storage failure so build mode stops recording changes.
                        if (!WinterPlugin.this.failed) WinterPlugin.this.building.bucket(event.getPlayer(),
                                event.getBlockClicked().getRelative(event.getBlockFace()));
                    }
                }, bootstrap);
            }
            // Shares the chunk storage and journal built above, so terrain changes and tracked
            // positions live in the same chunk records.
            terrain = new WinterTerrain(this, journal, chunkData, core.area());
            if (hubMode.allows("weather")) weather = new WinterWeather(this, core.packages().clientBiomes());
            if (hubMode.allows("storms")) storms = new WinterStorms(this);
            blizzardEffects = new BlizzardEffects(this);
            seasonMenus = new SeasonMenus(this, core);
            // season is null until this first refresh; the event and cold subsystems below, the
            // placeholders and the final log line all read it.
            refresh();
            if (hubMode.allows("world-events") || hubMode.allows("spawns")) {
                // Built when either world events or spawns are allowed; the flag tells it whether
                // the world events part runs.
                events = new WinterEvents(this, core, hubMode.allows("world-events"));
            }
            if (hubMode.allows("cold")) coldLoop = new WinterCold(this, core.compat().platform());
            if (hubMode.allows("community-missions")) {
                missions = new CommunityMissions(this,
                        new MissionStore(getDataFolder().toPath().resolve("community-missions.json"), core.data().files()),
                        CommunityMissions.Settings.read(runtimeConfig()));
                getServer().getPluginManager().registerEvents(missions, bootstrap);
            }
            // The calendar store is opened even when hub mode limits features, since placeholders
            // and the claim path read it.
            calendarStore = new CalendarStore(getDataFolder().toPath().resolve("calendar.json"), core.data().files());
            if (hubMode.allows("lamps")) {
                lamps = new WinterLamps(this,
                        new LampStore(getDataFolder().toPath().resolve("lamps.json"), core.data().files()));
                getServer().getPluginManager().registerEvents(lamps, bootstrap);
                // Besides the normal listener, lamps take part in Core's staged block event
                // handling.
                lamps.handleBlockEvents(core.priority().stages());
            }
            lists = new WinterLists(this, core);
            adminMenu = new WinterAdminMenu(this, core);
            calendar = new CalendarMenu(this, core);
            playerMenu = new WinterPlayerMenu(this, core);
            // A refusal from Core's panels is expected on some setups; the chest menus registered
            // next work either way.
            try {
                WinterPanels.register(this, core, calendar, adminMenu, playerMenu);
            } catch (RuntimeException unavailable) {
                getLogger().info("Core panels unavailable; using chest menus: " + unavailable);
            }
            calendar.register();
            playerMenu.register();
            if (hubMode.allows("snowball-fight")) {
                duelMode = new SnowballFight(this,
                        new SnowballScores(getDataFolder().toPath().resolve("snowball.json"), core.data().files()), core);
                duelMode.registerPlayerMenu();
                getServer().getPluginManager().registerEvents(duelMode, bootstrap);
                duelMode.handleDamageEvents(core.priority().stages());
            }
            // One listener object for blocks and worlds, with optional sub-listeners registered
            // only for the subsystems that exist.
            WinterListeners blockAndWorldListeners = new WinterListeners(this, terrain);
            getServer().getPluginManager().registerEvents(blockAndWorldListeners, bootstrap);
            if (weather != null) {
                getServer().getPluginManager().registerEvents(blockAndWorldListeners.weatherListener(), bootstrap);
            }
            // Meals matter to both the cold loop and community missions, so the meal listener is
            // needed when either exists.
            if (coldLoop != null || missions != null) {
                getServer().getPluginManager().registerEvents(blockAndWorldListeners.mealListener(), bootstrap);
            }
            if (coldLoop != null) {
                getServer().getPluginManager().registerEvents(blockAndWorldListeners.coldQuitListener(), bootstrap);
            }
            blockAndWorldListeners.handleBlockEvents(core.priority().stages());
            blockAndWorldListeners.handleTerrainEvents(core.priority().stages());
            blockAndWorldListeners.handleChangeEvents(core.priority().stages());
            // Registration is attempted only when Core reports the blocks-edited event; a refusal
            // is returned and logged, not thrown.
            Throwable noEditEvents = editAware(CoreApi.has("blocks-edited-event"),
                    () -> EditAware.register(bootstrap, core, terrain));
            if (noEditEvents != null) getLogger().warning("Bulk edits of other plugins are not followed: " + noEditEvents);
            getServer().getPluginManager().registerEvents(calendar, bootstrap);
            if (hubMode.allows("sledding")) {
                sledRuns = new SledRuns(getDataFolder().toPath().resolve("sledruns.json"), core.data().files());
                getServer().getPluginManager().registerEvents(new Sledding(bootstrap, new Sledding.Host() {
                    @Override
                    public WinterFlags flags() {
                        return WinterPlugin.this.flags;
                    }

                    @Override
                    public Sledding.Options sleddingOptions() {
                        return WinterPlugin.this.sleddingOptions();
                    }

                    @Override
                    public SledRuns sledRuns() {
                        return WinterPlugin.this.sledRuns;
                    }

                    @Override
                    public void sledMessage(Player player, String key, Object... placeholders) {
                        WinterPlugin.this.lang.send(player, key, placeholders);
                    }
                }), bootstrap);
            }
            try {
                // A failing placeholder registration only logs; the rest of the plugin keeps
                // working without placeholders.
                WinterPlaceholders.register(core.placeholders(), bootstrap, lang, placeholderSource());
            } catch (RuntimeException unavailable) {
                getLogger().warning("Placeholders not registered: " + unavailable);
            }
            // Remembered so reloads only re-offer rankings when hub mode allowed them at enable.
            rankingsReady = hubMode.allows("rankings");
            if (rankingsReady) applyRankings();
            // Registered after every subsystem the command handlers touch has been created.
            core.command().register(bootstrap, lang, commandSpec(this));
            // Chunks already loaded when the plugin enables do not fire load events again, so the
            // terrain is handed each of them directly.
            for (World world : getServer().getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) terrain.load(chunk);
            }
            // All repeating work runs in this task group, so cancelling it on failure or reload
            // stops every timer at once.
            tasks = core.tasks().of(bootstrap, "WinterIsComing");
            startTasks();
            getLogger().info("WinterIsComing ready: " + season.phase() + ", tracked positions in loaded chunks="
                    + journal.size()
                    + (legacyJournal == null ? "" : ", waiting in the old journal=" + journal.legacyPending()));
        } catch (Exception | LinkageError ex) {
            getLogger().log(Level.SEVERE, "WinterIsComing could not start safely", ex);
            getServer().getPluginManager().disablePlugin(bootstrap);
        }
    }

    /**
     * Called at enable and after every reload, which cancels the group first, so each timer exists
     * only once at a time.
     */
    private void startTasks() {
        tasks.timer(1L, 1L, () -> {
            if (!failed) terrain.cycle();
            // Blizzard effects run every tenth tick.
            if (!failed && blizzardEffects != null && ++blizzardTicks % 10 == 0
                    && on(WinterSwitches.Feature.BLIZZARD_ZONES)) {
                blizzardEffects.tick();
            }
        });
        // The cold loop runs every 10 ticks, after a delay of 5.
        if (coldLoop != null) tasks.timer(5L, 10L, () -> coldLoop.tick());
        // Build mode ticks every 20 ticks after a delay of 3.
        if (building != null) tasks.timer(3L, 20L, this::tickBuilding);
        // Runs every 20 ticks: the season is refreshed first so storms, weather, events and the
        // celebration all see the same state in that second.
        tasks.timer(1L, 20L, () -> {
            if (failed) return;
            refresh();
            if (storms != null) storms.tick();
            if (weather != null) weather.tick();
            // World events tick every 30 seconds.
            if (events != null && hubMode.allows("world-events") && seconds++ % 30 == 0) events.tick();
            celebration();
            if (duelMode != null) duelMode.tick();
        });
        // Snowfall runs every 4 ticks for all online players; it decides per player itself.
        tasks.timer(9L, 4L, () -> {
            if (!failed) snowfall.tick(Bukkit.getOnlinePlayers());
        });
        // Duel scores are saved every 600 ticks so a crash loses at most that much.
        if (duelMode != null) tasks.timer(600L, 600L, () -> duelMode.save());
        // The old journal is saved every 1200 ticks while it still exists.
        if (legacyJournal != null) tasks.timer(1200L, 1200L, legacyJournal::saveLater);
        if (lamps != null) {
            // Lamps choose their own period.
            tasks.timer(7L, lamps.periodTicks(), () -> {
                if (!failed) lamps.tick();
            });
        }
    }

    /**
     * Reads switches() so it also works before the switches are read, using the defaults.
     */
    boolean on(WinterSwitches.Feature feature) { return switches().on(feature); }

    /** Sends "feature-off" and returns true when the feature is off. */
    boolean off(CommandSender sender, boolean on) {
        if (on) return false;
        lang.send(sender, "feature-off");
        return true;
    }

    /** Names the config switch that must be turned on and returns true when it is off. */
    boolean needs(CommandSender sender, boolean on, String path) {
        if (on) return false;
        lang.send(sender, "feature-needs",
                "name", lang.plain(sender, WinterSwitches.labelKey(path)), "switch", path);
        return true;
    }

    boolean needs(CommandSender sender, String path) {
        return needs(sender, switches().onPath(path), path);
    }

    /**
     * Returns the same text without sending it, or null when the switch at that path is on.
     */
    String needsText(CommandSender sender, String path) {
        if (switches().onPath(path)) return null;
        return lang.plain(sender, "feature-needs",
                "name", lang.plain(sender, WinterSwitches.labelKey(path)), "switch", path);
    }

    /**
     * Short-circuit means at most one refusal is sent; duel settings that are still null count as
     * enabled.
     */
    boolean duelsRefused(CommandSender sender) {
        return off(sender, on(WinterSwitches.Feature.DUELS))
                || needs(sender, duels == null || duels.enabled(), "snowball-fight.enabled");
    }

    /** Labels and descriptions for the feature switches in Core's config editor. */
    private void describeSwitches() {
        try {
            ConfigEditorInterface config = core.settings().config();
            for (String path : WinterSwitches.allPaths()) {
                String label = lang.ref(WinterSwitches.labelKey(path));
                String description = lang.ref(WinterSwitches.descriptionKey(path));
                if (WinterSwitches.DECLARED.contains(path)) config.feature(bootstrap, path, label, description);
                else config.label(bootstrap, path, label, description);
            }
            // Hub mode settings only take effect on restart, since hub mode is read once in
            // onEnable; the tutorial switch is applied on reload.
            for (String path : List.of("hub-mode.enabled", "hub-mode.keep")) {
                config.activation(bootstrap, path, SettingPolicy.Activation.RESTART);
            }
            config.activation(bootstrap, "tutorial.enabled", SettingPolicy.Activation.RELOAD);
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Feature switch descriptions unavailable: " + unavailable);
        }
    }

    /**
     * The returned source reads the plugin's fields on each call, so placeholders follow reloads
     * and refreshes without being re-registered.
     */
    private WinterPlaceholders.Source placeholderSource() {
        WinterPlugin plugin = this;
        return new WinterPlaceholders.Source() {
            @Override
            public SeasonCalendar.State season() {
                return plugin.season;
            }

            @Override
            public String holiday() {
                return plugin.holiday;
            }

            @Override
            public LocalDate date() {
                // Null until state exists, because date() needs the stored manual date.
                return plugin.state == null ? null : plugin.date();
            }

            @Override
            public Set<UUID> activeWorlds() {
                return plugin.activeWorlds;
            }

            @Override
            public Integer daysToMilestone() {
                // Null while settings or state are missing, after a storage failure, and during a
                // thaw; otherwise the days to the next milestone, for example 23 when it is 23
                // days away, or null when there is none.
                if (plugin.settings == null || plugin.state == null || plugin.failed || plugin.state.data().thaw) {
                    return null;
                }
                LocalDate today = plugin.date();
                return plugin.settings.calendar().nextMilestone(today)
                        .map(m -> (int) ChronoUnit.DAYS.between(today, m.date())).orElse(null);
            }

            @Override
            public boolean holidaysOn() {
                return plugin.on(WinterSwitches.Feature.HOLIDAYS);
            }

            @Override
            public boolean coldOn() {
                // Both the cold setting and the cold loop must exist; the loop is null when hub
                // mode disallows cold.
                return plugin.cold.enabled() && plugin.coldLoop != null;
            }

            @Override
            public boolean reserveOn() {
                return plugin.reserve.enabled();
            }

            @Override
            public double cold(UUID id) {
                // The cold, warmth and protection values read the cold loop directly, so they rely
                // on coldOn() having been checked first.
                return plugin.coldLoop.level(id);
            }

            @Override
            public double warmth(UUID id) {
                return plugin.coldLoop.reserve(id);
            }

            @Override
            public int protection(Player player) {
                return plugin.coldLoop.protection(player);
            }

            @Override
            public boolean snowballOn() {
                // Both the duel setting and the snowball fight object must exist, the latter only
                // when hub mode allows it.
                return plugin.duels.enabled() && plugin.duelMode != null;
            }

            @Override
            public int[] snowball(UUID id) {
                // Returns hits, wins and rank from the current snowball season, in that order.
                int current = plugin.duelMode.season();
                SnowballScores.Row row = plugin.duelMode.scores().row(id, current);
                return new int[]{row.hits(), row.wins(), plugin.duelMode.scores().rank(id, current)};
            }

            @Override
            public boolean calendarOn() {
                return plugin.calendarSettings != null && plugin.calendarSettings.enabled()
                        && plugin.calendarStore != null;
            }

            @Override
            public int[] calendar(UUID id) {
                // Always the real date in the configured zone, not a manual date; it yields the
                // number of doors opened this year and the number waiting, with catch-up as
                // configured.
                LocalDate today = LocalDate.now(plugin.settings.zone());
                Set<Integer> opened = plugin.calendarStore.opened(id, today.getYear());
                return new int[]{opened.size(),
                        AdventCalendar.waiting(today, opened, plugin.calendarSettings.catchUp())};
            }
        };
    }

    /** Seasonal spots; null unless hub mode allows spots or build mode. */
    private SnowZones zones;
    /** Build mode; null unless hub mode allows it. */
    private WinterBuilding building;
    public SnowZones zones() { return zones; }

    /**
     * Applied at enable and after each reload: spots limit winter only while the spots switch is
     * on and only-inside is true (default true), then local seasons and build areas are
     * reconfigured.
     */
    void configureZones() {
        if (zones != null) {
            zones.configure(on(WinterSwitches.Feature.SPOTS)
                    && runtimeConfig().getBoolean("season-spots.only-inside", true));
        }
        configureLocals();
        if (building != null) {
            BuildAreas areas = building.areas();
            areas.configure(BuildAreas.Settings.read(runtimeConfig(), switches().on(WinterSwitches.Feature.BUILD_HALO)));
            // With build mode disabled, the areas and the terrain's sweep list are emptied so
            // nothing keeps a reference to old areas.
            if (!building.enabled()) {
                areas.clear();
                if (terrain != null) terrain.sweep().clear();
            }
        }
    }

    WinterBuilding building() { return building; }
    /** Null unless build mode is allowed. */
    public BuildAreas buildAreas() { return building == null ? null : building.areas(); }

    /** Forwards a block a player placed or broke to build mode. */
    public void builtNear(Player who, Block block, boolean placed) {
        // Ignored without build mode or after a storage failure.
        if (building == null || failed) return;
        if (placed) building.placed(who, block);
        else building.broke(who, block);
    }

    private void tickBuilding() {
        if (building == null || failed) return;
        building.tick();
    }

    void commandBuild(Player player) {
        // The check short-circuits, so building is non-null by the time toggle is called.
        if (off(player, building != null && building.enabled())) return;
        var answer = building.toggle(player);
        lang.send(player, answer.key(), answer.placeholders());
    }

    private Snowfall snowfall;
    public Snowfall snowfall() { return snowfall; }
    /** Snowfall amount for the settings slider; 0 while snowfall is off. */
    int snowfallSlider() {
        // Returns the configured amount only while snowfall exists and is enabled, otherwise 0.
        var f = snowfall == null ? null : snowfall.settings();
        return f != null && f.enabled() ? f.amount() : 0;
    }
    void commandSnowfall(Player player) {
        if (off(player, snowfall != null && snowfall.settings().enabled())) return;
        lang.send(player, snowfall.toggle(player) ? "snowfall-on" : "snowfall-off");
    }

    void commandSpot(CommandSender sender, String action, String raw, Integer radius) {
        // Admin and the spots switch are checked before any argument is parsed; storage errors
        // from the edit end in storageFailure.
        if (!admin(sender)) return;
        if (off(sender, on(WinterSwitches.Feature.SPOTS))) return;
        try {
            switch (action) {
                case "add" -> {
                    // Adding needs a player because the spot is centred on the player's block
                    // position.
                    if (!(sender instanceof Player p)) { lang.send(sender, "sled.players-only"); return; }
                    String name = raw.toLowerCase(Locale.ROOT);
                    // After lowercasing, names are 1 to 32 characters of a-z, digits, underscore
                    // or hyphen.
                    if (!name.matches("[a-z0-9_-]{1,32}")) { lang.send(sender, "spot-invalid"); return; }
                    // Missing radius becomes 64 and others are clamped to 8..2000, so 5 becomes 8
                    // and 5000 becomes 2000.
                    int r = Math.max(8, Math.min(2000, radius == null ? 64 : radius));
                    var spot = new SnowZones.Spot(p.getWorld().getUID(),
                            p.getLocation().getBlockX(), p.getLocation().getBlockZ(), r);
                    editSpot(sender, name, spot);
                }
                case "remove" -> editSpot(sender, raw.toLowerCase(Locale.ROOT), null);
                // Any other action lists the spots as name and location, or says there are none.
                default -> {
                    if (zones.spots().isEmpty()) lang.send(sender, "spot-none");
                    else lang.send(sender, "spot-list", "spots",
                            String.join(", ", zones.spots().entrySet().stream()
                                    .map(e -> e.getKey() + " (" + spotLocation(e.getValue()) + ")").toList()));
                }
            }
        } catch (RuntimeException ex) { storageFailure(ex); }
    }

    /**
     * Falls back to the UUID text when the world is not loaded, so messages always have a name.
     */
    private static String worldName(UUID id) {
        var w = Bukkit.getWorld(id);
        return w == null ? id.toString() : w.getName();
    }

    /** "world 100, -200, r64". */
    static String spotLocation(SnowZones.Spot spot) {
        // Same fallback as worldName: an unloaded world shows as its UUID.
        var world = Bukkit.getWorld(spot.world());
        return (world == null ? spot.world().toString() : world.getName()) + " "
                + spot.x() + ", " + spot.z() + ", r" + spot.radius();
    }

    private void editSpot(CommandSender sender, String name, SnowZones.Spot spot) {
        // A null spot means removal; removing a spot that does not exist is answered at once.
        var before = zones.spots().get(name);
        if (before == null && spot == null) {
            lang.send(sender, "spot-missing", "name", name);
            return;
        }
        // The spots as they were when the change was asked for; apply refuses if they changed since.
        var observed = Map.copyOf(zones.spots());
        // The edit may run later from a confirmation dialog, so admin rights and the spots switch
        // are checked again when it runs.
        Runnable apply = () -> {
            if (!admin(sender)) return;
            if (off(sender, on(WinterSwitches.Feature.SPOTS))) return;
            // Any change to the spots since the snapshot, from any source, refuses this edit
            // rather than applying it to a different set.
            if (!observed.equals(zones.spots())) {
                lang.send(sender, "panel-unavailable");
                return;
            }
            try {
                if (spot == null) {
                    zones.remove(name);
                    lang.send(sender, "spot-removed", "name", name);
                } else {
                    zones.add(name, spot);
                    lang.send(sender, "spot-added", "name", name, "radius", spot.radius());
                }
                // Let the terrain revisit the affected worlds first.
                if (terrain != null) {
                    // Both the old and the new spot's worlds are handed to the terrain, so a move
                    // between worlds revisits both.
                    if (before != null) terrain.prioritize(before.world(), 0, 0, -1);
                    if (spot != null) terrain.prioritize(spot.world(), 0, 0, -1);
                }
            } catch (IOException ex) { storageFailure(ex); }
        };
        // Replacing or removing a spot, or a world losing its last or gaining its first spot,
        // needs a confirmation that names the consequence.
        var warnings = new ArrayList<String>();
        // A replace or remove always warns, naming the old and new location.
        if (before != null) warnings.add(lang.plain(sender,
                spot == null ? "spot-confirm-remove" : "spot-confirm-replace",
                "spot", name, "old", spotLocation(before),
                "new", spot == null ? "" : spotLocation(spot)));
        // The world warnings are only built for players and only while spots limit winter, since
        // only then does a world's last spot matter.
        if (sender instanceof Player && settings != null
                && getConfig().getBoolean("season-spots.only-inside", true)) {
            // The last spot of a configured world is being removed or moved to another world: the
            // snapshot has exactly one spot in that world.
            if (before != null && settings.worlds().contains(worldName(before.world()))
                    && (spot == null || !before.world().equals(spot.world()))
                    && observed.values().stream()
                            .filter(s -> s.world().equals(before.world())).count() == 1) {
                warnings.add(lang.plain(sender, "spot-last", "world", worldName(before.world())));
            }
            // The first spot of a configured world is being added: the snapshot has none in that
            // world.
            if (spot != null && settings.worlds().contains(worldName(spot.world()))
                    && observed.values().stream()
                            .noneMatch(s -> s.world().equals(spot.world()))) {
                warnings.add(lang.plain(sender, "spot-first", "world", worldName(spot.world())));
            }
        }
        // Without warnings the edit applies at once; otherwise confirmAdmin shows all warnings
        // joined by spaces.
        if (warnings.isEmpty()) apply.run();
        else confirmAdmin(sender, String.join(" ", warnings), apply);
    }
    public WinterState state() { return state; }
    public WinterTerrain terrain() { return terrain; }
    public WinterWeather weather() { return weather; }
    public WinterStorms storms() { return storms; }
    public WinterCold coldLoop() { return coldLoop; }
    public ColdModel.Settings cold() { return cold; }
    public WarmthReserve.Settings reserve() { return reserve; }
    public AdventCalendar.Settings calendarSettings() { return calendarSettings; }
    public CalendarStore calendarStore() { return calendarStore; }
    public WinterLamps lamps() { return lamps; }
    /**
     * Rebuilt only when enabled, mode or start change, so callers can compare instances cheaply.
     */
    private SeasonClock clockCache; // derived from the global seasons config
    private String clockKey;

    /** The season clock for the current seasons settings. */
    public SeasonClock clock() {
        boolean enabled = runtimeConfig().getBoolean("seasons.enabled", false);
        String mode = runtimeConfig().getString("seasons.mode", "real");
        String start = runtimeConfig().getString("seasons.start", "2026-01-05");
        // For example disabled real mode gives a key starting with "false|real|"; any config
        // change to these three values produces a different key.
        String key = enabled + "|" + mode + "|" + start;
        if (clockCache == null || !key.equals(clockKey)) {
            clockCache = new SeasonClock(enabled, SeasonClock.Mode.parse(mode), SeasonClock.anchor(start));
            clockKey = key; // rebuilt only when its inputs changed
        }
        return clockCache;
    }
    /** Where the season clock stands today. */
    public SeasonClock.Now seasonNow() { return clock().at(date(), season.intensity() > 0); }

    /** Sets the manual date to the start of the next season and names that season. */
    void nextSeason(Player player) {
        // The next boundary comes from the clock, given the calendar's next start as well; after
        // setDate the answer names the season at the new date.
        LocalDate today = date();
        LocalDate next = clock().next(today, season.intensity() > 0, settings.calendar().nextStart(today));
        // Stops without a message of its own when the date was refused; setDate has already told
        // the player why.
        if (!setDate(player, next.toString())) return;
        lang.send(player, "season-now", "season", lang.text(player,
                "season-name-" + seasonNow().season().name().toLowerCase(Locale.ROOT)));
    }

    String phaseName() { return season.phase(); }
    /** Which schedule currently drives the season. */
    String modeName() {
        // FAULTED wins over THAW, and THAW over the manual or calendar date.
        return failed ? "FAULTED" : state.data().thaw ? "THAW"
                : state.data().manualDate == null ? "CALENDAR" : "MANUAL";
    }
    /** Season strength as whole percent. */
    long strengthPercent() { return Math.round(season.intensity() * 100); }
    /** Whether a manual date or a thaw overrides the calendar. */
    boolean hasOverride() { return state != null && (state.data().manualDate != null || state.data().thaw); }
    boolean manualDate() { return state != null && state.data().manualDate != null; }
    public SnowballDuels.Settings snowballSettings() { return duels; }
    CalendarMenu calendarMenu() { return calendar; }
    SnowballFight snowballFight() { return duelMode; }

    void commandRoot(CommandSender sender) {
        // Players get the player menu when it exists; the console, or a player without that menu,
        // gets the status text.
        if (sender instanceof Player player && playerMenu != null) guarded(player, () -> playerMenu.open(player));
        else commandStatus(sender);
    }

    public boolean faulted() { return failed; }
    public Lang lang() { return lang; }
    public RewardPouch gifts() { return gifts; }
    public CommunityMissions missions() { return missions; }
    public SeasonCalendar.State season() { return season; }
    public String holiday() { return holiday; }
    public Set<UUID> activeWorldIds() { return activeWorlds; }
    public long revision() { return revision; }
    public long generation() { return generation; }

    /**
     * Without local seasons the global intensity decides; with them, winter anywhere in the world
     * is enough.
     */
    public boolean controls(World world) {
        if (failed || !settings.includes(world) || state.data().thaw) return false;
        return locals == null ? season.intensity() > 0 : locals.winterSomewhere(world.getUID());
    }

    public boolean snowingAt(Player player) {
        // Uses the weather subsystem's view when it exists, otherwise the world's own storm state.
        return weather != null ? weather.snowingFor(player) : player.getWorld().hasStorm();
    }

    public boolean winterAt(Player player) {
        Location where = player.getLocation();
        // A player is in winter only when the world is controlled, the spots allow the position,
        // and the local season at that exact spot is winter.
        return SnowZones.winterAt(controls(player.getWorld()), zones, player.getWorld().getUID(), where.getX(),
                where.getZ()) && localAt(where).winter();
    }

    public LocalSeasons locals() { return locals; }
    /** Null while blizzard zones are switched off. */
    public BlizzardZones blizzards() { return on(WinterSwitches.Feature.BLIZZARD_ZONES) ? blizzards : null; }
    BlizzardZones blizzardStore() { return blizzards; }
    SeasonMenus seasonMenus() { return seasonMenus; }

    /**
     * Per-world rules come from seasons.worlds; entries that are not sections or whose rules are
     * empty are skipped, so those worlds follow the global rule.
     */
    void configureLocals() {
        if (locals == null) return;
        SeasonClock clock = clock();
        Map<String, SeasonRules.Rule> worlds = new HashMap<>();
        ConfigurationSection section = runtimeConfig().getConfigurationSection("seasons.worlds");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection own = section.getConfigurationSection(name);
                if (own == null) continue;
                SeasonRules.Rule rule = SeasonRules.Rule.read(own.getValues(false));
                if (!rule.isEmpty()) worlds.put(name, rule);
            }
        }
        locals.configure(SeasonRules.global(clock.enabled(), clock.mode()), worlds, settings.calendar(), clock.anchor());
        // Spots take part only while their switch is on, and blizzards() is already null while
        // blizzard zones are off.
        locals.places(on(WinterSwitches.Feature.SPOTS) ? zones : null, blizzards());
        // The day is only set once state exists, since date() reads the stored manual date.
        if (state != null) locals.day(date());
    }

    public long localsRevision() { return locals == null ? 0L : locals.revision(); }

    /** The global season as a local one, for places without own rules. */
    private SeasonRules.Local fromGlobal() {
        // When season or state is not available yet, the clock position is WINTER at progress 0.5
        // with intensity 0 and phase OFF.
        double intensity = season == null ? 0 : season.intensity();
        SeasonClock.Now now = season != null && state != null ? seasonNow()
                : new SeasonClock.Now(SeasonClock.Season.WINTER, 0.5);
        return new SeasonRules.Local(now.season(), now.progress(), intensity, season == null ? "OFF" : season.phase(),
                clock().enabled(), intensity, true, 1.0);
    }

    /**
     * Returned for every position during a thaw, with intensity 0 and no winter.
     */
    private static final SeasonRules.Local THAWING = new SeasonRules.Local(SeasonClock.Season.WINTER, 1.0, 0.0,
            "THAW", false, 0.0, false, 0.0);

    /**
     * Column lookup without height; the thaw and the missing-locals case behave as in localAt.
     */
    public SeasonRules.Local localColumn(World world, double x, double z) {
        if (state != null && state.data().thaw) return THAWING;
        return locals == null ? fromGlobal() : locals.column(world.getUID(), x, z);
    }

    public SeasonRules.Local localAt(Location where) {
        if (state != null && state.data().thaw) return THAWING;
        // A location without a world falls back to the global season.
        if (locals != null && where.getWorld() != null) {
            return locals.at(where.getWorld().getUID(), where.getX(), where.getY(), where.getZ());
        }
        return fromGlobal();
    }

    public boolean noWinterAt(Player player) {
        // False whenever local seasons are not set up, so callers only skip winter work when a
        // local rule says so.
        return locals != null && !localAt(player.getLocation()).winter();
    }

    public Optional<BlizzardZones.Zone> blizzardAt(Player player) {
        BlizzardZones active = blizzards();
        // Empty while blizzard zones are off or during a thaw; otherwise the zone covering the
        // player's exact position.
        if (active == null || (state != null && state.data().thaw)) return Optional.empty();
        Location where = player.getLocation();
        return active.at(player.getWorld().getUID(), where.getX(), where.getY(), where.getZ()).map(Map.Entry::getValue);
    }

    public boolean winterSomewhere(World world) {
        return world != null && (locals == null ? season.intensity() > 0 : locals.winterSomewhere(world.getUID()));
    }

    public boolean workSomewhere(World world) {
        // Without local seasons, work happens while winter is active or whenever the season clock
        // is enabled.
        return world != null && (locals == null ? season.intensity() > 0 || clock().enabled()
                : locals.workSomewhere(world.getUID()));
    }

    public boolean plantsSomewhere(World world) {
        // Without local seasons, plants need an enabled clock and no winter intensity.
        return world != null && (locals == null ? clock().enabled() && season.intensity() <= 0
                : locals.plantsSomewhere(world.getUID()));
    }

    public double worldIntensity(World world) {
        return locals == null ? season.intensity() : locals.worldIntensity(world.getUID());
    }

    public String worldPhase(World world) {
        return locals == null ? season.phase() : locals.world(world.getUID()).phase();
    }

    public boolean islandsOnly(World world) {
        return locals != null && locals.islandsOnly(world.getUID());
    }

    /**
     * A vertical cylinder from minY to maxY, owned by the given plugin name, with the zone name as
     * attribute and the given flag set to true.
     */
    static Region blizzardRegion(String name, BlizzardZones.Zone zone, String owner, String flag) {
        return Region.of("winter-blizzard", name,
                new RegionShape.Cylinder(zone.world(), zone.x(), zone.z(), zone.radius(), zone.minY(), zone.maxY()))
                .withOwner(owner).withAttributes(Map.of("name", name)).withFlags(Map.of(flag, true));
    }

    /** Announces the blizzard zones to Core's regions; none while the switch is off. */
    void syncBlizzardRegions() {
        // Skipped before Core or the zone store exist; with the switch off an empty list is synced
        // so Core drops earlier regions.
        if (core == null || blizzards == null) return;
        try {
            List<Region> regions = new ArrayList<>();
            if (on(WinterSwitches.Feature.BLIZZARD_ZONES)) {
                blizzards.zones().forEach((name, zone) ->
                        regions.add(blizzardRegion(name, zone, getName(), settings.regionFlag())));
            }
            core.area().regions().sync(bootstrap, "winter-blizzard", regions);
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Blizzard zones not announced to Core regions: " + unavailable);
        }
    }

    /** The manual date if one is set, otherwise today in the configured zone. */
    public LocalDate date() {
        return state.data().manualDate == null ? LocalDate.now(settings.zone())
                : LocalDate.parse(state.data().manualDate);
    }

    public void refresh() {
        LocalDate date = date();
        // Starts from the real calendar's answer for the date.
        SeasonCalendar.State next = settings.calendar().at(date);
        SeasonClock clock = clock();
        if (clock.enabled() && clock.mode() != SeasonClock.Mode.REAL) {
            // A fast clock maps its winter progress onto the calendar's winter.
            SeasonClock.Now now = clock.at(date, false);
            // For example a clock at winter progress 0.5 takes the calendar's state at the winter
            // date for 0.5; outside winter, intensity is 0 with phase OFF.
            SeasonCalendar.State run = now.season() == SeasonClock.Season.WINTER
                    ? settings.calendar().at(settings.calendar().winterDate(now.progress()))
                    : new SeasonCalendar.State(0.0, "OFF", 0, null, 0);
            // Only intensity and phase come from the clock; season year, holiday and advent week
            // stay those of the actual date.
            next = new SeasonCalendar.State(run.intensity(), run.phase(), next.seasonYear(), next.holiday(),
                    next.adventWeek());
        }
        if (state.data().thaw) {
            // A thaw overrides everything with intensity 0 and phase THAW, keeping the other
            // calendar fields.
            next = new SeasonCalendar.State(0.0, "THAW", next.seasonYear(), next.holiday(), next.adventWeek());
        }
        // Assigned before activeWorlds are computed, because controls() reads season.
        season = next;
        holiday = holidayFor(date, next);
        if (locals != null) locals.day(date);
        revision++;
        Set<UUID> ids = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            if (controls(world)) ids.add(world.getUID());
        }
        // Published as an immutable copy through the volatile field, so readers never see a set
        // being filled.
        activeWorlds = Set.copyOf(ids);
    }

    private String holidayFor(LocalDate date, SeasonCalendar.State state) {
        // Christmas takes priority, then New Year, then Advent, each only while its setting is on.
        MonthDay day = MonthDay.from(date);
        // The Christmas range may wrap around the turn of the year.
        boolean range = settings.christmasStart().compareTo(settings.christmasEnd()) <= 0
                ? day.compareTo(settings.christmasStart()) >= 0 && day.compareTo(settings.christmasEnd()) <= 0
                : day.compareTo(settings.christmasStart()) >= 0 || day.compareTo(settings.christmasEnd()) <= 0;
        if (settings.christmas() && range) return "CHRISTMAS";
        if (settings.newYear() && state.holiday().equals("NEW_YEAR")) return "NEW_YEAR";
        if (settings.advent() && state.holiday().equals("ADVENT")) return "ADVENT";
        return "NONE";
    }

    /** One id per JVM run, kept in a system property so it survives plugin reloads. */
    private static UUID session() {
        // System properties live as long as the JVM, so a plugin reload keeps the same id while a
        // server restart gets a new one.
        return UUID.fromString((String) System.getProperties()
                .computeIfAbsent("brirotor.winter.session", unused -> UUID.randomUUID().toString()));
    }

    public void trackingLimitReached(long limit) {
        getLogger().warning("Winter stopped placing snow: tracking limit " + limit
                + " reached; raise performance.max-tracked-blocks");
    }

    /** Stops world edits, events and rewards after the first storage failure. */
    public void storageFailure(Exception failure) {
        // Runs at most once: later failures return here without logging again.
        if (failed) return;
        failed = true;
        getLogger().log(Level.SEVERE, "Winter storage failed; world edits, events and rewards stopped", failure);
        if (weather != null) weather.close();
        if (storms != null) storms.close();
        if (events != null) events.close();
        // Cancelling the task group stops every timer; since failed is never cleared, nothing
        // restarts them in this run.
        if (tasks != null) tasks.cancel();
        if (coldLoop != null) coldLoop.close();
    }

    static boolean countdownShown(long remaining, int month, boolean switchOn) {
        // Shown only in December for 1 to 10 seconds before midnight and while the switch is on;
        // for example 5 seconds shows, 0 and 11 do not.
        return switchOn && remaining >= 1 && remaining <= 10 && month == 12;
    }

    /** The New Year countdown and celebration, checked once a second against the real clock. */
    private void celebration() {
        ZonedDateTime now = ZonedDateTime.now(settings.zone());
        ZonedDateTime previous = previousClock;
        // The first call only records the clock, since a year change needs two readings.
        previousClock = now;
        // A manual date or disabled New Year stops the countdown and celebration, though the clock
        // is still recorded.
        if (previous == null || state.data().manualDate != null || !settings.newYear()) return;
        // In December this is the coming January 1st; in other months it is this year's, which is
        // already past, so the countdown stays hidden.
        ZonedDateTime midnight = LocalDate.of(now.getYear() + (now.getMonthValue() == 12 ? 1 : 0), 1, 1)
                .atStartOfDay(settings.zone());
        // Dropping the nanoseconds keeps the counted seconds whole.
        long remaining = Duration.between(now.withNano(0), midnight).getSeconds();
        if (countdownShown(remaining, now.getMonthValue(), on(WinterSwitches.Feature.COUNTDOWN))) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (settings.includes(player.getWorld())) lang.actionBar(player, "countdown", "seconds", remaining);
            }
        }
        boolean celebrate = false;
        if (HolidayRules.crossedNewYear(previous, now)) {
            try {
                // The state decides whether this year is celebrated; a failure there counts as a
                // storage failure and ends the call.
                celebrate = state.celebrate(now.getYear());
            } catch (RuntimeException ex) {
                storageFailure(ex);
                return;
            }
        }
        if (!celebrate) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (settings.includes(player.getWorld())) lang.send(player, "new-year");
        }
        if (settings.fireworks()) {
            for (World world : Bukkit.getWorlds()) {
                if (!settings.includes(world)) continue;
                Location where = world.getSpawnLocation().add(0, 12, 0);
                // The shift turns block coordinates into chunk coordinates, so the effect only
                // plays where the chunk is already loaded and never causes a chunk load.
                if (world.isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) {
                    world.spawnParticle(Particle.FIREWORK, where, 160, 6, 5, 6, 0.12);
                    world.playSound(where, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 2f, 1f);
                }
            }
        }
    }

    static CommandSpec commandSpec(WinterPlugin p) {
        // Switch-bound subcommands are hidden through hide(); permissions, player-only rules and
        // arguments are declared here, and each handler still rechecks what it needs.
        return CommandSpec.command("winter").aliases(new String[]{"vwinter"})
                .executes(ctx -> p.commandRoot(ctx.sender()))
                .sub("status", s -> s.executes(ctx -> p.commandStatus(ctx.sender()))
                        .sub("damaged", l -> l.permission("winter.admin")
                                .executes(ctx -> p.damagedChunks(ctx.sender()))))
                .sub("missions", s -> hide(p, s, sw -> sw.on("community-missions.enabled"))
                        .permission("winter.missions").playerOnly()
                        .executes(ctx -> p.commandMissions(ctx.player())))
                .sub("warmth", s -> hide(p, s, sw -> sw.on("cold.enabled")).playerOnly()
                        .executes(ctx -> p.commandWarmth(ctx.player())))
                .sub("preview", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.DATE_TOOLS))
                        .permission("winter.admin").arg(dateArg(p))
                        .executes(ctx -> p.commandPreview(ctx.sender(), (String) ctx.get("date"))))
                .sub("setdate", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.DATE_TOOLS))
                        .permission("winter.admin").arg(dateArg(p))
                        .executes(ctx -> p.commandSetDate(ctx.sender(), (String) ctx.get("date"))))
                .sub("resume", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.DATE_TOOLS) || p.hasOverride())
                        .permission("winter.admin").executes(ctx -> p.commandResume(ctx.sender())))
                .sub("thaw", s -> s.permission("winter.admin").executes(ctx -> p.commandThaw(ctx.sender())))
                .sub("admin", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.ADMIN_MENU))
                        .permission("winter.admin").playerOnly()
                        .executes(ctx -> p.commandAdmin(ctx.player())))
                .sub("lamp", s -> hide(p, s, sw -> sw.on("lamps.enabled")).permission("winter.admin").playerOnly()
                        .executes(ctx -> p.guarded(ctx.sender(), () -> p.lamps.toggle(ctx.player())))
                        .sub("add", l -> l.executes(ctx ->
                                p.guarded(ctx.sender(), () -> p.lamps.select(ctx.player(), true))))
                        .sub("remove", l -> l.executes(ctx ->
                                p.guarded(ctx.sender(), () -> p.lamps.select(ctx.player(), false)))))
                .sub("reload", s -> s.permission("winter.admin").executes(ctx -> p.commandReload(ctx.sender())))
                .sub("claim", s -> s.playerOnly().visibleWhen(sender -> sender.hasPermission("winter.claim"))
                        .executes(ctx -> p.claim(ctx.sender())))
                .sub("claims", s -> s.visibleWhen(sender -> sender.hasPermission(
                                sender instanceof Player ? "winter.claim" : "winter.admin"))
                        .executes(ctx -> p.commandClaims(ctx.sender())))
                .sub("calendar", s -> hide(p, s, sw -> sw.on("advent-calendar.enabled"))
                        .permission("winter.calendar").playerOnly()
                        .executes(ctx -> p.commandCalendar(ctx.player())))
                .sub("snowball", s -> hide(p, s, sw -> sw.on("snowball-fight.enabled"))
                        .permission("winter.snowball").playerOnly()
                        .executes(ctx -> p.commandSnowball(ctx.player()))
                        .sub("invites", l -> l.executes(ctx -> p.duelMode.invitations(ctx.player()))))
                .sub("duel", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.DUELS))
                        .permission("winter.snowball").playerOnly()
                        .arg(Arg.word("player").suggests((ctx, prefix) -> {
                            // Only visible players who take part in the snowball fight.
                            Player player = ctx.player();
                            // Suggests nothing unless the caller takes part in the snowball fight.
                            if (p == null || p.duelMode == null || player == null || !p.duelMode.active(player)) {
                                return List.of();
                            }
                            // Only visible others who take part, by name and sorted, so hidden
                            // players are never revealed.
                            return Bukkit.getOnlinePlayers().stream()
                                    .filter(other -> other != player && player.canSee(other) && p.duelMode.active(other))
                                    .map(Player::getName).sorted().toList();
                        }))
                        .executes(ctx -> p.commandDuel(ctx.player(), (String) ctx.get("player"))))
                .sub("surrender", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.DUELS))
                        .permission("winter.snowball").playerOnly()
                        .executes(ctx -> p.commandSurrender(ctx.player())))
                .sub("storm", s -> hide(p, s, sw -> sw.on("storms.enabled"))
                        .executes(ctx -> p.commandStorm(ctx.sender(), null))
                        .sub("effects", l -> l.playerOnly().permission("winter.snowfall")
                                .executes(ctx -> p.lang.send(ctx.player(),
                                        p.snowfall.toggle(ctx.player()) ? "storm-effects-full" : "storm-effects-reduced")))
                        .sub("pause", l -> l.permission("winter.admin").arg(Arg.integer("minutes", 1, 1440))
                                .arg(Arg.word("world").optional())
                                .executes(ctx -> p.pauseWeather(ctx.sender(), (Integer) ctx.get("minutes"),
                                        (String) ctx.getOr("world", null))))
                        .sub("snowstorm", l -> l.permission("winter.admin").arg(Arg.word("world").optional())
                                .executes(ctx -> p.commandStorm(ctx.sender(), "snowstorm",
                                        (String) ctx.getOr("world", null))))
                        .sub("blizzard", l -> l.permission("winter.admin").arg(Arg.word("world").optional())
                                .executes(ctx -> p.commandStorm(ctx.sender(), "blizzard",
                                        (String) ctx.getOr("world", null))))
                        .sub("stop", l -> l.permission("winter.admin").arg(Arg.word("world").optional())
                                .executes(ctx -> p.commandStorm(ctx.sender(), "stop",
                                        (String) ctx.getOr("world", null)))))
                .sub("build", s -> hide(p, s, sw -> sw.on("build-mode.enabled")).permission("winter.build").playerOnly()
                        .executes(ctx -> p.commandBuild(ctx.player())))
                .sub("snowfall", s -> hide(p, s, sw -> sw.on("snowfall.enabled")).permission("winter.snowfall")
                        .playerOnly().executes(ctx -> p.commandSnowfall(ctx.player())))
                .sub("spot", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.SPOTS)).permission("winter.admin")
                        .executes(ctx -> p.commandSpot(ctx.sender(), "list", null, null))
                        .sub("list", l -> l.executes(ctx -> p.commandSpot(ctx.sender(), "list", null, null)))
                        .sub("add", l -> l.playerOnly().arg(spotArg(p))
                                .arg(Arg.integer("radius", 8, 2000)
                                        .suggests((ctx, prefix) -> List.of("8", "64", "2000")).optional())
                                .executes(ctx -> p.commandSpot(ctx.sender(), "add", (String) ctx.get("spot"),
                                        (Integer) ctx.getOr("radius", null))))
                        .sub("remove", l -> l.arg(spotArg(p))
                                .executes(ctx -> p.commandSpot(ctx.sender(), "remove", (String) ctx.get("spot"), null))))
                .sub("season", s -> s.permission("winter.admin")
                        .executes(ctx -> p.commandSeason(ctx.sender(), null, null, null, null))
                        .sub("menu", l -> l.playerOnly()
                                .executes(ctx -> p.commandSeason(ctx.sender(), "menu", null, null, null)))
                        .sub("world", l -> l.arg(worldArg()).arg(seasonKeyArg()).arg(seasonValueArg())
                                .executes(ctx -> p.commandSeason(ctx.sender(), "world", (String) ctx.get("world"),
                                        (String) ctx.get("key"), (String) ctx.get("value"))))
                        .sub("spot", l -> l.arg(spotArg(p)).arg(seasonKeyArg()).arg(seasonValueArg())
                                .executes(ctx -> p.commandSeason(ctx.sender(), "spot", (String) ctx.get("spot"),
                                        (String) ctx.get("key"), (String) ctx.get("value")))))
                .sub("blizzard", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.BLIZZARD_ZONES))
                        .permission("winter.admin")
                        .executes(ctx -> p.commandBlizzard(ctx.sender(), "list", null, null, null))
                        .sub("list", l -> l.executes(ctx -> p.commandBlizzard(ctx.sender(), "list", null, null, null)))
                        .sub("menu", l -> l.playerOnly()
                                .executes(ctx -> p.commandBlizzard(ctx.sender(), "menu", null, null, null)))
                        .sub("add", l -> l.playerOnly().arg(blizzardArg(p))
                                .arg(Arg.integer("radius", 4, 500)
                                        .suggests((ctx, prefix) -> List.of("16", "32", "64")).optional())
                                .executes(ctx -> p.commandBlizzard(ctx.sender(), "add", (String) ctx.get("zone"),
                                        ctx.getOr("radius", null) == null ? null
                                                : String.valueOf((Object) ctx.getOr("radius", null)), null)))
                        .sub("remove", l -> l.arg(blizzardArg(p))
                                .executes(ctx -> p.commandBlizzard(ctx.sender(), "remove", (String) ctx.get("zone"),
                                        null, null)))
                        .sub("set", l -> l.arg(blizzardArg(p))
                                .arg(Arg.word("key").suggests((ctx, prefix) -> Arrays.stream(BlizzardZones.Key.values())
                                        .map(BlizzardZones.Key::path).toList()))
                                .arg(Arg.word("value").suggests((ctx, prefix) ->
                                        List.of("0", "0.5", "1", "100", "true", "false")))
                                .executes(ctx -> p.commandBlizzard(ctx.sender(), "set", (String) ctx.get("zone"),
                                        (String) ctx.get("key"), (String) ctx.get("value"))))
                        .sub("preset", l -> l.arg(blizzardArg(p))
                                .arg(Arg.word("preset").suggests((ctx, prefix) -> List.of("light", "strong", "extreme")))
                                .executes(ctx -> p.commandBlizzard(ctx.sender(), "preset", (String) ctx.get("zone"),
                                        (String) ctx.get("preset"), null))))
                .sub("sled", s -> hide(p, s, sw -> sw.on(WinterSwitches.Feature.SLED_RUNS)).permission("winter.sled")
                        .executes(ctx -> p.commandSled(ctx.sender(), "list", null))
                        .sub("list", l -> l.executes(ctx -> p.commandSled(ctx.sender(), "list", null)))
                        .sub("top", l -> l.arg(sledArg(p))
                                .executes(ctx -> p.commandSled(ctx.sender(), "top", (String) ctx.get("run"))))
                        .sub("create", l -> l.permission("winter.admin").arg(sledArg(p))
                                .executes(ctx -> p.commandSled(ctx.sender(), "create", (String) ctx.get("run"))))
                        .sub("finish", l -> l.permission("winter.admin").arg(sledArg(p))
                                .executes(ctx -> p.commandSled(ctx.sender(), "finish", (String) ctx.get("run"))))
                        .sub("delete", l -> l.permission("winter.admin").arg(sledArg(p))
                                .executes(ctx -> p.commandSled(ctx.sender(), "delete", (String) ctx.get("run")))))
                .build();
    }

    /** Shows the subcommand only while its switch is on. */
    private static CommandSpec.Builder hide(WinterPlugin p, CommandSpec.Builder sub, Predicate<WinterSwitches> on) {
        // A null plugin leaves the builder unchanged; otherwise visibility is decided lazily on
        // each check, against the switches current at that time.
        if (p == null) return sub;
        return sub.visibleWhen(() -> on.test(p.switches() == null ? WinterSwitches.DEFAULTS : p.switches()));
    }

    /** Lets Core re-evaluate which subcommands are visible after the switches changed. */
    static void switchesReloaded(CoreCommandsInterface commands, WinterSwitches before, WinterSwitches after) {
        // Objects.equals handles a null side; Core's command tree is only refreshed when the
        // switches actually differ.
        if (commands != null && !Objects.equals(before, after)) commands.refresh();
    }

    boolean duelsOn() {
        // Duels need both the duel setting (null counts as on) and the duels switch.
        return (duels == null || duels.enabled()) && on(WinterSwitches.Feature.DUELS);
    }

    boolean hitsRanked() {
        // Hits ranking needs the rankings switch and the duel setting; wins ranking also needs the
        // duels switch.
        return on(WinterSwitches.Feature.RANKINGS) && (duels == null || duels.enabled());
    }

    boolean winsRanked() {
        return on(WinterSwitches.Feature.RANKINGS) && duelsOn();
    }

    /**
     * rankingsFailed ensures a refusal is logged only once per run, even though reloads offer the
     * rankings again.
     */
    private boolean rankingsReady, rankingsFailed;

    /** Offers the snowball rankings to Core; a refusal is logged once. */
    void applyRankings() {
        if (core == null) return;
        // Rows are empty while there is no snowball fight or no season; names are resolved through
        // the language file once it exists.
        var refusal = rankings(CoreApi.has("placeholder-rankings"), bootstrap, core::placeholders,
                hitsRanked(), winsRanked(),
                () -> duelMode != null && season != null ? duelMode.scores().rows(duelMode.season()) : List.of(),
                key -> lang == null ? key : lang.ref(key));
        if (refusal != null && !rankingsFailed) {
            rankingsFailed = true;
            getLogger().warning("Rankings not offered: " + refusal);
        }
    }

    /** @return what refused the rankings, or null. */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin, Supplier<PlaceholderInterface> registry,
            boolean hitsOn, boolean winsOn, Supplier<? extends Collection<SnowballScores.Row>> rows,
            UnaryOperator<String> ref) {
        // Without Core's rankings capability nothing is tried and null is returned, so that case
        // is not logged as a refusal.
        if (!coreHasRankings) return null;
        try {
            WinterRankings.apply(plugin, registry.get(), hitsOn, winsOn, rows, ref);
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    /** @return what refused the registration, or null. */
    public static Throwable editAware(boolean coreHasEditEvent, Runnable register) {
        // Same pattern as rankings: nothing runs without the capability, and any runtime or
        // linkage failure is returned instead of thrown.
        if (!coreHasEditEvent) return null;
        try {
            register.run();
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    void commandAdmin(Player player) {
        // The menu opens through guarded() so failures are reported to the player.
        if (off(player, on(WinterSwitches.Feature.ADMIN_MENU))) return;
        guarded(player, () -> adminMenu.open(player));
    }

    private static Arg<String> spotArg(WinterPlugin plugin) {
        // Suggestions come from the spot names at the time of completion.
        return Arg.word("spot").suggests((ctx, prefix) -> plugin == null || plugin.zones == null
                ? List.of() : List.copyOf(plugin.zones.spots().keySet()));
    }

    private static Arg<String> blizzardArg(WinterPlugin plugin) {
        return Arg.word("zone").suggests((ctx, prefix) -> plugin == null || plugin.blizzards == null
                ? List.of() : List.copyOf(plugin.blizzards.zones().keySet()));
    }

    /** Suggests overworlds only. */
    private static Arg<String> worldArg() {
        // Only overworld names, by their world info name.
        return Arg.word("world").suggests((ctx, prefix) -> Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == World.Environment.NORMAL).map(WorldInfo::getName).toList());
    }

    private static Arg<String> seasonKeyArg() {
        return Arg.word("key").suggests((ctx, prefix) -> Arrays.stream(SeasonRules.Key.values())
                .map(SeasonRules.Key::path).toList());
    }

    private static Arg<String> seasonValueArg() {
        return Arg.word("value").suggests((ctx, prefix) -> List.of("inherit", "true", "false",
                "cycle", "spring", "summer", "autumn", "winter", "real", "monthly", "weekly",
                "0", "1", "7", "0.5"));
    }

    void commandSeason(CommandSender sender, String action, String scope, String key, String value) {
        // No action shows the season here; "menu" needs a player and does nothing for the console;
        // other actions set world or spot rules.
        if (!admin(sender) || seasonMenus == null) return;
        guarded(sender, () -> {
            if (action == null) seasonMenus.here(sender);
            else if (action.equals("menu")) { if (sender instanceof Player player) seasonMenus.worlds(player); }
            else seasonMenus.set(sender, action, scope, key, value);
        });
    }

    void commandBlizzard(CommandSender sender, String action, String zone, String radius, String extra) {
        if (!admin(sender) || seasonMenus == null) return;
        guarded(sender, () -> {
            // "menu" opens the zone list at page 0 for players; every other action is handed to
            // the season menus.
            if ("menu".equals(action)) { if (sender instanceof Player player) seasonMenus.zones(player, 0); }
            else seasonMenus.blizzard(sender, action, zone, radius, extra);
        });
    }

    private static Arg<String> sledArg(WinterPlugin plugin) {
        return Arg.word("run").suggests((ctx, prefix) -> plugin == null || plugin.sledRuns == null
                ? List.of() : List.copyOf(plugin.sledRuns.names()));
    }

    private static Arg<String> dateArg(WinterPlugin plugin) {
        return Arg.word("date").suggests((ctx, prefix) ->
                plugin == null ? List.of() : plugin.dateOptions(prefix));
    }

    /** The suggestions of the date argument. */
    List<String> dateOptions(String prefix) {
        // Nothing is suggested before settings and state exist.
        return settings == null || state == null ? List.of() : dateSuggestions(
                settings.calendar(), date(), prefix);
    }

    /** Today and the calendar's season boundaries around it, sorted and filtered by the typed prefix. */
    static List<String> dateSuggestions(SeasonCalendar calendar, LocalDate today, String prefix) {
        List<LocalDate> boundaries = new ArrayList<>();
        boundaries.add(today);
        boundaries.addAll(calendar.boundaries(today));
        // Duplicates are removed before sorting, so today appears once even on a boundary; an
        // empty prefix keeps all entries.
        return boundaries.stream().distinct().sorted().map(LocalDate::toString)
                .filter(text -> text.startsWith(prefix)).toList();
    }

    /**
     * DateTimeException and IllegalArgumentException count as bad input and are reported with
     * their message; the more general catch follows them so it only receives the rest.
     */
    private void guarded(CommandSender sender, Runnable action) {
        try { action.run(); }
        catch (DateTimeException | IllegalArgumentException ex) {
            lang.send(sender, "invalid", "reason", ex.getMessage());
        }
        // Any other failure is treated as a storage failure.
        catch (RuntimeException ex) {
            // Any other runtime failure trips storageFailure, which stops world edits, events and
            // rewards for the rest of the run.
            storageFailure(ex);
            lang.send(sender, "faulted");
        }
    }

    /** Status value behind its player-facing word; console keeps the plain enum name. */
    private String label(CommandSender sender, String prefix, String name) {
        // Players see a translated word from the key prefix plus the lowercased name.
        return sender instanceof Player ? lang.plain(sender, prefix + name.toLowerCase(Locale.ROOT)) : name;
    }

    private void damagedChunks(CommandSender sender) {
        if (!admin(sender)) return;
        var ids = journal.damagedChunks().stream()
                .map(c -> worldName(c.world()) + " (" + c.x() + ", " + c.z() + ")").sorted().toList();
        lang.send(sender, "damaged-list", "chunks", ids.isEmpty() ? "0" : String.join(", ", ids));
    }

    void commandStatus(CommandSender sender) {
        guarded(sender, () -> {
            // Phase, holiday and mode go through label() so players see words and the console the
            // raw names.
            lang.send(sender, "status", "date", date(), "phase", label(sender, "panel-phase-", season.phase()),
                    "strength", Math.round(season.intensity() * 100), "holiday", label(sender, "state-", holiday),
                    "blocks", journal.size(), "mode", label(sender, "panel-mode-", modeName()));
            // Only reported when hub mode is enabled, listing the kept features when there are
            // any.
            if (hubMode != null && hubMode.enabled()) {
                if (hubMode.keep().isEmpty()) lang.send(sender, "status-hub-mode");
                else lang.send(sender, "status-hub-mode-keep", "features", String.join(", ", hubMode.keep()));
            }
            // Players see the spots of their own world, the console all of them.
            if (zones != null && sender instanceof Player p) {
                var world = p.getWorld().getUID();
                if (zones.limiting(world)) lang.send(sender, "status-spots", "count",
                        zones.spots().values().stream().filter(s -> world.equals(s.world())).count());
            } else if (zones != null && zones.limiting())
                lang.send(sender, "status-spots", "count", zones.spots().size());
            // The build line shows counted areas against the maximum, plus halos and cleared
            // counts.
            if (building != null && building.enabled()) lang.send(sender, "status-build",
                    "areas", building.areas().counted(), "max", building.areas().settings().maxAreas(),
                    "halos", building.areas().halos(), "cleared", building.cleared());
            if (terrain != null && terrain.limitHit() > 0) lang.send(sender, "status-tracking-limit",
                    "limit", terrain.limitHit());
            if (terrain != null) {
                // The settled versus loaded chunk counts only appear while the terrain reports a
                // timed run; the remaining seconds appear only when above 0.
                if (terrain.timed()) {
                    long left = terrain.secondsLeft();
                    lang.send(sender, "status-terrain", "settled", terrain.settledChunks(),
                            "loaded", terrain.loadedChunks(),
                            "left", left > 0 ? lang.plain(sender, "status-terrain-left", "seconds", left) : "");
                }
                // The work figures are read by position: visits, changes, milliseconds with two
                // decimals, apply and write.
                double[] w = terrain.work();
                lang.send(sender, "status-terrain-work", "visits", Math.round(w[0]),
                        "changes", Math.round(w[1]), "millis", String.format(Locale.ROOT, "%.2f", w[2]),
                        "apply", Math.round(w[3]), "write", Math.round(w[4]));
            }
            // Positions of the old journal that have not moved into their chunks yet.
            if (journal.legacyPending() > 0) {
                lang.send(sender, "status-old-journal", "count", journal.legacyPending());
            }
            if (snowfall != null) {
                var sf = snowfall.settings();
                if (sf.enabled()) lang.send(sender, "status-snowfall-on",
                        "amount", sf.amount(), "radius", sf.radius());
                else lang.send(sender, "status-snowfall-off");
            }
            if (terrain != null) {
                var wind = settings.windBlown();
                if (on(WinterSwitches.Feature.WIND_BLOWN)) lang.send(sender, "status-wind-blown-on",
                        "from", plainNumber(wind.from()), "angle", plainNumber(wind.angle()),
                        "rays", terrain.raysTraced(), "reads", terrain.shelterReads());
                else lang.send(sender, "status-wind-blown-off");
                lang.send(sender, "status-snow-cover", "mode",
                        settings.terrain().cover() == SnowCover.Mode.SMOOTH ? "smooth" : "classic");
            }
            // Players get the season clock's next winter, the console the calendar's.
            if (!failed && !state.data().thaw && season.phase().equals("OFF")) {
                LocalDate today = date();
                LocalDate next = sender instanceof Player ? nextWinter(today) : settings.calendar().nextStart(today);
                lang.send(sender, "next-season", "date", next, "days", ChronoUnit.DAYS.between(today, next));
            }
            if (!failed && !state.data().thaw) {
                LocalDate today = date();
                (sender instanceof Player ? milestone(today) : settings.calendar().nextMilestone(today))
                        .ifPresent(m -> lang.send(sender, "milestone-" + m.name(),
                                "date", m.date(),
                                "days", ChronoUnit.DAYS.between(today, m.date())));
            }
            // Cold and warmth lines only appear for players with a cold loop and a value above 0.
            if (sender instanceof Player p && coldLoop != null && cold.enabled()
                    && coldLoop.level(p.getUniqueId()) > 0) {
                lang.send(sender, "cold-status", "percent", Math.round(coldLoop.level(p.getUniqueId()) * 100));
            }
            if (sender instanceof Player p && coldLoop != null && coldLoop.reserve(p.getUniqueId()) > 0) {
                // Rounded up, so 2.1 seconds shows as 3.
                lang.send(sender, "warmth-status", "seconds",
                        (int) Math.ceil(coldLoop.reserve(p.getUniqueId())));
            }
        });
    }

    /** Whole numbers stay whole ("300", not "300.0"). */
    static String plainNumber(double value) {
        // For example 300.0 gives "300" and 2.5 gives "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    void commandMissions(Player player) {
        guarded(player, () -> missions.show(player));
    }

    void commandWarmth(Player player) {
        guarded(player, () -> {
            // A fault answers before the switch check.
            if (failed) { lang.send(player, "faulted"); return; }
            if (off(player, coldLoop != null && cold.enabled())) return;
            // Cold becomes whole percent; protection is multiplied by 25, so 2 shows as 50.
            lang.send(player, "warmth-overview", "cold",
                    Math.round(coldLoop.level(player.getUniqueId()) * 100),
                    "seconds", (int) Math.ceil(coldLoop.reserve(player.getUniqueId())),
                    "protection", coldLoop.protection(player) * 25);
            lang.send(player, "warmth-tip");
        });
    }

    void commandCalendar(Player player) {
        guarded(player, () -> calendar.open(player));
    }

    void commandSnowball(Player player) {
        // duelMode is null unless hub mode allowed the snowball fight.
        if (off(player, duelMode != null)) return;
        guarded(player, () -> duelMode.stats(player));
    }

    private void pauseWeather(CommandSender sender, int minutes, String worldName) {
        // Pausing needs the weather subsystem, so a missing one names weather.enabled instead.
        if (!admin(sender)) return;
        if (needs(sender, weather != null, "weather.enabled")) return; // nothing to pause
        // An explicit world name wins; otherwise a player's own world is used, and the console
        // without a name gets none.
        var world = worldName != null ? getServer().getWorld(worldName)
                : sender instanceof Player p ? p.getWorld() : null;
        // Unknown or unconfigured worlds are refused.
        if (world == null || !settings.includes(world)) { lang.send(sender, "storm.not-here"); return; }
        weather.pause(world, minutes, sender instanceof Player p ? p.getUniqueId() : null);
        lang.send(sender, "weather-pause", "world", world.getName(), "minutes", minutes);
    }

    /** The storm command with an explicit world; without one it uses the sender's world. */
    void commandStorm(CommandSender sender, String action, String worldName) {
        // Without a world name this falls through to the sender-world variant.
        if (worldName == null) { commandStorm(sender, action); return; }
        if (failed) { lang.send(sender, "faulted"); return; }
        if (off(sender, storms != null && storms.options().enabled())) return;
        runStorm(sender, action, getServer().getWorld(worldName));
    }

    /** {@code action} is "snowstorm", "blizzard", "stop" or null (= status). Status is for
     *  everyone; control is for winter.admin. */
    void commandStorm(CommandSender sender, String action) {
        if (failed) { lang.send(sender, "faulted"); return; }
        if (off(sender, storms != null && storms.options().enabled())) return;
        // A player's own world; the console falls back to the first world.
        World world = sender instanceof Player p ? p.getWorld()
                : getServer().getWorlds().stream().findFirst().orElse(null);
        runStorm(sender, action, world);
    }

    private void runStorm(CommandSender sender, String action, World world) {
        if (world == null) { lang.send(sender, "storm.not-here"); return; }
        if (action != null) {
            if (!admin(sender)) return;
            // Control requires that the world is controlled, the season is not in a thaw and
            // storms are enabled.
            if (world == null || !controls(world) || season.phase().equals("THAW") || !storms.options().enabled()) {
                lang.send(sender, "storm.not-here");
                return;
            }
            if (action.equals("stop")) {
                lang.send(sender, storms.stop(world) ? "storm.admin-stopped" : "storm.none-active");
                return;
            }
            // A storm already active is announced as ended before the new one starts.
            storms.active(world).ifPresent(old -> storms.announceEnd(world, old));
            storms.start(world, action.equals("blizzard") ? WinterStorms.Kind.BLIZZARD : WinterStorms.Kind.SNOWSTORM);
            // Checked again because starting a storm can trip a storage failure.
            if (failed) { lang.send(sender, "faulted"); return; } // starting the storm may have failed its storage
            lang.send(sender, "storm.admin-started", "kind", lang.plain(sender, "storm.kind." + action));
            return;
        }
        var status = stormOutlook(sender, world);
        lang.send(sender, status.key(), status.args());
    }

    /** A message key with its placeholders, describing the storm situation of a world. */
    record Outlook(String key, Object... args) {}
    Outlook stormOutlook(CommandSender sender, World world) {
        var active = storms.active(world);
        long now = System.currentTimeMillis();
        var upcoming = storms.planned(world);
        // Minutes are rounded up, at least 1.
        if (active.isPresent() && upcoming.isPresent()) {
            return new Outlook("storm.status-active", "kind",
                    lang.plain(sender, "storm.kind." + active.get().key()),
                    "minutes", Math.max(1, (upcoming.get().end() - now + 59_999) / 60_000));
        }
        if (upcoming.isPresent()) {
            return new Outlook("storm.status-next",
                    "minutes", Math.max(1, (upcoming.get().start() - now + 59_999) / 60_000));
        }
        return new Outlook("storm.status-none");
    }

    Sledding.Options sleddingOptions() {
        // Speed multiplier is clamped to 1..4 and max speed to 0.1..2, so a configured 10 becomes
        // 4 and 0.05 becomes 0.1.
        return new Sledding.Options(runtimeConfig().getBoolean("sledding.enabled", true),
                Math.clamp(runtimeConfig().getDouble("sledding.speed-multiplier", 1.6D), 1D, 4D),
                Math.clamp(runtimeConfig().getDouble("sledding.max-speed", .7D), .1D, 2D),
                on(WinterSwitches.Feature.SLED_RUNS));
    }

    void commandSled(CommandSender sender, String action, String raw) {
        if (off(sender, on(WinterSwitches.Feature.SLED_RUNS))) return;
        if (needs(sender, "sledding.enabled")) return;
        if (sledRuns == null) { lang.send(sender, "sled.unavailable"); return; }
        String act = action == null ? "list" : action;
        // SledRuns.name turns the raw text into a run name, or null when it cannot be used.
        String name = SledRuns.name(raw);
        switch (act) {
            case "list" -> {
                // Players get the paged list, the console a plain joined list.
                if (sender instanceof Player player) lists.sleds(player, 0);
                else if (sledRuns.names().isEmpty()) lang.send(sender, "sled.none");
                else lang.send(sender, "sled.list", "runs", String.join(", ", sledRuns.names()));
            }
            case "top" -> {
                var run = name == null ? null : sledRuns.run(name).orElse(null);
                if (run == null) { lang.send(sender, "sled.unknown", "run", raw == null ? "?" : raw); return; }
                if (run.best.isEmpty()) { lang.send(sender, "sled.top-empty", "run", name); return; }
                lang.send(sender, "sled.top-header", "run", name);
                for (int i = 0; i < run.best.size(); i++)
                    lang.send(sender, "sled.top-line", "rank", i + 1,
                            "player", run.best.get(i).name, "time", SledRuns.format(run.best.get(i).millis));
            }
            case "create", "finish" -> {
                if (!sender.hasPermission("winter.admin")) { lang.send(sender, "sled.no-permission"); return; }
                if (!(sender instanceof Player player)) { lang.send(sender, "sled.players-only"); return; }
                if (name == null) { lang.send(sender, "sled.bad-name"); return; }
                // The position is captured now, so a later confirmation still uses where the admin
                // stood when typing the command.
                var where = player.getLocation(); // the point is the admin's position when the command ran
                if (!flags.allowed(WinterFlags.Key.SLEDDING, player, where, true)) return;
                // A finish needs an existing run in the same world.
                var current = sledRuns.run(name).orElse(null);
                // A finish needs an existing run whose start lies in the same world as the admin.
                if (act.equals("finish") && (current == null || !where.getWorld().getName().equals(current.world))) {
                    lang.send(sender, "sled.finish-first", "run", name);
                    return;
                }
                editRun(sender, act, name, () -> {
                    // The area flags are checked again when the change actually runs, since it may
                    // arrive after a confirmation.
                    if (!flags.allowed(WinterFlags.Key.SLEDDING, player, where, true)) return;
                    boolean ok = act.equals("create")
                            ? sledRuns.start(name, where.getWorld().getName(),
                                    where.getX(), where.getY(), where.getZ())
                            : sledRuns.finish(name, where.getWorld().getName(),
                                    where.getX(), where.getY(), where.getZ());
                    // A false result means the create limit or a finish that did not fit the run.
                    if (!ok) { lang.send(sender, act.equals("create") ? "sled.limit" : "sled.finish-first", "run", name); return; }
                    lang.send(sender, act.equals("create") ? "sled.start-set" : "sled.finish-set", "run", name);
                });
            }
            case "delete" -> {
                if (!sender.hasPermission("winter.admin")) { lang.send(sender, "sled.no-permission"); return; }
                if (name == null || sledRuns.run(name).isEmpty()) { lang.send(sender, "sled.unknown", "run", raw == null ? "?" : raw); return; }
                editRun(sender, act, name, () -> lang.send(sender,
                        sledRuns.delete(name) ? "sled.deleted" : "sled.unknown", "run", name));
            }
            default -> lang.send(sender, "sled.usage");
        }
    }

    /** Deleting a run, or changing one that has recorded times, asks for a confirmation first. */
    private void editRun(CommandSender sender, String action, String name, Runnable change) {
        var run = sledRuns.run(name).orElse(null);
        // Runs at once for a missing run, or a create or finish on a run without times; deletes
        // and changes to timed runs ask first.
        if (run == null || (!action.equals("delete") && run.best.isEmpty())) { guarded(sender, change); return; }
        // The times as they were when asked; the confirmation refuses if they changed since.
        var preview = List.copyOf(run.best);
        var frozen = Map.copyOf(run.personalBests);
        confirmAdmin(sender, lang.plain(sender,
                action.equals("delete") ? "sled-confirm-delete" : "sled-confirm-reset",
                "run", name, "count", Math.max(frozen.size(), preview.size())), () -> {
            if (!sender.hasPermission("winter.sled")) return;
            if (off(sender, on(WinterSwitches.Feature.SLED_RUNS))) return;
            if (needs(sender, "sledding.enabled")) return;
            var now = sledRuns.run(name).orElse(null);
            // Refused if the run object was replaced or its times changed while the dialog was
            // open.
            if (now != run || !preview.equals(run.best) || !frozen.equals(run.personalBests)) {
                lang.send(sender, "panel-unavailable"); return;
            }
            change.run();
        });
    }

    SledRuns runs() { return sledRuns; }

    void commandSurrender(Player player) {
        if (duelsRefused(player)) return;
        guarded(player, () -> duelMode.surrender(player));
    }

    void commandDuel(Player player, String name) {
        if (duelsRefused(player)) return;
        guarded(player, () -> {
            // Exact name match only.
            Player opponent = Bukkit.getPlayerExact(name);
            // Hidden players count as offline.
            if (opponent == null || !player.canSee(opponent))
                lang.send(player, "snowball-offline");
            else duelMode.challenge(player, opponent);
        });
    }

    void commandClaims(CommandSender sender) {
        guarded(sender, () -> {
            if (sender instanceof Player player) {
                // A player without winter.claim gets the player-only answer; the console sees its
                // own message when it is an admin.
                if (!sender.hasPermission("winter.claim")) lang.send(sender, "player-only");
                else if (failed) lang.send(sender, "faulted");
                else lang.send(sender, "claims", "pending", gifts.pending(player.getUniqueId()));
                return;
            }
            if (admin(sender)) lang.send(sender, "claims-console");
        });
    }

    /** The shared admin preamble; sends the refusal and returns false rather than throwing. */
    boolean admin(CommandSender sender) {
        // Denial is checked before the fault, so players without rights never learn about a fault.
        if (!sender.hasPermission("winter.admin")) { lang.send(sender, "denied"); return false; }
        if (failed) { lang.send(sender, "faulted"); return false; }
        return true;
    }

    void commandPreview(CommandSender sender, String input) {
        guarded(sender, () -> {
            if (!admin(sender) || off(sender, on(WinterSwitches.Feature.DATE_TOOLS))) return;
            // Invalid text is answered with the input echoed back.
            LocalDate day = parseDate(input);
            if (day == null) { lang.send(sender, "invalid-date", "input", input); return; }
            // Previews only the calendar, ignoring the fast clock, a thaw and any manual date.
            var preview = settings.calendar().at(day);
            lang.send(sender, "preview", "date", day,
                    "phase", label(sender, "panel-phase-", preview.phase()),
                    "strength", Math.round(preview.intensity() * 100),
                    "holiday", label(sender, "state-", holidayFor(day, preview)));
        });
    }

    void commandSetDate(CommandSender sender, String input) {
        setDate(sender, input);
    }

    /** @return whether the date was accepted. */
    private boolean setDate(CommandSender sender, String input) {
        if (!admin(sender) || off(sender, on(WinterSwitches.Feature.DATE_TOOLS))) return false;
        LocalDate day = parseDate(input);
        if (day == null) { lang.send(sender, "invalid-date", "input", input); return false; }
        // modeChanged can itself trip a storage failure, so success is reported as !failed.
        try { state.mode(day.toString(), false); modeChanged(sender); return !failed; }
        catch (RuntimeException ex) { storageFailure(ex); lang.send(sender, "faulted"); return false; }
    }

    void commandResume(CommandSender sender) {
        guarded(sender, () -> {
            // Resuming stays possible while an override is active, even with the date tools off.
            if (admin(sender) && !off(sender, on(WinterSwitches.Feature.DATE_TOOLS) || hasOverride())) {
                // Clearing the manual date without a thaw returns to the calendar.
                state.mode(null, false);
                modeChanged(sender);
                // Back in the off-season: name when winter starts again.
                if (season.phase().equals("OFF")) {
                    LocalDate today = date();
                    LocalDate next = sender instanceof Player
                            ? nextWinter(today) : settings.calendar().nextStart(today);
                    lang.send(sender, "resume-off-season",
                            "date", next, "days", ChronoUnit.DAYS.between(today, next));
                }
            }
        });
    }

    /** Players confirm in a Core dialog, the console applies at once; the admin check is repeated
     *  when the confirmation arrives. */
    void confirmAdmin(CommandSender sender, String consequence, Runnable action) {
        if (!admin(sender)) return;
        // Players confirm in Core's dialog; the action runs only if the plugin is still enabled,
        // the player is online and still an admin when they confirm, and cancelling does nothing.
        if (sender instanceof Player player) core.dialogs().confirm(bootstrap, player,
                lang.plain(player, "admin-confirm"), consequence,
                () -> {
                    if (isEnabled() && player.isOnline() && admin(player)) guarded(player, action);
                },
                () -> {}, p -> p.isOnline() && p.hasPermission("winter.admin"));
        else guarded(sender, action);
    }

    /** Every configured winter world, sorted. */
    String thawWorlds() { return String.join(", ", new TreeSet<>(settings.worlds())); }

    void commandThaw(CommandSender sender) {
        var worlds = thawWorlds();
        confirmAdmin(sender, lang.plain(sender, "admin-thaw-confirm", "worlds", worlds), () -> {
            // The thaw only applies if the configured worlds still match what the dialog named.
            if (worlds.equals(thawWorlds())) applyThaw(sender);
            // The worlds changed since the confirmation was shown; ask again.
            else commandThaw(sender);
        });
    }

    void applyThaw(CommandSender sender) {
        guarded(sender, () -> {
            if (admin(sender)) {
                // Sets the thaw with no manual date; modeChanged then refreshes and stops world
                // work.
                state.mode(null, true);
                modeChanged(sender);
                lang.send(sender, "thaw-hint");
            }
        });
    }

    void commandReload(CommandSender sender) {
        guarded(sender, () -> {
            if (!admin(sender)) return;
            // Throws before anything is changed when the file is invalid.
            reloadConfig();
            // Hub mode itself is reused as read at enable.
            var nextRuntime = hubMode == null ? getConfig() : hubMode.apply(getConfig());
            Snowfall.Settings nextSnowfall = Snowfall.Settings.read(nextRuntime);
            WinterSettings nextSettings = WinterSettings.read(nextRuntime);
            ColdModel.Settings nextCold = ColdModel.Settings.read(nextRuntime);
            WarmthReserve.Settings nextReserve = WarmthReserve.Settings.read(nextRuntime);
            AdventCalendar.Settings nextCalendar = AdventCalendar.Settings.read(nextRuntime);
            SnowballDuels.Settings nextDuels = SnowballDuels.Settings.read(nextRuntime);
            CommunityMissions.Settings nextMissions = missions == null
                    ? null : CommunityMissions.Settings.read(nextRuntime);
            WinterSwitches nextSwitches = WinterSwitches.read(nextRuntime);
            // Duel scores are saved before the swap, and a failed save stops the reload.
            if (duelMode != null) duelMode.save();
            if (failed) { lang.send(sender, "faulted"); return; }
            // Marks that the world work of the previous settings is obsolete.
            generation++;
            if (weather != null) weather.close();
            // Every timer is stopped and then started again at the end of the reload.
            tasks.cancel();
            // The cold loop only restarts when its settings changed.
            if (coldLoop != null && (!nextCold.equals(cold) || !nextReserve.equals(reserve))) coldLoop.close();
            if (missions != null) missions.configure(nextMissions);
            if (snowfall != null) snowfall.configure(nextSnowfall);
            runtimeConfig = nextRuntime;
            reserve = nextReserve;
            settings = nextSettings;
            cold = nextCold;
            calendarSettings = nextCalendar;
            duels = nextDuels;
            // The old switches are kept to compare the tutorial state and to decide whether the
            // command tree needs a refresh.
            WinterSwitches previousSwitches = switches;
            switches = nextSwitches;
            if (previousSwitches.on(WinterSwitches.Feature.TUTORIAL) != switches.on(WinterSwitches.Feature.TUTORIAL)) {
                try {
                    if (switches.on(WinterSwitches.Feature.TUTORIAL)) core.registerTutorial(bootstrap);
                    else core.gui().unregisterMenu(bootstrap, "tutorial");
                } catch (RuntimeException | LinkageError unavailable) {
                    getLogger().warning("Could not update the Winter tutorial entry: " + unavailable);
                }
            }
            switchesReloaded(core == null ? null : core.command(), previousSwitches, nextSwitches);
            // Duels that are now switched off end.
            if (duelMode != null && !duelsOn()) duelMode.disableDuels();
            if (rankingsReady) applyRankings();
            configureZones();
            syncBlizzardRegions();
            // The zones and regions are reconfigured before the refresh, so the new season is
            // computed against them.
            refresh();
            // Events get an immediate tick against the new season before the timers run again.
            if (events != null) events.tick();
            startTasks();
            lang.send(sender, "reloaded");
        });
    }

    static LocalDate parseDate(String input) {
        // Only ISO dates such as year-month-day are accepted; anything else gives null.
        try { return LocalDate.parse(input); } catch (DateTimeException ex) { return null; }
    }

    LocalDate nextWinter(LocalDate after) {
        SeasonClock clock = clock();
        // With a fast clock the search steps from boundary to boundary until the clock says
        // winter; otherwise the calendar's next start is used.
        if (clock.enabled() && clock.mode() != SeasonClock.Mode.REAL) {
            LocalDate day = after;
            // The do-while steps at least once, so the search always starts from the next boundary
            // even when today is already winter.
            do { day = clock.next(day, false, day); }
            while (clock.at(day, false).season() != SeasonClock.Season.WINTER);
            return day;
        }
        return settings.calendar().nextStart(after);
    }

    Optional<SeasonCalendar.Milestone> milestone(LocalDate after) {
        SeasonClock clock = clock();
        var calendar = settings.calendar();
        // A disabled or real-time clock uses the calendar's milestones directly.
        if (!clock.enabled() || clock.mode() == SeasonClock.Mode.REAL) {
            return calendar.nextMilestone(after);
        }
        SeasonClock.Now now = clock.at(after, false);
        // With a fast clock there is no milestone outside the clock's winter.
        if (now.season() != SeasonClock.Season.WINTER) return Optional.empty();
        LocalDate end = clock.next(after, false, after);
        // The clock's winter progress is mapped to a calendar date, and that date's next milestone
        // is the target.
        LocalDate cursor = calendar.winterDate(now.progress());
        Optional<SeasonCalendar.Milestone> real = calendar.nextMilestone(cursor);
        // Without a later calendar milestone, the answer is the end of the clock's winter.
        if (real.isEmpty()) return Optional.of(new SeasonCalendar.Milestone("end", end));
        // Step day by day until the simulated winter date reaches the milestone.
        LocalDate day = after.plusDays(1);
        // Walks forward one real day at a time until the mapped calendar date reaches the
        // milestone date; the walk never passes the winter's end.
        while (day.isBefore(end)) {
            LocalDate next = calendar.winterDate(clock.at(day, false).progress());
            if (next.isBefore(real.get().date())) { day = day.plusDays(1); }
            else break;
        }
        return Optional.of(new SeasonCalendar.Milestone(real.get().name(), day));
    }

    private void modeChanged(CommandSender sender) {
        // Duels end, the cold loop closes, the season is refreshed before weather closes and
        // events tick, so events see the new season.
        if (duelMode != null) duelMode.disableDuels();
        generation++;
        if (coldLoop != null) coldLoop.close();
        refresh();
        if (weather != null) weather.close();
        if (events != null) events.tick();
        lang.send(sender, "changed");
    }

    String claim(CommandSender sender) {
        // Returns the message key it sent, which callers can compare.
        String outcome = claimOutcome(sender);
        lang.send(sender, outcome);
        return outcome;
    }

    /** Shows the harvest hint once per player. */
    public void harvestHint(Player player) {
        PlayerPrefsInterface prefs = core.settings().prefs();
        if (prefs.bool(bootstrap, player, "harvest-hint-shown", false)) return;
        // The preference is stored before the action bar is shown, so the hint appears only once
        // per player.
        prefs.setBool(bootstrap, player, "harvest-hint-shown", true);
        lang.actionBar(player, "seasonal-harvest");
    }

    /** Credits today's holiday gift on a visit; it is delivered by /winter claim. */
    public void holidayVisit(Player player) {
        // Ignored after a fault, outside configured worlds and without winter.claim; a storage
        // error trips storageFailure.
        if (failed || !settings.includes(player.getWorld()) || !player.hasPermission("winter.claim")) return;
        try { if (creditHoliday(player, true)) lang.send(player, "holiday-credit"); }
        catch (RuntimeException ex) { storageFailure(ex); }
    }

    private boolean creditHoliday(Player player, boolean visit) {
        // Always the real date, so a manual date never creates gifts.
        LocalDate real = LocalDate.now(settings.zone());
        var calendar = settings.calendar().at(real);
        String holiday = holidayFor(real, calendar);
        // A visit does not credit the New Year gift.
        if (holiday.equals("NONE") || (visit && holiday.equals("NEW_YEAR"))) return false;
        // The gift id is built from the date, holiday, advent week and Christmas range, and the
        // result is whatever crediting the pouch returns.
        String id = HolidayRules.giftId(real, holiday, calendar.adventWeek(),
                settings.christmasStart(), settings.christmasEnd());
        return gifts.credit(player.getUniqueId(), id,
                new ItemStack[]{new ItemStack(settings.reward(), settings.rewardAmount())});
    }

    /** The message key answering a claim. */
    private String claimOutcome(CommandSender sender) {
        if (!(sender instanceof Player player) || !sender.hasPermission("winter.claim")) return "player-only";
        if (failed) return "faulted";
        try {
            // Missions and the holiday gift are credited before the claim, so both are delivered
            // by the same claim.
            if (missions != null) missions.credit(player); // credited before the claim delivers it
            creditHoliday(player, false); // uses the real date, not a manual one
            // Every claim result maps to its own message key.
            return switch (gifts.claim(player)) {
                case DELIVERED -> "gift";
                case EMPTY -> "no-gift";
                case FULL -> "full";
                case BUSY -> "gift-busy";
                case RECOVERY_REQUIRED -> "gift-recovery";
            };
        } catch (RuntimeException ex) { storageFailure(ex); return "faulted"; }
    }

    @Override public void onDisable() {
        // Tasks close first so no timer runs during teardown; each part is null-checked because
        // enable may have stopped early.
        if (tasks != null) tasks.close();
        if (weather != null) weather.close();
        if (storms != null) storms.close();
        if (events != null) events.close();
        if (coldLoop != null) coldLoop.close();
        if (duelMode != null) duelMode.close();
        if (terrain != null) terrain.close();
        // A failure to save the old journal is logged but does not stop the shutdown.
        if (legacyJournal != null) try {
            legacyJournal.close();
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE,
                    "Could not save the old winter journal (its previous copy stays valid)", ex);
        }
    }
}
