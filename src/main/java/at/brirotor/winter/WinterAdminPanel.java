/*
 * Describes Winter's admin panel as a tabbed page built from Ui components. A season tab holds
 * status, date tools, thaw and spots, and a performance tab holds the speed and snowfall sliders;
 * places and building tabs are optional. All effects go through the Actions interface, whose
 * Result decides whether the panel refreshes. The Overview record supplies the shown values, read
 * once when the panel is built.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.panel.Panel;
import Brirotor.brirotor_core.panel.PanelContext;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.panel.Ui;

import at.brirotor.winter.world.BuildAreas;

import java.time.LocalDate;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Winter's admin panel. The caller supplies every action as a
 * result-returning command so this class owns only presentation and wiring.
 * Thawing asks for confirmation first.
 */
final class WinterAdminPanel {
    static final String NAME = "winter-admin";

    /** Building counts for the panel, or {@code null} when building is off. */
    static Building building(WinterBuilding building) {
        // A null or disabled WinterBuilding gives null, which leaves the building tab out of the
        // panel.
        if (building != null && building.enabled()) {
            BuildAreas areas = building.areas();
            // Counted areas, the configured maximum and the halo count are copied into the record
            // when the panel is built.
            return new Building(areas.counted(), areas.settings().maxAreas(), areas.halos());
        }
        return null;
    }

    /** Building counts shown on the building tab. */
    record Building(int areas, int max, int halos) {}

    /** The season state shown by the panel. */
    record Overview(LocalDate date, String phase, String mode, long strength, int speed,
                    boolean seasons, int snowfall, Building building) {
        /**
         * The seven-value form leaves building null, so no building tab appears.
         */
        Overview(LocalDate date, String phase, String mode, long strength, int speed,
                 boolean seasons, int snowfall) {
            this(date, phase, mode, strength, speed, seasons, snowfall, null);
        }
    }

    /** Operations invoked by the panel's controls. */
    interface Actions {
        /**
         * Acts as a gate for the settings and lamp buttons: a failed Result is returned to the
         * panel and the panel stays open.
         */
        Result check(Player player);

        /**
         * Runs the auto, winter or next command by its key, as wired by the button helper.
         */
        Result run(Player player, String key);

        Result thaw(Player player, String worlds);

        Result date(Player player, String text);

        Result speed(Player player, double value);

        Result snowfall(Player player, double value);

        void settings(Player player);

        void lamp(Player player);
    }

    /** Builds the admin panel without world-season or blizzard entries. */
    static Panel panel(PanelContext ctx, Overview o, Actions actions, boolean dateTools,
                       String worlds, Consumer<Player> spots) {
        // Both place actions are null here, so the places tab is never added.
        return panel(ctx, o, actions, dateTools, worlds, spots, null, null);
    }

