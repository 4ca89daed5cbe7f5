// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human: a name, a game mode, an inventory and the window they have open. With no chest open,
 * the open window is the player's own inventory over their 2x2 crafting grid.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    private final InventoryView ownView;
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(String name, UUID id, Location location) {
        super(id, location);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.ownView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, "Crafting"), inventory, this);
    }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    /** The window open now (the player's own inventory when no other is open). */
    public InventoryView getOpenInventory() { return openView != null ? openView : ownView; }

    /**
     * Opens the inventory in a new window (closing the one open before). Returns null when an
     * {@link InventoryOpenEvent} handler cancels it.
     */
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        InventoryView view = new InventoryView(top, inventory, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        call(event);
        if (event.isCancelled()) return null;
        openView = view;
        top.getViewers().add(this);
        opened(view);
        return view;
    }

    /** Closes the open window (the cursor's stack goes back into the inventory), firing {@link InventoryCloseEvent}. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        ItemStack cursor = view.getCursor();
        view.setCursor(null);
        if (cursor != null) inventory.addItem(cursor);
        call(new InventoryCloseEvent(view));
        closed(view);
    }

    /** Called after a window opened. */
    protected void opened(InventoryView view) {
    }

    /** Called after a window closed. */
    protected void closed(InventoryView view) {
    }
}
