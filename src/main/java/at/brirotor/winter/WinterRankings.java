/*
 * Offers the snowball rankings through Core's placeholders (the "placeholder-rankings"
 * capability): "winter_snowball_hits" ranks players by hits and "winter_snowball_wins" by duel
 * wins, each read from the current season's rows whenever a placeholder asks, with players at 0
 * left out. A ranking whose switch is off is withdrawn, so a reload can turn either one on or off.
 * Core then answers %ranking_<id>_<n>_name%, %ranking_<id>_<n>_value% and %ranking_<id>_label%.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;

import at.brirotor.winter.storage.SnowballScores;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

final class WinterRankings {
    private static final String HITS = "winter_snowball_hits";
    private static final String WINS = "winter_snowball_wins";

    private WinterRankings() {
    }

    static void apply(Plugin plugin, PlaceholderInterface placeholders, boolean hitsOn, boolean winsOn,
            Supplier<? extends Collection<SnowballScores.Row>> rows, UnaryOperator<String> ref) {
        offer(plugin, placeholders, HITS, ref.apply("ranking.snowball-hits"), hitsOn, rows, SnowballScores.Row::hits);
        offer(plugin, placeholders, WINS, ref.apply("ranking.snowball-wins"), winsOn, rows, SnowballScores.Row::wins);
    }

    private static void offer(Plugin plugin, PlaceholderInterface placeholders, String id, String label, boolean on,
            Supplier<? extends Collection<SnowballScores.Row>> rows, ToIntFunction<SnowballScores.Row> score) {
        // Null rows withdraw the ranking; otherwise only players who scored are ranked.
        Supplier<List<SnowballScores.Row>> scored = on
                ? () -> rows.get().stream().filter(row -> score.applyAsInt(row) > 0).toList() : null;
        placeholders.ranking(plugin, id, label, scored, SnowballScores.Row::name, score::applyAsInt);
    }
}
