/*
 * A layered settings model for the season effects. Each Rule layer holds a partial map from Key to
 * a typed value, resolve stacks layers so that the most specific non-null value wins, and compute
 * turns the merged Resolved record plus a date, a SeasonCalendar and an anchor into a Local
 * snapshot. Each Key carries its own type, value limits and list of stops: parse is strict, coerce
 * is lenient and returns null on bad input, and step walks the stops for cycling controls. Values
 * entering a Rule through with or read pass through coerce, so stored values already have the
 * types that resolve casts to.
 */
package at.brirotor.winter.season;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Inheritable seasons layers: the same partial key/value shape in every level. */
public final class SeasonRules {
    private SeasonRules() {}

    public enum Kind { BOOL, CHOICE, INT, DOUBLE }

    /** Every key a layer may set. */
    public enum Key {
        ACTIVE("active", Kind.BOOL, List.of(true, false)),
        SEASON("season", Kind.CHOICE, List.of("cycle", "spring", "summer", "autumn", "winter")),
        MODE("mode", Kind.CHOICE, List.of("real", "monthly", "weekly")),
        LENGTH_DAYS("length-days", Kind.INT, List.of(0, 1, 2, 3, 5, 7, 14, 30, 60, 91)),
        OFFSET_DAYS("offset-days", Kind.INT, List.of(-182, -91, -60, -30, -14, -7, -3, -1, 0, 1, 3, 7, 14, 30, 60, 91, 182)),
        PLANTS("plants", Kind.BOOL, List.of(true, false)),
        SNOW("snow", Kind.BOOL, List.of(true, false)),
        SNOW_STRENGTH("snow-strength", Kind.DOUBLE, List.of(0d, .25, .5, .75, 1d)),
        COLD("cold", Kind.BOOL, List.of(true, false)),
        COLD_STRENGTH("cold-strength", Kind.DOUBLE, List.of(0d, .5, 1d, 1.5, 2d, 3d));

        private final String path;
        private final Kind kind;
        /**
         * The list is copied on construction so the stops cannot change later; steps() hands out
         * this same unmodifiable list.
         */
        private final List<Object> steps;

        Key(String path, Kind kind, List<?> steps) {
            this.path = path;
            this.kind = kind;
            this.steps = List.copyOf(steps);
        }

        public String path() {
            return this.path;
        }

        public Kind kind() {
            return this.kind;
        }

        /** The known stops in cycling order (numbers lowest first, booleans true first). */
        public List<Object> steps() {
            return this.steps;
        }

        public static Optional<Key> byPath(final String dashed) {
            // The text is trimmed and lower-cased before matching. A null becomes the text null,
            // which matches no path.
            final String wanted = String.valueOf(dashed).trim().toLowerCase(Locale.ROOT);
            for (Key key : values()) {
                if (key.path.equals(wanted)) {
                    return Optional.of(key);
                }
            }
            return Optional.empty();
        }

        /**
         * Strict typed parse for admin input - unlike {@link #coerce(Object)} it throws
         * on unusable text.
         */
        public Object parse(final String text) {
            // Lower-casing here means CHOICE values are stored in the same case as their stops. A
            // null text becomes the word null and fails for every kind.
            final String t = String.valueOf(text).trim().toLowerCase(Locale.ROOT);
            return switch (this.kind) {
                case BOOL -> switch (t) {
                    case "true", "on", "yes" -> true;
                    case "false", "off", "no" -> false;
                    default -> throw new IllegalArgumentException(text);
                };
                case CHOICE -> {
                    if (!this.steps.contains(t)) {
                        throw new IllegalArgumentException(text);
                    }
                    yield t;
                }
                // parseInt and parseDouble throw NumberFormatException, an
                // IllegalArgumentException, on bad text. Well-formed numbers outside the limits
                // are clamped rather than refused.
                case INT -> clampInt(Integer.parseInt(t));
                case DOUBLE -> clampDouble(Double.parseDouble(t));
            };
        }

