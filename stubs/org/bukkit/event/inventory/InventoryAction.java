// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.inventory;

/** What a click does to the items. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    UNKNOWN
}
