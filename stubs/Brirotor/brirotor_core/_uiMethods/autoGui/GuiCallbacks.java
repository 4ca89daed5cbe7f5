/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Click callbacks of a chest made by GuiService.createInventory: every click in a view whose top
 * inventory is that chest reaches click (bottom-inventory clicks included).
 */
package Brirotor.brirotor_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface GuiCallbacks {
    void click(InventoryClickEvent event);
}
