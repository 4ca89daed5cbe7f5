// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.audience.Audience;

/**
 * Someone who runs commands and receives messages: the console or a player. Everything sent is
 * printed as {@code [NAME] text} and kept in {@link #received()}.
 */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    /** Ops have every permission; others what was given to them and the plugin.yml defaults. */
    boolean hasPermission(String permission);

    boolean isOp();

    void setOp(boolean op);

    /** Stand-in: every text this sender received, in order, as printed (without the name prefix). */
    List<String> received();
}
