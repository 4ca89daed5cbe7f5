// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * An open window: the top inventory (a chest, or the player's crafting grid when nothing is open)
 * above the player's own inventory. Raw slots count the top first, then the bottom's storage rows
 * (slots 9-35) and its hotbar (slots 0-8).
 */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public HumanEntity getPlayer() { return player; }

    public Component title() { return top.title(); }

    /** Top slots plus the 36 storage and hotbar slots of the player. */
    public int countSlots() { return top.getSize() + 36; }

    /** The inventory a raw slot belongs to; null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside {@link #getInventory(int)} for a raw slot. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) return InventoryType.SlotType.CONTAINER;
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    /** The stack on the mouse cursor (null when none). */
    public ItemStack getCursor() { return cursor; }

    public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }
}