        /** Lenient read of one value: wrong-typed or unknown values yield {@code null}. */
        public Object coerce(final Object raw) {
            if (raw == null) {
                return null;
            }
            try {
                return switch (this.kind) {
                    // Native Booleans and Numbers skip text parsing, but numbers are still
                    // clamped. Any exception from parsing or clamping ends in null, so callers
                    // treat unusable input like an absent value.
                    case BOOL -> raw instanceof Boolean b ? b : parse(raw.toString());
                    case CHOICE -> parse(raw.toString());
                    case INT -> raw instanceof Number n ? clampInt(n.intValue()) : parse(raw.toString());
                    case DOUBLE -> raw instanceof Number n ? clampDouble(n.doubleValue()) : parse(raw.toString());
                };
            } catch (final RuntimeException unusable) {
                return null;
            }
        }

        private int clampInt(final int value) {
            // run length is 0..365 days; offsets may go up to a year either way
            return this == LENGTH_DAYS ? Math.clamp(value, 0, 365) : Math.clamp(value, -365, 365);
        }

        private double clampDouble(double value) {
            // NaN and infinities throw here; coerce turns that into null, while parse passes it
            // on. Finite values are limited to 0..1 for SNOW_STRENGTH and to 0..3 for every other
            // DOUBLE key.
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("not a number");
            }
            return this == SNOW_STRENGTH ? Math.clamp(value, 0d, 1d) : Math.clamp(value, 0d, 3d);
        }

