/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The /coresetup PLUGIN command (operators, in game): reads the plug-in's setup.yml through its own
 * getResource and asks each question in turn in chat, its options as chat buttons (the recommended
 * one marked). An answer writes the option's "set" entries ("file:key" -> value) into those YAML
 * files of the plug-in's data folder, then the next question follows; after the last, a done line.
 */
package Brirotor.brirotor_core;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class CoreSetup extends Command {
    private final Plugin core;

    CoreSetup(Plugin core) {
        super("coresetup");
        this.core = core;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player) || !player.isOp()) {
            sender.sendMessage("Only operators in game can run the setup.");
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage("Usage: /coresetup <plugin>");
            return true;
        }
        Plugin plugin = core.getServer().getPluginManager().getPlugin(args[0]);
        if (plugin == null) {
            sender.sendMessage("No plug-in named " + args[0] + ".");
            return true;
        }
        List<?> questions;
        try (InputStream in = plugin.getResource("setup.yml")) {
            if (in == null) {
                sender.sendMessage(plugin.getName() + " has no setup questions.");
                return true;
            }
            questions = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)).getList("questions", List.of());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ask(player, plugin, questions, 0);
        return true;
    }

    private void ask(Player player, Plugin plugin, List<?> questions, int index) {
        if (index >= questions.size()) {
            Screens.tell(player, "Setup of " + plugin.getName() + " done.", false);
            return;
        }
        Map<?, ?> question = (Map<?, ?>) questions.get(index);
        player.sendMessage(Component.text("Setup " + (index + 1) + "/" + questions.size() + ": "
                + text(question.get("text")), NamedTextColor.GOLD));
        AtomicBoolean done = new AtomicBoolean();
        for (Object element : (List<?>) question.get("options")) {
            Map<?, ?> option = (Map<?, ?>) element;
            boolean recommended = String.valueOf(option.get("id")).equals(String.valueOf(question.get("recommended")));
            Component button = Screens.of(core).button(Component.text(text(option.get("label"))), null, null, p -> {
                if (!p.getUniqueId().equals(player.getUniqueId()) || !p.isOp() || done.getAndSet(true)) return;
                write(p, plugin, (Map<?, ?>) option.get("set"));
                ask(p, plugin, questions, index + 1);
            });
            player.sendMessage(recommended ? button.append(Component.text(" (recommended)", NamedTextColor.GRAY)) : button);
        }
    }

    /** Writes each "file:key" -> value into that YAML file of the plug-in's data folder. */
    private static void write(Player player, Plugin plugin, Map<?, ?> set) {
        if (set == null) return;
        for (Map.Entry<?, ?> entry : set.entrySet()) {
            String[] target = String.valueOf(entry.getKey()).split(":", 2);
            File file = new File(plugin.getDataFolder(), target[0]);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            yaml.set(target[1], entry.getValue());
            try {
                yaml.save(file);
                Screens.tell(player, target[0] + ": " + target[1] + " = " + entry.getValue(), false);
            } catch (IOException e) {
                Screens.tell(player, "Could not write " + file + ": " + e.getMessage(), true);
            }
        }
    }

    /** The English text of a language map (else its first one), or the value itself. */
    private static String text(Object value) {
        if (!(value instanceof Map<?, ?> languages)) return String.valueOf(value);
        Object english = languages.get("en");
        return String.valueOf(english != null || languages.isEmpty() ? english : languages.values().iterator().next());
    }
}
