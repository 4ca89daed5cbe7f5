// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; the stand-in's implementation is standin.StandInServer. */
public interface Server {
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);

    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    /** Stand-in: a player named so joins (PlayerJoinEvent) at the spawn of world "world". */
    Player join(String name);
    /** Stand-in: the player leaves (PlayerQuitEvent). */
    void quit(Player player);

    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    CommandMap getCommandMap();
    boolean dispatchCommand(CommandSender sender, String commandLine);

    BlockData createBlockData(String data);
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
