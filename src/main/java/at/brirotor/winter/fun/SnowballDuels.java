/*
 * Keeps snowball-fight state in memory, keyed by player UUIDs, with every time supplied by the
 * caller in milliseconds, so no clock or world is touched. Hits outside duels go through countHit,
 * which throttles each thrower-to-target pair. Challenge offers live in a nested map until a
 * mutual challenge accepts them or they are declined or expire. A started duel is stored under
 * both players, and hitInDuel, expire, leave, surrender and cancel all unhook it through remove.
 * expire must be called regularly to time out duels and prune lapsed offers and cooldown stamps.
 */
package at.brirotor.winter.fun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/** Snowball combat rules: hit cooldowns, duels and challenges. World-free. */
public final class SnowballDuels {
	/**
	 * Minimum gap between two credited hits by the same thrower on the same target; expire also
	 * drops stamps once they reach this age.
	 */
	public static final long PAIR_COOLDOWN_MILLIS = 1000L;
	/**
	 * Lifetime of a challenge offer, added to now when the offer is stored.
	 */
	public static final long CHALLENGE_MILLIS = 60_000L;

	/**
	 * chill is already 0 when hit chill is switched off, so callers need no separate flag.
	 */
	public record Settings(boolean enabled, double chill, int duelHits, int duelSeconds, int duelSnowballs) {
		public static final Settings DEFAULTS = new Settings(true, 0.05, 10, 120, 16);

		/** Reads and validates the snowball-fight.* entries; throws IllegalArgumentException with the offending key. */
		public static Settings read(final FileConfiguration config) {
			// Chill is range-checked before the hit-chill switch is read, so an out-of-range value
			// fails loading even when the switch turns chill off; isFinite also rejects NaN and
			// infinities.
			final double chill = config.getDouble("snowball-fight.chill", DEFAULTS.chill);
			if (!Double.isFinite(chill) || chill < 0 || chill > 1)
				throw new IllegalArgumentException("snowball-fight.chill must be 0..1");
			return new Settings(
					config.getBoolean("snowball-fight.enabled", DEFAULTS.enabled),
					config.getBoolean("snowball-fight.hit-chill.enabled", true) ? chill : 0,
					range(config, "snowball-fight.duel-hits", DEFAULTS.duelHits, 1, 100),
					range(config, "snowball-fight.duel-seconds", DEFAULTS.duelSeconds, 15, 1800),
					range(config, "snowball-fight.duel-snowballs", DEFAULTS.duelSnowballs, 0, 64));
		}

		/**
		 * Reads an int with a fallback and rejects anything outside min..max inclusive; for
		 * example, duel-seconds 10 throws "snowball-fight.duel-seconds must be 15..1800".
		 */
		private static int range(final FileConfiguration config,
				final String key, final int fallback, final int min, final int max) {
			final int value = config.getInt(key, fallback);
			if (value < min || value > max) throw new IllegalArgumentException(key + " must be " + min + ".." + max);
			return value;
		}
	}

	/**
	 * challenge results: SENT means a new offer was stored, PENDING means the same offer is still
	 * live and untouched, STARTED means a mutual offer became a duel, and SELF and BUSY are
	 * refusals.
	 */
	public enum Challenge { SENT, PENDING, STARTED, SELF, BUSY }

	/**
	 * HITS means the goal was reached, TIME that the clock ran out, FORFEIT that a player left,
	 * and SURRENDER that a player gave up.
	 */
	public enum End { HITS, TIME, FORFEIT, SURRENDER }

	/** A running duel; scores count landed hits per side. */
	public static final class Duel {
		/**
		 * first is the player whose offer was accepted, and second is the one who accepted it by
		 * challenging back.
		 */
		private final UUID first;
		private final UUID second;
		private final int goal;
		private final long endsAt;
		private int firstScore;
		private int secondScore;
		/**
		 * end stays null while the duel runs; forfeited is set only by leave and surrender.
		 */
		private End end;
		private UUID forfeited;

		Duel(final UUID first, final UUID second, final int goal, final long endsAt) {
			this.first = first;
			this.second = second;
			this.goal = goal;
			this.endsAt = endsAt;
		}

