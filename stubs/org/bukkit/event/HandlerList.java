// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event;


/**
 * Per-event-class handler list marker. In the stand-in the plugin manager keeps all registrations
 * and dispatches by the event's class.
 */
public class HandlerList {
    public HandlerList() {}
}
