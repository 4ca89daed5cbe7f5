/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Registers a CommandSpec tree as a real command of the server and re-sends command lists.
 */
package Brirotor.brirotor_core.commands;

import Brirotor.brirotor_core.lang.Lang;

import org.bukkit.plugin.Plugin;

public interface CoreCommandsInterface {
    void register(Plugin owner, Lang lang, CommandSpec spec);

    void refresh();
}
