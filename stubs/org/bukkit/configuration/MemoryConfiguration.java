// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;


/** A configuration kept in memory, with optional defaults behind it. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {}

    @Override public void setDefaults(Configuration defaults) {
        if (defaults == null) throw new IllegalArgumentException("Defaults may not be null");
        this.defaults = defaults;
    }
    @Override public Configuration getDefaults() { return defaults; }

    @Override public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions(this);
        return options;
    }
}
