/*
 * Registers the winter placeholder namespace on the core placeholder interface, with every value
 * computed on demand from a caller-supplied Source. register creates the namespace and passes each
 * PlaceholderValue through add, which attaches a lang description when a Lang is present. Global
 * values read shared season state. Player and viewer values read per-player data by world UID,
 * UUID or Player. Feature switches on Source decide whether a value is computed or shown as an
 * empty string. KEYS repeats the same keys in registration order and has to be kept in step with
 * register by hand.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.season.SeasonCalendar;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Winter placeholders under the namespace {@code winter}.
 *
 * <p>The season, strength, holiday, season year and active placeholders are
 * declared async-safe; the rest are not.
 */
final class WinterPlaceholders {

    /**
     * Every key below is registered under this namespace, so a placeholder is written as
     * %winter_<key>%, for example %winter_phase%.
     */
    static final String NAMESPACE = "winter";

    private WinterPlaceholders() {
    }

    /**
     * Registers {@code %winter_*%} on {@code placeholders}, describing each from
     * its {@code placeholder.<key>} lang reference when a lang is given.
     */
    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang,
                                         Source s) {
        // The namespace is returned to the caller so it can keep it after registration.
        var ns = placeholders.register(owner, NAMESPACE);

        // A null season yields a null value rather than an empty string, unlike the switch-gated
        // placeholders further down.
        add(ns, lang, PlaceholderValue.global("phase", () -> s.season() == null ? null : s.season().phase()).asyncSafe());
        // Intensity is scaled to a rounded whole percent, so 0.437 becomes 43.7 and then
        // Math.round gives 44 as a long.
        add(ns, lang, PlaceholderValue.global("strength",
                () -> s.season() == null ? null : Math.round(s.season().intensity() * 100.0)).asyncSafe());
        // When holidays are off, the value is an empty string and holiday() is never called.
        add(ns, lang, PlaceholderValue.global("holiday", () -> s.holidaysOn() ? s.holiday() : "").asyncSafe());
        // Like phase and strength, this is null while no season state is known.
        add(ns, lang, PlaceholderValue.global("season_year", () -> s.season() == null ? null : s.season().seasonYear()).asyncSafe());
        // The date is rendered with LocalDate.toString, giving ISO form such as 2024-12-24. It is
        // not marked async-safe.
        add(ns, lang, PlaceholderValue.global("date", () -> s.date() == null ? null : s.date().toString()));
        add(ns, lang, PlaceholderValue.global("days_to_next_milestone",
                () -> {
                    // The Integer may be null, and a null is turned into an empty string instead
                    // of being passed on.
                    var days = s.daysToMilestone();
                    return days == null ? "" : days;
                }));
        // True when the player's current world UID is in the active set. The result is a Boolean,
        // not text.
        add(ns, lang, PlaceholderValue.player("active",
                player -> s.activeWorlds().contains(player.getWorld().getUID())).asyncSafe());

        // The viewer's cold level becomes a rounded percent, so 0.25 shows as 25. It is empty
        // while cold is off.
        add(ns, lang, PlaceholderValue.viewer("cold",
                player -> s.coldOn() ? Math.round(s.cold(player.getUniqueId()) * 100.0) : ""));
        // This needs both cold and the reserve to be on. The remaining warmth is rounded up, so
        // 3.2 seconds shows as 4.
        add(ns, lang, PlaceholderValue.viewer("warmth_seconds", player -> s.coldOn() && s.reserveOn()
                ? (int) Math.ceil(s.warmth(player.getUniqueId())) : ""));
        // The protection value is multiplied by 25, so 3 shows as 75, the same scaling the chest
        // menu uses.
        add(ns, lang, PlaceholderValue.player("cold_protection", player -> s.coldOn() ? s.protection(player) * 25 : ""));

        // Index 0 of snowball() holds hits. Each of these three placeholders calls snowball() on
        // its own for the same viewer.
        add(ns, lang, PlaceholderValue.viewer("snowball_hits",
                player -> s.snowballOn() ? s.snowball(player.getUniqueId())[0] : ""));
        // Index 1 of the same array holds wins.
        add(ns, lang, PlaceholderValue.viewer("snowball_wins",
                player -> s.snowballOn() ? s.snowball(player.getUniqueId())[1] : ""));
        // Index 2 holds the rank.
        add(ns, lang, PlaceholderValue.viewer("snowball_rank",
                player -> s.snowballOn() ? s.snowball(player.getUniqueId())[2] : ""));
        // Index 0 of calendar() holds opened doors and index 1 holds waiting doors.
        add(ns, lang, PlaceholderValue.viewer("calendar_opened",
                player -> s.calendarOn() ? s.calendar(player.getUniqueId())[0] : ""));
        add(ns, lang, PlaceholderValue.viewer("calendar_waiting",
                player -> s.calendarOn() ? s.calendar(player.getUniqueId())[1] : ""));
        return ns;
    }

    /**
     * Registers one placeholder, describing it from its lang reference when a
     * lang is given.
     */
    private static void add(PlaceholderNamespace ns, Lang lang, PlaceholderValue value) {
        // The description comes from the lang key placeholder.<key>, for example
        // placeholder.cold_protection. Without a lang, the value is added with no description.
        ns.add(lang == null ? value
                : value.description(lang.ref("placeholder." + value.key())));
    }

    /**
     * The placeholder keys, in registration order.
     */
    static final List<String> KEYS = List.of("phase", "strength", "holiday", "season_year", "date",
            "days_to_next_milestone", "active", "cold", "warmth_seconds", "cold_protection",
            "snowball_hits", "snowball_wins", "snowball_rank", "calendar_opened", "calendar_waiting");

    /**
     * Everything the placeholders read.
     */
    interface Source {

        /**
         * The current season state, or {@code null} when none is known.
         */
        SeasonCalendar.State season();

        /**
         * The active holiday.
         */
        String holiday();

        /**
         * The current date, or {@code null} when none is known.
         */
        LocalDate date();

        /**
         * The worlds where winter is active.
         */
        Set<UUID> activeWorlds();

        /**
         * The days to the next milestone, or {@code null} when none is known.
         */
        Integer daysToMilestone();

        /**
         * Whether holidays are enabled.
         */
        boolean holidaysOn();

        /**
         * Whether cold is enabled.
         */
        boolean coldOn();

        /**
         * Whether the warmth reserve is enabled.
         */
        boolean reserveOn();

        /**
         * The cold level a viewer carries.
         */
        double cold(UUID viewer);

        /**
         * The warmth reserve a viewer has left.
         */
        double warmth(UUID viewer);

        /**
         * The cold protection the target wears.
         */
        int protection(Player target);

        /**
         * Whether the snowball fight is enabled.
         */
        boolean snowballOn();

        /**
         * The viewer's snowball hits, wins and rank.
         */
        int[] snowball(UUID viewer);

        /**
         * Whether the advent calendar is enabled.
         */
        boolean calendarOn();

        /**
         * The viewer's opened and waiting calendar doors.
         */
        int[] calendar(UUID viewer);
    }
}
