/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A form shown by DialogService.open: title, body, inputs asked in turn, buttons, a validity
 * check, the back action with its label, and the buttons per line.
 */
package Brirotor.brirotor_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> stillValid, Runnable back,
                            String backLabel, int columns) {}
