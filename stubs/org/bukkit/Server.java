// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; the stand-in's implementation is standin.StandInServer. */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    String getMinecraftVersion();
    Logger getLogger();

    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);
    boolean unloadWorld(World world, boolean save);
    boolean unloadWorld(String name, boolean save);

    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    /** Stand-in: a player named so joins (PlayerJoinEvent) at the spawn of world "world". */
    Player join(String name);
    /** Stand-in: the player leaves (PlayerQuitEvent). */
    void quit(Player player);

    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    CommandMap getCommandMap();
    boolean dispatchCommand(CommandSender sender, String commandLine);

    BlockData createBlockData(Material material);
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material, String data);
    Inventory createInventory(InventoryHolder owner, int size);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    Inventory createInventory(InventoryHolder owner, InventoryType type);

    /** Sends a message to every online player and the console; returns how many received it. */
    int broadcastMessage(String message);
    /** Current tick number of the server. */
    int getCurrentTick();
    boolean isPrimaryThread();
}
