// Stand-in for the Minecraft/Paper server, written for this project (not the real server): the start.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Brirotor.brirotor_core.CorePlugin;
import Brirotor.brirotor_core.CoreServices;
import Brirotor.brirotor_core.blocks.EditCause;
import Brirotor.brirotor_core.packet.ClientBiomes;
import Brirotor.brirotor_core.region.Region;
import Brirotor.brirotor_core.region.RegionShape;
import Brirotor.brirotor_core.runtime.RuntimeContextHub;
import Brirotor.brirotor_core.visual.BlockPosition;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.plugin.Plugin;

/**
 * Does the host's part: creates the stand-in server in a working folder (first argument, default
 * {@code run}) with the flat world {@code world} and its chunks -2..2 loaded, enables the Core
 * stand-in (left out with {@code --lite}, so Lite mode runs) and then WinterIsComing from its
 * plugin.yml, and reads lines from standard input:
 * <pre>
 *   winter status             a command run as the console
 *   &#64;NAME winter calendar      a command run as that player (joining them if absent)
 *   &#64;NAME op | chat TEXT | click SLOT [right|shift] | tp X Y Z | break X Y Z | place X Y Z MATERIAL
 *             | eat MATERIAL
 *                             what a player does in the game beside commands
 *   &#64;NAME quit                the player leaves (an operator stays one when joining again)
 *   &#64;NAME tab LINE            prints what pressing tab after LINE offers
 *   &#64;NAME throw TARGET         throws a snowball at that player (one is made if NAME has none)
 *   &#64;NAME boat | move X Y Z    gets into a new boat (out of the one sat in) / moves the boat (prints its speed)
 *   &#64;NAME placeholders TEXT   prints TEXT with Core's placeholders resolved for that player
 *   &#64;NAME vmenu | coresetup PLUGIN
 *                             Core's hub / Core's setup questions of that plug-in (see CoreSetup)
 *   &#64;NAME interact TARGET     a shift-right-click on that player (Core's player menu)
 *   &#64;NAME look                what the player has beside chat: inventory, effects, freezing, weather,
 *                             particles and sounds since the last look, own blocks, Core's client biomes
 *   spawn X Y Z MOB           a natural spawn of a mob (skeleton, spider, creeper, zombie)
 *   edit X1 Y1 Z1 X2 Y2 Z2 MATERIAL | undo
 *                             a bulk edit of that box through Core's block service, as another
 *                             plug-in makes one / undoes the last one
 *   load CX CZ | unload CX CZ the server loads / unloads that chunk of {@code world}
 *   region NAME X Z RADIUS FLAG=true|false...
 *                             a Core region (a cylinder through the world's height) with area flags
 *   context WORLD             prints the snapshots Core gathers from its runtime context providers
 *   world KIND X Y Z ...      the world's own change at a block (melting, forming, pistons...: see WorldChanges)
 *   tick N                    advances N ticks
 *   stop                      disables the plug-ins and ends
 * </pre>
 * Everything the server sends to the console or a player is printed with the receiver's name.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        boolean lite = false;
        String folder = "run";
        for (String arg : args) {
            if (arg.equals("--lite")) lite = true;
            else folder = arg;
        }
        StandInServer server = boot(Path.of(folder), lite);
        World world = server.getWorld("world");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading(); // a trailing space counts for tab
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            try {
                run(server, world, line);
            } catch (RuntimeException e) {
                System.out.println("[start] " + line + ": " + e);
            }
        }
        server.stop();
    }

    /** The server with the world, Core's stand-in (unless lite) and the plug-in enabled; tests start the same way. */
    public static StandInServer boot(Path folder, boolean lite) {
        StandInServer server = StandInServer.start(folder);
        World world = server.createWorld("world");
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) server.loadChunk(world, x, z);
        if (!lite) server.enable(server.load("Brirotor.brirotor_core.CorePlugin", "brirotor_core", "0.65.0"));
        server.enable(server.load("plugin.yml"));
        return server;
    }

    /** Runs one input line as the start does. */
    public static void run(StandInServer server, World world, String line) {
        if (line.startsWith("world ")) { WorldChanges.run(server, world, line); return; }
        if (line.startsWith("tick")) {
            String[] words = line.split("\\s+");
            server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            return;
        }
        if (line.startsWith("spawn ")) {
            String[] words = line.split("\\s+");
            EntityType type = EntityType.valueOf(words[4].toUpperCase(java.util.Locale.ROOT));
            world.spawn(block(world, words).getLocation().add(0.5, 0, 0.5), type, CreatureSpawnEvent.SpawnReason.NATURAL);
            long count = world.getEntities().stream().filter(e -> e.getType() == type && e.isValid()).count();
            System.out.println("[start] " + count + " " + type + " in " + world.getName());
            return;
        }
        if (line.startsWith("edit ") || line.equals("undo")) {
            edit(world, line.split("\\s+"));
            return;
        }
        if (line.startsWith("load ") || line.startsWith("unload ")) {
            String[] words = line.split("\\s+");
            int cx = Integer.parseInt(words[1]), cz = Integer.parseInt(words[2]);
            if (words[0].equals("load")) server.loadChunk(world, cx, cz);
            else server.unloadChunk(world, cx, cz);
            System.out.println("[start] chunk " + cx + " " + cz + (world.isChunkLoaded(cx, cz) ? " loaded" : " unloaded"));
            return;
        }
        if (line.startsWith("region ")) {
            String[] words = line.split("\\s+");
            Map<String, Boolean> flags = new LinkedHashMap<>();
            for (int i = 5; i < words.length; i++) flags.put(words[i].split("=")[0], Boolean.parseBoolean(words[i].split("=")[1]));
            regions.removeIf(r -> r.name().equals(words[1]));
            regions.add(Region.of("start", words[1], new RegionShape.Cylinder(world.getUID(), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4]), world.getMinHeight(), world.getMaxHeight())).withFlags(flags));
            core().area().regions().sync(server.getPluginManager().getPlugin("brirotor_core"), "start", regions);
            System.out.println("[start] region " + words[1] + " " + flags);
            return;
        }
        if (line.startsWith("context ")) {
            World asked = server.getWorld(line.substring(8).strip());
            for (RuntimeContextHub.Snapshot snapshot : core().runtime().context()
                    .query(RuntimeContextHub.Channel.WORLD_EVENT, new RuntimeContextHub.Query(asked.getUID())))
                System.out.println("[start] " + snapshot);
            return;
        }
        if (!line.startsWith("@")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        String[] words = line.substring(1).split("\\s+", 2);
        Player player = player(server, words[0]);
        String[] act = (words.length > 1 ? words[1] : "").split("\\s+");
        switch (act[0]) {
            case "op" -> player.setOp(true);
            case "quit" -> server.quit(player);
            case "tab" -> System.out.println("[" + player.getName() + "] " + server.getCommandMap().tabComplete(player, words[1].substring(4)));
            case "chat" -> player.chat(words[1].length() > 5 ? words[1].substring(5) : "");
            case "placeholders" -> System.out.println("[start] " + core().placeholders().apply(player, player, words[1].substring(13)));
            case "interact" -> player.interact(player(server, act[1]), true);
            case "look" -> {
                for (String seen : player.look()) System.out.println("[start] " + player.getName() + " " + seen);
                Plugin winter = server.getPluginManager().getPlugin("WinterIsComing");
                ClientBiomes biomes = core().packages().clientBiomes();
                var excluded = biomes.snowShown(winter, player.getUniqueId());
                System.out.println("[start] " + player.getName() + " client biomes: snow "
                        + (excluded == null ? "not shown" : "shown, except " + excluded)
                        + ", overlay cells " + biomes.projection(winter, player.getUniqueId()).size());
            }
            case "click" -> player.click(Integer.parseInt(act[1]), act.length < 3 ? ClickType.LEFT
                    : act[2].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT);
            case "tp" -> player.teleport(world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]),
                    Integer.parseInt(act[3])).getLocation().add(0.5, 0, 0.5));
            case "throw" -> {
                if (!player.getInventory().contains(Material.SNOWBALL))
                    player.getInventory().addItem(new org.bukkit.inventory.ItemStack(Material.SNOWBALL, 1));
                player.throwSnowballAt(player(server, act[1]));
            }
            case "boat" -> { if (player.isInsideVehicle()) player.leaveVehicle(); else new Boat(player.getLocation()).addPassenger(player); }
            case "move" -> {
                Boat boat = (Boat) player.getVehicle();
                boat.move(new Location(world, Double.parseDouble(act[1]), Double.parseDouble(act[2]), Double.parseDouble(act[3])));
                System.out.printf(java.util.Locale.ROOT, "[start] %s's boat speed %.3f%n", player.getName(),
                        Math.hypot(boat.getVelocity().getX(), boat.getVelocity().getZ()));
            }
            case "break" -> {
                Block block = block(world, act);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR);
            }
            case "place" -> {
                Block block = block(world, act);
                var before = block.getState();
                block.setType(Material.valueOf(act[4].toUpperCase(java.util.Locale.ROOT)));
                BlockPlaceEvent event = new BlockPlaceEvent(block, before, block.getRelative(0, -1, 0),
                        player.getInventory().getItemInMainHand(), player, true);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) before.update(true, false);
            }
            case "eat" -> player.consume(new org.bukkit.inventory.ItemStack(
                    Material.valueOf(act[1].toUpperCase(java.util.Locale.ROOT))));
            default -> server.dispatchCommand(player, words[1]);
        }
    }

    /** The online player of that name, joining them if absent. */
    private static Player player(StandInServer server, String name) {
        Player player = server.getPlayerExact(name);
        return player != null ? player : server.join(name);
    }

    /** Core's services; the lines that need Core throw in Lite mode. */
    private static CoreServices core() {
        return ((CorePlugin) Bukkit.getPluginManager().getPlugin("brirotor_core")).services();
    }

    /** Bulk edits of the start, made as another plug-in makes them: the last one's old blocks for undo. */
    private static Map<BlockPosition, BlockData> undo;
    private static final List<Region> regions = new ArrayList<>();

    private static void edit(World world, String[] words) {
        Map<BlockPosition, BlockData> changes = new LinkedHashMap<>();
        if (words[0].equals("undo")) {
            if (undo == null) {
                System.out.println("[start] nothing to undo");
                return;
            }
            changes = undo;
            undo = null;
        } else {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(words[i + 1]);
            BlockData data = StandInBlockData.parse(words[7]);
            undo = new LinkedHashMap<>();
            for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                    for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                        undo.put(new BlockPosition(x, y, z), world.getBlockAt(x, y, z).getBlockData().clone());
                        changes.put(new BlockPosition(x, y, z), data);
                    }
        }
        core().blocks().edit(world, undo == null ? EditCause.UNDO : EditCause.EDIT, changes);
        System.out.println("[start] " + (undo == null ? "undid " : "edited ") + changes.size() + " blocks");
    }

    private static Block block(World world, String[] act) {
        return world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]), Integer.parseInt(act[3]));
    }
}
