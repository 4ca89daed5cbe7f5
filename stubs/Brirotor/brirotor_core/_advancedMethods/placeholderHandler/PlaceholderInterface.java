/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's placeholder registry: owners register namespaces, and apply resolves %<ns>_<key>% in a
 * text for a viewer and a subject. ranking is the one member that WinterRankings needs (it stands
 * behind the "placeholder-rankings" capability).
 */
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    /** The owner's namespace; the same owner may replace it, another owner gets an exception. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    /** The text with every known %<ns>_<key>% replaced (null values as ""). */
    String apply(Player viewer, OfflinePlayer subject, String text);

    /**
     * Offers a ranking: rows are read on each use and ordered by score, highest first, and answer
     * %ranking_<id>_label% (the label ref for the viewer), %ranking_<id>_<n>_name% and
     * %ranking_<id>_<n>_value% (n from 1). Null rows withdraw the ranking. The same id of another
     * owner is refused with an exception.
     */
    <R> void ranking(Plugin owner, String id, String labelRef, Supplier<? extends Collection<R>> rows,
            Function<R, String> name, ToDoubleFunction<R> score);
}
