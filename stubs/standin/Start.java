// Stand-in for the Minecraft/Paper server, written for this project (not the real server): the start.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;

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
 *   spawn X Y Z MOB           a natural spawn of a mob (skeleton, spider, creeper, zombie)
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
        if (!line.startsWith("@")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        String[] words = line.substring(1).split("\\s+", 2);
        Player player = server.getPlayerExact(words[0]);
        if (player == null) player = server.join(words[0]);
        String[] act = (words.length > 1 ? words[1] : "").split("\\s+");
        switch (act[0]) {
            case "op" -> player.setOp(true);
            case "quit" -> server.quit(player);
            case "tab" -> System.out.println("[" + player.getName() + "] " + server.getCommandMap().tabComplete(player, words[1].substring(4)));
            case "chat" -> player.chat(words[1].substring(5));
            case "click" -> player.click(Integer.parseInt(act[1]), act.length < 3 ? ClickType.LEFT
                    : act[2].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT);
            case "tp" -> player.teleport(world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]),
                    Integer.parseInt(act[3])).getLocation().add(0.5, 0, 0.5));
            case "throw" -> {
                Player target = server.getPlayerExact(act[1]);
                if (!player.getInventory().contains(Material.SNOWBALL))
                    player.getInventory().addItem(new org.bukkit.inventory.ItemStack(Material.SNOWBALL, 1));
                player.throwSnowballAt(target != null ? target : server.join(act[1]));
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

    private static Block block(World world, String[] act) {
        return world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]), Integer.parseInt(act[3]));
    }
}
