// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of item stacks with a holder, a type and (stand-in) a title. Empty slots are null.
 * {@link #getItem} returns the stored stack itself, so changing it changes the slot.
 */
public class Inventory implements Iterable<ItemStack> {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private int revision;

    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, Component.text(title == null ? "Chest" : title));
    }

    public Inventory(InventoryHolder holder, InventoryType type, String title) {
        this(holder, type, type.getDefaultSize(), Component.text(title == null ? type.getDefaultTitle() : title));
    }

    protected Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        if (type == InventoryType.CHEST && (size % 9 != 0 || size > 54))
            throw new IllegalArgumentException("Chest size must be a multiple of 9 up to 54: " + size);
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? Component.text(type.getDefaultTitle()) : title;
    }

    public int getSize() { return items.length; }

    public InventoryType getType() { return type; }

    public InventoryHolder getHolder() { return holder; }

    /** Stand-in: the title given at creation. */
    public Component title() { return title; }

    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int index) { return items[index]; }

    /** Stores a copy; air or an amount of 0 empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
        revision++;
    }

    /** The slots in a new array (null for empty ones). */
    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) copy[i] = items[i];
        return copy;
    }

    public ItemStack[] getStorageContents() { return getContents(); }

    /** The slots {@link #addItem} uses. */
    protected int storageSize() { return items.length; }

    public int first(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) return i;
        return -1;
    }

    public boolean contains(Material material) { return first(material) >= 0; }

    /** Whether at least {@code amount} items of this material are held. */
    public boolean contains(Material material, int amount) {
        int have = 0;
        for (ItemStack item : items) if (item != null && item.getType() == material) have += item.getAmount();
        return have >= amount;
    }

    /**
     * Adds the stacks, first onto similar stacks up to the stack size, then into empty slots.
     * Returns what did not fit, by the index of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            if (stack == null || stack.isEmpty()) continue;
            int remaining = stack.getAmount();
            int max = Math.max(1, stack.getMaxStackSize());
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack here = items[i];
                if (here == null || !here.isSimilar(stack) || here.getAmount() >= max) continue;
                int move = Math.min(remaining, max - here.getAmount());
                here.setAmount(here.getAmount() + move);
                remaining -= move;
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (items[i] != null) continue;
                ItemStack put = stack.clone();
                put.setAmount(Math.min(remaining, max));
                items[i] = put;
                remaining -= put.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        revision++;
        return left;
    }

    /** Removes similar items; returns what could not be removed, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            if (stack == null) continue;
            int remaining = stack.getAmount();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack here = items[i];
                if (here == null || !here.isSimilar(stack)) continue;
                int take = Math.min(remaining, here.getAmount());
                here.setAmount(here.getAmount() - take);
                if (here.getAmount() <= 0) items[i] = null;
                remaining -= take;
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        revision++;
        return left;
    }

    public void clear() {
        Arrays.fill(items, null);
        revision++;
    }

    /** Stand-in: counts changes made through this object, so a viewer can show the new contents. */
    public int revision() { return revision; }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
