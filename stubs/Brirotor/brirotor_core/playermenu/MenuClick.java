/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The action of a player-menu entry.
 */
package Brirotor.brirotor_core.playermenu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

@FunctionalInterface
public interface MenuClick {
    PlayerMenu.Result click(Player viewer, Player target, ClickType click);
}
