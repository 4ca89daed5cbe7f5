// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Snow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * An in-memory world. Blocks live in a sparse map; a position not in the map holds the generated
 * flat terrain: bedrock at the minimum height (-64), stone up to y=60, dirt at 61..63, grass_block at
 * y=64 (the top), air above. Every column's biome is plains. Chunks load and unload through
 * {@link #loadChunk(int, int)} / {@link #unloadChunk(int, int)} (firing ChunkLoadEvent /
 * ChunkUnloadEvent); each chunk object, with its
 * persistent data container, stays for the world's life. Weather and time advance in {@link #tick()}.
 * Particles and sounds are only counted ({@link #effects()}). The server keeps a world between starts
 * with {@link #save(Path)} and {@link #load(Path)}: its changed blocks and its chunks' data.
 */
public class World implements WorldInfo {
    /** The dimension kind. */
    public enum Environment { NORMAL, NETHER }

    public static final int SURFACE = 64;

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final long seed;
    private final int minHeight = -64, maxHeight = 320;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<Long, Chunk> loaded = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Integer> effects = new LinkedHashMap<>();
    private final BlockData bedrock = Material.BEDROCK.createBlockData(), stone = Material.STONE.createBlockData(),
            dirt = Material.DIRT.createBlockData(), grass = Material.GRASS_BLOCK.createBlockData(),
            air = Material.AIR.createBlockData();
    private boolean storm, thundering;
    private int weatherDuration = 12000, thunderDuration = 12000, clearWeatherDuration;
    private long fullTime;

    public World(String name, UUID uid, Environment environment, long seed) {
        this.name = name;
        this.uid = uid;
        this.environment = environment;
        this.seed = seed;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    public Location getSpawnLocation() { return new Location(this, 0.5, SURFACE + 1, 0.5); }

    // ---- blocks

    /** Map keys: packed coordinates, mixed (bijectively) so that Long's hash spreads them. */
    private static long pos(int x, int y, int z) {
        return mix(((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF));
    }
    /** The inverse of mix: the packed coordinates of a map key. */
    private static long unmix(long h) {
        h ^= h >>> 33;
        h *= 0x9cb4b2f8129337dbL;
        h ^= h >>> 33;
        h *= 0x4f74430c22a54005L;
        return h ^ (h >>> 33);
    }
    private static long column(int x, int z) { return mix(((long) x << 32) | (z & 0xFFFFFFFFL)); }
    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Stand-in: the block data at a position (a copy); outside the height range it is air. */
    public BlockData dataAt(int x, int y, int z) { return raw(x, y, z).clone(); }

    /** Stand-in: the material at a position. */
    public Material typeAt(int x, int y, int z) { return raw(x, y, z).getMaterial(); }

    /** The stored (or generated) data itself; never handed out. */
    private BlockData raw(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) return air;
        BlockData d = blocks.get(pos(x, y, z));
        return d != null ? d : y == minHeight ? bedrock : y <= 60 ? stone : y < SURFACE ? dirt : y == SURFACE ? grass : air;
    }

    /** Stand-in: writes block data at a position (ignored outside the height range). */
    public void setDataAt(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        blocks.put(pos(x, y, z), data.clone());
        columnTop.merge(column(x, z), y, Math::max);
    }

    /** The highest y whose block counts for the height map, or the minimum height when none does. */
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        int top = Math.min(maxHeight - 1, Math.max(SURFACE, columnTop.getOrDefault(column(x, z), minHeight)));
        for (int y = top; y > minHeight; y--) {
            if (counts(raw(x, y, z), map)) return y;
        }
        return minHeight;
    }
    public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }
    public Block getHighestBlockAt(int x, int z, HeightMap map) { return getBlockAt(x, getHighestBlockYAt(x, z, map), z); }

    /**
     * Height map rule: WORLD_SURFACE counts every non-air block; the others count blocks that block
     * motion (solid materials, snow of two layers or more) and fluids (water, lava, waterlogged);
     * MOTION_BLOCKING_NO_LEAVES skips leaves.
     */
    private static boolean counts(BlockData d, HeightMap map) {
        Material m = d.getMaterial();
        if (map == HeightMap.WORLD_SURFACE || map == HeightMap.WORLD_SURFACE_WG) return !m.isAir();
        if (map == HeightMap.MOTION_BLOCKING_NO_LEAVES && m.name().endsWith("_LEAVES")) return false;
        if (m.isSolid()) return true;
        if (map == HeightMap.OCEAN_FLOOR || map == HeightMap.OCEAN_FLOOR_WG || m.isAir()) return false;
        return m == Material.WATER || m == Material.LAVA || d instanceof Snow s && s.getLayers() >= 2
                || d.getAsString().contains("waterlogged=true");
    }

    // ---- biomes

    public Biome getBiome(int x, int y, int z) { return Biome.PLAINS; }
    public double getTemperature(int x, int y, int z) { return getBiome(x, y, z).temperature(); }
    public double getHumidity(int x, int y, int z) { return getBiome(x, y, z).downfall(); }

    // ---- chunks

    /** The chunk object (loading it, with its event, when it is not loaded). */
    public Chunk getChunkAt(int cx, int cz) {
        Chunk c = chunks.computeIfAbsent(column(cx, cz), k -> new Chunk(this, cx, cz));
        if (!loaded.containsKey(column(cx, cz))) loadChunk(cx, cz);
        return c;
    }
    public boolean isChunkLoaded(int cx, int cz) { return loaded.containsKey(column(cx, cz)); }
    public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }

    /** Loads a chunk and fires ChunkLoadEvent (newChunk on its first load); true when it is loaded. */
    public boolean loadChunk(int cx, int cz) { return loadChunk(cx, cz, true); }
    public boolean loadChunk(int cx, int cz, boolean generate) {
        long k = column(cx, cz);
        if (loaded.containsKey(k)) return true;
        boolean fresh = !chunks.containsKey(k);
        Chunk c = chunks.computeIfAbsent(k, key -> new Chunk(this, cx, cz));
        loaded.put(k, c);
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c, fresh));
        return true;
    }

    /** Fires ChunkUnloadEvent while the chunk is still loaded, then unloads it. */
    public boolean unloadChunk(int cx, int cz) { return unloadChunk(cx, cz, true); }
    public boolean unloadChunk(int cx, int cz, boolean save) {
        Chunk c = loaded.get(column(cx, cz));
        if (c == null) return false;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(c, save));
        loaded.remove(column(cx, cz));
        return true;
    }

    // ---- kept between starts

    /** Stand-in: writes the changed blocks and the byte and byte-array data of every chunk, a line each. */
    public void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        blocks.forEach((k, d) -> {
            long p = unmix(k);
            lines.add("b " + (p >> 38) + " " + ((p << 52) >> 52) + " " + ((p << 26) >> 38) + " " + d.getAsString());
        });
        for (Chunk c : chunks.values()) {
            PersistentDataContainer data = c.getPersistentDataContainer();
            for (NamespacedKey key : data.getKeys()) {
                String at = "c " + c.getX() + " " + c.getZ() + " " + key + " ";
                if (data.has(key, PersistentDataType.BYTE_ARRAY))
                    lines.add(at + "bytes " + Base64.getEncoder().encodeToString(data.get(key, PersistentDataType.BYTE_ARRAY)));
                else if (data.has(key, PersistentDataType.BYTE)) lines.add(at + "byte " + data.get(key, PersistentDataType.BYTE));
            }
        }
        Files.createDirectories(file.getParent());
        Files.write(file, lines);
    }

    /** Stand-in: reads what {@link #save(Path)} wrote; the chunks stay unloaded. */
    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] w = line.split(" ");
            if (w[0].equals("b")) {
                setDataAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Bukkit.createBlockData(w[4]));
                continue;
            }
            int cx = Integer.parseInt(w[1]), cz = Integer.parseInt(w[2]);
            PersistentDataContainer data = chunks.computeIfAbsent(column(cx, cz), k -> new Chunk(this, cx, cz))
                    .getPersistentDataContainer();
            if (w[4].equals("bytes")) data.set(NamespacedKey.fromString(w[3]), PersistentDataType.BYTE_ARRAY, Base64.getDecoder().decode(w[5]));
            else data.set(NamespacedKey.fromString(w[3]), PersistentDataType.BYTE, Byte.parseByte(w[5]));
        }
    }

    // ---- entities

    /** Stand-in: registers an entity in this world. */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    /** Stand-in: removes an entity from this world. */
    public void removeEntity(Entity e) { entities.remove(e); }
    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }
    /** Stand-in: a mob spawns here for that reason (CreatureSpawnEvent); null when the spawn was cancelled. */
    public Mob spawn(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Mob mob = new Mob(at, type);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) return mob;
        mob.remove();
        return null;
    }
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ---- weather and time

    public boolean hasStorm() { return storm; }
    public boolean isThundering() { return thundering; }
    public int getWeatherDuration() { return weatherDuration; }
    public int getThunderDuration() { return thunderDuration; }
    public int getClearWeatherDuration() { return clearWeatherDuration; }
    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    public void setThunderDuration(int ticks) { thunderDuration = ticks; }
    public void setClearWeatherDuration(int ticks) { clearWeatherDuration = ticks; }

    /** Sets rain; fires a cancellable WeatherChangeEvent (cause PLUGIN) when it changes. */
    public void setStorm(boolean on) { changeStorm(on, WeatherChangeEvent.Cause.PLUGIN); }
    /** Sets thunder; fires a cancellable ThunderChangeEvent (cause PLUGIN) when it changes. */
    public void setThundering(boolean on) { changeThunder(on, ThunderChangeEvent.Cause.PLUGIN); }

    private void changeStorm(boolean on, WeatherChangeEvent.Cause cause) {
        if (on == storm) return;
        WeatherChangeEvent e = new WeatherChangeEvent(this, on, cause);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) storm = on;
    }
    private void changeThunder(boolean on, ThunderChangeEvent.Cause cause) {
        if (on == thundering) return;
        ThunderChangeEvent e = new ThunderChangeEvent(this, on, cause);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) thundering = on;
    }

    public long getTime() { return fullTime % 24000; }

    /**
     * Stand-in: one game tick. Time advances; a clear-weather duration counts down first, then the
     * weather and thunder durations; when one runs out the rain or thunder toggles (cause NATURAL)
     * and a new duration of 12000 ticks starts.
     */
    public void tick() {
        fullTime++;
        if (clearWeatherDuration > 0) {
            clearWeatherDuration--;
            changeThunder(false, ThunderChangeEvent.Cause.NATURAL);
            changeStorm(false, WeatherChangeEvent.Cause.NATURAL);
            return;
        }
        if (--thunderDuration <= 0) {
            changeThunder(!thundering, ThunderChangeEvent.Cause.NATURAL);
            thunderDuration = 12000;
        }
        if (--weatherDuration <= 0) {
            changeStorm(!storm, WeatherChangeEvent.Cause.NATURAL);
            weatherDuration = 12000;
        }
    }

    // ---- effects

    public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) { effect("particle " + p, count); }
    public void playSound(Location l, Sound s, float volume, float pitch) { effect("sound " + s, 1); }

    private void effect(String what, int count) { effects.merge(what, Math.max(count, 1), Integer::sum); }

    /** Stand-in: how many particles and sounds were shown, by kind ("particle SNOWFLAKE", "sound X"). */
    public Map<String, Integer> effects() { return effects; }

    @Override public boolean equals(Object o) { return o instanceof World w && w.uid.equals(uid); }
    @Override public int hashCode() { return uid.hashCode(); }
    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
