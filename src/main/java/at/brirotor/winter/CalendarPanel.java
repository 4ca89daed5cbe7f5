/*
 * Builds the advent calendar page for one player. render gathers today's date, the opened doors,
 * the rewards and the pending gifts into an Overview of 24 Rows. The static panel method then
 * turns that snapshot into three tabs of eight doors, each with a detail column, plus a progress
 * bar and footer buttons. Every click goes through the Actions callbacks and refreshes the page
 * only on success, and a refresh calls render again. The per-player selection map is the only
 * state kept between renders; the select callback writes it and the next Overview reads it back.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.compat.PlatformCompatInterface;
import Brirotor.brirotor_core.panel.Panel;
import Brirotor.brirotor_core.panel.PanelAction;
import Brirotor.brirotor_core.panel.PanelContext;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.panel.Ui;

import at.brirotor.winter.season.AdventCalendar;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * State-aware advent calendar panel with door details, an optional preview note and pending gift collection.
 */
final class CalendarPanel {
    static final String NAME = "advent-calendar";

    private final WinterPlugin plugin;
    private final PlatformCompatInterface platform;
    private final CalendarMenu menu;
    private final Actions actions;
    /**
     * Day key that each player last picked in a door list, keyed by UUID; an entry stays until
     * forget removes it.
     */
    private final Map<UUID, String> selected = new HashMap<>();

    CalendarPanel(WinterPlugin plugin, PlatformCompatInterface platform, CalendarMenu menu,
                  Actions actions) {
        this.plugin = plugin;
        this.platform = platform;
        this.menu = menu;
        this.actions = actions;
    }

    /**
     * Dropping the entry makes the next render fall back to the first ready door.
     */
    void forget(UUID player) {
        selected.remove(player);
    }

    Panel render(PanelContext ctx) {
        Player player = ctx.player();
        LocalDate date = menu.today(player);
        Set<Integer> opened = menu.opened(player, date.getYear());
        AdventCalendar.Settings settings = plugin.calendarSettings();
        // Doors are always days 1 to 24. Each row's state comes from the date, whether that day is
        // in the opened set, and the catch-up setting.
        List<Row> rows = IntStream.rangeClosed(1, AdventCalendar.DOORS).mapToObj(day -> {
            AdventCalendar.Reward reward = AdventCalendar.rewardFor(day, settings.rewards());
            return new Row(day, AdventCalendar.state(day, date, opened.contains(day),
                settings.catchUp()), reward.material(), reward.amount(),
                platform.translationKey(reward.material()));
        }).toList();
        // Pending gifts read as 0 while the plugin is faulted, so the gift store is not queried
        // then; the preview flag is always false from this path.
        Overview overview = new Overview(date, rows, opened.size(),
            AdventCalendar.waiting(date, opened, settings.catchUp()),
            plugin.faulted() ? 0 : plugin.gifts().pending(player.getUniqueId()), false,
            selected.get(player.getUniqueId()));
        return panel(ctx, overview, actions, (p, key) -> selected.put(p.getUniqueId(), key));
    }

