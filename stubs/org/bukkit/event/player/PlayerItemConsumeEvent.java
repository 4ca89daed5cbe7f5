// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player finishes eating or drinking an item. */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private ItemStack item;
    private final EquipmentSlot hand;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /** A copy of the item eaten. */
    public ItemStack getItem() { return item.clone(); }
}
