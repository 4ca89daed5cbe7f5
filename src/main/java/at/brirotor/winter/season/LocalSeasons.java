/*
 * Decides which season applies at a place by checking blizzard zones first, then custom spots that
 * have their own rule, then the world's override or the global rule; SeasonRules.compute does the
 * actual calculation with the current day, calendar and anchor. Results per world and per spot are
 * cached. configure, places and a new day clear the caches directly, while fresh compares a
 * combined revision before each lookup, so edits made inside the zone objects also discard stale
 * entries. Until both configure and day have run, every season is Local.NONE. The aggregate
 * queries scan a world's spots to tell whether snow, blizzards or plant days exist anywhere in it.
 */
package at.brirotor.winter.season;

import at.brirotor.winter.world.BlizzardZones;
import at.brirotor.winter.world.SnowZones;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * Resolves the season per world, custom spot and blizzard zone. It caches the
 * computed seasons and invalidates them as soon as the day, the settings or the
 * zones change.
 */
public final class LocalSeasons {
	/** What decides the season at one place, coarse to fine. */
	public enum Source { GLOBAL, WORLD, SPOT, BLIZZARD }

	/** The season at one place and where it came from; name is the blizzard zone, spot or world name. */
	public record Here(SeasonRules.Local local, Source source, String name) {}

	/**
	 * Turns a world UUID into the name used as the key into worldRules.
	 */
	private final Function<UUID, String> worldNames;
	private SeasonRules.Rule global = SeasonRules.global(false, SeasonClock.Mode.REAL);
	private Map<String, SeasonRules.Rule> worldRules = Map.of();
	private SnowZones spots;
	private BlizzardZones blizzards;
	private SeasonCalendar calendar;
	private LocalDate anchor = SeasonClock.DEFAULT_ANCHOR;
	/**
	 * Null until day is first called.
	 */
	private LocalDate date;
	private final Map<UUID, SeasonRules.Local> worlds = new HashMap<>();
	private final Map<String, SeasonRules.Local> spotLocals = new HashMap<>();
	/**
	 * World names are cached here and never cleared, not even by configure, places or clear.
	 */
	private final Map<UUID, String> names = new HashMap<>();
	/**
	 * Bumped by configure and places, and folded into revision.
	 */
	private long settingsRevision;
	/**
	 * The revision the caches were last filled under; after clear, Long.MIN_VALUE makes the next
	 * fresh record the current value.
	 */
	private long seen = Long.MIN_VALUE;

	/** Source of the world names used for the world rule lookup. */
	public LocalSeasons(final Function<UUID, String> worldNames) {
		this.worldNames = worldNames;
	}

	/** New global rule and world overrides; every cache is invalidated at once. */
	public void configure(final SeasonRules.Rule global, final Map<String, SeasonRules.Rule> worldRules,
			final SeasonCalendar calendar, final LocalDate anchor) {
		this.global = Objects.requireNonNull(global);
		// Copied, so later edits to the caller's map have no effect.
		this.worldRules = Map.copyOf(worldRules);
		this.calendar = Objects.requireNonNull(calendar);
		this.anchor = anchor;
		settingsRevision++;
		clear();
	}

	/** Sets the custom spots and blizzard zones; blizzards win over spots, spots over the world. */
	public void places(final SnowZones spots, final BlizzardZones blizzards) {
		this.spots = spots;
		this.blizzards = blizzards;
		settingsRevision++;
		clear();
	}

	public SeasonRules.Rule global() { return global; }

	public Map<String, SeasonRules.Rule> worldRules() { return worldRules; }

	public SeasonRules.Rule worldRule(final String worldName) {
		return worldRules.getOrDefault(worldName, SeasonRules.Rule.EMPTY);
	}

	/** The day to resolve against; invalidates only when the day actually ticks over. */
	public void day(final LocalDate date) {
		// Passing the same day again keeps the caches.
		if (!date.equals(this.date)) {
			this.date = date;
			clear();
		}
	}

	/** Changes whenever anything that influences a computed snapshot changes. */
	public long revision() {
		// Folds the settings counter, the day's hash and the zone objects' own revisions into one
		// number using the factor 31.
		long revision = settingsRevision * 31L + Objects.hashCode(date);
		if (spots != null) revision = revision * 31L + spots.revision();
		if (blizzards != null) revision = revision * 31L + blizzards.revision();
		return revision;
	}

	private void fresh() {
		final long revision = revision();
		// Any change, such as a spot edited inside SnowZones, empties both caches before the
		// lookup proceeds.
		if (revision != seen) {
			seen = revision;
			worlds.clear();
			spotLocals.clear();
		}
	}

	private void clear() {
		worlds.clear();
		spotLocals.clear();
		seen = Long.MIN_VALUE;
	}

	/** The cached world name. */
	private String name(final UUID world) {
		// String.valueOf turns a null name into the text "null" instead of storing null.
		return names.computeIfAbsent(world, id -> String.valueOf(worldNames.apply(id)));
	}

	/** The season of this world, cached. */
	public SeasonRules.Local world(final UUID world) {
		fresh();
		return worlds.computeIfAbsent(world,
				id -> compute(SeasonRules.resolve(worldRule(name(id)), global)));
	}