    static Panel panel(PanelContext ctx, Overview o, Actions actions,
                       BiConsumer<Player, String> select) {
        // The chosen door is the stored selection if it names an existing row, otherwise the first
        // READY door, otherwise "1". A stale or null selection therefore falls back without error.
        String chosen = o.rows().stream().filter(r -> r.key().equals(o.selected()))
            .map(Row::key).findFirst().orElseGet(() -> o.rows().stream()
                .filter(r -> r.state() == AdventCalendar.Door.READY)
                .map(Row::key).findFirst().orElse("1"));
        Ui.Tabs tabs = Ui.tabs("doors");
        // Three tabs of eight days: page 0 covers days 1 to 8, page 1 covers 9 to 16, and page 2
        // covers 17 to 24.
        for (int page = 0; page < 3; page++) {
            int first = page * 8 + 1;
            int last = first + 7;
            List<Row> rows = o.rows().stream()
                .filter(r -> r.day() >= first && r.day() <= last).toList();
            // A tab's detail shows the chosen door when it lies on that page, otherwise the tab's
            // first day, so every tab has a detail view.
            Row row = rows.stream().filter(r -> r.key().equals(chosen)).findFirst()
                .orElse(rows.getFirst());
            Ui.ListView list = Ui.list("days-" + page).selected(row.key()).grow(2)
                .onSelect((a, key) -> {
                    // The actions check runs before the key test, so a refused player gets the
                    // check's own result back unchanged.
                    Result allowed = actions.check(a.player());
                    if (!allowed.success()) return allowed;
                    // Only keys from this tab's rows are accepted; a key from another page gets
                    // the unavailable message and nothing is stored.
                    if (rows.stream().noneMatch(r -> r.key().equals(key))) {
                        return Result.error(ctx.text("panel-unavailable"));
                    }
                    select.accept(a.player(), key);
                    a.refresh();
                    return Result.ok();
                });
            for (Row item : rows) {
                list.item(Ui.listItem(item.key(), ctx.text(item.textKey(), "day", item.day()))
                    .icon(Ui.item(item.icon())));
            }
            Ui.Box detail = Ui.col().grow(3).gap(6).children(
                Ui.heading(ctx.text(row.textKey(), "day", row.day())).level(2),
                Ui.badge(ctx.text("panel-door-" + row.state().name().toLowerCase(Locale.ROOT))),
                Ui.text(description(ctx, o, row)));
            // The reward item and its count are shown only for opened doors.
            if (row.state() == AdventCalendar.Door.OPENED) {
                detail.child(Ui.item(row.reward()).count(row.amount()).size(32));
            }
            // The button stays disabled unless the door is READY. Its handler uses the day
            // captured at render time and refreshes only when opening succeeded.
            detail.child(Ui.button("open-" + row.day())
                .label(ctx.text("calendar-open-button")).icon(Ui.item(Material.CHEST))
                .primary().disabled(row.state() != AdventCalendar.Door.READY)
                .onClick(a -> {
                    Result result = actions.openDoor(a.player(), row.day());
                    if (result.success()) a.refresh();
                    return result;
                }));
            tabs.tab("days-" + first,
                ctx.text("panel-days", "first", first, "last", last),
                Ui.row().children(list, detail));
            // The tab holding the chosen door becomes the selected tab; with the fallback "1" that
            // is the days-1 tab.
            if (rows.stream().anyMatch(r -> r.key().equals(chosen))) tabs.select("days-" + first);
        }
        // Progress is opened doors over 24.0, so 6 opened doors fill a quarter of the bar.
        Panel panel = Panel.page(ctx.text("calendar-title", "year", o.date().getYear()))
            .subtitle(ctx.text("calendar-info", "date", o.date()))
            .icon(Ui.item(Material.CHEST)).size(Panel.Size.LARGE).children(
                Ui.progress(o.opened(), AdventCalendar.DOORS).id("calendar-progress").label(
                    ctx.text("calendar-info-lore", "opened", o.opened(), "doors", AdventCalendar.DOORS,
                        "waiting", o.waiting())),
                tabs)
            .footer(Ui.button("gifts").label(ctx.text("calendar-gifts",
                    "pending", o.pending())).tooltip(ctx.text("calendar-gifts-lore"))
                .icon(Ui.item(Material.CHEST_MINECART))
                .onClick(a -> collect(a, actions)));
        // Open-all appears only when at least two doors are waiting; with a single waiting door
        // the per-door button covers it.
        if (o.waiting() > 1) {
            panel.footer(Ui.button("open-all").label(ctx.text("calendar-all"))
                .onClick(a -> {
                    Result result = actions.openAll(a.player());
                    if (result.success()) a.refresh();
                    return result;
                }));
        }
        if (o.preview()) {
            panel.child(Ui.text(ctx.text("calendar-test-note", "date", o.date())).id("preview-note")
                .style(Ui.TextStyle.WARN));
        }
        return panel;
    }

    /**
     * A LOCKED door shows its December day in the overview's year. OPENED builds a component that
     * embeds the reward as a translatable name, while the other states return plain text, hence
     * the Object return type.
     */
    private static Object description(PanelContext ctx, Overview o, Row row) {
        return switch (row.state()) {
            case LOCKED -> ctx.text("calendar-door-locked-lore", "date",
                LocalDate.of(o.date().getYear(), 12, row.day()));
            case READY -> ctx.text("calendar-door-ready-lore");
            case OPENED -> ctx.component("calendar-door-opened-lore", "amount", row.amount(),
                "item", Component.translatable(row.rewardTranslationKey()));
            case MISSED -> ctx.text("calendar-door-missed-lore");
        };
    }

    /**
     * Shared by the footer button. The page refreshes only on success, and the result is always
     * returned as feedback.
     */
    static Result collect(PanelAction action, Actions actions) {
        Result feedback = actions.gifts(action.player());
        if (feedback.success()) action.refresh();
        return feedback;
    }

    /**
     * Immutable snapshot handed to panel. opened counts opened doors, waiting is the calendar's
     * count of openable doors, pending counts uncollected gifts, and selected may be null.
     */
    record Overview(LocalDate date, List<Row> rows, int opened, int waiting, int pending,
                    boolean preview, String selected) {}

    record Row(int day, AdventCalendar.Door state, Material reward, int amount,
               String rewardTranslationKey) {
        /**
         * The day number as text, used as the list item id and as the stored selection value.
         */
        String key() { return Integer.toString(day); }

        String textKey() { return "calendar-door-" + state.name().toLowerCase(Locale.ROOT); }

        /**
         * Each state has a fixed icon, except opened doors, which show their reward material.
         */
        Material icon() {
            return switch (state) {
                case LOCKED -> Material.IRON_DOOR;
                case READY -> Material.CHEST;
                case OPENED -> reward;
                case MISSED -> Material.GRAY_STAINED_GLASS_PANE;
            };
        }
    }

    /**
     * Callbacks supplied by the owner; the success flag of each Result decides whether the panel
     * refreshes.
     */
    interface Actions {
        Result check(Player player);
        Result openDoor(Player player, int day);
        Result openAll(Player player);
        Result gifts(Player player);
    }
}
