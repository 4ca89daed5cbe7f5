/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's chest screens: createInventory makes a chest whose every click goes to the callbacks
 * (drags are cancelled), the menu registry lists entries in the hub's home tab, and the panel,
 * picker, hub and player-menu services hang off it. An owner's entries go with its disable.
 */
package Brirotor.brirotor_core._uiMethods.autoGui;

import Brirotor.brirotor_core.hub.HubService;
import Brirotor.brirotor_core.panel.PanelService;
import Brirotor.brirotor_core.picker.PickerService;
import Brirotor.brirotor_core.playermenu.PlayerMenuInterface;
import Brirotor.brirotor_core.playermenu.PlayerMenus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class GuiService {
    /** One entry of the menu registry. */
    public record Menu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                       Consumer<Player> open, String group, String descRef) {}

    private final Screens kit;
    private final Map<String, Menu> menus = new LinkedHashMap<>();
    private final PanelService panels;
    private final PickerService pickers;
    private final HubService hub;
    private final PlayerMenus playerMenu;

    public GuiService(Plugin core) {
        this.kit = Screens.of(core);
        this.panels = new PanelService(kit);
        this.pickers = new PickerService(kit);
        this.hub = new HubService(kit, this);
        this.playerMenu = new PlayerMenus(kit);
        kit.onDisable(owner -> menus.values().removeIf(m -> m.owner() == owner));
    }

    /** A chest of size slots for the caller to open; its clicks all reach cb. */
    public Inventory createInventory(Plugin owner, InventoryHolder holder, UUID viewer, int size, String title,
                                     GuiCallbacks cb) {
        return kit.chest(owner, size, title, cb).getInventory();
    }

    public void registerMenu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descRef) {
        menus.put(owner.getName() + ":" + id, new Menu(owner, id, titleRef, icon, visible, open, group, descRef));
    }

    public void unregisterMenu(Plugin owner, String id) {
        menus.remove(owner.getName() + ":" + id);
    }

    /** The registry entries in registration order. */
    public List<Menu> menus() {
        return new ArrayList<>(menus.values());
    }

    public PanelService panels() {
        return panels;
    }

    public PickerService pickers() {
        return pickers;
    }

    public HubService hub() {
        return hub;
    }

    public PlayerMenuInterface playerMenu() {
        return playerMenu;
    }
}
