/*
 * Builds the snowball-duel player picker and opens it in three ways: from a panel button, from the
 * chest menu with a callback to return to it, or from a panel's chest fallback that returns to the
 * panel. All three share duelPick, so the candidate rules and the challenge step are the same
 * everywhere.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.panel.FallbackContext;
import Brirotor.brirotor_core.panel.PanelAction;
import Brirotor.brirotor_core.panel.PanelSpec;
import Brirotor.brirotor_core.panel.Result;
import Brirotor.brirotor_core.picker.PickReturn;
import Brirotor.brirotor_core.picker.PickVerdict;
import Brirotor.brirotor_core.picker.PlayerPick;
import Brirotor.brirotor_core.picker.PlayerSource;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Winter's core-owned picker flows: the snowball duel target, opened from wherever the
 *  player started (a panel or the chest menu). */
final class WinterPicks {
    private WinterPicks() { }

    /** The duel target picker: nearby and online players other than the viewer, of whom only
     *  those the snowball fight reports active may be challenged. */
    static PlayerPick duelPick(WinterPlugin plugin, SnowballFight fight) {
        Lang lang = plugin.lang();
        // Candidates come from nearby and online players, excluding the viewer. A candidate passes
        // only while online and reported active by the fight; others are shown with a not-here
        // denial.
        return PlayerPick.builder(lang.ref("player-panel-duel"))
                .subtitle(lang.ref("player-panel-duel-text"))
                .sources(PlayerSource.NEARBY, PlayerSource.ONLINE)
                .includeSelf(false)
                .rule((viewer, c) -> c.player().filter(fight::active).isPresent() ? PickVerdict.ok()
                        : PickVerdict.deny(lang.ref("player-panel-duel-not-here")))
                .onPick((viewer, picks) -> {
                    // Confirming with no choice ends quietly with success.
                    if (picks.chosen().isEmpty()) return Result.ok();
                    // Only the first chosen candidate is challenged, and they may have gone
                    // offline since the list was built.
                    Player target = picks.chosen().getFirst().player().orElse(null);
                    if (target == null) return Result.error(lang.plain(viewer, "snowball-offline"));
                    fight.challenge(viewer, target);
                    return Result.ok();
                }).build();
    }

    /** Open the duel picker from a panel button. */
    static Result duel(API core, WinterPlugin plugin, SnowballFight fight, PanelAction action) {
        return core.gui().pickers().players(action, duelPick(plugin, fight));
    }

    /** Open the duel picker from the chest menu, returning through the given callback. */
    static void duelToChest(API core, WinterPlugin plugin, SnowballFight fight, Player player,
                            Consumer<Player> chest) {
        core.gui().pickers().players(plugin.owner(), player, duelPick(plugin, fight), PickReturn.to(chest));
    }

    /** Give the panel a context fallback whose chest menu can open the duel picker and
     *  return to the panel. */
    static PanelSpec.Builder contextFallback(PanelSpec.Builder builder, API core, WinterPlugin plugin,
                                             WinterPlayerMenu menu) {
        // The chest menu receives the duel opener, or null when duels aren't possible.
        return builder.contextFallback((player, ctx) -> menu.openChest(player, pickDuel(core, plugin, ctx)));
    }

    /** The duel picker for the chest menu's duel slot, or null when the picker isn't
     *  available or the snowball fight is off. */
    private static Consumer<Player> pickDuel(API core, WinterPlugin plugin, FallbackContext ctx) {
        // A null consumer leaves the chest menu without a working duel picker.
        if (!WinterPlayerMenu.pickerAvailable() || plugin.snowballFight() == null) return null;
        // The fight is looked up again when the picker opens, and PickReturn.panel(ctx) returns
        // the player to the panel afterwards.
        return p -> core.gui().pickers().players(plugin.owner(), p, duelPick(plugin, plugin.snowballFight()), PickReturn.panel(ctx));
    }
}
