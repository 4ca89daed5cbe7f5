/*
 * Provides the admin commands and inventory menus that edit season rules for worlds and snow
 * spots, and that manage blizzard zones. Command entry points (here, set, blizzard) check access
 * and parse input. They write the change to the config or the zone stores, ask terrain processing
 * to re-prioritise the affected world, and reply with localized text. Menus are built as Page
 * objects: a 27-slot inventory plus a map from slot to click action. Clicks call back into the
 * same setters and then reopen the page, so it shows fresh values. Because a menu can stay open
 * while things change, every click checks allowed again.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiCallbacks;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogInput;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.season.LocalSeasons;
import at.brirotor.winter.season.SeasonRules;
import at.brirotor.winter.world.BlizzardZones;
import at.brirotor.winter.world.SnowZones;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class SeasonMenus {
    /**
     * Node that allowed checks for commands, for building menus and for every menu click.
     */
    static final String PERMISSION = "winter.admin";
    /**
     * Rows per list page: slots 0 to 17. The bottom row (18 to 26) is kept for status and
     * navigation items such as previous (18), back (22), add (24) and next/remove (26).
     */
    private static final int PAGE_SIZE = 18;

    private final WinterPlugin plugin;
    private final API core;

    SeasonMenus(WinterPlugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * Passes only while the plugin is enabled and not faulted and the sender has PERMISSION.
     * Players must also still be online. Any non-player sender, such as the console, skips the
     * online test.
     */
    private boolean allowed(CommandSender sender) {
        return plugin.isEnabled() && !plugin.faulted() && sender.hasPermission(PERMISSION)
                && (!(sender instanceof Player p) || p.isOnline());
    }

    /**
     * One menu screen for one player. Items are placed with item(), and clicks are routed by raw
     * slot through actions. Build it fully and then call show().
     */
    private final class Page {
        final Player player;
        final Inventory inventory;
        /**
         * Maps a raw slot to its click handler. The handler receives the click kind: 0 for shift,
         * -1 for right, 1 for left. Slots without an entry are display only.
         */
        final Map<Integer, Consumer<Integer>> actions = new HashMap<>();

        /**
         * Creates a 27-slot (three-row) inventory owned by the plugin for this player. Its click
         * callback looks up the handler for the clicked slot.
         */
        Page(Player player, String title) {
            this.player = player;
            this.inventory = core.gui().createInventory(plugin.owner(), null, player.getUniqueId(), 27, title,
                    new GuiCallbacks() {
                        public void click(InventoryClickEvent event) {
                            // Every click is cancelled, including clicks on empty slots and in the
                            // player's own inventory, so menu items can never be taken or moved.
                            event.setCancelled(true);
                            Consumer<Integer> action = actions.get(event.getRawSlot());
                            // shift-click resets (0), right-click steps back (-1), left-click steps forward (1)
                            int kind = event.isShiftClick() ? 0 : event.isRightClick() ? -1 : 1;
                            if (action != null) {
                                // The handler runs one tick later on the main thread, outside the
                                // click event. The later code reopens inventories, which is done
                                // outside the click handler here.
                                Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                                    // This runs a tick after the click, so it checks again that
                                    // the player is allowed and that this same inventory is still
                                    // on top. A click that lands just as the player closes the
                                    // menu, or switches to another one, does nothing.
                                    if (allowed(player) && inventory.equals(player.getOpenInventory()
                                            .getTopInventory())) {
                                        action.accept(kind);
                                    }
                                });
                            }
                        }
                    });
        }

        /**
         * Places an item whose display name comes from the language key key, filled with args. A
         * null action gives a display-only slot.
         */
        void item(int slot, Material icon, String key, Consumer<Integer> action, Object... args) {
            inventory.setItem(slot, plugin.lang().name(new ItemStack(icon), player, key, args));
            if (action != null) actions.put(slot, action);
        }

        /**
         * Same as the other item(), but also sets lore from loreKey. The same args are passed to
         * both the name and the lore formatting.
         */
        void item(int slot, Material icon, String key, String loreKey, Consumer<Integer> action, Object... args) {
            Lang lang = plugin.lang();
            inventory.setItem(slot, lang.lore(lang.name(new ItemStack(icon), player, key, args),
                    player, loreKey, args));
            if (action != null) actions.put(slot, action);
        }

        void show() {
            player.openInventory(inventory);
        }
    }

    /**
     * Formats a rule value for chat or item text. Null shows "-". Booleans and strings become
     * localized words: the mode "fixed" is looked up as "season-value-fixed". Doubles that are
     * whole numbers drop the fraction, and anything else uses String.valueOf.
     */
    String value(CommandSender to, Object value) {
        if (value == null) return "-";
        if (value instanceof Boolean b) {
            return plugin.lang().plain(to, b ? "season-value-true" : "season-value-false");
        }
        if (value instanceof String s) {
            return plugin.lang().plain(to, "season-value-" + s);
        }
        if (value instanceof Double d) {
            // Example: 3.0 equals rint(3.0), so it prints "3". 0.25 does not, so it prints "0.25".
            return d == Math.rint(d) ? String.valueOf(d.intValue()) : String.valueOf(d);
        }
        return String.valueOf(value);
    }

    /**
     * Localizes the current season by the lowercased enum name, for example "season-name-winter".
     */
    private String seasonName(CommandSender to, SeasonRules.Local local) {
        return plugin.lang().plain(to, "season-name-" + local.season().name().toLowerCase(Locale.ROOT));
    }

    /**
     * The switch expression must cover every SeasonRules.Key constant, so adding a key stops
     * compilation until it gets an icon here.
     */
    private static Material icon(SeasonRules.Key key) {
        return switch (key) {
            case ACTIVE -> Material.LEVER;
            case SEASON -> Material.OAK_SAPLING;
            case MODE -> Material.CLOCK;
            case LENGTH_DAYS -> Material.REPEATER;
            case OFFSET_DAYS -> Material.COMPASS;
            case PLANTS -> Material.POPPY;
            case SNOW -> Material.SNOW_BLOCK;
            case SNOW_STRENGTH -> Material.SNOW;
            case COLD -> Material.BLUE_ICE;
            case COLD_STRENGTH -> Material.POWDER_SNOW_BUCKET;
        };
    }

    /**
     * Icon per blizzard setting. Like the other icon(), it must list every BlizzardZones.Key
     * constant.
     */
    private static Material icon(BlizzardZones.Key key) {
        return switch (key) {
            case DENSITY -> Material.SNOWBALL;
            case WIND -> Material.FEATHER;
            case FOG -> Material.LIGHT_GRAY_STAINED_GLASS;
            case DAMAGE -> Material.IRON_SWORD;
            case BUILDUP -> Material.SNOW_BLOCK;
            case SOUND -> Material.NOTE_BLOCK;
        };
    }

    /**
     * Reports the season at the player's position. Strength and snow are shown as whole
     * percentages, and the source says where the rule came from, with that source's name where
     * there is one.
     */
    void here(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.lang().send(sender, "sled.players-only");
            return;
        }
        LocalSeasons locals = plugin.locals();
        // Returns with no message when local seasons are not set up.
        if (locals == null) return;
        Location position = player.getLocation();
        // Asks LocalSeasons which source governs these exact coordinates. The rule values
        // themselves come separately from plugin.localAt.
        var here = locals.here(player.getWorld().getUID(), position.getX(),
                position.getY(), position.getZ());
        SeasonRules.Local local = plugin.localAt(position);
        // Intensities are multiplied by 100 and rounded: 0.734 gives 73. A null source name is
        // sent as an empty string, so the language text still formats.
        plugin.lang().send(player, "season-here",
                "season", seasonName(player, local),
                "strength", Math.round(local.intensity() * 100.0),
                "snow", Math.round(local.snowIntensity() * 100.0),
                "source", plugin.lang().plain(player, "season-source-" +
                        here.source().name().toLowerCase(Locale.ROOT),
                        "name", here.name() == null ? "" : here.name()));
    }

    /**
     * Command path for setting one season rule key on a world or spot. kind "spot" selects a snow
     * spot; any other kind is treated as a world name. valueText "inherit" clears the key.
     */
    void set(CommandSender sender, String kind, String name, String keyText, String valueText) {
        if (!allowed(sender)) {
            plugin.lang().send(sender, "denied");
            return;
        }
        Optional<SeasonRules.Key> key = SeasonRules.Key.byPath(keyText);
        if (key.isEmpty()) {
            // Unknown keys are answered with the full list of valid key paths, joined with commas.
            plugin.lang().send(sender, "season-bad-key", "key", keyText,
                    "keys", String.join(", ", Arrays.stream(SeasonRules.Key.values())
                            .map(SeasonRules.Key::path).toList()));
            return;
        }
        Object value = null;
        // "inherit" (any case) leaves value null. Null is what setWorld and setSpot treat as
        // removing the own setting, so the target falls back to the next level.
        if (!"inherit".equalsIgnoreCase(valueText)) {
            try {
                // Parse errors from the key are caught as RuntimeException, reported with the
                // offending text, and stop the command before anything is written.
                value = key.get().parse(valueText);
            } catch (RuntimeException bad) {
                plugin.lang().send(sender, "season-bad-value",
                        "value", valueText, "key", key.get().path());
                return;
            }
        }
        if ("spot".equals(kind)) {
            // Spot edits also require the SPOTS feature switch. plugin.off is given the sender so
            // it can answer when the feature is off.
            if (plugin.off(sender, plugin.on(WinterSwitches.Feature.SPOTS))) return;
            // Spot names are matched in lowercase, so "Peak" and "peak" address the same spot.
            String spot = name.toLowerCase(Locale.ROOT);
            if (plugin.zones() == null || !plugin.zones().spots().containsKey(spot)) {
                plugin.lang().send(sender, "spot-missing", "name", spot);
                return;
            }
            setSpot(sender, spot, key.get(), value);
        } else {
            World world = Bukkit.getWorld(name);
            if (world == null) {
                plugin.lang().send(sender, "season-no-world", "name", name);
                return;
            }
            // Passes the loaded world's own name rather than the typed text, so the config path
            // uses the world's real name.
            setWorld(sender, world.getName(), key.get(), value);
        }
    }

    /**
     * Writes one world rule key to config and rebuilds local seasons from it. Then it
     * re-prioritises terrain in that world and reports the outcome.
     */
    private void setWorld(CommandSender sender, String world, SeasonRules.Key key, Object value) {
        String path = "seasons.worlds." + world + "." + key.path();
        // Writes to both the main config and the runtime config. The LinkedHashSet keeps their
        // order and collapses them into one entry when both calls return equal objects, so the
        // same config is not written twice.
        for (FileConfiguration config : new LinkedHashSet<FileConfiguration>(List.of(plugin.getConfig(),
                plugin.runtimeConfig()))) {
            config.set(path, value);
            ConfigurationSection own = config.getConfigurationSection("seasons.worlds." + world);
            // Clearing the last key of a world leaves an empty section, so the whole world section
            // is removed as well.
            if (own != null && own.getKeys(false).isEmpty()) config.set("seasons.worlds." + world, null);
        }
        // Saves first and then reconfigures, so configureLocals reads the values just written.
        plugin.saveConfig();
        plugin.configureLocals();
        changed(Bukkit.getWorld(world));
        // resolve is given the world rule and then the global one. answer uses it only when the
        // value was cleared, to show what now applies.
        answer(sender, plugin.lang().plain(sender, "season-target-world", "name", world), key, value,
                plugin.locals() == null ? null : SeasonRules.resolve(plugin.locals()
                        .worldRule(world), plugin.locals().global()));
    }

    /**
     * Stores one key on a spot's own rule. Callers must ensure zones is present and the spot
     * exists; set and spotRules check both before calling.
     */
    private void setSpot(CommandSender sender, String spot, SeasonRules.Key key, Object value) {
        SnowZones zones = plugin.zones();
        try {
            // The rule is replaced as a whole by a copy with one key changed (null clears it). A
            // storage IOException is handed to storageFailure, and nothing is reported to the
            // sender.
            zones.rule(spot, zones.rule(spot).with(key, value));
        } catch (IOException failure) {
            plugin.storageFailure(failure);
            return;
        }
        // The spot's world is stored as a UUID. If that world is not loaded, getWorld returns null
        // and changed does nothing.
        changed(Bukkit.getWorld(zones.spots().get(spot).world()));
        String world = worldName(zones.spots().get(spot).world());
        // For spots the resolve order is spot, then world, then global. The world's name comes
        // from worldName, which falls back to the UUID text for unloaded worlds.
        answer(sender, plugin.lang().plain(sender, "season-target-spot", "name", spot), key, value,
                plugin.locals() == null ? null : SeasonRules.resolve(zones.rule(spot),
                        plugin.locals().worldRule(world), plugin.locals().global()));
    }

    /**
     * Confirms a rule change. A set value is shown as given. A cleared value shows the value now
     * inherited from resolved, or "-" when none could be worked out.
     */
    private void answer(CommandSender sender, String target, SeasonRules.Key key, Object value,
                        SeasonRules.Resolved resolved) {
        String name = plugin.lang().plain(sender, "season-key-" + key.path());
        if (value != null) {
            plugin.lang().send(sender, "season-set", "target", target, "key", name,
                    "value", value(sender, value));
        } else {
            plugin.lang().send(sender, "season-unset", "target", target, "key", name,
                    "value", resolved == null ? "-" : value(sender, resolvedValue(resolved, key)));
        }
    }

    /**
     * Picks one key's effective value out of a resolved rule set. It is used to show inherited
     * values, so it needs a case for every Key constant.
     */
    static Object resolvedValue(SeasonRules.Resolved r, SeasonRules.Key key) {
        return switch (key) {
            case ACTIVE -> r.active();
            case SEASON -> r.season();
            // The mode is returned as a lowercase string, so value() localizes it as
            // "season-value-" plus the mode name.
            case MODE -> r.mode().name().toLowerCase(Locale.ROOT);
            case LENGTH_DAYS -> r.lengthDays();
            case OFFSET_DAYS -> r.offsetDays();
            case PLANTS -> r.plants();
            case SNOW -> r.snow();
            case SNOW_STRENGTH -> r.snowStrength();
            case COLD -> r.cold();
            case COLD_STRENGTH -> r.coldStrength();
        };
    }

    /**
     * Asks terrain processing to handle this world with priority. Nothing happens for unloaded
     * worlds (null) or when terrain is not running.
     */
    private void changed(World world) {
        if (world != null && plugin.terrain() != null) {
            plugin.terrain().prioritize(world.getUID(), 0.0, 0.0, -1);
        }
    }

    /**
     * Falls back to the UUID text when the world is not loaded, so messages and config lookups
     * still get a name.
     */
    private static String worldName(UUID id) {
        World w = Bukkit.getWorld(id);
        return w == null ? id.toString() : w.getName();
    }

    /**
     * Lists overworld-type worlds, each with its current season and strength. Clicking a row opens
     * worldRules for that world.
     */
    void worlds(Player player) {
        if (!allowed(player) || plugin.locals() == null) return;
        Lang lang = plugin.lang();
        Page menu = new Page(player, lang.text(player, "menu-world-seasons"));
        int slot = 0;
        for (World world : Bukkit.getWorlds()) {
            // Nether and End worlds are skipped. After 18 rows the loop keeps going but adds
            // nothing more, so later worlds are not listed.
            if (world.getEnvironment() != World.Environment.NORMAL || slot >= PAGE_SIZE) continue;
            var local = plugin.locals().world(world.getUID());
            String name = world.getName();
            // The icon shows whether plugin.settings() includes the world: a filled map if it
            // does, an empty map if not.
            menu.item(slot++, plugin.settings().includes(world) ? Material.FILLED_MAP : Material.MAP,
                    "menu-world-row", "menu-world-row-lore", k -> worldRules(player, name),
                    "world", name, "season", seasonName(player, local),
                    "strength", Math.round(local.intensity() * 100.0));
        }
        menu.item(22, Material.COMPASS, "admin-back", k -> plugin.commandAdmin(player));
        menu.show();
    }

    /**
     * Opens the rule editor for one world. Its values inherit from global only, and it has no
     * remove button (null).
     */
    void worldRules(Player player, String world) {
        if (plugin.locals() == null) return;
        rules(player, plugin.lang().text(player, "season-target-world", "name", world),
                plugin.locals().worldRule(world),
                SeasonRules.resolve(plugin.locals().worldRule(world), plugin.locals().global()),
                (key, value) -> setWorld(player, world, key, value),
                () -> worldRules(player, world), () -> worlds(player), null,
                plugin.locals().world(Bukkit.getWorld(world) == null ? new UUID(0, 0)
                        : Bukkit.getWorld(world).getUID()));
    }

    /**
     * Opens the rule editor for one spot. If spots or local seasons are unavailable, or the spot
     * is gone, it shows the first page of the spot list instead.
     */
    void spotRules(Player player, String spot) {
        SnowZones zones = plugin.zones();
        if (zones == null || plugin.locals() == null || !zones.spots().containsKey(spot)) {
            plugin.lists().spots(player, 0);
            return;
        }
        String world = worldName(zones.spots().get(spot).world());
        // The editor's remove button sends "remove" for this spot through plugin.commandSpot. The
        // live status item uses the spot's current local season.
        rules(player, plugin.lang().text(player, "season-target-spot", "name", spot),
                zones.rule(spot),
                SeasonRules.resolve(zones.rule(spot), plugin.locals().worldRule(world),
                        plugin.locals().global()),
                (key, value) -> setSpot(player, spot, key, value),
                () -> spotRules(player, spot), () -> plugin.lists().spots(player, 0),
                () -> plugin.commandSpot(player, "remove", spot, null), plugin.locals().spot(spot));
    }

    /**
     * Shared rule editor. Each SeasonRules.Key gets a row in key order from slot 0, so more than
     * 18 keys would spill into the bottom row. The callbacks decide where changes are stored, how
     * the page is rebuilt, and where back and remove lead.
     */
    private void rules(Player player, String title, SeasonRules.Rule own, SeasonRules.Resolved resolved,
                       BiConsumer<SeasonRules.Key, Object> set, Runnable reopen, Runnable back,
                       Runnable remove, SeasonRules.Local now) {
        if (!allowed(player)) return;
        Lang lang = plugin.lang();
        Page menu = new Page(player, lang.text(player, "menu-season-title", "target", title));
        int slot = 0;
        for (SeasonRules.Key key : SeasonRules.Key.values()) {
            Object mine = own.get(key);
            // Values set on this target itself are labelled as own. Missing ones show the
            // inherited value from resolved, labelled as inherited.
            String shown = mine != null
                    ? lang.plain(player, "menu-rule-own", "value", value(player, mine))
                    : lang.plain(player, "menu-rule-inherited", "value",
                    value(player, resolvedValue(resolved, key)));
            menu.item(slot++, icon(key), "menu-rule-row", "menu-rule-lore", kind -> {
                // Shift-click (0) clears the own value so it is inherited again. Other clicks step
                // from the own value by +1 or -1; when mine is null, key.step decides where to
                // start. reopen then rebuilds the page from the stored state.
                set.accept(key, kind == 0 ? null : key.step(mine, kind));
                reopen.run();
            }, "name", lang.plain(player, "season-key-" + key.path()),
                    "value", shown);
        }
        // Slot 18 shows the live season for this target. Its action is null, so clicking it does
        // nothing.
        if (now != null) {
            menu.item(18, Material.CLOCK, "menu-season-now", null,
                    "season", seasonName(player, now), "strength", Math.round(now.intensity() * 100.0),
                    "snow", Math.round(now.snowIntensity() * 100.0));
        }
        menu.item(22, Material.COMPASS, "admin-back", k -> back.run());
        // Slot 26 holds a remove button only when a remove action is given; spots have one, worlds
        // do not.
        if (remove != null) menu.item(26, Material.BARRIER, "menu-spot-remove", k -> remove.run());
        menu.show();
    }

    /**
     * True when the blizzard zones feature is switched off or its store is missing. Every blizzard
     * path checks this before using plugin.blizzardStore().
     */
    private boolean zonesOff(CommandSender sender) {
        return plugin.off(sender, plugin.on(WinterSwitches.Feature.BLIZZARD_ZONES))
                || plugin.blizzardStore() == null;
    }

    /**
     * Command path for blizzard zones: add, remove, set and preset. Any other action, including
     * null, lists the zones. name is used in lowercase for every action.
     */
    void blizzard(CommandSender sender, String action, String name, String option, String optionValue) {
        if (!allowed(sender)) {
            plugin.lang().send(sender, "denied");
            return;
        }
        if (zonesOff(sender)) return;
        BlizzardZones zones = plugin.blizzardStore();
        String key = name == null ? null : name.toLowerCase(Locale.ROOT);
        try {
        switch (action == null ? "list" : action) {
            case "add" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "sled.players-only");
                    return;
                }
                // Zone names must be 1 to 32 characters of lowercase letters, digits, underscore
                // or hyphen. The name is already lowercased, so typed capitals pass.
                if (key == null || !key.matches("[a-z0-9_-]{1,32}")) {
                    plugin.lang().send(sender, "spot-invalid");
                    return;
                }
                int radius = 32;
                if (option != null) {
                    try {
                        radius = Integer.parseInt(option);
                    } catch (NumberFormatException bad) {
                        plugin.lang().send(sender, "blizzard-bad-value", "value", option,
                                "key", "radius");
                        return;
                    }
                }
                // Radius defaults to 32 and is limited to 4..500: 1000 becomes 500 and 2 becomes
                // 4.
                radius = Math.clamp(radius, 4, 500);
                World world = player.getWorld();
                Location at = player.getLocation();
                BlizzardZones.Zone previous = zones.zones().get(key);
                // The zone is a column centred on the player's block X/Z, from the world's minimum
                // to maximum height. Re-adding an existing name moves or resizes it but keeps its
                // previous strength; new zones start as STRONG.
                BlizzardZones.Zone zone = new BlizzardZones.Zone(world.getUID(),
                        at.getBlockX(), at.getBlockZ(), radius, world.getMinHeight(),
                        world.getMaxHeight(), previous == null ? BlizzardZones.Strength.STRONG
                        : previous.strength());
                zones.put(key, zone);
                zonesChanged(world);
                plugin.lang().send(sender, "blizzard-added", "name", key, "radius", radius);
            }
            case "remove" -> {
                BlizzardZones.Zone zone = zones.zones().get(key);
                if (zone == null) {
                    plugin.lang().send(sender, "blizzard-missing", "name", key);
                    return;
                }
                // The removal is wrapped so players can confirm it first. The zone was read
                // beforehand, so its world is still known after it is removed.
                Runnable apply = () -> {
                    try {
                        // The store is fetched again when the removal runs. If remove reports
                        // nothing was removed, for example because another confirmation already
                        // removed it, the action stops without a message.
                        if (!plugin.blizzardStore().remove(key)) return;
                    } catch (IOException failure) {
                        plugin.storageFailure(failure);
                        return;
                    }
                    zonesChanged(Bukkit.getWorld(zone.world()));
                    plugin.lang().send(sender, "blizzard-removed", "name", key);
                };
                // Players get a confirmation prompt. Other senders, such as the console, remove at
                // once.
                if (sender instanceof Player) {
                    plugin.confirmAdmin(sender, plugin.lang().plain(sender,
                            "blizzard-confirm-remove", "zone", key), apply);
                } else apply.run();
            }
            case "set" -> {
                BlizzardZones.Zone zone = zones.zones().get(key);
                if (zone == null) {
                    plugin.lang().send(sender, "blizzard-missing", "name", key);
                    return;
                }
                // A missing option is looked up as an empty path. That fails, and the sender gets
                // the list of valid setting paths.
                Optional<BlizzardZones.Key> setting = BlizzardZones.Key.byPath(option == null ? "" : option);
                if (setting.isEmpty()) {
                    plugin.lang().send(sender, "blizzard-bad-key", "key", String.valueOf(option),
                            "keys", String.join(", ", Arrays.stream(BlizzardZones.Key.values())
                                    .map(BlizzardZones.Key::path).toList()));
                    return;
                }
                BlizzardZones.Strength next;
                try {
                    // Strength.with parses optionValue for the chosen setting and returns a new
                    // Strength. A RuntimeException means the value was rejected, and nothing is
                    // stored.
                    next = zone.strength().with(setting.get(), optionValue);
                } catch (RuntimeException bad) {
                    plugin.lang().send(sender, "blizzard-bad-value",
                            "value", String.valueOf(optionValue), "key", setting.get().path());
                    return;
                }
                zones.put(key, zone.with(next));
                zonesChanged(Bukkit.getWorld(zone.world()));
                // The reply reads the value back from the new Strength, so it shows the parsed
                // value that was stored rather than the raw text.
                plugin.lang().send(sender, "blizzard-set", "name", key, "key",
                        plugin.lang().plain(sender, "blizzard-key-" + setting.get().path()),
                        "value", value(sender, next.get(setting.get())));
            }
            case "preset" -> {
                BlizzardZones.Zone zone = zones.zones().get(key);
                if (zone == null) {
                    plugin.lang().send(sender, "blizzard-missing", "name", key);
                    return;
                }
                // An unknown preset name is reported as a bad value for "preset".
                Optional<BlizzardZones.Strength> preset = BlizzardZones.Strength.preset(option);
                if (preset.isEmpty()) {
                    plugin.lang().send(sender, "blizzard-bad-value",
                            "value", String.valueOf(option), "key", "preset");
                    return;
                }
                zones.put(key, zone.with(preset.get()));
                zonesChanged(Bukkit.getWorld(zone.world()));
                // The preset label is localized from the lowercased option, for example
                // "menu-preset-light".
                plugin.lang().send(sender, "blizzard-preset", "name", key,
                        "preset", plugin.lang().plain(sender,
                                "menu-preset-" + option.toLowerCase(Locale.ROOT)));
            }
            // Lists each zone as "name (world x, z, rRADIUS)", joined with commas.
            default -> {
                if (zones.zones().isEmpty()) {
                    plugin.lang().send(sender, "blizzard-none");
                } else {
                    plugin.lang().send(sender, "blizzard-list", "zones", String.join(", ",
                            zones.zones().entrySet().stream().map(e -> e.getKey() + " ("
                                    + location(e.getValue()) + ")").toList()));
                }
            }
        }
        } catch (IOException failure) {
            // IOExceptions from zones.put in add, set and preset end here. They go to
            // storageFailure, and no success message is sent.
            plugin.storageFailure(failure);
            return;
        }
    }

    /**
     * Short zone description: world name (or UUID text), block X and Z, then the radius. Example:
     * "world 120, -40, r32".
     */
    static String location(BlizzardZones.Zone zone) {
        return worldName(zone.world()) + " " + zone.x() + ", " + zone.z() + ", r" + zone.radius();
    }

    /**
     * Every blizzard change syncs the plugin's blizzard regions before re-prioritising terrain in
     * the zone's world.
     */
    private void zonesChanged(World world) {
        plugin.syncBlizzardRegions();
        changed(world);
    }

    /**
     * Paged list of blizzard zones, 18 per page. Clicking a row opens that zone's editor and
     * remembers the page for the back button.
     */
    void zones(Player player, int requested) {
        if (!allowed(player) || zonesOff(player)) return;
        Lang lang = plugin.lang();
        // Zone names are copied once, so indexes stay stable while the page is being built.
        List<String> names = List.copyOf(plugin.blizzardStore().zones().keySet());
        int last = WinterLists.lastPage(names.size());
        // Out-of-range requests are clamped: asking for page 9 when the last page index is 1 shows
        // page 1. The title is one-based, for example "(2/2)".
        int page = Math.clamp(requested, 0, last);
        Page menu = new Page(player, lang.text(player, "menu-blizzard-zones")
                + " (" + (page + 1) + "/" + (last + 1) + ")");
        // Page p shows names p*18 up to 18 more. Page 2 of 40 zones shows indexes 36 to 39 in
        // slots 0 to 3.
        for (int i = page * PAGE_SIZE; i < Math.min(names.size(), (page + 1) * PAGE_SIZE); i++) {
            String name = names.get(i);
            menu.item(i % PAGE_SIZE, Material.POWDER_SNOW_BUCKET, "menu-blizzard-row",
                    k -> zone(player, name, page), "zone", name,
                    "location", location(plugin.blizzardStore().zones().get(name)));
        }
        if (page > 0) menu.item(18, Material.ARROW, "menu-previous", k -> zones(player, page - 1));
        if (page < last) menu.item(26, Material.ARROW, "menu-next", k -> zones(player, page + 1));
        menu.item(22, Material.COMPASS, "admin-back", k -> plugin.commandAdmin(player));
        menu.item(24, Material.WRITABLE_BOOK, "menu-add-blizzard", k -> addHere(player, page));
        menu.show();
    }

    /**
     * Editor for one blizzard zone. If the zone no longer exists, it shows the list page it came
     * from instead.
     */
    void zone(Player player, String name, int page) {
        if (!allowed(player) || zonesOff(player)) return;
        BlizzardZones.Zone zone = plugin.blizzardStore().zones().get(name);
        if (zone == null) {
            zones(player, page);
            return;
        }
        Lang lang = plugin.lang();
        Page menu = new Page(player, lang.text(player, "menu-blizzard-title", "zone", name));
        int slot = 0;
        for (BlizzardZones.Key key : BlizzardZones.Key.values()) {
            Object current = zone.strength().get(key);
            // One row per blizzard setting, starting at slot 0, showing the current value.
            menu.item(slot++, icon(key), "menu-rule-row", "menu-zone-lore", kind -> {
                // Shift-click resets to the first value in the key's steps list. Left and right
                // click step from the current value.
                Object next = kind == 0 ? key.steps().getFirst() : key.step(current, kind);
                // Changes go through the blizzard command path, so permission, parsing, storage
                // and feedback work the same as typed commands. The value is passed as its
                // String.valueOf text and parsed back there.
                blizzard(player, "set", name, key.path(), String.valueOf(next));
                zone(player, name, page);
            }, "name", lang.plain(player, "blizzard-key-" + key.path()),
                    "value", value(player, current));
        }
        // The three preset buttons use slots 9 to 11, below the setting rows. Each applies its
        // preset through the "preset" command and reopens the editor.
        int presetSlot = 9;
        for (String preset : List.of("light", "strong", "extreme")) {
            Material icon = switch (preset) {
                case "light" -> Material.WHITE_WOOL;
                case "strong" -> Material.PACKED_ICE;
                default -> Material.BLUE_ICE;
            };
            menu.item(presetSlot++, icon, "menu-preset-" + preset, k -> {
                blizzard(player, "preset", name, preset, null);
                zone(player, name, page);
            });
        }
        // Slot 18 shows the zone's location and is display only.
        menu.item(18, Material.MAP, "menu-blizzard-row", null, "zone", name, "location",
                location(zone));
        menu.item(22, Material.COMPASS, "admin-back", k -> zones(player, page));
        // Remove does not reopen the editor. Players get the removal confirmation from the
        // blizzard command instead.
        menu.item(26, Material.BARRIER, "menu-blizzard-remove",
                k -> blizzard(player, "remove", name, null, null));
        menu.show();
    }

    /**
     * Opens a dialog asking for a new zone's name (at most 32 characters) and radius (4 to 500,
     * step 1, default 32). Submitting adds the zone at the player's current position.
     */
    private void addHere(Player player, int page) {
        Lang lang = plugin.lang();
        ArrayList<DialogInput> fields = new ArrayList<>();
        // The dialog caps the name at 32 characters. The character rules are checked only when
        // blizzard "add" runs.
        fields.add(DialogInput.text("name", lang.component(player, "menu-name"))
                .maxLength(32).build());
        fields.add(DialogInput.numberRange("radius", lang.component(player, "menu-radius"),
                        4f, 500f).step(1f).initial(32f).build());
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "menu-add-blizzard"), List.of(), fields,
                List.of(new DialogButton(lang.component(player, "menu-add-blizzard"), (p, values) -> {
                    // The submit handler checks access again, because permission can change while
                    // the dialog is open. A missing name aborts without a message.
                    if (!allowed(p)) return;
                    String name = values.getText("name");
                    if (name == null) return;
                    Float radius = values.getFloat("radius");
                    // The radius is rounded to a whole number and passed as text, so the same
                    // parsing and clamping as the typed command apply. The name is trimmed here
                    // and lowercased inside blizzard.
                    blizzard(p, "add", name.trim(), radius == null ? null
                            : String.valueOf(Math.round(radius)), null);
                })),
                p -> allowed(p), () -> zones(player, page),
                lang.text(player, "admin-back"), 1));
    }

}
