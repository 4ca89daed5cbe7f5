// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in as the server sees it. */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    InputStream getResource(String name);
    void onLoad();
    void onEnable();
    void onDisable();
}
