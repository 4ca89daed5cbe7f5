/*
 * Describes the player's Winter menu as a Core panel, the counterpart of the chest that
 * WinterPlayerMenu draws. The Overview record is the snapshot WinterPlayerMenu.overview reads (a
 * null part is not available to the player); panel lays it out as status, warmth, snowfall,
 * missions, gifts, build mode, the menu's links and the duel with its picker. Every effect goes
 * through the Actions interface or the menu's own links, and a change refreshes the panel only on
 * success, so the next render reads the new state.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.panel.Panel;
import Brirotor.brirotor_core.panel.PanelAction;
import Brirotor.brirotor_core.panel.PanelContext;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.panel.Ui;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Winter's player panel: what the player chest menu shows, as panel nodes. */
final class WinterPlayerPanel {
    private WinterPlayerPanel() { }

    /** One community mission row: its shown name, objective text, progress and goal. */
    record Mission(String id, String objective, long progress, int goal) {}

    /** The player's build area: whether it is on, its radius and the minutes until it may start. */
    record Build(boolean on, int radius, long minutesLeft) {}

    /**
     * The player's state. cold is a percent, warmth whole seconds of reserve and protection the raw
     * level; snowfall is null when the tile is hidden, otherwise whether snowfall shows for the
     * player. missions and build are null when not available; picker tells whether Core offers
     * the player picker for duels.
     */
    record Overview(LocalDate date, String phase, long strength, boolean coldOn, long cold, int warmth,
                    int protection, Boolean snowfall, List<Mission> missions, boolean missionsPaused,
                    int pending, boolean claim, boolean duel, boolean picker, Build build) {}

    /** The panel's effects, implemented by WinterPlayerMenu.actions. */
    interface Actions {
        /** Sets snowfall for the player to the wanted state. */
        Result snowfall(Player player, boolean on);

        /** Switches build mode to the wanted state. */
        Result build(Player player, boolean on);

        void claim(Player player);

        /** Opens Core's player picker for a duel target in place of the panel. */
        Result pickDuel(PanelAction action);

        /** Challenges the player named by raw; an empty name does nothing. */
        Result duel(Player player, String raw);
    }