		public UUID first() { return first; }

		public UUID second() { return second; }

		public long endsAt() { return endsAt; }

		public boolean involves(final UUID player) { return first.equals(player) || second.equals(player); }

		/**
		 * opponent and score assume player is one of the two; any other id gets first as its
		 * opponent and secondScore as its score.
		 */
		public UUID opponent(final UUID player) { return first.equals(player) ? second : first; }

		public int score(final UUID player) { return first.equals(player) ? firstScore : secondScore; }

		public End end() { return end; }

		/** The winner once ended: forfeits and surrenders award the opponent, otherwise the score decides; a draw has none. */
		public UUID winner() {
			if (end == null) return null;
			if (end == End.FORFEIT || end == End.SURRENDER) return opponent(forfeited);
			// Scores 7 to 5 make first the winner, while 5 to 5 gives null; for TIME and HITS,
			// forfeited is ignored.
			return firstScore == secondScore ? null : firstScore > secondScore ? first : second;
		}

		/**
		 * Anyone who is not first is credited as second, so hitInDuel checks membership before
		 * calling. This returns true and sets HITS when the thrower reaches goal; with goal 10,
		 * the ninth hit returns false and the tenth returns true.
		 */
		private boolean point(final UUID thrower) {
			if (first.equals(thrower)) ++firstScore;
			else ++secondScore;
			if (score(thrower) >= goal) {
				end = End.HITS;
				return true;
			}
			return false;
		}
	}

	/**
	 * Last credited hit time per directional key "thrower>target", so A hitting B never blocks B
	 * hitting A.
	 */
	private final Map<String, Long> lastHit = new HashMap<>();
	/**
	 * Maps each challenger to its targets, with each offer's expiry in milliseconds.
	 */
	private final Map<UUID, Map<UUID, Long>> challenges = new HashMap<>();
	/**
	 * Each running duel is stored twice, once under each player.
	 */
	private final Map<UUID, Duel> duels = new HashMap<>();

	/** True when thrower→target still gets credit, false while their per-target cooldown runs. */
	public boolean countHit(final UUID thrower, final UUID target, final long now) {
		if (thrower.equals(target)) return false;
		final String pair = thrower + ">" + target;
		final Long last = lastHit.get(pair);
		// The stamp moves only when a hit is credited, so rejected hits don't extend the cooldown:
		// after a hit credited at 1000, a hit at 1999 is rejected (gap 999) and a hit at 2000 is
		// credited.
		if (last != null && now - last < PAIR_COOLDOWN_MILLIS) return false;
		lastHit.put(pair, now);
		return true;
	}

	/** Registers a challenge; mutual challenges start the duel. */
	public Challenge challenge(final UUID from, final UUID to, final long now, final int goal, final long durationMs) {
		if (from.equals(to)) return Challenge.SELF;
		if (duels.containsKey(from) || duels.containsKey(to)) return Challenge.BUSY;
		// The target already holds a live offer to the sender, so this call accepts it, and both
		// players' outgoing offers are dropped.
		if (waiting(to, from, now)) {
			removeChallengesOf(from);
			removeChallengesOf(to);
			// The earlier challenger becomes first, and the duel ends at now + durationMs.
			final Duel duel = new Duel(to, from, goal, now + durationMs);
			duels.put(from, duel);
			duels.put(to, duel);
			return Challenge.STARTED;
		}
		// Repeating a live offer neither resets its expiry nor adds a second entry.
		if (waiting(from, to, now)) return Challenge.PENDING;
		// A lapsed but unpruned offer to the same target is overwritten with a fresh expiry.
		challenges.computeIfAbsent(from, key -> new HashMap<>()).put(to, now + CHALLENGE_MILLIS);
		return Challenge.SENT;
	}

	public boolean waiting(final UUID challenger, final UUID target, final long now) {
		final Long until = challenges.getOrDefault(challenger, Map.of()).get(target);
		// An expired entry that expire has not pruned yet still reads as not waiting.
		return until != null && now < until;
	}

