// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;

/** Options of a configuration: copy defaults, header lines, comment parsing, line width. */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;
    private List<String> header = new ArrayList<>();

    public ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public boolean copyDefaults() { return copyDefaults; }
    public List<String> getHeader() { return header; }
    public ConfigurationOptions setHeader(List<String> value) { header = value == null ? new ArrayList<>() : new ArrayList<>(value); return this; }
}
