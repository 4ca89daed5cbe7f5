// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;

import java.util.Map;

/** A root section with defaults behind it. */
public interface Configuration extends ConfigurationSection {
    @Override void addDefault(String path, Object value);
    void addDefaults(Map<String, Object> defaults);
    void addDefaults(Configuration defaults);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