	/** The season of a custom place, null if that place no longer exists. */
	public SeasonRules.Local spot(final String name) {
		fresh();
		// Checked on every call, so a removed spot gives null instead of a cached season.
		if (spots == null || !spots.spots().containsKey(name)) return null;
		return spotLocals.computeIfAbsent(name, spot -> {
			final UUID world = spots.spots().get(spot).world();
			// Resolution falls from the spot's rule to its world's rule to the global rule.
			return compute(SeasonRules.resolve(spots.rule(spot), worldRule(name(world)), global));
		});
	}

	private SeasonRules.Local compute(final SeasonRules.Resolved resolved) {
		return calendar == null || date == null ? SeasonRules.Local.NONE
				: SeasonRules.compute(resolved, date, calendar, anchor);
	}

	/** The season at exactly this place; blizzards come first, then custom places, then the world. */
	public SeasonRules.Local at(final UUID world, final double x, final double y, final double z) {
		return here(world, x, y, z).local();
	}

	/** The season without a height; blizzards count by their column. */
	public SeasonRules.Local column(final UUID world, final double x, final double z) {
		return here(world, x, Double.NaN, z).local();
	}

	/** The season with its origin; without a height (NaN) a blizzard is checked by column and gives no zone name. */
	public Here here(final UUID world, final double x, final double y, final double z) {
		if (blizzards != null && !blizzards.zones().isEmpty()) {
			// A NaN height means no y is known, so coverage is tested by column.
			final boolean inside = Double.isNaN(y)
					? blizzards.coversColumn(world, x, z)
					: blizzards.at(world, x, y, z).isPresent();
			if (inside) {
				// The zone name is the key of the matching entry; column checks leave it null.
				final String zone = Double.isNaN(y) ? null
						: blizzards.at(world, x, y, z)
								.map(Map.Entry::getKey).orElse(null);
				return new Here(SeasonRules.Local.BLIZZARD, Source.BLIZZARD, zone);
			}
		}
		if (spots != null && !spots.spots().isEmpty()) {
			final String spot = spots.spotAt(world, x, z);
			// A spot with an empty rule does not take over, and the lookup falls through to the
			// world.
			if (spot != null && !spots.rule(spot).isEmpty())
				return new Here(spot(spot), Source.SPOT, spot);
		}
		final String worldName = name(world);
		return new Here(world(world),
				worldRules.containsKey(worldName) ? Source.WORLD : Source.GLOBAL, worldName);
	}

	/** The strongest snow fall anywhere in this world. */
	public double worldIntensity(final UUID world) {
		double best = world(world).intensity();
		if (spots != null) {
			// Spots in other worlds and spots without their own rule are skipped, since the world
			// value already covers the latter.
			for (final Map.Entry<String, SnowZones.Spot> entry : spots.spots().entrySet())
				if (entry.getValue().world().equals(world) && !spots.rule(entry.getKey()).isEmpty())
					best = Math.max(best, spot(entry.getKey()).intensity());
		}
		return best;
	}

	/** Is it wintry anywhere in this world at all - snow somewhere or a blizzard zone. */
	public boolean winterSomewhere(final UUID world) {
		// A blizzard zone in the world counts even when no snow falls anywhere.
		return worldIntensity(world) > 0 || blizzards != null && blizzards.inWorld(world);
	}

	/** Does anything work in this world - snow, blizzard or a plant day somewhere. */
	public boolean workSomewhere(final UUID world) {
		return winterSomewhere(world) || plantsSomewhere(world);
	}

	/** Are there snow-free plant days anywhere in this world. */
	public boolean plantsSomewhere(final UUID world) {
		// Plant days count only where snow intensity is zero or below.
		if (world(world).plants() && world(world).intensity() <= 0) return true;
		if (spots != null) {
			for (final Map.Entry<String, SnowZones.Spot> entry : spots.spots().entrySet())
				if (entry.getValue().world().equals(world) && !spots.rule(entry.getKey()).isEmpty()
						&& spot(entry.getKey()).plants() && spot(entry.getKey()).intensity() <= 0)
					return true;
		}
		return false;
	}

	/** Snow-free as a world and yet wintry in some place of it. */
	public boolean islandsOnly(final UUID world) {
		return world(world).intensity() <= 0 && winterSomewhere(world);
	}

	/** The wintry spots and blizzard zones of this world as circles. */
	public List<SnowZones.Spot> winterCircles(final UUID world) {
		final List<SnowZones.Spot> circles = new ArrayList<>();
		if (spots != null)
			for (final Map.Entry<String, SnowZones.Spot> entry : spots.spots().entrySet()) {
				final SnowZones.Spot spot = entry.getValue();
				if (!spot.world().equals(world)) continue;
				// A spot without its own rule is drawn only if the world itself is snowy.
				final SeasonRules.Local local = spots.rule(entry.getKey()).isEmpty()
						? world(world) : spot(entry.getKey());
				if (local.intensity() > 0) circles.add(spot);
			}
		if (blizzards != null)
			for (final BlizzardZones.Zone zone : blizzards.zones().values())
				if (zone.world().equals(world))
					circles.add(new SnowZones.Spot(zone.world(), zone.x(), zone.z(), zone.radius()));
		return circles;
	}
}
