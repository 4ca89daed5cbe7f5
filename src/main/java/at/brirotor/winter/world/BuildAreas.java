/*
 * Keeps circular regions of block columns for each world and answers whether a column or chunk
 * lies inside one that has not expired. There are two kinds: one area per player, begun by start
 * and ended by stop or expire, and small timed circles added by halo. Every circle is filed in
 * index under each 16-by-16 chunk that its bounding square overlaps, so free and touches only scan
 * the list for one chunk. add and remove keep areas, halos and index in step, and log each extent
 * in changed, which drainChanged hands out and empties. Expiry is lazy: lookups skip circles whose
 * until has passed, and only expire drops them.
 */
package at.brirotor.winter.world;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.configuration.ConfigurationSection;

public final class BuildAreas {

  public record Settings(
    int radius,
    int maxRadius,
    long afterMillis,
    int maxAreas,
    long cooldownMillis,
    boolean halo,
    int haloRadius,
    long haloMillis,
    int maxHalos,
    int clearPerTick
  ) {

    public static final int HARD_RADIUS = 96;

    /**
     * Radius 24, max radius 64, 30 minutes after stopping, 16 areas, a 10 s cooldown, halos off
     * with radius 6 lasting 30 minutes, at most 4096 halos and 64 clears per tick; these values
     * still pass through the clamping constructor.
     */
    public static final Settings DEFAULTS = new Settings(24, 64, 30 * 60_000L, 16, 10_000L, false, 6, 30 * 60_000L, 4_096, 64);

    /**
     * maxRadius is clamped first because it bounds radius: radius 80 with maxRadius 200 gives
     * maxRadius 96 and then radius 80, and radius 2 becomes 4. halo is kept as given.
     */
    public Settings {
      maxRadius = Math.clamp(maxRadius, 4, HARD_RADIUS);
      radius = Math.clamp(radius, 4, maxRadius);
      afterMillis = Math.clamp(afterMillis, 0L, 24L * 60 * 60_000);
      maxAreas = Math.clamp(maxAreas, 0, 10_000);
      cooldownMillis = Math.clamp(cooldownMillis, 0L, 60L * 60_000);
      haloRadius = Math.clamp(haloRadius, 1, 16);
      haloMillis = Math.clamp(haloMillis, 0L, 24L * 60 * 60_000);
      maxHalos = Math.clamp(maxHalos, 0, 65_536);
      clearPerTick = Math.clamp(clearPerTick, 1, 512);
    }

    /**
     * Minutes and seconds are read as doubles and rounded to milliseconds, so an after-minutes of
     * 1.5 gives 90000. The halo switch comes from the caller, not from the section.
     */
    public static Settings read(ConfigurationSection c, boolean halo) {
      return new Settings(c.getInt("build-mode.radius", 24),
        c.getInt("build-mode.max-radius", 64),
        Math.round(c.getDouble("build-mode.after-minutes", 30) * 60_000),
        c.getInt("build-mode.max-areas", 16),
        Math.round(c.getDouble("build-mode.cooldown-seconds", 10) * 1_000),
        halo,
        c.getInt("build-mode.halo.radius", 6),
        Math.round(c.getDouble("build-mode.halo.minutes", 30) * 60_000),
        c.getInt("build-mode.halo.max", 4_096),
        c.getInt("build-mode.clear-per-tick", 64));
    }
  }

  /**
   * Decides for each block column whether a circle may include it. mask recognises ALL by identity
   * and builds no bitmap for it.
   */
  @FunctionalInterface
  public interface Permit {

    Permit ALL = (x, z) -> true;

    boolean may(int x, int z);
  }

  public record Area(UUID player, UUID world, int x, int z, int radius, boolean on, long until, boolean unlimited) {

