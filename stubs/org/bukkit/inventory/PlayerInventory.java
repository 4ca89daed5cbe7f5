// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A player's inventory: slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate,
 * helmet, 40 the off hand. {@code addItem} and {@code firstEmpty} use the storage slots only.
 */
public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36, BOOTS = 36, LEGS = 37, CHEST = 38, HEAD = 39, OFF_HAND = 40;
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

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, armor != null && i < armor.length ? armor[i] : null);
    }

    public ItemStack[] getExtraContents() { return new ItemStack[] {getItem(OFF_HAND)}; }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** The item in the main hand; an empty air stack when there is none. */
    public ItemStack getItemInMainHand() { return orEmpty(getItem(held)); }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItemInOffHand() { return orEmpty(getItem(OFF_HAND)); }

    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    public ItemStack getItem(EquipmentSlot slot) {
        return orEmpty(getItem(index(slot)));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    public ItemStack getHelmet() { return getItem(HEAD); }

    public void setHelmet(ItemStack item) { setItem(HEAD, item); }

    public ItemStack getChestplate() { return getItem(CHEST); }

    public void setChestplate(ItemStack item) { setItem(CHEST, item); }

    public ItemStack getLeggings() { return getItem(LEGS); }

    public void setLeggings(ItemStack item) { setItem(LEGS, item); }

    public ItemStack getBoots() { return getItem(BOOTS); }

    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD, BODY -> HEAD;
        };
    }

    private static ItemStack orEmpty(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
