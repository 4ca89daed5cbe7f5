/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a command handler or an argument's suggestions get: the sender, the player (null for a
 * non-player) and the argument values parsed so far.
 */
package Brirotor.brirotor_core.commands;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<String, Object> values;

    CommandContext(CommandSender sender, Map<String, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public CommandSender sender() { return sender; }

    public Player player() { return sender instanceof Player p ? p : null; }

    public Object get(String name) { return values.get(name); }

    @SuppressWarnings("unchecked")
    public <T> T getOr(String name, T def) {
        return values.containsKey(name) ? (T) values.get(name) : def;
    }
}
