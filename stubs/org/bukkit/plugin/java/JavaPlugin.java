// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

/**
 * A plug-in class. Only the stand-in server constructs plug-ins (StandInServer.load...): the
 * constructor takes the description, data folder (plugins/NAME in the server's folder) and
 * resource root that the loader prepared. getResource reads the plug-in's own resources from the
 * class path under that root; config.yml in the data folder has the bundled config.yml as defaults.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final String resourceRoot;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        StandInServer.PluginSetup setup = StandInServer.takeSetup();
        if (setup == null) throw new IllegalStateException("JavaPlugin requires the stand-in server's loader");
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.resourceRoot = setup.resourceRoot();
        this.logger = StandInServer.logger(description.getName());
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }

    /** Switches the enabled flag and runs onEnable or onDisable when it changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    // ---- resources and config

    @Override public InputStream getResource(String name) {
        if (name == null) throw new IllegalArgumentException("Filename cannot be null");
        ClassLoader loader = getClass().getClassLoader();
        return loader == null ? null : loader.getResourceAsStream(resourceRoot + name.replace('\\', '/'));
    }

    /** Copies a bundled resource into the data folder (unless it exists and replace is false). */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            File out = new File(dataFolder, resourcePath);
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + resourcePath, ex);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStream in = defaults) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Could not read bundled config.yml", ex);
            }
        }
        config = fresh;
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), ex);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!configFile().exists()) saveResource("config.yml", false);
    }

    @Override public String toString() { return description.getFullName(); }
}