        /**
         * Cycles through {@code null} (unset), then every stop, then back to {@code null}.
         * A value that is not a stop first snaps to the highest stop not above it
         * (or the first stop); stepping down returns that stop.
         */
        public Object step(final Object current, final int direction) {
            // Slot 0 stands for unset, so floorMod wraps from the last stop back to unset, and
            // from unset down to the last stop.
            final List<Object> ring = new ArrayList<>();
            ring.add(null);
            ring.addAll(this.steps);
            int index = ring.indexOf(current);
            // A value not found by equals is snapped by its numeric value. Example: LENGTH_DAYS at
            // 10 snaps to the stop 7, so stepping up gives 14 and stepping down returns 7 itself.
            if (index < 0) {
                final double value = current instanceof Number n ? n.doubleValue() : 0;
                index = 1; // first stop when the value lies below all stops
                for (int i = 1; i < ring.size(); i++) {
                    if (((Number) ring.get(i)).doubleValue() <= value) {
                        index = i;
                    }
                }
                if (direction < 0) {
                    return ring.get(index);
                }
            }
            return ring.get(Math.floorMod(index + direction, ring.size()));
        }
    }

    /** One layer's own partial values (keys absent = not this layer's business). */
    public record Rule(Map<Key, Object> values) {
        public static final Rule EMPTY = new Rule(Map.of());

        public Rule {
            // Null keys and null values are dropped, so a present key always has a value. The
            // EnumMap keeps entries in Key declaration order behind a read-only view.
            final EnumMap<Key, Object> copy = new EnumMap<>(Key.class);
            values.forEach((k, v) -> {
                if (k != null && v != null) {
                    copy.put(k, v);
                }
            });
            values = Collections.unmodifiableMap(copy);
        }

        public Object get(final Key key) {
            return this.values.get(key);
        }

        public boolean isEmpty() {
            return this.values.isEmpty();
        }

        public Rule with(final Key key, final Object parsed) {
            final EnumMap<Key, Object> next = new EnumMap<>(Key.class);
            next.putAll(this.values);
            if (parsed == null) {
                next.remove(key);
            } else {
                // The value is coerced before storing. If coerce yields null, the compact
                // constructor drops the entry, so an unusable value removes the key just as a null
                // does.
                next.put(key, key.coerce(parsed));
            }
            return new Rule(next);
        }

        public static Rule read(final Map<String, ?> raw) {
            if (raw == null || raw.isEmpty()) {
                return EMPTY;
            }
            final EnumMap<Key, Object> values = new EnumMap<>(Key.class);
            for (Key key : Key.values()) {
                // Only the dashed paths of known keys are read; other entries are ignored and
                // unusable values are left out.
                final Object value = key.coerce(raw.get(key.path));
                if (value != null) {
                    values.put(key, value);
                }
            }
            return new Rule(values);
        }

        /** Dashed-key map, in key order. */
        public Map<String, Object> toMap() {
            final Map<String, Object> out = new LinkedHashMap<>();
            // The EnumMap iterates in Key declaration order, and the LinkedHashMap keeps that
            // order.
            this.values.forEach((k, v) -> out.put(k.path(), v));
            return out;
        }
    }

    /** The merged answer: every key present (usually via the root layer defaults). */
    public record Resolved(boolean active, String season, SeasonClock.Mode mode, int lengthDays, int offsetDays,
                           boolean plants, boolean snow, double snowStrength, boolean cold, double coldStrength) {
    }

    /** The root layer: every key set to its default. */
    public static Rule global(final boolean seasonsOn, final SeasonClock.Mode clockMode) {
        // Sets all ten keys, so resolve cannot fail for a missing key when this layer is passed
        // last. With seasons off, plants defaults to false as well.
        return new Rule(Map.of(Key.ACTIVE, true, Key.SEASON, "cycle",
                // with seasons off the mode falls back to the real calendar
                Key.MODE, (seasonsOn ? clockMode : SeasonClock.Mode.REAL).name().toLowerCase(Locale.ROOT),
                Key.LENGTH_DAYS, 0, Key.OFFSET_DAYS, 0, Key.PLANTS, seasonsOn,
                Key.SNOW, true, Key.SNOW_STRENGTH, 1d, Key.COLD, true, Key.COLD_STRENGTH, 1d));
    }

    /** First non-null from most specific to the root layer. */
    public static Resolved resolve(final Rule... specificToGlobal) {
        final Map<Key, Object> out = new EnumMap<>(Key.class);
        // Layers are applied from the root (the last argument) to the most specific (the first),
        // and each putAll overwrites, so the first layer that sets a key wins. Null layers are
        // skipped.
        for (int i = specificToGlobal.length - 1; i >= 0; i--) {
            if (specificToGlobal[i] != null) {
                out.putAll(specificToGlobal[i].values);
            }
        }
        for (Key key : Key.values()) {
            // Every key must be present after merging, so the casts below never see null.
            if (!out.containsKey(key)) {
                throw new IllegalArgumentException("missing " + key.path());
            }
        }
        // The mode is stored as lower-case text and only becomes a Mode here; Mode.parse maps
        // anything unrecognised to REAL.
        return new Resolved((Boolean) out.get(Key.ACTIVE), (String) out.get(Key.SEASON),
                SeasonClock.Mode.parse((String) out.get(Key.MODE)),
                ((Number) out.get(Key.LENGTH_DAYS)).intValue(), ((Number) out.get(Key.OFFSET_DAYS)).intValue(),
                (Boolean) out.get(Key.PLANTS), (Boolean) out.get(Key.SNOW),
                ((Number) out.get(Key.SNOW_STRENGTH)).doubleValue(), (Boolean) out.get(Key.COLD),
                ((Number) out.get(Key.COLD_STRENGTH)).doubleValue());
    }

    /** The computed season state for one date under one resolved rule. */
    public record Local(SeasonClock.Season season, double progress, double intensity, String phase,
                        boolean plants, double snowIntensity, boolean cold, double coldStrength) {
        /**
         * NONE is what an inactive rule yields: zero intensity, no plants and no cold, with the
         * season set to SUMMER.
         */
        public static final Local NONE = new Local(SeasonClock.Season.SUMMER, 0, 0, "OFF", false, 0, false, 0);
        public static final Local BLIZZARD = new Local(SeasonClock.Season.WINTER, 0.5, 1d, "WINTER", false, 1d, true, 1d);

        public boolean winter() {
            // Winter here means positive intensity, not the WINTER season. REAL mode on a December
            // day that is OFF in the calendar gives the WINTER season at intensity 0.
            return this.intensity > 0;
        }
    }

    /**
     * Computes the season state for {@code date} (shifted by the rule's offset):
     * a fixed season, a cycle of {@code lengthDays}-long seasons from {@code anchor},
     * the real calendar, or the monthly/weekly clock anchored on {@code anchor}.
     */
    public static Local compute(final Resolved r, final LocalDate date, final SeasonCalendar calendar,
                                final LocalDate anchor) {
        if (!r.active) {
            return Local.NONE;
        }
        // The offset shifts the date before any branch runs, so a rule can run days ahead of or
        // behind the calendar.
        final LocalDate day = date.plusDays(r.offsetDays);
        final SeasonClock.Season season;
        final double progress;
        final double intensity;
        final String phase;
        // A fixed season ignores mode and length. Valid SEASON values are the stops of that key,
        // so any value other than cycle is a season name that valueOf finds once upper-cased.
        if (!r.season.equals("cycle")) {
            season = SeasonClock.Season.valueOf(r.season.toUpperCase(Locale.ROOT));
            progress = 0.5;
            final boolean winter = season == SeasonClock.Season.WINTER;
            intensity = winter ? 1d : 0d;
            phase = winter ? "WINTER" : "OFF";
        } else if (r.lengthDays > 0) {
            // A positive length takes precedence over the mode: seasons rotate in blocks of
            // lengthDays from the anchor, and floor division keeps days before the anchor on the
            // same grid. Example: lengthDays 7 and a day 23 days after the anchor give block 3,
            // WINTER, at progress 2/7.
            final long days = ChronoUnit.DAYS.between(anchor, day);
            season = SeasonClock.Season.values()[Math.floorMod(Math.floorDiv(days, (long) r.lengthDays), 4)];
            progress = (double) Math.floorMod(days, (long) r.lengthDays) / r.lengthDays;
            // Winter intensity follows the calendar's curve: winterDate maps the block's progress
            // onto the start-to-end span. Other seasons get no snow.
            final SeasonCalendar.State run = season == SeasonClock.Season.WINTER
                    ? calendar.at(calendar.winterDate(progress)) : null;
            intensity = run == null ? 0d : run.intensity();
            phase = run == null ? "OFF" : run.phase();
        } else if (r.mode == SeasonClock.Mode.REAL) {
            final SeasonCalendar.State weather = calendar.at(day);
            intensity = weather.intensity();
            phase = weather.phase();
            // The calendar's own intensity decides winterNow, so the REAL season reads WINTER
            // whenever the calendar has snow.
            final SeasonClock.Now cursor = new SeasonClock(true, SeasonClock.Mode.REAL, anchor)
                    .at(day, intensity > 0);
            season = cursor.season();
            progress = cursor.progress();
        } else {
            // Monthly and weekly clocks choose the season without the calendar and pass false for
            // winterNow, which only REAL reads.
            final SeasonClock.Now cursor = new SeasonClock(true, r.mode, anchor).at(day, false);
            season = cursor.season();
            progress = cursor.progress();
            final SeasonCalendar.State run = season == SeasonClock.Season.WINTER
                    ? calendar.at(calendar.winterDate(progress)) : null;
            intensity = run == null ? 0d : run.intensity();
            phase = run == null ? "OFF" : run.phase();
        }
        // snowIntensity scales the intensity by the rule's strength and is 0 with snow off; the
        // stored intensity stays unscaled, and winter() reads it.
        final double snow = r.snow ? intensity * r.snowStrength : 0d;
        return new Local(season, progress, intensity, phase, r.plants, snow, r.cold, r.coldStrength);
    }
}
