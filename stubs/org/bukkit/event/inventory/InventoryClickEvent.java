// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of an open window (raw slots: the top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
                               InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = view.convertSlot(slot);
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }

    /** The slot index inside the clicked inventory. */
    public int getSlot() { return whichSlot; }

    public InventoryType.SlotType getSlotType() { return slotType; }

    /** The inventory that was clicked (top or bottom); null outside the window. */
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    public ItemStack getCurrentItem() {
        return slotType == InventoryType.SlotType.OUTSIDE ? null : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        if (slotType != InventoryType.SlotType.OUTSIDE) getView().setItem(rawSlot, item);
    }

    public ItemStack getCursor() { return getView().getCursor(); }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
