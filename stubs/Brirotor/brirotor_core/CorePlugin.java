/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The Core plug-in, loaded by the stand-in server as "brirotor_core" version 0.65.0. onEnable
 * makes the services and the live API (CoreApi.api() answers), drops an owner's registrations on
 * its PluginDisableEvent, ends expired world events every second and weighs natural spawns,
 * and registers /vmenu (a player opens the hub on its first tab) and /coresetup (see CoreSetup);
 * onDisable empties the API.
 */
package Brirotor.brirotor_core;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CorePlugin extends JavaPlugin implements Listener {
    private CoreServices services;
    private final Random random = new Random();

    @Override public void onEnable() {
        services = new CoreServices(this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getScheduler().runTaskTimer(this, () -> services.events().expire(), 20L, 20L);
        CoreApi.live(services);
        CommandMap map = getServer().getCommandMap();
        if (map.getCommand("vmenu") == null) map.register("brirotor_core", new MenuCommand());
        if (map.getCommand("coresetup") == null) map.register("brirotor_core", new CoreSetup(this));
    }

    @Override public void onDisable() {
        CoreApi.live(null);
        services = null;
    }

    @EventHandler public void ownerDisabled(PluginDisableEvent event) {
        if (services != null && event.getPlugin() != this) services.ownerDisabled(event.getPlugin());
    }

    /** Applies the world event sources' spawn weights to natural spawns (see EventService.spawns). */
    @EventHandler(ignoreCancelled = true) public void naturalSpawn(CreatureSpawnEvent event) {
        if (services == null || event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        Location at = event.getLocation();
        int mobs = services.events().spawns(event.getEntityType().name(), at, random);
        if (mobs == 0) event.setCancelled(true);
        else if (mobs == 2) at.getWorld().spawnEntity(at, event.getEntityType());
    }

    /** /vmenu: opens the hub for the player on its first tab. */
    private final class MenuCommand extends Command {
        MenuCommand() {
            super("vmenu");
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            if (!(sender instanceof Player player)) sender.sendMessage("Only players can open the menu.");
            else if (services == null) sender.sendMessage("The menu is not available.");
            else services.gui().hub().open(player, null);
            return true;
        }
    }

    /** Stand-in member: the live services (null while disabled), for the start and tests. */
    public CoreServices services() { return services; }
}
