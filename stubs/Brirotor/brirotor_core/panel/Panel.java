/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One page of Ui nodes: title, subtitle and icon, the body (children) and the footer buttons.
 * children, child and footer append. Size is a hint for the chest's height.
 */
package Brirotor.brirotor_core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Panel {
    public enum Size { SMALL, MEDIUM, LARGE }

    final String title;
    String subtitle;
    Ui.Item icon;
    Size size = Size.LARGE;
    final List<Ui.Node> children = new ArrayList<>();
    final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) {
        this.title = title;
    }

    public static Panel page(String title) {
        return new Panel(title);
    }

    public Panel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public Panel icon(Ui.Item icon) {
        this.icon = icon;
        return this;
    }

    public Panel size(Size size) {
        this.size = size;
        return this;
    }

    public Panel children(Ui.Node... nodes) {
        children.addAll(Arrays.asList(nodes));
        return this;
    }

    public Panel child(Ui.Node node) {
        children.add(node);
        return this;
    }

    public Panel footer(Ui.Button... buttons) {
        footer.addAll(Arrays.asList(buttons));
        return this;
    }
}
