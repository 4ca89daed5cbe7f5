/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Chat buttons: [label] with hover text that runs "/corebutton <id>" when used; the action runs
 * for the player who used it, on the main thread, as often as used for about 10 minutes (with a
 * permission, only for players who have it). Labels and hovers are refs rendered per viewer.
 */
package Brirotor.brirotor_core.message;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChatService {
    private final Screens kit;

    ChatService(Plugin core) {
        this.kit = Screens.of(core);
    }

    public Component button(String labelRef, String hoverRef, Consumer<Player> action) {
        return button(labelRef, hoverRef, null, action);
    }

    public Component button(String labelRef, String hoverRef, String permission, Consumer<Player> action) {
        return kit.button(Component.translatable(labelRef), hoverRef == null ? null : Component.translatable(hoverRef),
            permission, action);
    }
}
