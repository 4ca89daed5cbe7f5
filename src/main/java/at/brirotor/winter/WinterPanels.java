/*
 * Registers three core panels: the player panel "winter", "advent-calendar" and "winter-admin".
 * Each gets an access test, a renderer and a chest-menu fallback, and each menu receives an opener
 * that tries its panel first. open turns a NONE result or a runtime failure into false, so callers
 * can show the chest menu instead. calendarActions and adminActions supply the panel buttons'
 * handlers. Each handler first passes check (permission, then enabled and online, then fault
 * state) before calling into the plugin, and reports a fault if one appeared afterwards. A quit
 * listener drops the calendar panel's per-player state.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core._uiMethods.settings.ConfigEditorInterface;
import Brirotor.brirotor_core.compat.PlatformCompatInterface;
import Brirotor.brirotor_core.panel.PanelOpenResult;
import Brirotor.brirotor_core.panel.PanelSpec;
import Brirotor.brirotor_core.panel.Panels;
import Brirotor.brirotor_core.panel.Result;

import at.brirotor.winter.season.AdventCalendar;
import at.brirotor.winter.world.Snowfall;

import java.time.LocalDate;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Registers Winter's panels with the core and binds each menu's opener to it. */
final class WinterPanels {
    /**
     * A static holder that is never instantiated.
     */
    private WinterPanels() { }

