// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** An event about the server. */
public abstract class ServerEvent extends Event {

    public ServerEvent() {}
}
