// Stand-in for the Minecraft/Paper server, written for this project (not the real server): the start.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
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
 *                             what a player does in the game beside commands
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
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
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
            case "chat" -> player.chat(words[1].substring(5));
            case "click" -> player.click(Integer.parseInt(act[1]), act.length < 3 ? ClickType.LEFT
                    : act[2].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT);
            case "tp" -> player.teleport(world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]),
                    Integer.parseInt(act[3])).getLocation().add(0.5, 0, 0.5));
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
            default -> server.dispatchCommand(player, words[1]);
        }
    }

    private static Block block(World world, String[] act) {
        return world.getBlockAt(Integer.parseInt(act[1]), Integer.parseInt(act[2]), Integer.parseInt(act[3]));
    }
}