    /**
     * An active area reports 0. Otherwise the time left to until is rounded up to whole minutes
     * and never goes below 0, so 60001 ms gives 2 and 0 ms gives 0.
     */
    public long minutesLeft(long now) {
      return on ? 0 : Math.max(0, (until - now + 59_999) / 60_000);
    }
  }

  public enum Outcome {
    STARTED,
    LIMIT,
    COOLDOWN
  }

  /**
   * waitMillis is non-zero only for COOLDOWN. area is the player's current area and may be null.
   */
  public record Started(Outcome outcome, Area area, long waitMillis) {
  }

  public record Clear(UUID world, int x, int z, int radius) {
  }

  /**
   * Mutable form shared by player areas (area true) and halos (area false). The same instance sits
   * in areas or halos and in every index list it overlaps, and remove matches it by identity.
   */
  private static final class Circle {

    final UUID player;
    final UUID world;
    final int x;
    final int z;
    final int radius;
    final boolean area;
    final boolean unlimited;
    /**
     * Bits are indexed by (dx + radius) * (2 * radius + 1) + (dz + radius) over the bounding
     * square. null means every cell of the disc is included.
     */
    final BitSet mask;
    boolean on;
    /**
     * Long.MAX_VALUE while an area is active; otherwise the clock time at which the circle stops
     * counting.
     */
    long until;

    Circle(UUID player, UUID world, int x, int z, int radius, boolean area, boolean unlimited, BitSet mask, boolean on, long until) {
      this.player = player;
      this.world = world;
      this.x = x;
      this.z = z;
      this.radius = radius;
      this.area = area;
      this.unlimited = unlimited;
      this.mask = mask;
      this.on = on;
      this.until = until;
    }

    /**
     * Tests the disc first, in long arithmetic so large offsets cannot overflow, and then the mask
     * bit. For example, radius 2 and offset (1, -1) is inside because 2 <= 4, and it reads bit (1
     * + 2) * 5 + (-1 + 2) = 16.
     */
    boolean contains(int px, int pz) {
      int dx = px - x;
      int dz = pz - z;
      if ((long) dx * dx + (long) dz * dz > (long) radius * radius) {
        return false;
      }
      // Without a mask every cell of the circle is included
      return mask == null || mask.get((dx + radius) * (2 * radius + 1) + dz + radius);
    }

    Area view() {
      return new Area(player, world, x, z, radius, on, until, unlimited);
    }
  }

  /**
   * Every time value here comes from this supplier, in the milliseconds the settings use.
   */
  private final LongSupplier clock;
  private Settings settings = Settings.DEFAULTS;
  /**
   * One circle per player, stopped ones included until expire removes them.
   */
  private final Map<UUID, Circle> areas = new HashMap<>();
  /**
   * Insertion order serves as eviction order, oldest first; renewing a halo moves it to the end.
   */
  private final LinkedHashSet<Circle> halos = new LinkedHashSet<>();
  /**
   * World, then packed chunk key, then the circles overlapping that chunk. Empty lists and maps
   * are removed, so an empty index means there are no circles at all.
   */
  private final Map<UUID, Map<Long, List<Circle>>> index = new HashMap<>();
  /**
   * Time of each player's last start, used for the cooldown and pruned in expire.
   */
  private final Map<UUID, Long> lastStart = new HashMap<>();

  public BuildAreas(LongSupplier clock) {
    this.clock = clock;
  }

  /**
   * Existing circles keep their size. Only turning halos off removes the current halos, iterating
   * a copy because remove edits the set.
   */
  public void configure(Settings settings) {
    this.settings = settings;

    if (!settings.halo()) {
      for (Circle halo : List.copyOf(halos)) {
        remove(halo);
      }
    }
  }

  public Settings settings() {
    return settings;
  }

  public long now() {
    return clock.getAsLong();
  }

