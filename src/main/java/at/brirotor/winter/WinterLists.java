/*
 * Builds paged chest menus that list sled runs or season spots, sorted by name. Slots 0–17 hold
 * the entries and the bottom row holds paging, back and an admin add button. browse drives both
 * lists. Clicking a run opens leaderboard, and the add button opens a dialog through addHere whose
 * submit calls the plugin's spot or sled command. Every click and dialog submit checks allowed
 * again, so a lost permission, a switched-off feature or a faulted plugin stops actions even in a
 * menu that is already open.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiCallbacks;
import Brirotor.brirotor_core.compat.dialog.DialogButton;
import Brirotor.brirotor_core.compat.dialog.DialogInput;
import Brirotor.brirotor_core.compat.dialog.DialogRequest;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.storage.SledRuns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The season's two browsable lists for the chest menu: sled runs and season spots,
 * shown as 18 entries a page with paging and admin editing.
 */
final class WinterLists {
    /**
     * Eighteen entries fill the top two rows of the 27-slot inventory, leaving slots 18–26 free
     * for controls.
     */
    private static final int PAGE_SIZE = 18;

    private final WinterPlugin plugin;
    private final API core;

    WinterLists(WinterPlugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * Spots need winter.admin and the SPOTS feature; sled runs need winter.sled, the SLED_RUNS
     * feature and the sledding.enabled switch. Both also need an enabled, non-faulted plugin and
     * an online player.
     */
    private boolean allowed(Player player, boolean spots) {
        return plugin.isEnabled() && !plugin.faulted() && player.isOnline()
                && player.hasPermission(spots ? "winter.admin" : "winter.sled")
                && plugin.on(spots ? WinterSwitches.Feature.SPOTS : WinterSwitches.Feature.SLED_RUNS)
                && (spots || plugin.switches().on("sledding.enabled"));
    }

    /**
     * One menu view: a fresh inventory plus a map from slot to action. Each Page owns its own map,
     * so actions from an older view never fire in a newer one.
     */
    private final class Page {
        final Player player;
        final Inventory inventory;
        final Map<Integer, Runnable> actions = new HashMap<>();

        Page(Player player, String title, boolean spots) {
            this.player = player;
            this.inventory = core.gui().createInventory(plugin.owner(), null, player.getUniqueId(), 27, title,
                    new GuiCallbacks() {
                        @Override
                        public void click(InventoryClickEvent event) {
                            // Every click is cancelled so no icon can be taken out, including
                            // clicks in the player's own inventory.
                            event.setCancelled(true);
                            // Raw slots 0–26 are the top inventory, so clicks in the player's
                            // inventory have higher numbers and find no action.
                            Runnable action = actions.get(event.getRawSlot());
                            // The action runs in a later scheduler task, after the click event has
                            // returned.
                            if (action != null) Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                                // Checked again at run time: the player must still pass allowed
                                // and still have this exact inventory on top, so a click queued
                                // just before the menu changed does nothing.
                                if (allowed(player, spots) && inventory.equals(player.getOpenInventory().getTopInventory())) action.run();
                            });
                        }
                    });
        }

        /**
         * A null action makes the slot display-only. The args are passed through to the lang
         * lookup as alternating placeholder names and values.
         */
        void item(int slot, Material icon, String key, Runnable action, Object... args) {
            inventory.setItem(slot, plugin.lang().name(new ItemStack(icon), player, key, args));
            // Writing the same slot twice replaces the earlier action.
            if (action != null) actions.put(slot, action);
        }