    static Panel panel(PanelContext ctx, Overview o, Actions actions, WinterPlayerMenu menu) {
        Player player = ctx.player();
        // Status: the localized phase with the strength, as a bar out of 100.
        String phase = ctx.text("panel-phase-" + o.phase().toLowerCase(Locale.ROOT));
        Ui.Box status = Ui.col().gap(6).children(
            Ui.progress(o.strength(), 100.0).id("strength")
                .label(ctx.text("player-panel-status", "phase", phase, "value", o.strength())),
            Ui.text(ctx.text("player-panel-status-lore", "date", o.date())).id("status-date")
                .style(Ui.TextStyle.MUTED));
        // Warmth is shown only while cold is on; protection is multiplied by 25 as in the chest.
        if (o.coldOn()) {
            status.child(link(ctx, menu, WinterPlayerMenu.Link.WARMTH, ctx.text("warmth-overview",
                "cold", o.cold(), "seconds", o.warmth(), "protection", o.protection() * 25)));
        }
        // Snowfall asks for the opposite of the shown state; the refresh shows the new state.
        if (o.snowfall() != null) {
            boolean on = o.snowfall();
            status.child(Ui.button("snowfall")
                .label(ctx.text(on ? "player-panel-snowfall-on" : "player-panel-snowfall-off"))
                .tooltip(ctx.text("player-panel-snowfall-text"))
                .icon(Ui.item(on ? Material.LIME_DYE : Material.GRAY_DYE))
                .onClick(a -> refreshed(a, actions.snowfall(a.player(), !on))));
        }
        // Build mode: the label and tooltip follow the chest tile, the click asks for the opposite.
        if (o.build() != null) {
            Build b = o.build();
            String tooltip = b.on() ? ctx.text("player-panel-build-on-text", "radius", b.radius())
                : b.minutesLeft() > 0 ? ctx.text("player-panel-build-after-text", "minutes", b.minutesLeft())
                : ctx.text("player-panel-build-off-text", "radius", b.radius());
            status.child(Ui.button("build")
                .label(ctx.text(b.on() ? "player-panel-build-on" : "player-panel-build-off", "radius", b.radius()))
                .tooltip(tooltip)
                .icon(Ui.item(b.on() ? Material.BRICKS : b.minutesLeft() > 0 ? Material.LIME_DYE : Material.GRAY_DYE))
                .onClick(a -> refreshed(a, actions.build(a.player(), !b.on()))));
        }
        Panel panel = Panel.page(ctx.text("player-panel-title"))
            .subtitle(ctx.text("player-panel-subtitle"))
            .icon(Ui.item(Material.SNOWBALL)).size(Panel.Size.LARGE)
            .children(status);
        // Missions: the button to the chat listing, one bar per mission and the paused note.
        if (o.missions() != null) {
            Ui.Box missions = Ui.col().gap(6).children(link(ctx, menu, WinterPlayerMenu.Link.MISSIONS, null));
            for (Mission m : o.missions()) {
                missions.child(Ui.progress(m.progress(), m.goal()).id("mission-" + m.id())
                    .label(ctx.text("missions-row", "mission", m.id(), "objective", m.objective(),
                        "progress", m.progress(), "goal", m.goal())));
            }
            if (o.missionsPaused()) missions.child(Ui.text(ctx.text("missions-paused")).id("missions-paused")
                .style(Ui.TextStyle.WARN));
            panel.child(missions);
        }
        // The remaining links appear while the menu reports them available; storm carries the
        // outlook as its tooltip.
        Ui.Box links = Ui.row().wrap();
        for (WinterPlayerMenu.Link link : WinterPlayerMenu.Link.values()) {
            if (link == WinterPlayerMenu.Link.WARMTH || link == WinterPlayerMenu.Link.MISSIONS) continue;
            if (!menu.available(player, link)) continue;
            links.child(link(ctx, menu, link, link == WinterPlayerMenu.Link.STORM ? menu.outlook(player) : null));
        }
        panel.child(links);
        // Gifts: the panel closes before claiming, as the chest does, so the claim's messages show.
        if (o.claim()) {
            panel.footer(Ui.button("claim")
                .label(ctx.text("player-panel-claim", "pending", o.pending()))
                .tooltip(ctx.text("player-panel-claim-text"))
                .icon(Ui.item(o.pending() > 0 ? Material.CHEST_MINECART : Material.MINECART))
                .onClick(a -> {
                    a.closeAndThen(actions::claim);
                    return Result.ok();
                }));
        }
        // Duel: with Core's picker the target is picked there, otherwise the name is typed in a form.
        if (o.duel()) {
            if (o.picker()) {
                panel.footer(Ui.button("duel")
                    .label(ctx.text("player-panel-duel"))
                    .tooltip(ctx.text("player-panel-duel-text"))
                    .icon(Ui.item(Material.SNOWBALL))
                    .onClick(actions::pickDuel));
            } else {
                panel.child(Ui.form("duel", ctx.text("player-panel-duel"))
                    .children(Ui.input("name", ctx.text("player-panel-duel-name")).maxLength(16))
                    .onSubmit((a, values) -> actions.duel(a.player(),
                        values.getOrDefault("name", "").trim())));
            }
        }
        return panel;
    }

    /**
     * A button that closes the panel and follows one of the menu's links; follow checks again
     * whether the link is available.
     */
    private static Ui.Button link(PanelContext ctx, WinterPlayerMenu menu, WinterPlayerMenu.Link link,
                                  String tooltip) {
        Ui.Button button = Ui.button(link.name().toLowerCase(Locale.ROOT))
            .label(ctx.text(link.key)).icon(Ui.item(link.icon))
            .onClick(a -> {
                a.closeAndThen(p -> menu.follow(p, link));
                return Result.ok();
            });
        return tooltip == null ? button : button.tooltip(tooltip);
    }

    /** Refreshes the panel when the action succeeded; the result is the feedback either way. */
    private static Result refreshed(PanelAction action, Result result) {
        if (result.success()) action.refresh();
        return result;
    }
}
