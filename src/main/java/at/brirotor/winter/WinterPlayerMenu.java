/*
 * Builds the player's Winter menu. Registration adds a core menu entry, and opening tries the
 * installed panel opener first, falling back to a 27-slot chest. overview collects a snapshot of
 * the player's state (cold, snowfall, missions, gifts, duels, building). chestItems turns that
 * snapshot into slot items, and openChest adds Link tiles that pass available. Clicks are
 * cancelled, deferred to the next tick, and dispatched by chestAction according to raw slot.
 * Several actions reopen the chest so it shows the new state. Feature switches and permissions are
 * checked both when tiles are drawn and again when they are clicked.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiCallbacks;
import Brirotor.brirotor_core._uiMethods.menu.MenuCategory;
import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.panel.PanelAction;
import Brirotor.brirotor_core.panel.Result;

import at.brirotor.winter.fun.SnowballDuels;
import at.brirotor.winter.world.Snowfall;
import at.brirotor.winter.world.WinterCold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The player's Winter menu: the panel opener when it takes the player,
 * otherwise a chest menu built from the plugin's features.
 */
final class WinterPlayerMenu {

    /**
     * These are the fixed tile slots of the 27-slot chest, used by chestItems, chestAction and
     * Link.
     */
    static final int SLOT_STATUS = 4;
    static final int SLOT_WARMTH = 10;
    static final int SLOT_SNOWFALL = 12;
    static final int SLOT_MISSIONS = 14;
    static final int SLOT_CLAIM = 16;
    static final int SLOT_DUEL = 22;
    static final int SLOT_BUILD = 20;
    private final WinterPlugin plugin;
    private final API core;
    /**
     * The default opener always declines, so open shows the chest until panelOpener installs
     * another opener.
     */
    private Predicate<Player> panelOpener = player -> false;

