// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A named command with aliases and an optional permission, run by a {@link CommandMap}. */
public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String permission;
    private String description;
    private String usageMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases);
    }

    /** Runs the command; {@code commandLabel} is the name or alias it was called by. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Suggestions for the last argument; by default the names of online players starting with it. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (var player : org.bukkit.Bukkit.getServer().getOnlinePlayers())
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        return names;
    }

    public String getName() { return name; }

    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() { return aliases; }

    /** Whether the sender may run it, without telling them. */
    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Whether the sender may run it; if not, tells them so. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
