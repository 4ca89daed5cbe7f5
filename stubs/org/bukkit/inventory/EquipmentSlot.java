// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory;

/** The slots an entity holds or wears items in. */
public enum EquipmentSlot {
    HAND
}
