// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration;

/** Text that is not a valid configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
