/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The config editor chest: feature switches first, then every other value of the owner's
 * config.yml, 45 to a page. A boolean toggles on click; any other value is typed in chat. Each
 * change is saved with saveConfig(), then the owner's reload runs (RELOAD) or the player is told
 * to restart (RESTART). An owner's entries go with its disable.
 */
package Brirotor.brirotor_core._uiMethods.settings;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ConfigEditor implements ConfigEditorInterface {
    private record Label(String labelRef, String descRef, boolean feature) {}

    private static final class Editor {
        final Plugin owner;
        Runnable reload;
        final Map<String, Label> labels = new LinkedHashMap<>();
        final Map<String, SettingPolicy.Activation> activations = new HashMap<>();

        Editor(Plugin owner) {
            this.owner = owner;
        }
    }

    private final Screens kit;
    private final Map<String, Editor> editors = new HashMap<>();

    public ConfigEditor(Plugin core) {
        this.kit = Screens.of(core);
        kit.onDisable(owner -> editors.values().removeIf(e -> e.owner == owner));
    }

    private Editor editor(Plugin owner) {
        return editors.computeIfAbsent(owner.getName().toLowerCase(Locale.ROOT), k -> new Editor(owner));
    }

    @Override
    public void registerAll(Plugin owner, Runnable reload, boolean flag) {
        editor(owner).reload = reload;
    }

    @Override
    public void feature(Plugin owner, String path, String labelRef, String descRef) {
        editor(owner).labels.put(path, new Label(labelRef, descRef, true));
    }

    @Override
    public void label(Plugin owner, String path, String labelRef, String descRef) {
        editor(owner).labels.put(path, new Label(labelRef, descRef, false));
    }

    @Override
    public void activation(Plugin owner, String path, SettingPolicy.Activation activation) {
        editor(owner).activations.put(path, activation);
    }

    @Override
    public void open(Player player, String pluginName) {
        Editor editor = editors.get(pluginName.toLowerCase(Locale.ROOT));
        if (editor == null) {
            Screens.tell(player, "No settings to edit for " + pluginName + ".", true);
            return;
        }
        draw(player, editor, 0);
    }

    /** Feature switches first, then every other value path of the config. */
    private static List<String> paths(Editor editor) {
        FileConfiguration config = editor.owner.getConfig();
        Set<String> paths = new LinkedHashSet<>();
        editor.labels.forEach((path, label) -> { if (label.feature()) paths.add(path); });
        for (String path : config.getKeys(true)) if (!config.isConfigurationSection(path)) paths.add(path);
        return new ArrayList<>(paths);
    }

    private void draw(Player player, Editor editor, int page) {
        FileConfiguration config = editor.owner.getConfig();
        List<String> paths = paths(editor);
        int pages = Math.max(1, (paths.size() + 44) / 45);
        int shown = Math.clamp(page, 0, pages - 1);
        Screens.Chest chest = kit.chest(editor.owner, 54, "Settings: " + editor.owner.getName(), null);
        for (int i = shown * 45; i < paths.size() && i < (shown + 1) * 45; i++) {
            String path = paths.get(i);
            Object value = config.get(path);
            Label label = editor.labels.get(path);
            List<String> lore = new ArrayList<>();
            lore.add(path + " = " + value);
            if (label != null && label.descRef() != null) lore.add(Screens.text(label.descRef(), player));
            lore.add(value instanceof Boolean ? "Click to switch" : "Click, then type the new value in chat");
            String name = label == null ? path : Screens.text(label.labelRef(), player);
            Material icon = value instanceof Boolean b ? (b ? Material.LIME_DYE : Material.GRAY_DYE) : Material.PAPER;
            chest.set(i - shown * 45, Screens.item(icon, name, lore), (p, click) -> {
                Object now = editor.owner.getConfig().get(path);
                if (now instanceof Boolean b) {
                    change(p, editor, path, !b);
                    draw(p, editor, shown);
                    return;
                }
                p.closeInventory();
                p.sendMessage(Component.text(name + " (" + path + ", now: " + now + ") - type the new value in chat, or 'cancel'"));
                kit.prompt(editor.owner, p, line -> {
                    try {
                        change(p, editor, path, parse(now, line.trim()));
                    } catch (IllegalArgumentException bad) {
                        Screens.tell(p, "Not a valid value for " + path + ": " + line.trim(), true);
                    }
                    draw(p, editor, shown);
                }, () -> draw(p, editor, shown), null, Player::isOnline, 60);
            });
        }
        if (shown > 0) chest.set(45, Screens.item(Material.ARROW, "Previous page", List.of()), (p, c) -> draw(p, editor, shown - 1));
        chest.set(49, Screens.item(Material.BARRIER, "Close", List.of()), (p, c) -> p.closeInventory());
        if (shown < pages - 1) chest.set(53, Screens.item(Material.ARROW, "Next page", List.of()), (p, c) -> draw(p, editor, shown + 1));
        player.openInventory(chest.getInventory());
    }

    /** The typed text in the type of the current value. */
    private static Object parse(Object now, String text) {
        if (now instanceof Integer) return Integer.parseInt(text);
        if (now instanceof Long) return Long.parseLong(text);
        if (now instanceof Double || now instanceof Float) return Double.parseDouble(text);
        if (now instanceof List<?>) return text.isEmpty() ? List.of() : Arrays.stream(text.split(",")).map(String::trim).toList();
        return text;
    }

    private void change(Player player, Editor editor, String path, Object value) {
        editor.owner.getConfig().set(path, value);
        editor.owner.saveConfig();
        Screens.tell(player, path + " = " + value, false);
        if (editor.activations.getOrDefault(path, SettingPolicy.Activation.RELOAD) == SettingPolicy.Activation.RESTART) {
            Screens.tell(player, "Restart the server to apply " + path + ".", false);
        } else if (editor.reload != null) {
            editor.reload.run();
        }
    }
}
