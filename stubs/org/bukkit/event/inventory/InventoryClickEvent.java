// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click on a slot of an open window (raw slots: the top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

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

    /** The inventory that was clicked (top or bottom); null outside the window. */
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    public ClickType getClick() { return click; }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