	/** The offer only counts when the given expiry is still the live one. */
	public boolean current(final UUID challenger, final UUID recipient, final long expires, final long now) {
		// Lets a caller holding an older expiry notice that the offer was replaced or removed: a
		// missing entry yields null, which never equals expires.
		return now < expires
				&& Objects.equals(challenges.getOrDefault(challenger, Map.of()).get(recipient), expires);
	}

	public void decline(final UUID challenger, final UUID recipient, final long expires) {
		final Map<UUID, Long> from = challenges.get(challenger);
		// The two-argument remove drops the entry only while it still holds this expiry, so
		// declining an old offer leaves a newer one intact.
		if (from != null) from.remove(recipient, expires);
	}

	/**
	 * Set.copyOf collapses the two map entries per duel into one, and callers can end duels while
	 * iterating the copy.
	 */
	public Set<Duel> activeDuels() { return Set.copyOf(duels.values()); }

	/**
	 * end is not set here, so end() and winner() stay null for a cancelled duel.
	 */
	public void cancel(final Duel duel) { remove(duel); }

	public Optional<Duel> duelOf(final UUID player) { return Optional.ofNullable(duels.get(player)); }

	/** A snowball inside a duel: the thrower must be fighting exactly this target. */
	public Optional<Duel> hitInDuel(final UUID thrower, final UUID target) {
		final Duel duel = duels.get(thrower);
		// Throws at a non-opponent, or by a player who is not dueling, earn nothing here.
		if (duel == null || !duel.opponent(thrower).equals(target)) return Optional.empty();
		// A duel that reaches its goal is unhooked but still returned, with end HITS, so the
		// caller can announce it.
		if (duel.point(thrower)) remove(duel);
		return Optional.of(duel);
	}

	/** Drops expired state and returns the duels that ran out of time. */
	public List<Duel> expire(final long now) {
		final List<Duel> timedOut = new ArrayList<>();
		// Iterates a copy because remove changes duels during the loop.
		for (final Duel duel : Set.copyOf(duels.values())) {
			if (now >= duel.endsAt) {
				duel.end = End.TIME;
				remove(duel);
				timedOut.add(duel);
			}
		}
		// Drops lapsed offers, then challenger maps left empty, then cooldown stamps old enough
		// that countHit would credit the pair anyway.
		challenges.values().forEach(from -> from.values().removeIf(until -> now >= until));
		challenges.values().removeIf(Map::isEmpty);
		lastHit.values().removeIf(last -> now - last >= PAIR_COOLDOWN_MILLIS);
		return timedOut;
	}

	/** Forfeits the player's duel (if any) and drops every request made or received. */
	public Optional<Duel> leave(final UUID player) {
		removeChallengesOf(player);
		// Offers addressed to the player are removed from every challenger's map; maps left empty
		// are cleared later by expire.
		challenges.values().forEach(from -> from.remove(player));
		final Duel duel = duels.get(player);
		if (duel == null) return Optional.empty();
		duel.end = End.FORFEIT;
		duel.forfeited = player;
		remove(duel);
		return Optional.of(duel);
	}

	/** A voluntary surrender: the opponent wins, unless the clock had just run out. */
	public Optional<Duel> surrender(final UUID player, final long now) {
		final Duel duel = duels.get(player);
		if (duel == null) return Optional.empty();
		// A surrender at or after endsAt counts as TIME, so the score decides the winner instead
		// of the opponent getting the win.
		duel.end = now >= duel.endsAt ? End.TIME : End.SURRENDER;
		duel.forfeited = player;
		remove(duel);
		return Optional.of(duel);
	}

	/**
	 * Drops all state without setting end, so Duel objects held elsewhere keep a null end.
	 */
	public void clear() {
		lastHit.clear();
		challenges.clear();
		duels.clear();
	}

	private void removeChallengesOf(final UUID player) {
		challenges.remove(player);
	}

	/**
	 * The two-argument remove only unhooks entries that still point at this duel.
	 */
	private void remove(final Duel duel) {
		duels.remove(duel.first, duel);
		duels.remove(duel.second, duel);
	}
}
