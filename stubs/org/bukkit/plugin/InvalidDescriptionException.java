// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.plugin;

/** plugin.yml is missing or invalid. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
