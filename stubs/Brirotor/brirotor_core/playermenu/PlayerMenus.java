/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The player menu chest: a player who shift-right-clicks another player (main hand) sees every
 * visible entry by ascending priority; a click runs it and CLOSE closes the chest.
 */
package Brirotor.brirotor_core.playermenu;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class PlayerMenus implements PlayerMenuInterface, Listener {
    private record Owned(Plugin owner, PlayerMenuEntry entry) {}

    private final Screens kit;
    private final Map<String, Owned> entries = new LinkedHashMap<>();

    public PlayerMenus(Screens kit) {
        this.kit = kit;
        kit.core().getServer().getPluginManager().registerEvents(this, kit.core());
        kit.onDisable(owner -> entries.values().removeIf(o -> o.owner() == owner));
    }

    @Override
    public void register(Plugin owner, PlayerMenuEntry entry) {
        entries.put(entry.id, new Owned(owner, entry));
    }

    @EventHandler(ignoreCancelled = true)
    public void interact(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !event.getPlayer().isSneaking()) return;
        if (!(event.getRightClicked() instanceof Player target)) return;
        open(event.getPlayer(), target);
    }

    /** Opens the menu of target for viewer. */
    public void open(Player viewer, Player target) {
        List<PlayerMenuEntry> shown = new ArrayList<>();
        for (Owned o : entries.values()) if (o.entry().visibleWhen.test(viewer, target)) shown.add(o.entry());
        shown.sort(Comparator.comparingInt(e -> e.priority));
        Screens.Chest chest = kit.chest(kit.core(), 27, target.getName(), null);
        for (int i = 0; i < shown.size() && i < 27; i++) {
            PlayerMenuEntry entry = shown.get(i);
            ItemStack icon = entry.icon == null ? Screens.item(Material.PAPER, entry.id, List.of())
                : entry.icon.apply(viewer, target);
            chest.set(i, icon, (p, click) -> {
                if (!target.isOnline()) {
                    p.closeInventory();
                    return;
                }
                switch (entry.onClick.click(p, target, click)) {
                    case CLOSE -> p.closeInventory();
                    case REFRESH -> open(p, target);
                    case KEEP -> { }
                }
            });
        }
        viewer.openInventory(chest.getInventory());
    }
}
