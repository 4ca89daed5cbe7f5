/*
 * Adds a localized "winter" tab to the core hub, with one button that opens the player menu, and
 * opens the hub for a player.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.hub.HubTab;
import Brirotor.brirotor_core.lang.Lang;

import org.bukkit.entity.Player;

final class WinterHub {
    private WinterHub() {
    }

    static void register(WinterPlugin plugin, API core, WinterPlayerMenu menu) {
        Lang lang = plugin.lang();
        // The tab shows only while the plugin is enabled.
        core.gui().hub().tab(plugin.owner(), HubTab.localized("winter",
                p -> lang.component(p, "player-panel-title"), 50, p -> plugin.isEnabled(),
                (canvas, player) -> canvas.button(0, 0, lang.component(player, "player-panel-title"),
                        () -> menu.open(player))));
    }

    static void open(API core, Player player) {
        // Passes null as the tab, leaving the choice of starting tab to the hub.
        core.gui().hub().open(player, null);
    }
}
