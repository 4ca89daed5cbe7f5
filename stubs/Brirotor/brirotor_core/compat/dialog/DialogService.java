/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Dialogs in chat: open shows the title and body, asks each input from the player's next chat line,
 * then offers the buttons and [back] as chat buttons; confirm is a small yes/no chest; prompt takes
 * the next chat line ("cancel", [Cancel] or 60 s of silence cancel). stillValid is checked before
 * every callback; a form that is no longer valid, or whose player quit, is dropped silently.
 */
package Brirotor.brirotor_core.compat.dialog;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DialogService {
    private static final int SECONDS = 120;
    private final Screens kit;

    public DialogService(Plugin core) {
        this.kit = Screens.of(core);
    }

    public void open(Plugin owner, Player player, DialogRequest request) {
        player.closeInventory();
        player.sendMessage(request.title().decorate(TextDecoration.BOLD));
        for (DialogBody body : request.body()) player.sendMessage(body.message);
        ask(owner, player, request, 0, new HashMap<>(), new HashMap<>());
    }

    private boolean valid(Player player, DialogRequest request) {
        return player.isOnline() && (request.stillValid() == null || request.stillValid().test(player));
    }

    private void ask(Plugin owner, Player player, DialogRequest request, int index, Map<String, String> texts,
                     Map<String, Float> numbers) {
        if (index >= request.inputs().size()) {
            buttons(player, request, new DialogValues(texts, numbers));
            return;
        }
        DialogInput input = request.inputs().get(index);
        String hint = input.number
            ? " (" + input.min + " to " + input.max + ", empty for " + input.initial + ")"
            : " (at most " + input.maxLength + " characters)";
        player.sendMessage(input.label.append(Component.text(hint + " - type it in chat, or 'cancel'", NamedTextColor.GRAY)));
        kit.prompt(owner, player, line -> {
            String answer = line.trim();
            if (!input.number) {
                if (answer.length() > input.maxLength) {
                    Screens.tell(player, "At most " + input.maxLength + " characters.", true);
                    ask(owner, player, request, index, texts, numbers);
                    return;
                }
                texts.put(input.key, answer);
            } else {
                float value;
                try {
                    value = answer.isEmpty() ? input.initial : Float.parseFloat(answer);
                } catch (NumberFormatException bad) {
                    Screens.tell(player, "Not a number: " + answer, true);
                    ask(owner, player, request, index, texts, numbers);
                    return;
                }
                value = Math.clamp(value, input.min, input.max);
                if (input.step > 0) value = Math.clamp(input.min + Math.round((value - input.min) / input.step) * input.step,
                    input.min, input.max);
                numbers.put(input.key, value);
            }
            ask(owner, player, request, index + 1, texts, numbers);
        }, () -> {
            if (request.back() != null) request.back().run();
        }, null, p -> valid(p, request), SECONDS);
    }

    private void buttons(Player player, DialogRequest request, DialogValues values) {
        AtomicBoolean done = new AtomicBoolean();
        int columns = Math.max(1, request.columns());
        Component line = Component.empty();
        int inLine = 0;
        for (DialogButton button : request.buttons()) {
            if (inLine == columns) {
                player.sendMessage(line);
                line = Component.empty();
                inLine = 0;
            }
            line = line.append(inLine > 0 ? Component.space() : Component.empty()).append(kit.button(button.label(), null, null,
                p -> {
                    if (p.getUniqueId().equals(player.getUniqueId()) && valid(p, request) && !done.getAndSet(true)) button.onSubmit().accept(p, values);
                }));
            inLine++;
        }
        if (inLine > 0) player.sendMessage(line);
        if (request.back() != null) {
            String label = request.backLabel() == null ? "Back" : Screens.strip(request.backLabel());
            player.sendMessage(kit.button(Component.text(label), null, null, p -> {
                if (p.getUniqueId().equals(player.getUniqueId()) && valid(p, request) && !done.getAndSet(true)) request.back().run();
            }));
        }
    }

    public void confirm(Plugin owner, Player player, String title, String message, Runnable onYes, Runnable onNo,
                        Predicate<Player> stillValid) {
        kit.confirm(owner, player, title, message, onYes, onNo, stillValid);
    }

    public void prompt(Plugin owner, Player player, String titleRef, String questionRef, String initial,
                       Consumer<String> onAnswer, Runnable onCancel, Predicate<Player> stillValid) {
        player.sendMessage(Component.text(Screens.text(titleRef, player), NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text(Screens.text(questionRef, player) + " - type it in chat, or 'cancel'"));
        Component options = kit.button(Component.text("Cancel"), null, null, kit::cancelPrompt);
        if (initial != null && !initial.isEmpty()) {
            options = Component.text("[" + initial + "]", NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.suggestCommand(initial)).append(Component.space()).append(options);
        }
        player.sendMessage(options);
        kit.prompt(owner, player, onAnswer, onCancel, onCancel, stillValid, 60);
    }
}
