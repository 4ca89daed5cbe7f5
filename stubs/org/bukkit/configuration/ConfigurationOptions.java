// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;

/** Options of a configuration: copy defaults, header lines, comment parsing, line width. */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;
    private boolean parseComments = true;
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();
    private int width = 4096;

    public ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public Configuration configuration() { return configuration; }
    public char pathSeparator() { return '.'; }
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    public boolean parseComments() { return parseComments; }
    public ConfigurationOptions parseComments(boolean value) { parseComments = value; return this; }
    public List<String> getHeader() { return header; }
    public ConfigurationOptions setHeader(List<String> value) { header = value == null ? new ArrayList<>() : new ArrayList<>(value); return this; }
    public List<String> getFooter() { return footer; }
    public ConfigurationOptions setFooter(List<String> value) { footer = value == null ? new ArrayList<>() : new ArrayList<>(value); return this; }
    public int width() { return width; }
    public ConfigurationOptions width(int value) { width = value; return this; }
}
