/*
 * Adds a snowball-duel entry to the shared player menu, shown only while duels are on and both
 * viewer and target are active in the fight. Its icon is rebuilt for each viewer and target from
 * the target's score row. Clicking challenges the target and closes the menu.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.playermenu.PlayerMenu;
import Brirotor.brirotor_core.playermenu.PlayerMenuEntry;
import Brirotor.brirotor_core.playermenu.PlayerMenuInterface;

import at.brirotor.winter.storage.SnowballScores;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Registers the snowball duel entry in the player menu. It shows while duels
 * are on and both players take part, with the target's duel score in its lore.
 */
final class SnowballMenuEntry {
    private SnowballMenuEntry() {}

    static void register(WinterPlugin plugin, PlayerMenuInterface menu, SnowballFight fight) {
        Lang lang = plugin.lang();
        menu.register(plugin.owner(), PlayerMenuEntry.builder("snowball-duel")
            .priority(60)
            .visibleWhen((viewer, target) ->
                plugin.duelsOn() && fight.active(viewer) && fight.active(target))
            .icon((viewer, target) -> {
                // The row is looked up by the target's id and the fight's current season; its hits
                // and wins fill the lore next to the configured duel hit goal.
                SnowballScores.Row row = fight.scores().row(target.getUniqueId(), fight.season());
                // The check passes the target first, then the viewer, then the current time; when
                // it reports true, the name uses the accept key instead of the plain one.
                boolean waiting = fight.duels().waiting(target.getUniqueId(), viewer.getUniqueId(),
                    System.currentTimeMillis());
                ItemStack icon = lang.name(new ItemStack(Material.SNOWBALL), viewer,
                    waiting ? "snowball-menu-accept" : "snowball-menu", "player", target.getName());
                return lang.lore(icon, viewer, "snowball-menu-lore",
                    "player", target.getName(), "hits", row.hits(),
                    "wins", row.wins(), "goal", plugin.snowballSettings().duelHits());
            })
            .onClick((viewer, target, click) -> {
                fight.challenge(viewer, target);
                return PlayerMenu.Result.CLOSE;
            })
            .build());
    }
}
