/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Opaque note of the panel a chest fallback stands in for, so a picker can return to it.
 */
package Brirotor.brirotor_core.panel;

import org.bukkit.entity.Player;

public final class FallbackContext {
    private final Panels panels;
    private final String name;
    private final Player player;

    FallbackContext(Panels panels, String name, Player player) {
        this.panels = panels;
        this.name = name;
        this.player = player;
    }

    /** Opens the panel again for the player. */
    public void back(Player who) {
        panels.open(who == null ? player : who, name);
    }
}
