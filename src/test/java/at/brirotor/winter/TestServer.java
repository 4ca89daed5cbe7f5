/*
 * Runs the plug-in on the stand-in server the way the start does (stubs/standin/Start.java), in a
 * test's temporary folder, and hands the tests what the console and players were sent.
 */
package at.brirotor.winter;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import standin.StandInServer;
import standin.Start;

final class TestServer implements AutoCloseable {
    final Path folder;
    final StandInServer server;
    final World world;

    TestServer(Path folder, boolean lite) {
        this.folder = folder;
        this.server = Start.boot(folder, lite);
        this.world = server.getWorld("world");
    }

    /** Core's stand-in and the plug-in in full mode. */
    static TestServer full(Path folder) {
        return new TestServer(folder, false);
    }

    WinterBootstrap bootstrap() {
        return (WinterBootstrap) server.getPluginManager().getPlugin("WinterIsComing");
    }

    WinterPlugin winter() {
        return (WinterPlugin) bootstrap().fullPlugin();
    }

    Player player(String name) {
        Player online = server.getPlayerExact(name);
        return online != null ? online : server.join(name);
    }

    /** Runs a line as the start does ("@NAME ..." as that player) and returns what its sender got. */
    List<String> run(String line) {
        CommandSender sender = line.startsWith("@") ? player(line.substring(1).split("\\s+")[0])
                : server.getConsoleSender();
        int before = sender.received().size();
        Start.run(server, world, line);
        server.tick();
        return List.copyOf(sender.received().subList(before, sender.received().size()));
    }

    /** All lines of a reply joined, for contains checks. */
    String say(String line) {
        return String.join("\n", run(line));
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    @Override
    public void close() {
        server.stop();
    }
}
