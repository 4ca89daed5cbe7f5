// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.inventory;

/** Kinds of inventories with their default sizes and titles. */
public enum InventoryType {
    CHEST(27, "Chest"),
    CRAFTING(5, "Crafting"), PLAYER(41, "Player");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }

    public String getDefaultTitle() { return title; }

    /** What kind of slot a click hit. */
    public enum SlotType {
        CONTAINER, QUICKBAR, OUTSIDE
    }
}
