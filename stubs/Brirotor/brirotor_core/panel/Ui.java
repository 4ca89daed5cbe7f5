/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Factories of the nodes a Panel is built from. Layout hints (grow, gap, wrap, level, size,
 * decimals of display) are kept but a chest ignores most of them; PanelView draws the nodes.
 */
package Brirotor.brirotor_core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

public final class Ui {
    private Ui() { }

    public enum TextStyle { NORMAL, MUTED, WARN }

    public abstract static class Node {
        String id;
    }

    public static Tabs tabs(String id) { Tabs n = new Tabs(); n.id = id; return n; }
    public static ListView list(String id) { ListView n = new ListView(); n.id = id; return n; }
    public static ListItem listItem(String key, String label) { return new ListItem(key, label); }
    public static Item item(Material material) { return new Item(material); }
    public static Box col() { return new Box(); }
    public static Box row() { return new Box(); }
    public static Heading heading(String text) { return new Heading(text); }
    public static Badge badge(String text) { return new Badge(text); }
    public static Text text(Object value) { return new Text(value); }
    public static Button button(String id) { Button n = new Button(); n.id = id; return n; }
    public static Progress progress(double value, double max) { return new Progress(value, max); }
    public static KeyValue kv() { return new KeyValue(); }
    public static Form form(String id, String submitLabel) { return new Form(id, submitLabel); }
    public static Input input(String id, String label) { return new Input(id, label); }
    public static NumberInput number(String id, String label) { return new NumberInput(id, label); }

    public static final class Tabs extends Node {
        record Tab(String id, String label, Node content) {}
        final List<Tab> tabs = new ArrayList<>();
        String selected;

        public Tabs tab(String id, String label, Node content) { tabs.add(new Tab(id, label, content)); return this; }
        public Tabs select(String id) { selected = id; return this; }
    }

    public static final class ListView extends Node {
        String selected;
        final List<ListItem> items = new ArrayList<>();
        BiFunction<PanelAction, String, Result> onSelect;

        public ListView selected(String key) { selected = key; return this; }
        public ListView grow(int grow) { return this; }
        public ListView onSelect(BiFunction<PanelAction, String, Result> onSelect) { this.onSelect = onSelect; return this; }
        public ListView item(ListItem item) { items.add(item); return this; }
    }

    public static final class ListItem extends Node {
        final String key;
        final String label;
        Item icon;

        ListItem(String key, String label) { this.key = key; this.label = label; }

        public ListItem icon(Item icon) { this.icon = icon; return this; }
    }

    public static final class Item extends Node {
        final Material material;
        int count = 1;

        Item(Material material) { this.material = material; }

        public Item count(int count) { this.count = count; return this; }
        public Item size(int size) { return this; }
    }

    public static final class Box extends Node {
        final List<Node> children = new ArrayList<>();

        public Box grow(int grow) { return this; }
        public Box gap(int gap) { return this; }
        public Box wrap() { return this; }
        public Box child(Node node) { children.add(node); return this; }
        public Box children(Node... nodes) { children.addAll(Arrays.asList(nodes)); return this; }
    }

    public static final class Heading extends Node {
        final String text;

        Heading(String text) { this.text = text; }

        public Heading level(int level) { return this; }
    }

    public static final class Badge extends Node {
        final String text;

        Badge(String text) { this.text = text; }
    }

    /** value is a String or an adventure Component. */
    public static final class Text extends Node {
        final Object value;
        TextStyle style = TextStyle.NORMAL;

        Text(Object value) { this.value = value; }

        public Text id(String id) { this.id = id; return this; }
        public Text style(TextStyle style) { this.style = style; return this; }
    }

    public static final class Button extends Node {
        String label;
        String tooltip;
        Item icon;
        boolean disabled;
        String confirmTitle;
        String confirmMessage;
        Function<PanelAction, Result> onClick;

        public Button label(String label) { this.label = label; return this; }
        public Button tooltip(String tooltip) { this.tooltip = tooltip; return this; }
        public Button icon(Item icon) { this.icon = icon; return this; }
        public Button primary() { return this; }
        public Button danger() { return this; }
        public Button ghost() { return this; }
        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }
        public Button confirm(String title, String message) { confirmTitle = title; confirmMessage = message; return this; }
        public Button onClick(Function<PanelAction, Result> onClick) { this.onClick = onClick; return this; }
    }

    public static final class Progress extends Node {
        final double value;
        final double max;
        String label;

        Progress(double value, double max) { this.value = value; this.max = max; }

        public Progress id(String id) { this.id = id; return this; }
        public Progress label(String label) { this.label = label; return this; }
    }

    public static final class KeyValue extends Node {
        final Map<String, String> rows = new LinkedHashMap<>();

        public KeyValue id(String id) { this.id = id; return this; }
        public KeyValue row(String key, String value) { rows.put(key, value); return this; }
    }

    public static final class Form extends Node {
        final String submitLabel;
        final List<Node> children = new ArrayList<>();
        BiFunction<PanelAction, Map<String, String>, Result> onSubmit;

        Form(String id, String submitLabel) { this.id = id; this.submitLabel = submitLabel; }

        public Form children(Node... nodes) { children.addAll(Arrays.asList(nodes)); return this; }
        public Form onSubmit(BiFunction<PanelAction, Map<String, String>, Result> onSubmit) { this.onSubmit = onSubmit; return this; }
    }

    public static final class Input extends Node {
        final String label;
        String value = "";
        int maxLength = 256;

        Input(String id, String label) { this.id = id; this.label = label; }

        public Input value(String value) { this.value = value; return this; }
        public Input maxLength(int maxLength) { this.maxLength = maxLength; return this; }
    }

    public static final class NumberInput extends Node {
        final String label;
        double min = Double.NEGATIVE_INFINITY;
        double max = Double.POSITIVE_INFINITY;
        double step = 1;
        double value;
        int decimals = 2;
        BiFunction<PanelAction, Double, Result> onChange;

        NumberInput(String id, String label) { this.id = id; this.label = label; }

        public NumberInput range(double min, double max, double step) { this.min = min; this.max = max; this.step = step; return this; }
        public NumberInput value(double value) { this.value = value; return this; }
        public NumberInput decimals(int decimals) { this.decimals = decimals; return this; }
        public NumberInput onChange(BiFunction<PanelAction, Double, Result> onChange) { this.onChange = onChange; return this; }
    }
}