    WinterPlayerMenu(WinterPlugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * Installs the opener tried before the chest; the chest opens only when it
     * declines.
     */
    void panelOpener(Predicate<Player> opener) {
        // This replaces any earlier opener. An opener returning true has handled the player
        // itself.
        this.panelOpener = opener;
    }

    /**
     * Registers the core menu entry; a core without a menu registry only logs
     * why the entry is missing.
     */
    void register() {
        try {
            // The entry is shown only while the plugin is enabled, and choosing it calls open.
            Lang lang = plugin.lang();
            core.gui().registerMenu(plugin.owner(), "winter",
                    lang.ref("player-panel-title"), Material.SNOWBALL,
                    player -> plugin.isEnabled(), this::open,
                    MenuCategory.WORLD.group(), lang.ref("player-panel-subtitle"));
            // Registers with the hub only where the core has one.
            if (CoreApi.has("menu-hub")) WinterHub.register(plugin, core, this);
        } catch (RuntimeException unavailable) {
            // A failure in either the core menu registration or the hub registration lands here.
            // It is logged at info level and the menu is left unregistered.
            plugin.getLogger().info("Core menu entry for the Winter menu unavailable: " + unavailable);
        }
    }

    /**
     * Opens the menu for one player.
     */
    void open(Player player) {
        // The chest is built only when the opener returns false.
        if (panelOpener.test(player)) return;
        openChest(player);
    }

    /**
     * Whether the core offers a player picker — {@code false} on a core too
     * old to know it.
     */
    static boolean pickerAvailable() {
        try {
            // LinkageError covers a core whose CoreApi lacks this check entirely, and that case is
            // treated as having no picker.
            return CoreApi.has("player-picker");
        } catch (LinkageError olderCore) {
            return false;
        }
    }

    /**
     * Whether a destination is shown; nothing is while the plugin is faulted.
     */
    boolean available(Player p, Link link) {
        // A faulted plugin hides every link, whatever the feature switches say.
        if (plugin.faulted()) return false;
        return switch (link) {
            // Warmth has no permission check. It needs only a running cold loop with cold enabled.
            case WARMTH -> plugin.coldLoop() != null && plugin.cold().enabled();
            case MISSIONS -> plugin.missions() != null && plugin.switches().on("community-missions.enabled")
                    && p.hasPermission("winter.missions");
            case STORM -> plugin.switches().on("storms.enabled");
            case SCORES -> plugin.switches().on("snowball-fight.enabled") && p.hasPermission("winter.snowball");
            // Surrender shows only while the player is actually in a duel, which requires duels to
            // be on and a snowball fight to exist.
            case SURRENDER -> p.hasPermission("winter.snowball") && plugin.duelsOn()
                    && plugin.snowballFight() != null && plugin.snowballFight().duels().duelOf(p.getUniqueId()).isPresent();
            case CALENDAR -> plugin.calendarSettings().enabled() && p.hasPermission("winter.calendar");
            case SLEDS -> plugin.on(WinterSwitches.Feature.SLED_RUNS)
                    && plugin.switches().on("sledding.enabled") && p.hasPermission("winter.sled");
        };
    }

    /**
     * The storm outlook for the player's current world, as plain text.
     */
    String outlook(Player player) {
        // The outlook supplies a lang key and its arguments, which are rendered in the player's
        // language.
        WinterPlugin.Outlook outlook = plugin.stormOutlook(player, player.getWorld());
        return plugin.lang().plain(player, outlook.key(), outlook.args());
    }

    /**
     * Opens one destination if it is available. Surrendering asks for
     * confirmation first.
     */
    void follow(Player p, Link link) {
        // Availability is checked again here, because the player's state may have changed since
        // the tile was drawn.
        if (!available(p, link)) return;
        switch (link) {
            case WARMTH -> plugin.commandWarmth(p);
            case MISSIONS -> plugin.commandMissions(p);
            case STORM -> plugin.commandStorm(p, null);
            case SCORES -> plugin.commandSnowball(p);
            case CALENDAR -> plugin.commandCalendar(p);
            case SURRENDER -> {
                // available has just required duelOf to be present, so orElseThrow finds the duel.
                // That duel object is kept so the answer can be matched against it.
                SnowballDuels.Duel duel = plugin.snowballFight().duels().duelOf(p.getUniqueId()).orElseThrow();
                // The confirm dialog takes a title, a message, the action for yes, reopening the
                // menu for no, and a condition that the player is still online.
                core.dialogs().confirm(plugin.owner(), p,
                        plugin.lang().plain(p, link.key), plugin.lang().plain(p, "menu-surrender-confirm"),
                        () -> {
                            // The duel may have ended or changed while the question was open.
                            if (available(p, Link.SURRENDER) && plugin.snowballFight().duels().duelOf(p.getUniqueId()).orElse(null) == duel)
                                plugin.commandSurrender(p);
                        }, () -> open(p), OfflinePlayer::isOnline);
            }
            // Sled runs open the sled command's list subcommand with no further argument.
            case SLEDS -> plugin.commandSled(p, "list", null);
        }
    }

    /**
     * Opens the hub, or runs {@code /vmenu} on cores without it.
     */
    static void hub(API core, Player player) {
        // Without the hub feature, the player runs /vmenu themselves.
        if (CoreApi.has("menu-hub")) WinterHub.open(core, player);
        else player.performCommand("vmenu");
    }

    /**
     * Reads the player's current state. A {@code null} part is not available
     * to the player.
     */
    WinterPlayerPanel.Overview overview(Player player) {
        // The fault flag is read once here for cold, missions and building. The claim and duel
        // checks below read it again.
        boolean faulted = plugin.faulted();
        WinterCold cold = plugin.coldLoop();
        boolean coldOn = !faulted && cold != null && plugin.cold().enabled();
        Snowfall snow = plugin.snowfall();
        // Snowfall is three-state: null hides the tile, true means the player has not opted out,
        // and false means they have.
        Boolean snowfallOn = snow != null && snow.settings().enabled() && player.hasPermission("winter.snowfall")
                ? !snow.optedOut(player) : null;
        var missions = plugin.missions();
        List<WinterPlayerPanel.Mission> rows = null;
        boolean paused = false;
        // A storage failure leaves the missions out instead of failing the overview.
        if (!faulted && missions != null) {
            try {
                rows = missions.rows(player);
                // Paused is set only when rows exist and missions are not active for this player.
                paused = rows != null && !missions.active(player);
            } catch (RuntimeException failure) {
                // The failure is reported and rows stays null, which hides the missions tile.
                plugin.storageFailure(failure);
                rows = null;
            }
        }
        // A faulted plugin offers neither claiming nor duels.
        boolean claim = !plugin.faulted() && player.hasPermission("winter.claim");
        // Pending gifts are counted only when the player may claim. Otherwise the count is 0.
        int pending = claim ? plugin.gifts().pending(player.getUniqueId()) : 0;
        boolean duel = !plugin.faulted() && plugin.snowballFight() != null && plugin.duelsOn()
                && player.hasPermission("winter.snowball");
        // While cold is on, the level is a rounded percent, the reserve is rounded up to whole
        // seconds, and protection is passed raw. Otherwise all three are 0. The building part is
        // null when the plugin is faulted or building is absent.
        return new WinterPlayerPanel.Overview(plugin.date(), plugin.phaseName(), plugin.strengthPercent(),
                coldOn, coldOn ? Math.round(cold.level(player.getUniqueId()) * 100.0) : 0L,
                coldOn ? (int) Math.ceil(cold.reserve(player.getUniqueId())) : 0,
                coldOn ? cold.protection(player) : 0, snowfallOn, rows, paused, pending, claim, duel, pickerAvailable(),
                !faulted && plugin.building() != null ? plugin.building().overview(player) : null);
    }

    /**
     * The panel callbacks, shared by the panel and the chest.
     */
    WinterPlayerPanel.Actions actions() {
        // A fresh set of callbacks is made on every call. The callbacks hold no state of their
        // own.
        return new WinterPlayerPanel.Actions() {
            @Override
            public Result snowfall(Player player, boolean on) {
                var snow = plugin.snowfall();
                // A missing feature or permission is returned as a localized error instead of
                // being ignored.
                if (snow == null || !snow.settings().enabled() || !player.hasPermission("winter.snowfall"))
                    return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                // Toggles only when the current state differs from the wish.
                if (snow.optedOut(player) == on) plugin.commandSnowfall(player);
                // This reports success even when nothing changed, because the state already
                // matched the wish.
                return Result.ok();
            }

            @Override
            public Result build(Player player, boolean on) {
                // The building check mirrors the one in chestAction, but set takes the wanted
                // state where the chest toggles.
                var building = plugin.building();
                if (building == null || !building.available(player))
                    return Result.error(plugin.lang().plain(player, "panel-unavailable"));
                var answer = building.set(player, on);
                // An unchanged answer when switching off means building is already off, which
                // counts as success.
                if (!answer.changed()) {
                    // Only a refused switch-on is reported as an error.
                    return on
                            ? Result.error(plugin.lang().plain(player, answer.key(), answer.placeholders()))
                            : Result.ok();
                }
                // A real change is announced to the player through the answer's own key and
                // placeholders.
                plugin.lang().send(player, answer.key(), answer.placeholders());
                return Result.ok();
            }

            @Override
            public void claim(Player player) {
                // Claiming has no permission check here. The chest checks winter.claim before it
                // calls this.
                plugin.claim(player);
            }

            @Override
            public Result pickDuel(PanelAction action) {
                // Picking needs both picker support in the core and a snowball fight.
                if (!pickerAvailable() || plugin.snowballFight() == null)
                    return Result.error(plugin.lang().plain(action.player(), "panel-unavailable"));
                return WinterPicks.duel(core, plugin, plugin.snowballFight(), action);
            }

            @Override
            public Result duel(Player player, String raw) {
                // An empty name is a no-op success. The prompt path turns a null answer into an
                // empty string that ends up here.
                if (raw.isEmpty()) return Result.ok();
                // The raw name is passed unchanged to the duel command.
                plugin.commandDuel(player, raw);
                return Result.ok();
            }
        };
    }

    /**
     * Opens the chest menu, picking duel opponents with the player picker where
     * the core offers one.
     */
    void openChest(Player player) {
        // With a picker, the duel slot opens WinterPicks.duelToChest, which is given
        // this::openChest to return to the chest. Without one, the null makes the duel slot fall
        // back to the name prompt.
        openChest(player, pickerAvailable() && plugin.snowballFight() != null
                ? p -> WinterPicks.duelToChest(core, plugin, plugin.snowballFight(), p, this::openChest)
                : null);
    }

    /**
     * @param pickDuel how the duel slot picks an opponent; {@code null} falls
     *                 back to the library prompt
     */
    void openChest(Player player, Consumer<Player> pickDuel) {
        var lang = plugin.lang();
        WinterPlayerPanel.Overview o;
        try {
            // If reading the state fails, the failure is reported, the player gets the faulted
            // message, and no inventory opens.
            o = overview(player);
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
            lang.send(player, "faulted");
            return;
        }
        // Held in an array so the click callback can compare against the created inventory.
        final Inventory[] holder = new Inventory[1];
        // The inventory has 27 slots (three rows), is tied to the player's UUID, and is titled
        // from player-panel-title.
        holder[0] = core.gui().createInventory(plugin.owner(), null, player.getUniqueId(), 27,
                lang.text(player, "player-panel-title"), new GuiCallbacks() {
                    @Override
                    public void click(InventoryClickEvent event) {
                        // Every click is cancelled so no item can be taken from or put into the
                        // menu.
                        event.setCancelled(true);
                        // Clicks in the player's own inventory below the menu are ignored.
                        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
                        // The raw slot is read now, because the event must not be used after this
                        // tick.
                        int slot = event.getRawSlot();
                        // Acts on the next tick, and only while this inventory is still open.
                        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                            // The player may have logged out, closed the menu or opened another
                            // one by the next tick, and any of these drops the click.
                            if (!player.isOnline() || !holder[0].equals(player.getOpenInventory().getTopInventory()))
                                return;
                            chestAction(player, slot, pickDuel);
                        });
                    }
                });
        // State tiles are placed first, and the Link tiles fill their own distinct slots
        // afterwards.
        for (var e : chestItems(player, o).entrySet()) holder[0].setItem(e.getKey(), e.getValue());