    static void register(WinterPlugin plugin, API core, CalendarMenu calendar, WinterAdminMenu admin,
            WinterPlayerMenu player) {
        // Panels are scoped to the plugin's owner, so the names registered here only need to be
        // unique within this plugin.
        Panels panels = core.gui().panels().of(plugin.owner());
        PlatformCompatInterface platform = core.compat().platform();
        WinterPlayerPanel.Actions playerActions = player.actions();
        // The player panel's access test only requires an enabled plugin. Its plain fallback opens
        // the player chest menu.
        PanelSpec.Builder playerPanel = PanelSpec.builder(plugin.lang().ref("player-panel-title"))
                .access(p -> plugin.isEnabled())
                .render(ctx -> WinterPlayerPanel.panel(ctx, player.overview(ctx.player()), playerActions, player))
                .dialogFallback(true)
                .fallback(p -> player.openChest(p));
        // Core builds that offer a context fallback get one; older builds keep the plain chest fallback.
        if (contextFallbackAvailable()) playerPanel = WinterPicks.contextFallback(playerPanel, core, plugin, player);
        // Registered after the optional context-fallback swap, so the spec is built from whichever
        // builder was chosen.
        panels.register("winter", playerPanel.build());
        // The menu keeps this opener and calls it to try the panel before its own chest.
        player.panelOpener(p -> open(plugin, panels, p, "winter"));
        // One CalendarPanel instance serves all players. Its per-player state is cleared by the
        // quit listener below.
        CalendarPanel calendarPanel = new CalendarPanel(plugin, platform, calendar,
                calendarActions(plugin, calendar));
        WinterAdminPanel.Actions adminActions = adminActions(plugin, core.settings().config(), admin);
        // The calendar panel needs an enabled, non-faulted plugin, the calendar switched on and
        // the winter.calendar permission.
        panels.register("advent-calendar", PanelSpec.builder(plugin.lang().ref("calendar-menu"))
                .access(p -> plugin.isEnabled() && !plugin.faulted() && plugin.calendarSettings().enabled()
                        && p.hasPermission("winter.calendar"))
                .render(calendarPanel::render).dialogFallback(true)
                .fallback(calendar::openChest).build());
        calendar.panelOpener(p -> open(plugin, panels, p, "advent-calendar"));
        // The overview is rebuilt on every render from live plugin state. Optional buttons get
        // null handlers when their feature or season menus are unavailable: spots need SPOTS,
        // worlds need season menus, and zones need both.
        panels.register("winter-admin", PanelSpec.builder(plugin.lang().ref("admin-title"))
                .access(p -> plugin.isEnabled() && !plugin.faulted() && adminMenuOn(plugin) && p.hasPermission("winter.admin"))
                .render(ctx -> WinterAdminPanel.panel(ctx, new WinterAdminPanel.Overview(plugin.date(),
                        plugin.phaseName(), plugin.modeName(), plugin.strengthPercent(),
                        plugin.settings().changes(), plugin.clock().enabled(),
                        plugin.snowfallSlider(),
                        WinterAdminPanel.building(plugin.building())), adminActions,
                        plugin.on(WinterSwitches.Feature.DATE_TOOLS), plugin.thawWorlds(),
                        plugin.on(WinterSwitches.Feature.SPOTS) ? p -> plugin.lists().spots(p, 0) : null,
                        plugin.seasonMenus() == null ? null : p -> plugin.seasonMenus().worlds(p),
                        plugin.seasonMenus() != null && plugin.on(WinterSwitches.Feature.BLIZZARD_ZONES)
                                ? p -> plugin.seasonMenus().zones(p, 0) : null))
                .dialogFallback(true)
                .fallback(admin::openChest).build());
        admin.panelOpener(p -> open(plugin, panels, p, "winter-admin"));
        // When a player leaves, the calendar panel forgets their UUID.
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void quit(PlayerQuitEvent event) { calendarPanel.forget(event.getPlayer().getUniqueId()); }
        }, plugin.owner());
    }

    /** Whether this core build can hand the panel a context for its chest fallback. */
    static boolean contextFallbackAvailable() {
        // On a core that lacks CoreApi.has, the call fails with a LinkageError. That case is
        // reported as no support rather than breaking registration.
        try {
            return CoreApi.has("panel-fallback-context");
        } catch (LinkageError olderCore) {
            return false;
        }
    }

    /** Switches not loaded yet leave the menu shown. */
    static boolean adminMenuOn(WinterPlugin plugin) {
        // Switches are null until loaded, and in that window the admin menu counts as on.
        WinterSwitches switches = plugin.switches();
        return switches == null || switches.on(WinterSwitches.Feature.ADMIN_MENU);
    }

    /** Open a registered panel, treating a failure as "not shown" so callers fall back to
     *  the chest menu. */
    static boolean open(WinterPlugin plugin, Panels panels, Player player, String name) {
        try {
            // NONE means the core showed nothing, which callers treat as a signal to use the chest
            // menu.
            return panels.open(player, name) != PanelOpenResult.NONE;
        } catch (RuntimeException failure) {
            plugin.getLogger().fine("Core panel did not open; using chest menu: " + failure);
            return false;
        }
    }

    /**
     * The order sets which message wins: missing permission first, then an unavailable plugin or
     * offline player, then a faulted plugin.
     */
    private static Result check(WinterPlugin plugin, Player player, String permission, String denied) {
        if (!player.hasPermission(permission)) return Result.error(plugin.lang().plain(player, denied));
        if (!plugin.isEnabled() || !player.isOnline()) return Result.error(plugin.lang().plain(player, "panel-unavailable"));
        if (plugin.faulted()) return Result.error(plugin.lang().plain(player, "faulted"));
        return Result.ok();
    }

    static CalendarPanel.Actions calendarActions(WinterPlugin plugin, CalendarMenu menu) {
        return new CalendarPanel.Actions() {
            @Override
            public Result check(Player player) {
                Result allowed = WinterPanels.check(plugin, player, "winter.calendar", "calendar-denied");
                if (!allowed.success()) return allowed;
                // Beyond the shared check, the calendar must be enabled in its settings.
                return plugin.calendarSettings().enabled() ? Result.ok()
                        : Result.error(plugin.lang().plain(player, "feature-off"));
            }
            @Override
            public Result openAll(Player player) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                menu.openAll(player);
                // The plugin may fault during openAll, so the fault state is read again and
                // reported.
                return plugin.faulted() ? Result.error(plugin.lang().plain(player, "faulted")) : Result.ok();
            }
            @Override
            public Result openDoor(Player player, int day) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // Days outside 1–24 are rejected before any state lookup.
                if (day < 1 || day > AdventCalendar.DOORS) return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                LocalDate date = menu.today(player);
                // The door state comes from the day, the player's current date, whether that day
                // was already opened this year and the catch-up setting. Only READY lets the door
                // open.
                AdventCalendar.Door state = AdventCalendar.state(day, date, menu.opened(player, date.getYear()).contains(day),
                        plugin.calendarSettings().catchUp());
                if (state != AdventCalendar.Door.READY) return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                menu.openDoor(player, day);
                return plugin.faulted() ? Result.error(plugin.lang().plain(player, "faulted")) : Result.ok();
            }
            @Override
            public Result gifts(Player player) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // claim returns a lang key, which becomes the success message even when nothing
                // was claimed.
                String feedback = plugin.claim(player);
                return Result.ok(plugin.lang().plain(player, feedback));
            }
        };
    }

    static WinterAdminPanel.Actions adminActions(WinterPlugin plugin, ConfigEditorInterface config, WinterAdminMenu menu) {
        return new WinterAdminPanel.Actions() {
            @Override
            public Result check(Player player) {
                Result allowed = WinterPanels.check(plugin, player, "winter.admin", "denied");
                // The admin-menu switch is tested only after the base check passes, so denial or
                // fault messages take priority.
                if (allowed.success() && !WinterPanels.adminMenuOn(plugin))
                    return Result.error(plugin.lang().plain(player, "feature-off"));
                return allowed;
            }

            private Result outcome(Player player) {
                return plugin.faulted() ? Result.error(plugin.lang().plain(player, "faulted")) : Result.ok();
            }

            /** Date changes need the date tools switched on. */
            private Result dateTools(Player player) {
                // needsText returns null when date tools are on, and otherwise a message saying
                // what is needed.
                String needs = plugin.needsText(player, WinterSwitches.Feature.DATE_TOOLS.path());
                return needs == null ? Result.ok() : Result.error(needs);
            }

            @Override
            public Result run(Player player, String action) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // "winter" and "next" always need date tools. "auto" needs them only while no
                // override is set.
                if (("auto".equals(action) && !plugin.hasOverride()) || "winter".equals(action) || "next".equals(action)) {
                    Result tools = dateTools(player);
                    if (!tools.success()) return tools;
                }
                switch (action) {
                    case "auto" -> plugin.commandResume(player);
                    // Jumps to the next winter peak after the current date, passed to the command
                    // as its ISO text.
                    case "winter" -> plugin.commandSetDate(player, plugin.settings().calendar().nextPeak(plugin.date()).toString());
                    case "next" -> {
                        // Advancing the season needs the season clock running.
                        if (!plugin.clock().enabled())
                            return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                        plugin.nextSeason(player);
                    }
                    // Unknown actions return early, so outcome is skipped.
                    default -> { return Result.error(plugin.lang().plain(player, "panel-unavailable")); }
                }
                return outcome(player);
            }

            @Override
            public Result thaw(Player player, String worlds) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // The worlds text sent by the panel must match the current thaw worlds exactly, so
                // a panel rendered before they changed is refused.
                if (!worlds.equals(plugin.thawWorlds()))
                    return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                plugin.applyThaw(player);
                return outcome(player);
            }

            @Override
            public Result date(Player player, String date) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                Result tools = dateTools(player);
                if (!tools.success()) return tools;
                // The date is parsed here first so bad input gets a specific message before the
                // command runs.
                if (WinterPlugin.parseDate(date) == null)
                    return Result.error(plugin.lang().plain(player, "invalid-date", "input", date));
                plugin.commandSetDate(player, date);
                return outcome(player);
            }

            @Override
            public Result speed(Player player, double speed) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // Speed must be finite and between 4 and 512 inclusive. NaN and infinities are
                // rejected.
                if (!Double.isFinite(speed) || speed < WinterAdminMenu.MIN_SPEED || speed > WinterAdminMenu.MAX_SPEED)
                    return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                menu.applySpeed(player, (float) speed);
                return outcome(player);
            }

            @Override
            public Result snowfall(Player player, double amount) {
                Result allowed = check(player);
                if (!allowed.success()) return allowed;
                // Snowfall must be finite and between 0 and 400. In hub mode, any value whose
                // slider amount is 0 is refused.
                if (!Double.isFinite(amount) || amount < 0d || amount > 400d)
                    return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                if (plugin.on(WinterSwitches.Feature.HUB_MODE) && Snowfall.sliderAmount((float) amount) == 0)
                    return Result.error(plugin.lang().plain(player, "hub-snowfall-required"));
                menu.applySnowfall(player, (float) amount);
                return outcome(player);
            }

            @Override
            public void settings(Player player) {
                // settings and lamp return nothing, so a failed check makes the click silently do
                // nothing.
                if (check(player).success()) config.open(player, plugin.getName());
            }

            @Override
            public void lamp(Player player) {
                // The lamp toggles only when needs reports nothing missing for lamps.enabled.
                if (check(player).success() && !plugin.needs(player, "lamps.enabled")) plugin.lamps().toggle(player);
            }
        };
    }
}
