// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A player's inventory: slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate,
 * helmet, 40 the off hand. {@code addItem} uses the storage slots only.
 */
public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36, BOOTS = 36, HEAD = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() { return owner; }

    @Override
    protected int storageSize() { return STORAGE; }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, STORAGE); }

    /** Boots, leggings, chestplate, helmet (null where nothing is worn). */
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), BOOTS, HEAD + 1); }

    /** The item in the main hand; an empty air stack when there is none. */
    public ItemStack getItemInMainHand() { return orEmpty(getItem(held)); }

    public ItemStack getItemInOffHand() { return orEmpty(getItem(OFF_HAND)); }

    private static ItemStack orEmpty(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
