/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The hub chest: row 0 holds the visible tabs by order (Core's home tab first, listing the menu
 * registry), the rows below the selected tab's canvas, drawn afresh on every open.
 */
package Brirotor.brirotor_core.hub;

import Brirotor.brirotor_core._uiMethods.autoGui.GuiService;
import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class HubService {
    private record Owned(Plugin owner, HubTab tab) {}

    private final Screens kit;
    private final Map<String, Owned> tabs = new LinkedHashMap<>();
    private final HubTab home;

    public HubService(Screens kit, GuiService gui) {
        this.kit = kit;
        this.home = HubTab.localized("home", p -> Component.text("Menus"), 0, p -> true, (canvas, p) -> {
            int i = 0;
            for (GuiService.Menu menu : gui.menus()) {
                if (menu.visible() != null && !menu.visible().test(p)) continue;
                canvas.button(i % 9, i / 9, Component.text(Screens.text(menu.titleRef(), p)), () -> {
                    p.closeInventory();
                    menu.open().accept(p);
                });
                i++;
            }
        });
        kit.onDisable(owner -> tabs.values().removeIf(t -> t.owner() == owner));
    }

    public void tab(Plugin owner, HubTab tab) {
        tabs.put(owner.getName() + ":" + tab.id, new Owned(owner, tab));
    }

    /** Opens the hub on that tab; null or a hidden tab means the first visible one. */
    public void open(Player player, String tabId) {
        List<HubTab> visible = new ArrayList<>();
        visible.add(home);
        tabs.values().stream().map(Owned::tab).filter(t -> t.visible.test(player))
            .sorted(Comparator.comparingInt(t -> t.order)).forEach(visible::add);
        HubTab shown = visible.stream().filter(t -> t.id.equals(tabId)).findFirst().orElse(visible.getFirst());
        Screens.Chest chest = kit.chest(kit.core(), 54, "Hub", null);
        for (int i = 0; i < visible.size() && i < 9; i++) {
            HubTab tab = visible.get(i);
            boolean on = tab == shown;
            ItemStack item = Screens.item(on ? Material.BOOK : Material.PAPER,
                (on ? "▶ " : "") + Screens.text(tab.title.apply(player), player), List.of());
            chest.set(i, on ? Screens.glint(item) : item, (p, click) -> open(p, tab.id));
        }
        shown.content.accept((x, y, label, onClick) -> {
            int slot = (1 + y) * 9 + x;
            if (x < 0 || x > 8 || slot < 9 || slot >= 54) return;
            chest.set(slot, Screens.item(Material.PAPER, Screens.text(label, player), List.of()),
                (p, click) -> onClick.run());
        }, player);
        player.openInventory(chest.getInventory());
    }
}
