/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A dialog button: its label and what it does with the answered values.
 */
package Brirotor.brirotor_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogButton(Component label, BiConsumer<Player, DialogValues> onSubmit) {}
