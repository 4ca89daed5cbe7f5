/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The shared player menu (shift-right-click on another player); the same id replaces the entry.
 */
package Brirotor.brirotor_core.playermenu;

import org.bukkit.plugin.Plugin;

public interface PlayerMenuInterface {
    void register(Plugin owner, PlayerMenuEntry entry);
}