  /**
   * Looks only in the list for the column's chunk; the arithmetic shift maps x -1 to chunk -1. A
   * stopped area still counts until its until passes. The early isEmpty check skips every map
   * lookup when no circle exists.
   */
  public boolean free(UUID world, int x, int z) {
    if (index.isEmpty()) {
      return false;
    }
    Map<Long, List<Circle>> chunks = index.get(world);
    if (chunks == null) {
      return false;
    }
    List<Circle> here = chunks.get(chunk(x >> 4, z >> 4));
    if (here == null) {
      return false;
    }
    long now = clock.getAsLong();
    for (Circle c : here) {
      if (c.until > now && c.contains(x, z)) {
        return true;
      }
    }
    return false;
  }

  public boolean empty() {
    return index.isEmpty();
  }

  /**
   * Takes chunk coordinates, not block coordinates. Circles are filed by bounding square, so this
   * is true for any unexpired circle filed there, even if its disc covers no column of the chunk.
   */
  public boolean touches(UUID world, int chunkX, int chunkZ) {
    Map<Long, List<Circle>> chunks = index.get(world);
    List<Circle> here = chunks == null ? null : chunks.get(chunk(chunkX, chunkZ));
    if (here == null) {
      return false;
    }
    long now = clock.getAsLong();
    for (Circle c : here) {
      if (c.until > now) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks run in order: cooldown since the last start, then the cap on other players' live
   * limited areas, then replacement of the player's own circle. unlimited skips both limits. A
   * radius of 0 or less means the configured default; any other radius is clamped to 4..maxRadius,
   * so 100 with maxRadius 64 gives 64.
   */
  public Started start(UUID player, UUID world, int x, int z, int radius, boolean unlimited, Permit permit) {
    long now = clock.getAsLong();
    Long last = lastStart.get(player);
    // Example: with a cooldown of 10000, a last start at 5000 and now at 12000, waitMillis is
    // 10000 - 7000 = 3000.
    if (!unlimited && last != null && now - last < settings.cooldownMillis()) {
      return new Started(Outcome.COOLDOWN, area(player).orElse(null), settings.cooldownMillis() - (now - last));
    }
    Circle old = areas.get(player);
    // The count leaves out this player's own circle, so replacing an existing area never hits the
    // limit because of itself.
    if (!unlimited && counted(player, now) >= settings.maxAreas()) {
      return new Started(Outcome.LIMIT, old == null ? null : old.view(), 0);
    }
    // Removing first keeps index from ever holding two circles for one player, including a stopped
    // area that has not yet expired.
    if (old != null) {
      remove(old);
    }
    int r = radius <= 0 ? settings.radius() : Math.clamp(radius, 4, settings.maxRadius());
    Circle c = new Circle(player, world, x, z, r, true, unlimited, mask(x, z, r, permit), true, Long.MAX_VALUE);
    areas.put(player, c);
    add(c);
    lastStart.put(player, now);
    return new Started(Outcome.STARTED, c.view(), 0);
  }

  private int counted(UUID player, long now) {
    int n = 0;
    for (Circle c : areas.values()) {
      if (!c.unlimited && c.until > now && !c.player.equals(player)) {
        n++;
      }
    }
    return n;
  }

  /**
   * Counts every live limited area, the caller's own included, unlike the private overload.
   */
  public int counted() {
    long now = clock.getAsLong();
    int n = 0;
    for (Circle c : areas.values()) {
      if (!c.unlimited && c.until > now) {
        n++;
      }
    }
    return n;
  }

  public int halos() {
    return halos.size();
  }

  /**
   * Only an active area can be stopped. The circle stays in place until now + afterMillis; when
   * afterMillis is 0 it is removed at once, and the returned view still shows the new until.
   */
  public Optional<Area> stop(UUID player) {
    Circle c = areas.get(player);
    if (c == null || !c.on) {
      return Optional.empty();
    }
    c.on = false;
    c.until = clock.getAsLong() + settings.afterMillis();
    if (settings.afterMillis() == 0) {
      remove(c);
    }
    return Optional.of(c.view());
  }

  public void left(UUID player) {
    stop(player);
  }

  /**
   * Empty when there is no circle, or when its until has passed even though expire has not yet
   * removed it.
   */
  public Optional<Area> area(UUID player) {
    Circle c = areas.get(player);
    return c == null || c.until <= clock.getAsLong() ? Optional.empty() : Optional.of(c.view());
  }

  /**
   * Marks everything as changed instead of logging each circle, so the next drainChanged returns
   * true. lastStart is kept, so cooldowns carry over.
   */
  public void clear() {
    changedAll = true;
    changed.clear();
    areas.clear();
    halos.clear();
    index.clear();
  }

  /**
   * Returns null when halos are off or have no lifetime or capacity. It also returns null when the
   * point lies wholly inside an active unmasked area, or when a halo is already centred within 2
   * blocks; in that case the halo's lifetime is renewed and it moves to the back of the eviction
   * order. Otherwise the oldest halos are evicted until there is room, a new circle is added and
   * its extent is returned.
   */
  public Clear halo(UUID player, UUID world, int x, int z, Supplier<Permit> permits) {
    if (!settings.halo() || settings.haloMillis() == 0 || settings.maxHalos() == 0) {
      return null;
    }
    long now = clock.getAsLong();
    int r = settings.haloRadius();

    Map<Long, List<Circle>> chunks = index.get(world);
    List<Circle> here = chunks == null ? null : chunks.get(chunk(x >> 4, z >> 4));
    if (here != null) {
      for (Circle c : here) {
        if (c.until <= now) {
          continue;
        }
        int dx = x - c.x;
        int dz = z - c.z;
        long d2 = (long) dx * dx + (long) dz * dz;
        // With an area radius of 24 and a halo radius of 6, a point 18 blocks from the centre
        // gives 18 + 6 <= 24 and is skipped; at 19 blocks it is not.
        if (c.area && c.on && c.mask == null && Math.sqrt(d2) + r <= c.radius) {
          return null;
        }
        if (!c.area && d2 <= 4) {
          c.until = now + settings.haloMillis();
          halos.remove(c);
          halos.add(c);
          return null;
        }
      }
    }
    // A loop rather than one eviction, so a lowered maxHalos is brought back under the cap before
    // adding.
    while (halos.size() >= settings.maxHalos()) {
      remove(halos.iterator().next());
    }
    // permits is a Supplier, so a permit is built only when a new halo is really added.
    Circle c = new Circle(player, world, x, z, r, false, false, mask(x, z, r, permits.get()), true, now + settings.haloMillis());
    halos.add(c);
    add(c);
    return new Clear(world, x, z, r);
  }

  /**
   * Returns views of ended player areas only; expired halos are dropped silently. It iterates
   * copies because remove edits the collections, and forgets start times older than the cooldown.
   */
  public List<Area> expire() {
    long now = clock.getAsLong();
    List<Area> ended = new ArrayList<>();
    for (Circle c : List.copyOf(areas.values())) {
      if (c.until <= now) {
        remove(c);
        ended.add(c.view());
      }
    }
    for (Circle c : List.copyOf(halos)) {
      if (c.until <= now) {
        remove(c);
      }
    }
    lastStart.values().removeIf(t -> now - t > settings.cooldownMillis());
    return ended;
  }

  /**
   * Builds a bitmap only for a custom permit. It asks the permit about every column of the disc
   * and returns null when all are allowed, so contains pays nothing for it. Radius 24 gives a 49
   * by 49 square of 2401 bits.
   */
  private static BitSet mask(int x, int z, int r, Permit permit) {
    if (permit == null || permit == Permit.ALL) {
      return null;
    }
    int side = 2 * r + 1;
    BitSet mask = new BitSet(side * side);
    boolean all = true;
    for (int dx = -r; dx <= r; dx++) {
      for (int dz = -r; dz <= r; dz++) {
        if ((long) dx * dx + (long) dz * dz > (long) r * r) {
          continue;
        }
        if (permit.may(x + dx, z + dz)) {
          mask.set((dx + r) * side + dz + r);
        } else {
          all = false;
        }
      }
    }
    return all ? null : mask;
  }

  // Packs chunk coordinates into a single map key
  private static long chunk(int cx, int cz) {
    // By precedence this is (cx << 32) ^ (cz & 0xFFFFFFFF). Masking cz to unsigned keeps a
    // negative cz from filling the high half that holds cx.
    return (long) cx << 32 ^ cz & 0xFFFFFFFFL;
  }

  /**
   * Extents of circles added or removed since the last drain, at most 256 of them.
   */
  private final List<Clear> changed = new ArrayList<>();
  /**
   * Set when the log overflows or clear runs; it tells callers to treat everything as changed.
   */
  private boolean changedAll;

  /**
   * Returns true and passes nothing when everything changed; otherwise passes each logged extent
   * once. Both the flag and the list are reset either way.
   */
  public boolean drainChanged(Consumer<Clear> each) {
    boolean all = changedAll;
    changedAll = false;
    if (!all) {
      for (Clear c : changed) {
        each.accept(c);
      }
    }
    changed.clear();
    return all;
  }

  /**
   * After 256 entries the list is dropped in favour of the flag, which bounds memory. Once the
   * flag is set, nothing more is logged until a drain.
   */
  private void changed(Circle c) {
    if (changedAll) {
      return;
    }
    if (changed.size() >= 256) {
      changedAll = true;
      changed.clear();
    } else {
      changed.add(new Clear(c.world, c.x, c.z, c.radius));
    }
  }

  /**
   * Files the circle under every chunk from (x - radius) >> 4 to (x + radius) >> 4 on each axis.
   * For example, x 10 with radius 24 spans blocks -14..34, which is chunks -1..2.
   */
  private void add(Circle c) {
    changed(c);
    Map<Long, List<Circle>> chunks = index.computeIfAbsent(c.world, w -> new HashMap<>());
    for (int cx = (c.x - c.radius) >> 4; cx <= (c.x + c.radius) >> 4; cx++) {
      for (int cz = (c.z - c.radius) >> 4; cz <= (c.z + c.radius) >> 4; cz++) {
        chunks.computeIfAbsent(chunk(cx, cz), k -> new ArrayList<>(2)).add(c);
      }
    }
  }

  /**
   * Walks the same chunk range as add and removes by identity, dropping empty lists and world maps
   * so empty() stays accurate. The two-argument areas.remove removes the entry only while it still
   * points at this circle.
   */
  private void remove(Circle c) {
    changed(c);
    if (c.area) {
      areas.remove(c.player, c);
    } else {
      halos.remove(c);
    }
    Map<Long, List<Circle>> chunks = index.get(c.world);
    if (chunks == null) {
      return;
    }
    for (int cx = (c.x - c.radius) >> 4; cx <= (c.x + c.radius) >> 4; cx++) {
      for (int cz = (c.z - c.radius) >> 4; cz <= (c.z + c.radius) >> 4; cz++) {
        long key = chunk(cx, cz);
        List<Circle> list = chunks.get(key);
        if (list != null) {
          list.removeIf(o -> o == c);
          if (list.isEmpty()) {
            chunks.remove(key);
          }
        }
      }
    }
    if (chunks.isEmpty()) {
      index.remove(c.world);
    }
  }

  /**
   * Orders {x, y, z} cells, as ClearSweep passes them, by squared horizontal distance from (x, z),
   * and then by larger p[1] first.
   */
  public static Comparator<int[]> nearestFirst(int x, int z) {
    return Comparator.<int[]>comparingLong(p -> (long) (p[0] - x) * (p[0] - x) + (long) (p[2] - z) * (p[2] - z))
      .thenComparing(p -> -p[1]);
  }
}
