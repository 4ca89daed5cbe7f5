/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One player's open panel drawn as a chest. Top row: the icon (title, subtitle) and the tab
 * headers; body: the nodes in order with boxes flattened and only the selected tab's content;
 * bottom row: previous page, the footer buttons, next page. Clicks run the node's callback (next
 * tick, same view); form inputs and typed numbers are asked in chat.
 */
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

final class PanelView {
    private record Cell(ItemStack item, BiConsumer<Player, ClickType> action) {}

    final Panels panels;
    final PanelSpec spec;
    final Player player;
    final PanelAction action = new PanelAction(this);
    boolean closed;
    private final Map<String, String> tabs = new HashMap<>();
    private final Map<String, Map<String, String>> typed = new HashMap<>();
    private int page;
    private Screens.Chest chest;

    PanelView(Panels panels, PanelSpec spec, Player player) {
        this.panels = panels;
        this.spec = spec;
        this.player = player;
    }

    /** Renders and opens the chest. */
    void show() {
        closed = false;
        draw(spec.render.apply(new PanelContext(panels, player)), true);
    }

    void refresh() {
        if (chest == null || !Screens.showing(player, chest)) return;
        try {
            draw(spec.render.apply(new PanelContext(panels, player)), false);
        } catch (RuntimeException failure) {
            panels.kit.core().getLogger().log(Level.WARNING, "Panel refresh failed", failure);
        }
    }

    private void draw(Panel panel, boolean open) {
        int rows = switch (panel.size) { case SMALL -> 3; case MEDIUM -> 4; case LARGE -> 6; };
        int size = rows * 9;
        if (chest == null || chest.getInventory().getSize() != size || open) {
            chest = panels.kit.chest(panels.owner, size, panel.title, null);
            open = true;
        } else {
            chest.clear();
        }
        List<String> lore = panel.subtitle == null ? List.of() : List.of(panel.subtitle);
        chest.set(0, Screens.item(panel.icon == null ? Material.PAPER : panel.icon.material,
            Screens.strip(panel.title), lore), null);
        List<Cell> headers = new ArrayList<>();
        List<Cell> body = new ArrayList<>();
        for (Ui.Node node : panel.children) flatten(node, body, headers);
        for (int i = 0; i < headers.size() && i < 8; i++) {
            chest.set(1 + i, headers.get(i).item(), headers.get(i).action());
        }
        int per = (rows - 2) * 9;
        int pages = Math.max(1, (body.size() + per - 1) / per);
        page = Math.clamp(page, 0, pages - 1);
        for (int i = page * per; i < body.size() && i < (page + 1) * per; i++) {
            chest.set(9 + i - page * per, body.get(i).item(), body.get(i).action());
        }
        int bottom = size - 9;
        if (page > 0) chest.set(bottom, Screens.item(Material.ARROW, "Previous page", List.of()),
            (p, c) -> { page--; redraw(); });
        if (page < pages - 1) chest.set(bottom + 8, Screens.item(Material.ARROW, "Next page", List.of()),
            (p, c) -> { page++; redraw(); });
        for (int i = 0; i < panel.footer.size() && i < 7; i++) {
            Cell cell = button(panel.footer.get(i));
            chest.set(bottom + 1 + i, cell.item(), cell.action());
        }
        if (open) player.openInventory(chest.getInventory());
    }

    /** Local changes (tab, page, typed values) draw the chest again from a fresh render. */
    private void redraw() {
        refresh();
    }

    private void flatten(Ui.Node node, List<Cell> body, List<Cell> headers) {
        switch (node) {
            case Ui.Box box -> box.children.forEach(n -> flatten(n, body, headers));
            case Ui.Tabs t -> {
                if (t.tabs.isEmpty()) return;
                String kept = tabs.get(t.id);
                if (t.tabs.stream().noneMatch(tab -> tab.id().equals(kept))) {
                    tabs.put(t.id, t.tabs.stream().anyMatch(tab -> tab.id().equals(t.selected))
                        ? t.selected : t.tabs.getFirst().id());
                }
                String chosen = tabs.get(t.id);
                for (Ui.Tabs.Tab tab : t.tabs) {
                    boolean on = tab.id().equals(chosen);
                    ItemStack item = Screens.item(on ? Material.BOOK : Material.PAPER,
                        (on ? "▶ " : "") + Screens.strip(tab.label()), List.of());
                    headers.add(new Cell(on ? Screens.glint(item) : item, (p, c) -> {
                        tabs.put(t.id, tab.id());
                        page = 0;
                        redraw();
                    }));
                    if (on) flatten(tab.content(), body, headers);
                }
            }
            case Ui.ListView list -> {
                for (Ui.ListItem item : list.items) {
                    boolean on = item.key.equals(list.selected);
                    ItemStack stack = Screens.item(item.icon == null ? Material.PAPER : item.icon.material,
                        (on ? "▶ " : "") + Screens.strip(item.label), List.of());
                    body.add(new Cell(on ? Screens.glint(stack) : stack, list.onSelect == null ? null
                        : (p, c) -> run(() -> list.onSelect.apply(action, item.key))));
                }
            }
            case Ui.Item item -> {
                ItemStack stack = new ItemStack(item.material);
                stack.setAmount(Math.clamp(item.count, 1, 64));
                body.add(new Cell(stack, null));
            }
            case Ui.Text text -> body.add(new Cell(Screens.item(Material.PAPER, text(text.value), List.of()), null));
            case Ui.Heading heading -> body.add(new Cell(Screens.item(Material.BOOK, Screens.strip(heading.text), List.of()), null));
            case Ui.Badge badge -> body.add(new Cell(Screens.item(Material.PAPER, "[" + Screens.strip(badge.text) + "]", List.of()), null));
            case Ui.KeyValue kv -> {
                List<String> lines = new ArrayList<>();
                kv.rows.forEach((k, v) -> lines.add(Screens.strip(k) + ": " + Screens.strip(v)));
                if (!lines.isEmpty()) body.add(new Cell(Screens.item(Material.PAPER, lines.getFirst(), lines.subList(1, lines.size())), null));
            }
            case Ui.Progress progress -> body.add(new Cell(Screens.item(Material.CLOCK,
                progress.label == null ? number(progress.value) + "/" + number(progress.max) : Screens.strip(progress.label),
                List.of(number(progress.value) + "/" + number(progress.max))), null));
            case Ui.Button button -> body.add(button(button));
            case Ui.Form form -> form(form, body, headers);
            case Ui.NumberInput number -> body.add(number(number));
            default -> { }
        }
    }