    /**
     * Full variant: adds a places tab when world-season or blizzard-zone
     * actions are given.
     */
    static Panel panel(PanelContext ctx, Overview o, Actions actions, boolean dateTools,
                       String worlds, Consumer<Player> spots,
                       Consumer<Player> worldSeasons,
                       Consumer<Player> blizzards) {
        // Phase and mode names are lowercased with Locale.ROOT to form text keys, so the keys do
        // not depend on the server locale; strength is drawn as a bar out of 100.
        Ui.Box controls = Ui.col().gap(6).children(
            Ui.kv().id("status")
                .row(ctx.text("panel-phase"), ctx.text("panel-phase-" + o.phase().toLowerCase(Locale.ROOT)))
                .row(ctx.text("panel-mode"), ctx.text("panel-mode-" + o.mode().toLowerCase(Locale.ROOT))),
            Ui.progress(o.strength(), 100.0).id("strength")
                .label(ctx.text("panel-strength", "value", o.strength())));
        // Auto, winter and the date form appear only with date tools; the next button also needs
        // seasons enabled.
        if (dateTools) {
            controls.children(Ui.row().wrap().children(
                button(ctx, actions, "auto", Material.COMPASS),
                button(ctx, actions, "winter", Material.SNOW_BLOCK)),
            Ui.form("set-date", ctx.text("admin-speed-apply"))
                .children(Ui.input("date", ctx.text("admin-date-question"))
                    .value(o.date().toString()).maxLength(10))
                .onSubmit((a, values) -> {
                    // The form values arrive as a raw map; an absent date field becomes an empty
                    // string, which is trimmed and handed to actions.date, and the panel refreshes
                    // only on success.
                    Result result = actions.date(a.player(),
                        String.valueOf(values.getOrDefault("date", "")).trim());
                    if (result.success()) a.refresh();
                    return result;
                }));
        }
        // Thaw is marked dangerous and first asks for a confirmation naming the worlds string; the
        // panel refreshes afterwards whether or not the Result succeeded.
        controls.child(Ui.button("thaw")
            .label(ctx.text("admin-thaw"))
            .icon(Ui.item(Material.LAVA_BUCKET))
            .danger()
            .confirm(ctx.text("admin-thaw"), ctx.text("admin-thaw-confirm", "worlds", worlds))
            .onClick(a -> { Result result = actions.thaw(a.player(), worlds); a.refresh(); return result; }));
        if (dateTools && o.seasons()) {
            controls.child(button(ctx, actions, "next", Material.OAK_SAPLING));
        }
        // With a spots action, a spots button sits on the season tab; when the places tab exists,
        // a second one appears there too.
        if (spots != null) {
            controls.child(Ui.button("spots")
                .label(ctx.text("menu-season-spots"))
                .onClick(a -> { a.closeAndThen(spots); return Result.ok(); }));
        }
        // Speed uses the chest menu's range of 4 to 512 in steps of 4, while snowfall here moves
        // in steps of 10 over 0 to 400. Each change is applied at once, and the panel refreshes
        // only when the action succeeds.
        Ui.Box performance = Ui.col().gap(6).children(
            Ui.text(ctx.text("admin-speed-text")),
            Ui.number("speed", ctx.text("admin-speed-label"))
                .range(WinterAdminMenu.MIN_SPEED, WinterAdminMenu.MAX_SPEED, 4.0)
                .value(Math.clamp(o.speed(), WinterAdminMenu.MIN_SPEED, WinterAdminMenu.MAX_SPEED))
                .decimals(0)
                .onChange((a, value) -> {
                    Result result = actions.speed(a.player(), value);
                    if (result.success()) a.refresh();
                    return result;
                }),
            Ui.text(ctx.text("admin-snowfall-text")),
            Ui.number("snowfall", ctx.text("admin-snowfall-label"))
                .range(0.0, 400.0, 10.0)
                .value(Math.clamp(o.snowfall(), 0, 400))
                .decimals(0)
                .onChange((a, value) -> {
                    Result result = actions.snowfall(a.player(), value);
                    if (result.success()) a.refresh();
                    return result;
                }));
        // Season and performance tabs are always present; places and building tabs follow in that
        // order when they apply.
        Ui.Tabs tabs = Ui.tabs("admin-tabs")
            .tab("season", ctx.text("panel-season"), controls)
            .tab("performance", ctx.text("admin-speed"), performance);
        // world-season, spot and blizzard-zone entries grouped on one tab
        if (worldSeasons != null || blizzards != null) {
            // The places tab appears when either world-season or blizzard-zone actions exist; each
            // of its buttons closes the panel and then hands the player to its action.
            Ui.Box places = Ui.col().gap(6).children(
                Ui.text(ctx.text("admin-places-text")).id("places-text"));
            if (worldSeasons != null) {
                places.child(Ui.button("world-seasons")
                    .label(ctx.text("menu-world-seasons"))
                    .icon(Ui.item(Material.FILLED_MAP))
                    .onClick(a -> { a.closeAndThen(worldSeasons); return Result.ok(); }));
            }
            if (spots != null) {
                places.child(Ui.button("place-spots")
                    .label(ctx.text("menu-season-spots"))
                    .icon(Ui.item(Material.MAP))
                    .onClick(a -> { a.closeAndThen(spots); return Result.ok(); }));
            }
            if (blizzards != null) {
                places.child(Ui.button("blizzards")
                    .label(ctx.text("menu-blizzard-zones"))
                    .icon(Ui.item(Material.POWDER_SNOW_BUCKET))
                    .onClick(a -> { a.closeAndThen(blizzards); return Result.ok(); }));
            }
            tabs.tab("places", ctx.text("admin-places"), places);
        }
        // The building tab holds only text: the counts from the Building record and a muted note.
        if (o.building() != null) {
            Building b = o.building();
            tabs.tab("building", ctx.text("admin-build"), Ui.col().gap(6).children(
                Ui.text(ctx.text("admin-build-text",
                    "areas", b.areas(), "max", b.max(), "halos", b.halos())).id("build-text"),
                Ui.text(ctx.text("admin-build-permanent")).id("build-permanent")
                    .style(Ui.TextStyle.MUTED)));
        }
        // The subtitle repeats the overview date; settings and lamp sit in the footer, outside the
        // tabs.
        return Panel.page(ctx.text("admin-title"))
            .subtitle(ctx.text("admin-status", "date", o.date()))
            .icon(Ui.item(Material.SNOW_BLOCK))
            .size(Panel.Size.MEDIUM)
            .children(tabs)
            .footer(
                Ui.button("settings")
                    .label(ctx.text("admin-settings"))
                    .icon(Ui.item(Material.COMPARATOR))
                    .ghost()
                    .onClick(a -> {
                        // The check runs before closing, so a refused player keeps the panel and
                        // sees the failed Result.
                        Result allowed = actions.check(a.player());
                        if (!allowed.success()) return allowed;
                        a.closeAndThen(actions::settings);
                        return Result.ok();
                    }),
                Ui.button("lamp")
                    .label(ctx.text("admin-lamp"))
                    .icon(Ui.item(Material.YELLOW_STAINED_GLASS))
                    .onClick(a -> {
                        Result allowed = actions.check(a.player());
                        if (!allowed.success()) return allowed;
                        a.closeAndThen(actions::lamp);
                        return Result.ok();
                    }));
    }

    /**
     * Builds a date-tool button whose label and tooltip come from admin-<key> and
     * admin-<key>-lore, and whose click passes the key to actions.run.
     */
    private static Ui.Button button(PanelContext ctx, Actions actions, String key, Material icon) {
        return Ui.button(key)
            .label(ctx.text("admin-" + key))
            .tooltip(ctx.text("admin-" + key + "-lore"))
            .icon(Ui.item(icon))
            .onClick(a -> {
                Result result = actions.run(a.player(), key);
                if (result.success()) a.refresh();
                return result;
            });
    }
}
