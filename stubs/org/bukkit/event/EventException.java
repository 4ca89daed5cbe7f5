// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;

/** Thrown by an EventExecutor when a handler fails. */
public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