        void show() { player.openInventory(inventory); }
    }

    void sleds(Player player, int page) { browse(player, page, false); }

    void spots(Player player, int page) { browse(player, page, true); }

    /** The last page index for a list of the given size (never below zero). */
    static int lastPage(int size) { return Math.max(0, size - 1) / PAGE_SIZE; }

    private void browse(Player player, int requested, boolean spots) {
        if (!allowed(player, spots)) return;
        // The names are read fresh and sorted on every call, so the order is stable and deleted
        // entries disappear on the next page change.
        List<String> names = (spots ? plugin.zones().spots().keySet() : plugin.runs().names()).stream().sorted().toList();
        // Worked examples: 37 names give lastPage 36 / 18 = 2, so three pages. 18 names give 17 /
        // 18 = 0, one page. 0 names also give page 0, shown as an empty "1/1".
        int last = lastPage(names.size());
        // A requested page past the end, for example after entries were removed, is pulled back to
        // the last page, and a negative page becomes 0.
        int page = Math.clamp(requested, 0, last);
        Page menu = new Page(player, plugin.lang().text(player, spots ? "menu-season-spots" : "menu-sled-runs") + " (" + (page + 1) + "/" + (last + 1) + ")", spots);
        // On page 1 of 37 names, i runs from 18 to min(37, 36) - 1 = 35, and i % 18 places those
        // entries in slots 0–17.
        for (int i = page * PAGE_SIZE; i < Math.min(names.size(), (page + 1) * PAGE_SIZE); i++) {
            String name = names.get(i);
            if (spots) {
                // When season menus exist, a spot row opens its rules editor. Otherwise the click
                // runs commandSpot "remove" on that spot.
                menu.item(i % PAGE_SIZE, Material.COMPASS, "menu-spot-row-edit",
                        () -> { if (plugin.seasonMenus() != null) plugin.seasonMenus().spotRules(player, name); else plugin.commandSpot(player, "remove", name, null); },
                        "spot", name, "location", WinterPlugin.spotLocation(plugin.zones().spots().get(name)));
            } else {
                // The current page is passed along so the leaderboard's back button returns to it.
                menu.item(i % PAGE_SIZE, Material.OAK_BOAT, "menu-run-row", () -> leaderboard(player, name, page), "run", name);
            }
        }
        // Previous sits in slot 18 and next in slot 26. Each appears only when a page exists in
        // that direction.
        if (page > 0) menu.item(18, Material.ARROW, "menu-previous", () -> browse(player, page - 1, spots));
        if (page < last) menu.item(26, Material.ARROW, "menu-next", () -> browse(player, page + 1, spots));
        // Back leads to the admin menu from the spot list and to the root menu from the run list.
        menu.item(22, Material.COMPASS, "admin-back", () -> { if (spots) plugin.commandAdmin(player); else plugin.commandRoot(player); });
        // Only admins see this button, and addHere checks the permission again itself.
        if (player.hasPermission("winter.admin")) menu.item(24, Material.WRITABLE_BOOK, spots ? "menu-add-spot" : "menu-set-start", () -> addHere(player, spots, page));
        menu.show();
    }

    private void leaderboard(Player player, String name, int page) {
        // The run may have been deleted between listing and clicking. In that case the list is
        // reopened instead.
        SledRuns.Run run = plugin.runs().run(name).orElse(null);
        if (run == null) { sleds(player, page); return; }
        Page menu = new Page(player, plugin.lang().text(player, "sled.top-header", "run", name), false);
        // An empty leaderboard shows a single clock in slot 4.
        if (run.best.isEmpty()) menu.item(4, Material.CLOCK, "sled.top-empty", null, "run", name);
        for (int i = 0; i < run.best.size(); i++) {
            SledRuns.Time time = run.best.get(i);
            // Times fill slots in list order starting at 0, and rank is the index plus one.
            menu.item(i, Material.CLOCK, "sled.top-line", null, "rank", i + 1, "player", time.name, "time", SledRuns.format(time.millis));
        }
        menu.item(22, Material.COMPASS, "admin-back", () -> sleds(player, page));
        if (player.hasPermission("winter.admin")) {
            // These admin buttons issue the same sled commands as typing them, with create setting
            // the start and finish the finish, both for this run's name.
            menu.item(23, Material.OAK_BOAT, "menu-set-start", () -> plugin.commandSled(player, "create", name));
            menu.item(24, Material.TARGET, "menu-set-finish", () -> plugin.commandSled(player, "finish", name));
        }
        menu.show();
    }

    private void addHere(Player player, boolean spots, int page) {
        if (!player.hasPermission("winter.admin")) return;
        Lang lang = plugin.lang();
        String key = spots ? "menu-add-spot" : "menu-set-start";
        ArrayList<DialogInput> fields = new ArrayList<>();
        // Spot names may be up to 32 characters and run names up to 24.
        fields.add(DialogInput.text("name", lang.component(player, "menu-name")).maxLength(spots ? 32 : 24).build());
        // The radius slider runs from 8 to 2000 in whole steps and starts at 64.
        if (spots) fields.add(DialogInput.numberRange("radius", lang.component(player, "menu-radius"), 8f, 2000f).step(1f).initial(64f).build());
        // The request also carries the same admin access test and a callback that reopens this
        // list at the same page.
        core.dialogs().open(plugin.owner(), player, new DialogRequest(lang.component(player, key), List.of(), fields,
                List.of(new DialogButton(lang.component(player, key), (p, values) -> {
                    // The dialog can stay open while permissions or switches change, so the
                    // submitting player is checked again.
                    if (!allowed(p, spots) || !p.hasPermission("winter.admin")) return;
                    String name = values.getText("name");
                    // A null name ends the submit without running any command.
                    if (name == null) return;
                    if (spots) {
                        Float radius = values.getFloat("radius");
                        // A missing radius falls back to 64, and a float such as 63.6 rounds to
                        // 64.
                        plugin.commandSpot(p, "add", name.trim(), radius == null ? 64 : Math.round(radius));
                    } else plugin.commandSled(p, "create", name.trim());
                })), p -> allowed(p, spots) && p.hasPermission("winter.admin"), () -> browse(player, page, spots), lang.text(player, "admin-back"), 1));
    }
}
