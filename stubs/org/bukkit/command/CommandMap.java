// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's commands by label: each command under {@code prefix:name}, its name and its
 * aliases (a name or alias already taken keeps its first owner). {@link #dispatch} runs a line
 * such as {@code winter status} (a leading {@code /} is dropped).
 */
public class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    public CommandMap() {
    }

    /** Registers under the command's name, its aliases and {@code fallbackPrefix:name}. */
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** Registers under {@code label}; true when the label itself was free. */
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        String name = label.toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + name, command);
        boolean own = known.putIfAbsent(name, command) == null || known.get(name) == command;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            known.put(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
        if (!own) command.setLabel(prefix + ":" + name);
        return own;
    }

    public synchronized Command getCommand(String name) {
        return name == null ? null : known.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line for the sender: the first word picks the command, the rest are its
     * arguments. An unknown command is reported to the sender. False when nothing ran.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine == null ? "" : commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return false;
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.testPermission(sender)) return true;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (RuntimeException | LinkageError failure) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            failure.printStackTrace();
        }
        return true;
    }

    /**
     * Completions for a partly typed line: command labels while the first word is typed,
     * afterwards the command's own suggestions for its last argument. Null for an unknown command.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine == null ? "" : commandLine;
        if (line.startsWith("/")) line = line.substring(1);
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            synchronized (this) {
                for (var e : known.entrySet())
                    if (e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender)) labels.add(e.getKey());
            }
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null || !command.testPermissionSilent(sender)) return null;
        String[] args = line.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, label, args);
    }
}
