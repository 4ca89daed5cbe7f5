/*
 * Builds Winter's admin chest menu, the dialogs behind its sliders and date prompt, and the code
 * that writes chosen speed and snowfall values to the config. Opening needs the admin permission;
 * an installed panel opener may take over, otherwise a 27-slot chest is filled with items whose
 * slots key a map of actions. Clicks are cancelled and their action deferred a tick, and dialogs
 * and actions reopen the menu through open so it shows current values. Speed and snowfall changes
 * save the config and reload the plugin as the console.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiCallbacks;
import Brirotor.brirotor_core.compat.dialog.DialogBody;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogInput;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.world.Snowfall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The admin menu for Winter. Shows the current season status in a clock item,
 * date tools, thaw, settings, the player-lamp toggle and the speed and
 * snowfall sliders. Settings and lamp actions close the menu first.
 */
final class WinterAdminMenu {
    /**
     * Checked in open, again in openChest, before every deferred click action and by each dialog's
     * validity test.
     */
    static final String PERMISSION = "winter.admin";

    private final WinterPlugin plugin;
    private final API core;

    WinterAdminMenu(WinterPlugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * Tried first when a player opens the admin menu; returns {@code true}
     * when it opened another view. Without one, admins get the chest.
     */
    private Predicate<Player> panelOpener = player -> false;
    static final int MIN_SPEED = 4;
    static final int MAX_SPEED = 512;

    /**
     * Replaces the opener tried in open; a predicate that always returns false leaves the chest as
     * the only view.
     */
    void panelOpener(Predicate<Player> opener) {
        panelOpener = opener;
    }

    void open(Player player) {
        if (!player.hasPermission(PERMISSION)) {
            plugin.lang().send(player, "denied");
            return;
        }
        // A true result means another view has opened, so the chest is skipped.
        if (panelOpener.test(player)) {
            return;
        }
        openChest(player);
    }

    /**
     * The chest implementation. Clicks run on the next tick, only while the
     * player still has this menu open and the permission.
     */
    void openChest(Player player) {
        // openChest can be reached without going through open, so the permission is checked here
        // as well.
        if (!player.hasPermission(PERMISSION)) {
            plugin.lang().send(player, "denied");
            return;
        }
        // Maps top-inventory raw slots to actions; it is filled after the inventory is created,
        // and clicks only arrive once the player opens it at the end of this method.
        Map<Integer, Consumer<Player>> actions = new HashMap<>();
        // A one-element array lets the callback, created before createInventory returns, compare
        // against the finished inventory later.
        Inventory[] holder = new Inventory[1];
        holder[0] = core.gui().createInventory(plugin.owner(), null, player.getUniqueId(), 27,
            plugin.lang().text(player, "admin-title"), new GuiCallbacks() {
                @Override
                public void click(InventoryClickEvent event) {
                    // Every click is cancelled so no item can be moved; clicks in the player's own
                    // inventory have raw slots of 27 and above and find no action.
                    event.setCancelled(true);
                    Consumer<Player> action = actions.get(event.getRawSlot());
                    if (action != null) {
                        // The action runs a tick later, and only if the player is online, still
                        // has the permission, WinterPanels.adminMenuOn still holds and this exact
                        // inventory is still on top, so a click queued before a close or menu
                        // switch does nothing.
                        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                            if (player.isOnline()
                                    && player.hasPermission(PERMISSION)
                                    && WinterPanels.adminMenuOn(plugin)
                                    && holder[0].equals(player.getOpenInventory().getTopInventory())) {
                                action.accept(player);
                            }
                        });
                    }
                }
            });
        Inventory inv = holder[0];
        Lang lang = plugin.lang();
        // Slot 4 puts the date in the name and the phase, mode and strength in the lore, read once
        // when the chest is built.
        inv.setItem(4, lang.lore(lang.name(new ItemStack(Material.CLOCK), player, "admin-status",
            "date", plugin.date()), player, "admin-status-lore",
            "phase", plugin.phaseName(), "mode", plugin.modeName(), "strength", plugin.strengthPercent()));
        // the date buttons show only with the date tools; the auto-season
        // button also stays while a temporary override is active
        String dateTools = WinterSwitches.Feature.DATE_TOOLS.path();
        if (plugin.hasOverride() || plugin.on(WinterSwitches.Feature.DATE_TOOLS)) {
            button(player, inv, actions, 10, Material.COMPASS, "admin-auto", p -> { plugin.commandResume(p); open(p); });
        }
        if (plugin.on(WinterSwitches.Feature.DATE_TOOLS)) {
            button(player, inv, actions, 11, Material.SNOW_BLOCK, "admin-winter", p -> {
                if (!plugin.needs(p, dateTools)) {
                    // Sets the date to the calendar's next peak after the current plugin date,
                    // then reopens so the status clock shows it.
                    plugin.commandSetDate(p, plugin.settings().calendar().nextPeak(plugin.date()).toString());
                }
                open(p);
            });
            button(player, inv, actions, 12, Material.WRITABLE_BOOK, "admin-date", p -> {
                if (!plugin.needs(p, dateTools)) {
                    askDate(p);
                }
            });
        }
        button(player, inv, actions, 13, Material.LAVA_BUCKET, "admin-thaw", plugin::commandThaw);
        if (plugin.on(WinterSwitches.Feature.DATE_TOOLS) && plugin.clock().enabled()) {
            button(player, inv, actions, 14, Material.OAK_SAPLING, "admin-next",
                p -> { plugin.nextSeason(p); open(p); });
        }
        // Closes the chest first, then opens the core config screen for this plugin by its name.
        button(player, inv, actions, 15, Material.COMPARATOR, "admin-settings",
            p -> { p.closeInventory(); core.settings().config().open(p, plugin.getName()); });
        inv.setItem(22, lang.lore(lang.name(new ItemStack(Material.POWDER_SNOW_BUCKET), player, "admin-speed"),
            player, "admin-speed-lore", "value", plugin.settings().changes()));
        // Slot 22 has no lore key of its own; its lore shows the current changes-per-cycle value.
        actions.put(22, this::askSpeed);
        // The toggle runs only when plugin.needs reports false for lamps.enabled; the chest is
        // closed either way.
        button(player, inv, actions, 16, Material.YELLOW_STAINED_GLASS, "admin-lamp",
            p -> { p.closeInventory(); if (!plugin.needs(p, "lamps.enabled")) plugin.lamps().toggle(p); });
        inv.setItem(23, lang.name(new ItemStack(Material.SNOWBALL), player, "admin-snowfall-label"));
        actions.put(23, this::askSnowfall);
        // season spots only with the spots feature
        if (plugin.on(WinterSwitches.Feature.SPOTS)) {
            inv.setItem(24, lang.name(new ItemStack(Material.MAP), player, "menu-season-spots"));
            actions.put(24, p -> plugin.lists().spots(p, 0));
        }
        // world-season and blizzard-zone menus, when available
        if (plugin.seasonMenus() != null) {
            inv.setItem(19, lang.name(new ItemStack(Material.FILLED_MAP), player, "menu-world-seasons"));
            actions.put(19, p -> plugin.seasonMenus().worlds(p));
            if (plugin.on(WinterSwitches.Feature.BLIZZARD_ZONES)) {
                inv.setItem(20, lang.name(new ItemStack(Material.POWDER_SNOW_BUCKET), player, "menu-blizzard-zones"));
                actions.put(20, p -> plugin.seasonMenus().zones(p, 0));
            }
        }
        inv.setItem(18, lang.name(new ItemStack(Material.COMPASS), player, "menu-hub"));
        actions.put(18, p -> WinterPlayerMenu.hub(core, p));
        inv.setItem(26, lang.name(new ItemStack(Material.BARRIER), player, "menu-close"));
        actions.put(26, HumanEntity::closeInventory);
        player.openInventory(inv);
    }

    /**
     * Names the item with the given key, takes its lore from the key plus -lore, and binds the
     * action to the same slot, so a later call for that slot replaces both.
     */
    private void button(Player player, Inventory inv, Map<Integer, Consumer<Player>> actions,
                        int slot, Material icon, String name, Consumer<Player> action) {
        Lang lang = plugin.lang();
        inv.setItem(slot, lang.lore(lang.name(new ItemStack(icon), player, name), player, name + "-lore"));
        actions.put(slot, action);
    }

    /**
     * Rounds a raw slider value and clamps it to 4..512, paired with six
     * times that value clamped to 24..8192.
     */
    static int[] speedSettings(float value) {
        // Rounds first, then clamps. For example, 130.4 becomes 130 and gives 780, 2.0 becomes 4
        // and gives 24, and 600.0 becomes 512 and gives 3072. Since speed is already within
        // 4..512, six times it always falls inside 24..8192.
        int speed = Math.clamp(Math.round(value), MIN_SPEED, MAX_SPEED);
        return new int[]{speed, Math.clamp(speed * 6, 24, 8192)};
    }

    private void askSpeed(Player player) {
        // The chest closes before the dialog opens; applying reopens the menu through open, and
        // the dialog's back action does the same.
        player.closeInventory();
        Lang lang = plugin.lang();
        // Steps of 4 match the 4..512 clamp in speedSettings; the slider starts at the current
        // changes setting, clamped into that range.
        DialogInput input = DialogInput.numberRange("speed", lang.component(player, "admin-speed-label"), MIN_SPEED, MAX_SPEED)
            .step(4f).initial((float) Math.clamp(plugin.settings().changes(), MIN_SPEED, MAX_SPEED)).width(300).build();
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "admin-speed"),
            List.of(DialogBody.plainMessage(lang.component(player, "admin-speed-text"), 300)),
            List.of(input),
            List.of(new DialogButton(lang.component(player, "admin-speed-apply"), (p, response) -> {
                Float value = response.getFloat("speed");
                // A missing value or a lost permission ends the dialog without applying or
                // reopening.
                if (value == null || !p.hasPermission(PERMISSION)) return;
                applySpeed(p, value);
                open(p);
            })),
            p -> p.isOnline() && p.hasPermission(PERMISSION),
            () -> open(player),
            lang.text(player, "admin-back"),
            1));
    }

    private void askSnowfall(Player player) {
        Lang lang = plugin.lang();
        // The slider runs from 0 to 400 in steps of 1 and starts at the plugin's current snowfall
        // slider value.
        DialogInput input = DialogInput.numberRange("snowfall", lang.component(player, "admin-snowfall-label"), 0f, 400f)
            .step(1f).initial((float) plugin.snowfallSlider()).build();
        core.dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "admin-snowfall"), List.of(), List.of(input),
            List.of(new DialogButton(lang.component(player, "admin-speed-apply"), (p, values) -> {
                Float amount = values.getFloat("snowfall");
                // A missing value skips applying but still reopens the menu.
                if (amount != null) {
                    applySnowfall(p, amount);
                }
                open(p);
            })),
            p -> p.isOnline() && p.hasPermission(PERMISSION), () -> open(player),
            lang.text(player, "admin-back"), 1));
    }

    void applySpeed(Player player, float value) {
        // Nothing is written while the plugin is disabled or faulted, the player is offline or
        // lacks the permission, or the value is NaN or infinite.
        if (!plugin.isEnabled() || plugin.faulted() || !player.isOnline()
                || !player.hasPermission(PERMISSION) || !Float.isFinite(value)) return;
        int[] s = speedSettings(value);
        // Stores the rounded, clamped speed as the changes and six times it as the columns per
        // cycle, saves, then reloads as the console so the values take effect; a faulted state
        // after the reload suppresses the confirmation.
        plugin.getConfig().set("performance.changes-per-cycle", s[0]);
        plugin.getConfig().set("performance.columns-per-cycle", s[1]);
        plugin.saveConfig();
        plugin.commandReload(Bukkit.getConsoleSender());
        if (plugin.faulted()) return;
        plugin.lang().send(player, "admin-speed-set", "value", s[0]);
    }

    void applySnowfall(Player player, float value) {
        if (!plugin.isEnabled() || plugin.faulted() || !player.isOnline()
                || !player.hasPermission(PERMISSION) || !Float.isFinite(value)) return;
        int amount = Snowfall.sliderAmount(value);
        // in hub mode snowfall cannot be turned off and its enabled flag is left alone
        boolean hub = plugin.on(WinterSwitches.Feature.HUB_MODE);
        // Hub mode refuses an amount of 0 with a message before anything is written.
        if (amount == 0 && hub) {
            plugin.lang().send(player, "hub-snowfall-required");
            return;
        }
        // Outside hub mode, an amount of 0 writes enabled false and keeps the stored amount, so
        // that amount returns when snowfall is switched on again; any positive amount enables
        // snowfall and replaces the amount.
        if (!hub) plugin.getConfig().set("snowfall.enabled", amount > 0);
        if (amount > 0) {
            plugin.getConfig().set("snowfall.amount", amount);
        }
        plugin.saveConfig();
        plugin.commandReload(Bukkit.getConsoleSender());
        if (plugin.faulted()) return;
        plugin.lang().send(player, amount > 0 ? "admin-snowfall-set" : "admin-snowfall-unset",
            "value", amount);
    }

    private void askDate(Player player) {
        player.closeInventory();
        Lang lang = plugin.lang();
        // The prompt starts with the current plugin date; the submitted text is trimmed and handed
        // to commandSetDate, and both submit and cancel reopen the menu.
        core.dialogs().prompt(plugin.owner(), player,
            lang.ref("admin-date"), lang.ref("admin-date-question"),
            plugin.date().toString(), text -> {
            plugin.commandSetDate(player, text.trim());
            open(player);
        }, () -> open(player), p -> p.isOnline() && p.hasPermission(PERMISSION));
    }
}