    private Cell button(Ui.Button b) {
        String name = Screens.strip(b.label == null ? b.id : b.label);
        List<String> lore = b.tooltip == null ? List.of() : List.of(Screens.strip(b.tooltip));
        if (b.disabled || b.onClick == null) {
            return new Cell(Screens.item(Material.GRAY_DYE, name, lore), null);
        }
        ItemStack item = Screens.item(b.icon == null ? Material.LEVER : b.icon.material, name, lore);
        return new Cell(item, (p, c) -> {
            if (b.confirmTitle == null) {
                run(() -> b.onClick.apply(action));
                return;
            }
            closed = false;
            panels.kit.confirm(panels.owner, p, b.confirmTitle, b.confirmMessage, () -> {
                run(() -> b.onClick.apply(action));
                if (!closed) show();
            }, this::show, Player::isOnline);
        });
    }

    private void form(Ui.Form form, List<Cell> body, List<Cell> headers) {
        Map<String, String> values = typed.computeIfAbsent(form.id, k -> new HashMap<>());
        List<Ui.Input> inputs = new ArrayList<>();
        for (Ui.Node child : form.children) {
            if (!(child instanceof Ui.Input input)) {
                flatten(child, body, headers);
                continue;
            }
            inputs.add(input);
            String value = values.getOrDefault(input.id, input.value);
            body.add(new Cell(Screens.item(Material.WRITABLE_BOOK, Screens.strip(input.label) + ": " + value,
                List.of("Click, then type the value in chat")), (p, c) -> ask(p, input.label, value, line -> {
                    if (line.length() > input.maxLength) {
                        Screens.tell(p, "At most " + input.maxLength + " characters.", true);
                    } else {
                        values.put(input.id, line.trim());
                    }
                })));
        }
        body.add(new Cell(Screens.item(Material.LIME_DYE, Screens.strip(form.submitLabel), List.of()),
            form.onSubmit == null ? null : (p, c) -> {
                Map<String, String> submitted = new LinkedHashMap<>();
                for (Ui.Input input : inputs) submitted.put(input.id, values.getOrDefault(input.id, input.value));
                run(() -> {
                    Result result = form.onSubmit.apply(action, submitted);
                    if (result != null && result.success()) values.clear();
                    return result;
                });
            }));
    }

    private Cell number(Ui.NumberInput n) {
        List<String> lore = List.of("Left click +" + number(n.step) + ", right click -" + number(n.step),
            "Shift-click to type a value in chat");
        return new Cell(Screens.item(Material.COMPARATOR, Screens.strip(n.label) + ": " + number(n.value), lore), (p, c) -> {
            if (c.isShiftClick()) {
                ask(p, n.label, number(n.value), line -> {
                    try {
                        change(n, Double.parseDouble(line.trim()));
                    } catch (NumberFormatException bad) {
                        Screens.tell(p, "Not a number: " + line, true);
                    }
                });
            } else {
                change(n, n.value + (c.isRightClick() ? -n.step : n.step));
            }
        });
    }

    private void change(Ui.NumberInput n, double wanted) {
        double value = Math.clamp(wanted, n.min, n.max);
        value = BigDecimal.valueOf(value).setScale(Math.max(0, n.decimals), RoundingMode.HALF_UP).doubleValue();
        double chosen = value;
        if (n.onChange != null) run(() -> n.onChange.apply(action, chosen));
    }

    /** Closes the chest, asks in chat, hands the line on and shows the panel again. */
    private void ask(Player p, String label, String current, java.util.function.Consumer<String> then) {
        p.closeInventory();
        p.sendMessage(Component.text(Screens.strip(label) + " (now: " + current + ") - type it in chat, or 'cancel'"));
        panels.kit.prompt(panels.owner, p, line -> {
            then.accept(line);
            show();
        }, this::show, null, Player::isOnline, 60);
    }

    /** Runs a callback and shows its message; a failure is logged and reported. */
    private void run(java.util.function.Supplier<Result> callback) {
        try {
            Result result = callback.get();
            if (result != null) Screens.tell(player, result.message(), !result.success());
        } catch (RuntimeException failure) {
            panels.kit.core().getLogger().log(Level.WARNING, "Panel action failed", failure);
            Screens.tell(player, "That did not work: " + failure.getMessage(), true);
        }
    }

    private String text(Object value) {
        return value instanceof Component c ? Screens.text(c, player) : Screens.strip(String.valueOf(value));
    }

    private static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}
