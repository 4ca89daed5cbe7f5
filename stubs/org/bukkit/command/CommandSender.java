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

    default void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    String getName();

    /** Ops have every permission; others what was given to them and the plugin.yml defaults. */
    boolean hasPermission(String permission);

    boolean isOp();

    void setOp(boolean op);

    /** Stand-in: gives this sender a permission. */
    void addPermission(String permission);

    /** Stand-in: takes a permission given with {@link #addPermission} away again. */
    void removePermission(String permission);

    /** Stand-in: every text this sender received, in order, as printed (without the name prefix). */
    List<String> received();
}
