// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;


/** A root section with defaults behind it. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
