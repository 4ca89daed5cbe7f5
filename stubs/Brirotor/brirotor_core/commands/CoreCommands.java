/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Puts a CommandSpec tree into the server's CommandMap as a real command (name and aliases, no
 * plugin.yml entry) and dispatches it: tokens pick visible children case-insensitively,
 * permission and player-only are checked on every node along the path, the rest are the node's
 * arguments (bad or missing ones send usage), and a node without a handler lists its children.
 * Tab completion offers visible, permitted children and the argument's suggestions.
 */
package Brirotor.brirotor_core.commands;

import Brirotor.brirotor_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CoreCommands implements CoreCommandsInterface {
    /** One server command per (owner, name); registering again swaps its tree. */
    private final Map<String, SpecCommand> commands = new ConcurrentHashMap<>();

    @Override public void register(Plugin owner, Lang lang, CommandSpec spec) {
        String id = owner.getName() + "/" + spec.name;
        SpecCommand existing = commands.get(id);
        if (existing != null) {
            existing.bind(owner, lang, spec);
            return;
        }
        SpecCommand command = new SpecCommand(spec.name, spec.aliases);
        command.bind(owner, lang, spec);
        commands.put(id, command);
        Bukkit.getServer().getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), command);
    }

    @Override public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) player.updateCommands();
    }

    /** Stand-in member: called by Core when the owner is disabled; its commands stop answering. */
    public void ownerDisabled(Plugin owner) {
        commands.forEach((id, command) -> {
            if (command.owner == owner) command.bind(null, null, null);
        });
    }

    private static final class SpecCommand extends Command {
        private volatile Plugin owner;
        private volatile Lang lang;
        private volatile CommandSpec spec;

        SpecCommand(String name, List<String> aliases) {
            super(name, "", "/" + name, aliases);
        }

        void bind(Plugin owner, Lang lang, CommandSpec spec) {
            this.owner = owner;
            this.lang = lang;
            this.spec = spec;
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            Plugin owner = this.owner;
            CommandSpec spec = this.spec;
            if (owner == null || spec == null || !owner.isEnabled() || !spec.visibleTo(sender)) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return true;
            }
            if (!allowed(sender, spec)) return true;
            CommandSpec node = spec;
            StringBuilder path = new StringBuilder("/").append(label);
            int i = 0;
            for (; i < args.length; i++) {
                CommandSpec child = child(node, sender, args[i]);
                if (child == null) break;
                if (!allowed(sender, child)) return true;
                node = child;
                path.append(' ').append(child.name);
            }
            String[] rest = Arrays.copyOfRange(args, i, args.length);
            if (node.handler == null || (node.args.isEmpty() && rest.length > 0)) {
                if (rest.length > 0) sender.sendMessage("Unknown argument: " + rest[0]);
                sender.sendMessage("Usage: " + path + " <" + String.join("|", children(node, sender)) + ">");
                return true;
            }
            Map<String, Object> values = new HashMap<>();
            if (rest.length > node.args.size()) {
                usage(sender, path, node, "Too many arguments");
                return true;
            }
            for (int j = 0; j < node.args.size(); j++) {
                Arg<?> arg = node.args.get(j);
                if (j >= rest.length) {
                    if (arg.optional) continue;
                    usage(sender, path, node, "Missing " + arg.name);
                    return true;
                }
                try {
                    values.put(arg.name, arg.parse(rest[j]));
                } catch (IllegalArgumentException bad) {
                    usage(sender, path, node, bad.getMessage());
                    return true;
                }
            }
            try {
                node.handler.accept(new CommandContext(sender, values));
            } catch (RuntimeException ex) {
                owner.getLogger().log(Level.SEVERE, "Command " + path + " failed", ex);
                sender.sendMessage("An internal error occurred while running this command.");
            }
            return true;
        }

        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            CommandSpec spec = this.spec;
            if (spec == null || owner == null || !owner.isEnabled() || !spec.visibleTo(sender)
                    || !permitted(sender, spec) || args.length == 0) return List.of();
            CommandSpec node = spec;
            int i = 0;
            for (; i < args.length - 1; i++) {
                CommandSpec child = child(node, sender, args[i]);
                if (child == null || !permitted(sender, child)) break;
                node = child;
            }
            String prefix = args[args.length - 1];
            int position = args.length - 1 - i;
            Map<String, Object> values = new HashMap<>();
            for (int j = 0; j < position && j < node.args.size(); j++) {
                try {
                    values.put(node.args.get(j).name, node.args.get(j).parse(args[i + j]));
                } catch (IllegalArgumentException ignored) {
                    // Completion goes on without that value.
                }
            }
            List<String> out = new ArrayList<>();
            String p = prefix.toLowerCase(Locale.ROOT);
            if (position == 0) for (String name : children(node, sender)) if (name.startsWith(p)) out.add(name);
            if (position < node.args.size())
                out.addAll(node.args.get(position).suggest(new CommandContext(sender, values), prefix));
            return out;
        }

        private static CommandSpec child(CommandSpec node, CommandSender sender, String token) {
            for (CommandSpec child : node.children) {
                if (child.name.equalsIgnoreCase(token) && child.visibleTo(sender)) return child;
            }
            return null;
        }

        private static List<String> children(CommandSpec node, CommandSender sender) {
            List<String> names = new ArrayList<>();
            for (CommandSpec child : node.children)
                if (child.visibleTo(sender) && permitted(sender, child)) names.add(child.name.toLowerCase(Locale.ROOT));
            return names;
        }

        private static boolean permitted(CommandSender sender, CommandSpec node) {
            return (node.permission == null || sender.hasPermission(node.permission))
                    && (!node.playerOnly || sender instanceof Player);
        }

        private boolean allowed(CommandSender sender, CommandSpec node) {
            if (node.permission != null && !sender.hasPermission(node.permission)) {
                refuse(sender, "denied", "You do not have permission to use this command.");
                return false;
            }
            if (node.playerOnly && !(sender instanceof Player)) {
                refuse(sender, "player-only", "Only players can use this command.");
                return false;
            }
            return true;
        }

        private void refuse(CommandSender sender, String key, String fallback) {
            Lang lang = this.lang;
            if (lang != null && lang.has(key)) lang.send(sender, key);
            else sender.sendMessage(fallback);
        }

        private static void usage(CommandSender sender, StringBuilder path, CommandSpec node, String reason) {
            StringBuilder usage = new StringBuilder(path);
            for (Arg<?> arg : node.args) usage.append(' ').append(arg.usage());
            sender.sendMessage(reason + ". Usage: " + usage);
        }
    }
}