        // Only available links are drawn, so a destination the player cannot use is left as an
        // empty slot.
        for (var link : Link.values()) {
            // Warmth and missions have their own tiles in these slots.
            if (link == Link.WARMTH || link == Link.MISSIONS) continue;
            if (!available(player, link)) continue;
            ItemStack item = lang.name(new ItemStack(link.icon), player, link.key);
            // The storm link carries the current outlook as lore.
            if (link == Link.STORM) {
                var outlook = plugin.stormOutlook(player, player.getWorld());
                item = lang.lore(item, player, outlook.key(), outlook.args());
            }
            holder[0].setItem(link.slot, item);
        }

        // The hub and close tiles are always present, at 18 and 26.
        holder[0].setItem(18, lang.name(new ItemStack(Material.COMPASS), player, "menu-hub"));
        holder[0].setItem(26, lang.name(new ItemStack(Material.BARRIER), player, "menu-close"));
        // Opening the new inventory replaces any chest the player had open, which is how reopening
        // refreshes the view.
        player.openInventory(holder[0]);
    }

    /**
     * Executes one chest slot; link slots open their destination.
     */
    void chestAction(Player player, int slot, Consumer<Player> pickDuel) {
        // Only the claim and duel branches use these callbacks.
        var actions = actions();
        switch (slot) {
            // This toggles snowfall, then rebuilds the chest so the dye colour shows the new
            // state.
            case SLOT_SNOWFALL -> { // snowfall
                var snow = plugin.snowfall();
                if (snow == null || !snow.settings().enabled() || !player.hasPermission("winter.snowfall")) return;
                plugin.commandSnowfall(player);
                openChest(player, pickDuel);
            }
            case SLOT_CLAIM -> {
                // The menu closes before claiming, so any follow-up from claiming is not hidden
                // behind it.
                if (!player.hasPermission("winter.claim")) return;
                player.closeInventory();
                actions.claim(player);
            }
            case SLOT_BUILD -> {
                var building = plugin.building();
                if (building == null || !building.available(player)) return;
                // toggle flips the current state, unlike the panel's set. Its message is always
                // sent, and then the chest is rebuilt.
                var answer = building.toggle(player);
                plugin.lang().send(player, answer.key(), answer.placeholders());
                openChest(player, pickDuel);
            }
            // The hub tile carries no checks of its own.
            case 18 -> hub(core, player);
            case SLOT_DUEL -> {
                // These are the same gates overview uses for the duel tile, checked again at click
                // time.
                if (plugin.snowballFight() == null || !plugin.duelsOn()
                        || !player.hasPermission("winter.snowball")) return;
                player.closeInventory();
                // The picker takes over from here, and the prompt is skipped.
                if (pickDuel != null) {
                    pickDuel.accept(player);
                    return;
                }
                // Without a picker the opponent is asked by name; the answer runs on the next tick.
                core.dialogs().prompt(plugin.owner(), player,
                        plugin.lang().ref("player-panel-duel"),
                        plugin.lang().ref("player-panel-duel-name"), "",
                        name -> Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                            // The prompt answer arrives later, so the player may have left by
                            // then.
                            if (!player.isOnline()) return;
                            actions.duel(player, name == null ? "" : name.trim());
                        }), () -> {
                        }, OfflinePlayer::isOnline);
            }
            // The close tile simply closes the inventory.
            case 26 -> player.closeInventory();
            default -> {
                // Slots 11, 13, 15, 17 and 21 reach their links here. Slots 10 and 14 match WARMTH
                // and MISSIONS, so clicking the state tiles opens those destinations. An unmatched
                // slot does nothing.
                for (var link : Link.values()) if (link.slot == slot) follow(player, link);
            }
        }
    }

    /**
     * The chest's items by slot.
     */
    Map<Integer, ItemStack> chestItems(Player player, WinterPlayerPanel.Overview o) {
        var lang = plugin.lang();
        // Entries are keyed by slot, so their order does not matter.
        Map<Integer, ItemStack> out = new HashMap<>();
        // The phase name is localized through panel-phase- plus its lower-case form, so a phase
        // Early looks up panel-phase-early. The strength is shown beside it.
        ItemStack status = lang.name(new ItemStack(Material.SNOW_BLOCK), player, "player-panel-status",
                "phase", lang.plain(player, "panel-phase-" + o.phase().toLowerCase(Locale.ROOT)), "value", o.strength());
        out.put(SLOT_STATUS, lang.lore(status, player, "player-panel-status-lore", "date", o.date()));
        // Protection is multiplied by 25 here, matching the cold_protection placeholder.
        if (o.coldOn()) out.put(SLOT_WARMTH,
                lang.name(new ItemStack(Material.CAMPFIRE), player, "warmth-overview",
                        "cold", o.cold(), "seconds", o.warmth(), "protection", o.protection() * 25));
        // The tile shows lime dye while snowfall is on and gray dye after the player has opted
        // out.
        if (o.snowfall() != null) out.put(SLOT_SNOWFALL, lang.lore(lang.name(new ItemStack(o.snowfall() ? Material.LIME_DYE : Material.GRAY_DYE),
                player, o.snowfall() ? "player-panel-snowfall-on" : "player-panel-snowfall-off"),
                player, "player-panel-snowfall-text"));

        if (o.missions() != null) {
            ItemStack book = lang.name(new ItemStack(Material.BOOK), player, "player-panel-missions");
            List<Component> lore = new ArrayList<>();
            // Each mission becomes one lore line, restyled by plain so the lore stays gray and
            // upright.
            for (var m : o.missions()) lore.add(plain(lang.component(player, "missions-row",
                    "mission", m.id(), "objective", m.objective(), "progress", m.progress(), "goal", m.goal())));
            if (o.missionsPaused()) lore.add(plain(lang.component(player, "missions-paused")));
            // The lore is set through the core's platform layer because it is a list of
            // components.
            core.compat().platform().lore(book, lore);
            out.put(SLOT_MISSIONS, book);
        }
        // A chest minecart shows when gifts are pending, and an empty minecart otherwise.
        if (o.claim()) out.put(SLOT_CLAIM,
                lang.lore(lang.name(new ItemStack(o.pending() > 0 ? Material.CHEST_MINECART : Material.MINECART), player,
                        "player-panel-claim", "pending", o.pending()), player, "player-panel-claim-text"));

        if (o.build() != null) {
            var b = o.build();
            // The lore tells whether building is on, waiting for its minutes, or off.
            ItemStack item = lang.name(new ItemStack(b.on() ? Material.BRICKS
                    : b.minutesLeft() > 0 ? Material.LIME_DYE : Material.GRAY_DYE), player,
                    b.on() ? "player-panel-build-on" : "player-panel-build-off",
                    "radius", b.radius());
            out.put(SLOT_BUILD, b.on()
                    ? lang.lore(item, player, "player-panel-build-on-text", "radius", b.radius())
                    : b.minutesLeft() > 0
                            ? lang.lore(item, player, "player-panel-build-after-text", "minutes", b.minutesLeft())
                            : lang.lore(item, player, "player-panel-build-off-text", "radius", b.radius()));
        }
        // The duel tile appears only when overview allowed duels.
        if (o.duel()) out.put(SLOT_DUEL,
                lang.lore(lang.name(new ItemStack(Material.SNOWBALL), player, "player-panel-duel"), player, "player-panel-duel-text"));
        return out;
    }

    /** Makes a lore line gray and non-italic unless it sets its own style. */
    private static Component plain(Component line) {
        // Only unset properties are filled in, so a lang line that sets its own colour or italics
        // keeps them.
        return line
                .colorIfAbsent(NamedTextColor.GRAY)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /**
     * The menu destinations, each with its chest slot, icon and lang key.
     */
    enum Link {
        /**
         * WARMTH and MISSIONS share slots 10 and 14 with the state tiles. openChest does not draw
         * them, but clicks on those slots still reach them.
         */
        WARMTH(SLOT_WARMTH, Material.CAMPFIRE, "menu-warmth"),
        MISSIONS(SLOT_MISSIONS, Material.BOOK, "player-panel-missions"),
        STORM(11, Material.PACKED_ICE, "menu-storm"),
        SCORES(13, Material.SNOWBALL, "menu-scores"),
        SURRENDER(15, Material.WHITE_BANNER, "menu-surrender"),
        CALENDAR(17, Material.CHEST, "calendar-menu"),
        SLEDS(21, Material.OAK_BOAT, "menu-sled-runs");

        final int slot;
        final Material icon;
        final String key;

        Link(int slot, Material icon, String key) {
            this.slot = slot;
            this.icon = icon;
            this.key = key;
        }
    }
}
